/*
 * Tests SplashActivity's first-launch guide and its later-launch hand-over to MainActivity against
 * AppHost's server. setUp stores isFirst as 1, so every launch shows the guide unless a test
 * stores 0. launch() finds the ViewPager2 inside banner_view and the tv_go button, then waits for
 * the pages.
 */
package com.mirero.web.ui;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.mirero.web.AppHost;
import com.mirero.web.MainActivity;
import com.mirero.web.utils.CacheUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import static com.mirero.web.AppHost.await;
import static com.mirero.web.AppHost.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private SplashActivity activity;
    private ViewPager2 pager;
    private TextView go;

    @Before
    public void setUp() {
        AppHost.use();
        CacheUtils.putInt(RuntimeEnvironment.getApplication(), "isFirst", 1);
    }

    private void launch() {
        activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        pager = (ViewPager2) ((android.view.ViewGroup) view(activity, "banner_view")).getChildAt(0);
        go = (TextView) view(activity, "tv_go");
        await(() -> pager.getAdapter() != null);
    }

    @Test
    public void firstLaunchShowsTheServersPagesAndEntersTheApp() {
        launch();
        // The server gives two pages. The button reads 下一页 before the last page and 进入应用 on it.
        assertEquals(2, pager.getAdapter().getItemCount());
        assertEquals("下一页", go.getText().toString());
        go.performClick();
        await(() -> pager.getCurrentItem() == 1);
        assertEquals("进入应用", go.getText().toString());
        go.performClick();
        // Entering the app stores isFirst as 0 and hides the guide and the button, and a dialog
        // follows.
        assertEquals(0, CacheUtils.getInt(activity, "isFirst", 1));
        assertEquals(View.GONE, view(activity, "banner_view").getVisibility());
        assertEquals(View.GONE, go.getVisibility());
        await(() -> ShadowDialog.getLatestDialog() != null);
    }

    @Test
    public void firstLaunchFallsBackToTheAssetPagesAndStepsOnePage() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            // Setting port to one that was just freed makes the guide request fail, so the three
            // pages from the assets are used. setUp's use() restores the port for the next test.
            AppHost.port = closed.getLocalPort();
        }
        launch();
        assertEquals(3, pager.getAdapter().getItemCount());
        go.performClick();
        await(() -> pager.getCurrentItem() == 1);
        // With three pages, the second page still shows 下一页.
        assertEquals("下一页", go.getText().toString());
    }

    @Test
    public void laterLaunchOpensMainActivityInItsPlace() {
        CacheUtils.putInt(RuntimeEnvironment.getApplication(), "isFirst", 0);
        activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A later launch stores splash_show as 1, starts MainActivity and finishes itself.
        assertEquals(1, CacheUtils.getInt(activity, "splash_show", 0));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyExitsOnlyWhenPressedTwiceWithinThreeSeconds() throws InterruptedException {
        launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first press is consumed and only warns.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
        Thread.sleep(3000); // the window is measured with System.currentTimeMillis
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // 3 s after the first press the window has run out, so this press counts as a new first
        // press. The next one, within the window, finishes the activity.
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }
}
