/*
 * SERVER and port are static state that all tests in one run share. The interceptor reads port
 * anew on every request, so a test can set it to a closed port and the next test's use() puts it
 * back. The other helpers let tests wait for answers that arrive on other threads. They also reach
 * views by resource name: the WebView under webViewContainer, the visible texts of a dialog, or
 * the first view of a type.
 */
package com.mirero.web;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirero.web.config.ApiUrls;
import com.mirero.web.http.HttpClient;
import com.mirero.web.utils.ResUtils;


import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import appserver.ApiServer;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of runs and tests. It starts the stand-in API server of stubs/ and makes the
 * first HttpClient.getInstance call with a client that sends ApiUrls' host to it: the setting
 * that points the app at this machine.
 */
public final class AppHost {
    /**
     * Declared before port and the static block, because static initializers run in textual order
     * and port reads SERVER.port() when it is initialized.
     */
    public static final ApiServer SERVER = start(new File("stubs/appserver"));
    /** The loopback port that the app's requests go to. */
    public static volatile int port = SERVER.port();

    static {
        // Only requests for this host are rewritten. A request to any other host, such as a
        // MockWebServer URL, goes out unchanged.
        String apiHost = HttpUrl.get(ApiUrls.BASE_URL).host();
        HttpClient.getInstance(new OkHttpClient.Builder().addInterceptor(chain -> {
            HttpUrl url = chain.request().url();
            if (url.host().equals(apiHost)) {
                // Path and query stay; only scheme, host and port change. Port is read at the time
                // of each request.
                url = url.newBuilder().scheme("http").host("127.0.0.1").port(port).build();
            }
            return chain.proceed(chain.request().newBuilder().url(url).build());
        }).build(), null);
    }

    private AppHost() {
    }

    /**
     * The IOException is wrapped because this runs from a field initializer, which cannot throw a
     * checked exception.
     */
    public static ApiServer start(File folder) {
        try {
            return new ApiServer(folder).start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Points the app at the stand-in server. */
    public static void use() {
        port = SERVER.port();
    }

    /** Runs the main looper until the condition holds, for at most 5 s: answers arrive on other threads. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Each pass first runs what is queued on the main looper, so posted callbacks happen,
            // and then checks the condition. The assertion fails once 5 s have passed without the
            // condition holding.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static View view(Activity activity, String name) {
        return activity.findViewById(ResUtils.getViewId(activity, name));
    }

    /** The system WebView that the X5 WebView of webViewContainer falls back to on this host. */
    public static android.webkit.WebView web(Activity activity) {
        // The X5 WebView must be the container's first child. Its getView result is cast here to
        // the system WebView.
        return (android.webkit.WebView) ((com.tencent.smtt.sdk.WebView) ((ViewGroup) view(activity, "webViewContainer")).getChildAt(0)).getView();
    }

    /** The texts that a dialog shows, in order. */
    public static List<String> texts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Only the TextView's own visibility is checked, not its parents'. Button extends
        // TextView, so button labels are listed too.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The first view of the given type under root. */
    public static <V extends View> V find(View root, Class<V> type) {
        // Pre-order and depth-first: root itself is checked first. The result is null when nothing
        // matches.
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            V found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
