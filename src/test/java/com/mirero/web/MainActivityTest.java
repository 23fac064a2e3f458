/*
 * Robolectric tests of MainActivity and of the web clients and script bridge it has from
 * BaseWebViewActivity, with HttpClient's requests sent to AppHost's server. Each test launches a
 * fresh activity and reads the system WebView under the X5 one. The callbacks that tests hand to
 * the WebView's clients store what they receive in answers, so a test can assert both the value
 * and how many times it arrived. setUp stores isFirst as 0, so launches skip the guide unless a
 * test stores 1 first.
 */
package com.mirero.web;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.viewpager2.widget.ViewPager2;

import com.mirero.web.ui.BaseWebViewActivity;
import com.mirero.web.utils.CacheUtils;
import com.mirero.web.utils.X5ProcessInitService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.mirero.web.AppHost.await;
import static com.mirero.web.AppHost.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView web;
    /**
     * Holds Uri arrays or null from the file chooser, and origin+allow+retain strings from
     * geolocation prompts, in arrival order.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void setUp() {
        // Puts port back in case an earlier test moved it.
        AppHost.use();
        CacheUtils.putInt(RuntimeEnvironment.getApplication(), "isFirst", 0);
    }

    private void launch() {
        // setup() runs create, start and resume. The config request sent in onCreate is answered
        // on another thread, so tests wait for its effects with await.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = AppHost.web(activity);
    }

    private void bridge(String method) throws Exception {
        // The page knows the bridge as "android". setAccessible lets the call through even when
        // the bridge's own class is not public.
        Object bridge = shadowOf(web).getJavascriptInterface("android");
        Method call = bridge.getClass().getMethod(method);
        call.setAccessible(true);
        call.invoke(bridge);
    }

    @Test
    public void laterLaunchLoadsTheConfiguredPageThenHidesTheSplashAndChecksTheVersion() {
        launch();
        // Robolectric records started services instead of running them, so the first recorded one
        // must be the X5 init service.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(X5ProcessInitService.class.getName(), service.getComponent().getClassName());
        // The config answer from AppHost's server names /index.html on that same server's port.
        await(() -> ("http://127.0.0.1:" + AppHost.port + "/index.html").equals(shadowOf(web).getLastLoadedUrl()));
        View splash = view(activity, "iv_splash");
        // The splash hides exactly 3000 ms after launch on the looper's clock: it is still shown
        // after 2900 ms and gone after 100 more.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, splash.getVisibility());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, splash.getVisibility());
        // The version check's dialog appears only later, so the test waits for it.
        await(() -> ShadowDialog.getLatestDialog() != null);
    }

    @Test
    public void firstLaunchShowsTheGuideOverTheWebScreen() {
        // Stored before launch, so this launch is treated as the first.
        CacheUtils.putInt(RuntimeEnvironment.getApplication(), "isFirst", 1);
        launch();
        assertEquals(View.GONE, view(activity, "iv_splash").getVisibility());
        assertEquals(View.VISIBLE, view(activity, "tv_go").getVisibility());
        // The pager is the first child of banner_view and gets its adapter only when the pages
        // arrive; here the server sends two.
        ViewPager2 pager = (ViewPager2) ((android.view.ViewGroup) view(activity, "banner_view")).getChildAt(0);
        await(() -> pager.getAdapter() != null && pager.getAdapter().getItemCount() == 2);
    }

    @Test
    public void clearApkCacheClearsCachesAndCookiesAndTellsTheSize() throws Exception {
        launch();
        File cache = activity.getCacheDir();
        // 2048 bytes make the toast's "2.00KB" (2048 / 1024 = 2.0, shown with two decimals), so
        // this file must be the only content of the cache folders.
        try (FileOutputStream out = new FileOutputStream(new File(cache, "page.bin"))) {
            out.write(new byte[2048]);
        }
        // Set so the test can see that clearing also removes cookies.
        CookieManager.getInstance().setCookie("http://127.0.0.1/", "sid=1");
        bridge("clearApkCache");
        assertEquals("已清除2.00KB缓存", ShadowToast.getTextOfLatestToast());
        assertEquals(0, cache.list().length);
        assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1/"));
        // With nothing left the size is 0, so the other toast shows.
        bridge("clearApkCache");
        assertEquals("没有缓存，不需要清理", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getApkVersionShowsTheVersionName() throws Exception {
        launch();
        bridge("getApkVersion");
        assertEquals("当前版本:v1.0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appLinksLeaveTheWebViewAndOtherLinksLoadInIt() {
        launch();
        // An http link returns true yet still loads in the same WebView, as the last loaded URL
        // shows. A weixin link also returns true but leaves that URL unchanged.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/next.html"));
        assertEquals("http://127.0.0.1/next.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://dl/chat"));
        assertEquals("http://127.0.0.1/next.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void onlyTheThreeAppSchemesGoOutAsBrowsableIntents() {
        Application app = RuntimeEnvironment.getApplication();
        // Upper-case letters still match, so the scheme check ignores case. Null gives false
        // without throwing.
        assertTrue(BaseWebViewActivity.isExternalScheme("MQQWPA"));
        assertFalse(BaseWebViewActivity.isExternalScheme(null));
        // An https URI gives false and starts nothing.
        assertFalse(BaseWebViewActivity.openExternalUri(app, Uri.parse("https://127.0.0.1/")));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(BaseWebViewActivity.openExternalUri(app, Uri.parse("alipays://platformapi/startapp")));
        Intent out = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("alipays://platformapi/startapp"), out.getData());
        // The intent is started from the application rather than an activity, which needs
        // FLAG_ACTIVITY_NEW_TASK. CATEGORY_BROWSABLE limits the receivers to activities that
        // accept links.
        assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue((out.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    private ShadowActivity.IntentForResult chooseFiles(int mode) {
        // Mode 1 is FileChooserParams.MODE_OPEN_MULTIPLE and 0 is MODE_OPEN. answers::add takes
        // the place of the page's ValueCallback. createIntent returns null here, so the intent
        // checked later comes from the activity.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return mode;
            }

            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return null;
            }
        });
        // The chooser is started for a result, which Robolectric records so the test can answer it
        // with receiveResult.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void fileChooserHandsSeveralPickedImagesToThePage() {
        launch();
        ShadowActivity.IntentForResult chooser = chooseFiles(1);
        // Request code 100 is how the result is routed back to the waiting callback.
        assertEquals(100, chooser.requestCode);
        // The pick intent sits inside the chooser as EXTRA_INTENT. Its type comes from the accept
        // types and multi-select from the mode.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", pick.getType());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri first = Uri.parse("content://media/1"), second = Uri.parse("content://media/2");
        // Several picks come back as ClipData, and both URIs reach the page in the order they were
        // added.
        ClipData clip = ClipData.newRawUri("", first);
        clip.addItem(new ClipData.Item(second));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[]{first, second}, (Uri[]) answers.get(0));
    }

    @Test
    public void fileChooserAnswersACancelWithNullAndOnePickOnce() {
        launch();
        ShadowActivity.IntentForResult chooser = chooseFiles(0);
        assertFalse(((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        // A cancel still answers the page, with null, and only once.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        chooser = chooseFiles(0);
        Uri picked = Uri.parse("content://media/3");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The same result delivered twice reaches the page once, because the callback is let go
        // after its first answer. So answers holds only the earlier null and this pick.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(2, answers.size());
        assertArrayEquals(new Uri[]{picked}, (Uri[]) answers.get(1));
    }

    @Test
    public void geolocationIsGrantedAtOnceWhenThePermissionIsHeld() {
        // With the permission already held, the origin is allowed at once without being
        // remembered: allow is true and retain is false.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1", (origin, allow, retain) -> answers.add(origin + allow + retain));
        assertEquals("http://127.0.0.1truefalse", answers.get(0));
    }

    @Test
    public void geolocationAsksForThePermissionAndAnswersWithTheResult() {
        launch();
        // Without the permission nothing is answered yet. The activity asks with request code 2
        // and answers from onRequestPermissionsResult; here a denial gives false, false.
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1", (origin, allow, retain) -> answers.add(origin + allow + retain));
        assertTrue(answers.isEmpty());
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("http://127.0.0.1falsefalse", answers.get(0));
    }

    @Test
    public void toolbarColourFollowsTheTitleAndProgressShowsWhileLoading() {
        launch();
        View toolbar = view(activity, "tb");
        // The title 签到 turns the toolbar #009AFF, and another title such as 首页 turns it back to
        // white.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "签到");
        assertEquals(Color.parseColor("#009AFF"), ((ColorDrawable) toolbar.getBackground()).getColor());
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "首页");
        assertEquals(Color.WHITE, ((ColorDrawable) toolbar.getBackground()).getColor());
        View progress = view(activity, "progress_view");
        // The progress view shows from onPageStarted until onPageFinished.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://127.0.0.1/", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1/");
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void backKeyGoesBackInTheWebHistoryThenExitsOnASecondPressEvenAfterAnotherScreenFreedTheWebView() {
        launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With web history, back goes back one page and the key is consumed.
        shadowOf(web).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        // Another MainActivity that is created and destroyed in the meantime must not break this
        // one's back handling.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Without history, the first press only warns; a second press soon after finishes the
        // activity.
        assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }
}
