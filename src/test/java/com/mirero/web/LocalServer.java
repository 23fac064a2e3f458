package com.mirero.web;

import android.app.ActivityManager;
import android.content.Context;

import com.mirero.web.config.ApiUrls;
import com.mirero.web.http.HttpClient;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import appserver.ApiServer;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The setting that points the app at this machine: starts the stand-in API server of stubs/ and
 * makes the first HttpClient.getInstance call with a client that sends ApiUrls' host to it.
 */
public final class LocalServer {
    public static final ApiServer SERVER = start(new File("stubs/appserver"));
    /** The loopback port that the app's requests go to. */
    public static volatile int port = SERVER.port();

    static {
        String apiHost = HttpUrl.get(ApiUrls.BASE_URL).host();
        HttpClient.getInstance(new OkHttpClient.Builder().addInterceptor(chain -> {
            HttpUrl url = chain.request().url();
            if (url.host().equals(apiHost)) {
                url = url.newBuilder().scheme("http").host("127.0.0.1").port(port).build();
            }
            return chain.proceed(chain.request().newBuilder().url(url).build());
        }).build(), null);
    }

    private LocalServer() {
    }

    public static ApiServer start(File folder) {
        try {
            return new ApiServer(folder).start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Points the app at the stand-in server, and reports this process as a device does (processState 2) so that the installed versionCode can be read. */
    public static void use() {
        port = SERVER.port();
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), android.os.Process.myPid(), null);
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        info.processState = 2;
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setProcesses(Collections.singletonList(info));
    }

    /** Runs the main looper until the condition holds, for at most 5 s: the app's requests answer on other threads. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
