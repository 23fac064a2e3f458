/*
 * Walks both launch paths through SplashActivity and prints what each screen shows instead of
 * asserting it. It prints the guide pages with their button text, what stays visible, each
 * dialog's texts, the page the WebView loads and the back-key toast. Only await's timeout can make
 * the run fail.
 */
package com.mirero.web;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.mirero.web.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.mirero.web.AppHost.await;
import static com.mirero.web.AppHost.texts;
import static com.mirero.web.AppHost.view;
import static com.mirero.web.AppHost.web;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way it runs here (README's start command), not one of the tests: the host's
 * part only, launching SplashActivity as the launcher would and printing what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // Starts AppHost's server if no earlier code has, and points the interceptor at it.
        AppHost.use();
        System.out.println("== First launch: SplashActivity");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ViewPager2 pager = (ViewPager2) ((ViewGroup) view(splash, "banner_view")).getChildAt(0);
        TextView go = (TextView) view(splash, "tv_go");
        // The adapter is set only once the guide pages have arrived.
        await(() -> pager.getAdapter() != null);
        int pages = pager.getAdapter().getItemCount();
        for (int page = 0; page < pages; page++) {
            // Copied because the lambda needs an effectively final value.
            int current = page;
            await(() -> pager.getCurrentItem() == current);
            System.out.println("guide page " + (page + 1) + " of " + pages + ", button: " + go.getText());
            // Each click goes to the next page, and the click on the last page enters the app.
            go.performClick();
        }
        System.out.println("visible: " + visible(splash, "banner_view", "tv_go"));
        await(() -> ShadowDialog.getLatestDialog() != null);
        System.out.println("dialog: " + texts(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();

        System.out.println("== Later launch: SplashActivity");
        // Without this reset, getLatestDialog would still return the first launch's dialog, and
        // the wait further down would not wait for the new one.
        ShadowDialog.reset();
        // Finishing the guide stored isFirst as 0, so this launch goes straight on to
        // MainActivity.
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Robolectric records the started activity rather than creating it, so MainActivity is
        // built by hand from that same intent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("opens " + next.getComponent().getShortClassName() + ", splash finishing: " + splash.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("service started: " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getShortClassName());
        android.webkit.WebView web = web(main);
        // The URL comes only after the config request is answered.
        await(() -> shadowOf(web).getLastLoadedUrl() != null);
        System.out.println("WebView loaded: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("visible: " + visible(main, "tb", "webViewContainer", "iv_splash", "banner_view", "tv_go"));
        // Three seconds on the looper's clock is when the splash over the web screen is hidden.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        System.out.println("after 3 s, visible: " + visible(main, "tb", "webViewContainer", "iv_splash", "banner_view", "tv_go"));
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("dialog: " + texts(dialog));
        dialog.dismiss();
        // With no web history, the back key only shows the exit toast.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        System.out.println("back key, toast: " + ShadowToast.getTextOfLatestToast());
    }

    /**
     * Names are resolved through AppHost.view. Only each view's own visibility counts, and the
     * order of the names is kept.
     */
    private static List<String> visible(Activity activity, String... names) {
        List<String> shown = new ArrayList<>();
        for (String name : names) {
            if (view(activity, name).getVisibility() == View.VISIBLE) shown.add(name);
        }
        return shown;
    }
}
