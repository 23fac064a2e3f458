/*
 * Hosts a single WebView inside an activity. onCreate inflates the layout and shows either the
 * first-run banner or a timed splash image. It then calls initWebSettings, which builds the
 * WebView, sets up caching and storage, and installs the page client, the chrome client and the
 * "android" JavaScript bridge. The clients send custom app schemes out to other apps, hand file
 * picks to a system chooser whose result comes back through onActivityResult, and hold geolocation
 * prompts until onRequestPermissionsResult answers them. The WebView sits in a static field shared
 * by all instances, and the lifecycle callbacks forward pause, resume and destroy to it.
 */
package com.mirero.web.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.mirero.web.manager.SplashManager;
import com.mirero.web.utils.ApkUpdateUtils;
import com.mirero.web.utils.AppUtils;
import com.mirero.web.utils.CacheUtils;
import com.mirero.web.utils.DataCleanUtils;
import com.mirero.web.utils.PermissionUtils;
import com.mirero.web.utils.ResUtils;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.tencent.smtt.sdk.GeolocationPermissions;
import com.tencent.smtt.sdk.WebStorage;
import com.tencent.smtt.sdk.WebViewDatabase;
import com.zhpan.bannerview.BannerViewPager;

import java.io.File;
import java.lang.reflect.Method;

public class BaseWebViewActivity extends AppCompatActivity {
    /**
     * Pending geolocation prompt, kept while location permission is missing;
     * onRequestPermissionsResult answers and clears it for request code 2.
     */
    private GeolocationPermissionsCallback geoCallback;
    private String geoOrigin;
    private FrameLayout webViewContainer;
    protected static WebView webView;
    /**
     * Callback from the page's file input, held between onShowFileChooser and onActivityResult and
     * set back to null after each answer.
     */
    private ValueCallback<Uri[]> filePathCallback;
    public ImageView splashImg;
    private Toolbar toolbar;
    private View progressView;
    private String logTag = "BaseWebViewActivity";
    /**
     * Time of the last back press that showed the exit toast; a second press within 3000 ms
     * finishes the activity.
     */
    private long lastBackPressTime = 0;

    /**
     * A start from a non-activity context needs FLAG_ACTIVITY_NEW_TASK; setFlags replaces any
     * flags the parsed intent already carried. Failures are logged and swallowed.
     */
    private static void doStartActivity(Intent intent, Context context){
        try {
            int flags = Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
            intent.setFlags(flags);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts through the parent activity when this one is embedded, otherwise through itself.
     * startActivityIfNeeded with request code -1 returns false when this activity would itself
     * handle the intent, and false is also returned on any exception.
     */
    private static boolean startActivityIfNeededFromParent(Intent intent, Activity fromActivity) {
        Activity parent = fromActivity.getParent();
        if (parent == null) {
            parent = fromActivity;
        }
        try {
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            return parent.startActivityIfNeeded(intent, -1);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true whenever the scheme is one of the external app schemes, even if the launch
     * fails, so the caller stops loading; empty or other schemes return false. When the context is
     * an Activity, the result of startActivityIfNeededFromParent is returned instead.
     */
    public static boolean openExternalUri(Context context, Uri uri) {
        String scheme = uri.getScheme();
        if (!TextUtils.isEmpty(scheme) && isExternalScheme(scheme)) {
            try {
                // URI_INTENT_SCHEME lets an "intent:" style URI carry extras. Component and
                // selector are cleared next so the URI cannot name an explicit target, and
                // CATEGORY_BROWSABLE limits matches to activities that accept browser links.
                Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    return startActivityIfNeededFromParent(intent, activity);
                }
                // start activity directly for application context.
                doStartActivity(intent, context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // even the url cannot be handled, we also stopped the loading.
            return true;
        }
        return false;
    }

    /**
     * Case-insensitive match against three fixed schemes; for example "WEIXIN" matches while
     * "https" does not.
     */
    public static boolean isExternalScheme(String scheme) {
        return "weixin".equalsIgnoreCase(scheme)
                || "alipays".equalsIgnoreCase(scheme)
                || "mqqwpa".equalsIgnoreCase(scheme);
    }

    /**
     * Opens a system chooser for images; request code 100 must match the check in
     * onActivityResult. With multiple selection the picker may return ClipData instead of a single
     * data URI.
     */
    private void launchFileChooser(boolean isMultiple) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setType("image/*");
        if (isMultiple) {
            Log.e(logTag, "putExtra");
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        Intent chooserIntent = Intent.createChooser(i, "FileChooser");
        startActivityForResult(chooserIntent, 100);
    }

    /**
     * Exposes two methods to page JavaScript under the name "android", for example
     * window.android.getApkVersion().
     */
    private void registerJsBridge() {
        webView.addJavascriptInterface(new Object(){
            @JavascriptInterface
            public void clearApkCache(){
                try {
                    String cacheSize = DataCleanUtils.getTotalCacheSize(BaseWebViewActivity.this);
                    // The size string is compared with the exact text "0KB"; any other text goes
                    // on to clearing.
                    if (TextUtils.equals("0KB", cacheSize)) {
                        Toast.makeText(BaseWebViewActivity.this, "没有缓存，不需要清理", Toast.LENGTH_LONG).show();
                    } else {
                        // Clears the app cache, then cookies in both the platform and the SDK
                        // cookie stores, saved credentials, form data, web storage and geolocation
                        // grants. The toast reports the size measured before clearing.
                        DataCleanUtils.clearAllCache(getApplicationContext());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            CookieManager.getInstance().removeAllCookies(null);
                        }
                        com.tencent.smtt.sdk.CookieManager.getInstance().removeAllCookie();
                        WebViewDatabase.getInstance(BaseWebViewActivity.this).clearUsernamePassword();
                        WebViewDatabase.getInstance(BaseWebViewActivity.this).clearHttpAuthUsernamePassword();
                        WebViewDatabase.getInstance(BaseWebViewActivity.this).clearFormData();
                        WebStorage.getInstance().deleteAllData();
                        GeolocationPermissions.getInstance().clearAll();
                        Toast.makeText(BaseWebViewActivity.this, "已清除" + cacheSize + "缓存", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e){
                    // Any failure is rethrown unchecked, so it leaves the bridge call instead of
                    // showing a toast.
                    throw new RuntimeException(e);
                }
            }

            @JavascriptInterface
            public void getApkVersion(){
                Toast.makeText(BaseWebViewActivity.this, "当前版本:v" + AppUtils.getVersionName(BaseWebViewActivity.this), Toast.LENGTH_LONG).show();
            }
        }, "android");
    }

    private void setupWebChromeClient() {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.i(logTag, "onProgressChanged, newProgress:" + newProgress + ", view:" + view);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback callback) {
                // If location permission is already held, the origin is allowed without being
                // remembered (retain false). Otherwise the callback is stored and left open until
                // a permission result with code 2 arrives; a later prompt overwrites an earlier
                // unanswered one.
                if (PermissionUtils.checkLocationPermission(BaseWebViewActivity.this)) {
                    callback.invoke(origin, true, false);
                } else {
                    geoOrigin = origin;
                    geoCallback = callback;
                }
            }

            @Override
            @SuppressLint("ResourceAsColor")
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Colours the toolbar blue for two specific page titles and white for every other
                // title, so the colour follows each navigation.
                if (TextUtils.equals(title, "我的")||TextUtils.equals(title, "签到")) {
                    toolbar.setBackgroundColor(Color.parseColor("#009AFF"));
                } else {
                    toolbar.setBackgroundResource(android.R.color.white);
                }
                Log.e(logTag, ">>>>>>>>>>" + title);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                Log.i(logTag, "openFileChooser: " + fileChooserParams.getMode());
                // Returning true takes over the callback, which must later get exactly one
                // onReceiveValue; onActivityResult supplies it. A previous pending callback is
                // overwritten here.
                BaseWebViewActivity.this.filePathCallback = filePathCallback;
                launchFileChooser(fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
                return true;
            }
        });
    }

    private void setupWebViewClient() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only logged; the page is left as the engine shows it.
                Log.e(logTag, "onReceivedError: " + errorCode + ", description: " + description + ", url: " + failingUrl);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i(logTag, "onPageStarted, view:" + view + ", url:" + url);
                // The progress view stays visible from page start to page finish; progress
                // percentages are only logged.
                if (progressView != null) {
                    progressView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(logTag, "onPageFinished, view:" + view + ", url:" + url);
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(logTag, "shouldOverrideUrlLoading:" + url);
                Uri uri = Uri.parse(url);
                // Custom app schemes leave the WebView. Every other URL, including http and https,
                // is loaded into this same WebView, and true is returned so the engine does not
                // also load it.
                if (uri != null && uri.getScheme() != null && BaseWebViewActivity.isExternalScheme(uri.getScheme())) {
                    return openExternalUri(BaseWebViewActivity.this, uri);
                }
                view.loadUrl(url);
                return true;
            }
        });
    }

    /**
     * 3秒后隐藏启动图并检查更新
     */
    private void scheduleSplashHide(){
        // Posting on the main looper keeps the view change on the UI thread; after 3000 ms the
        // splash image is hidden and the update check starts.
        Handler handler = new Handler(this.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                splashImg.setVisibility(View.GONE);
                ApkUpdateUtils.getInstance().checkUpdate(BaseWebViewActivity.this);
            }
        };
        handler.postDelayed(runnable,3000);
    }

    /**
     * 利用硬件加速
     * @param open 是否开启
     */
    public void setHardwareAccelerated(boolean open){
        // Nothing happens when open is false.
        if (open) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void initWebSettings() {
        // Each call creates a further WebView, adds it to the container and replaces the static
        // reference; onRequestPermissionsResult calls this again for request code 1.
        webView = new WebView(this);
        webView.setVerticalScrollBarEnabled(false);
        webViewContainer.addView(webView);
        com.tencent.smtt.export.external.extension.interfaces.IX5WebSettingsExtension ex = webView.getSettingsExtension();
        // The settings extension can be null, so content caching is only enabled when it is
        // available.
        if (ex != null) {
            ex.setContentCacheEnable(true);
        }
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setBackgroundResource(android.R.color.white);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setTextZoom(100);
        webSettings.setNeedInitialFocus(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.setLoadsImagesAutomatically(true);
        } else {
            webSettings.setLoadsImagesAutomatically(false);
        }

        webSettings.setBlockNetworkImage(false);

        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setDomStorageEnabled(true);

        // Web databases and the app cache share one directory under internal files; mkdirs creates
        // missing parents, and its result is not checked.
        String cachePath = getFilesDir().getAbsolutePath() + "/jzwebcache";
        Log.d(logTag, "path:" + cachePath);
        File file = new File(cachePath);
        if (!file.exists() && !file.isDirectory()) {
            file.mkdirs();
        }
        webSettings.setDatabasePath(cachePath);

        webSettings.setDatabaseEnabled(true);
        webSettings.setMixedContentMode(0);
        if (!AppUtils.isNetworkConnected(BaseWebViewActivity.this)) {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webSettings.setSaveFormData(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
        webSettings.setAppCacheEnabled(true);
        Log.d(logTag, "cachePath:" + file.getName());
        webSettings.setAppCachePath(cachePath);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        // disallow universal access from file URLs; older versions need reflection
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        } else {
            try {
                Method method = webSettings.getClass().getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
                if (method != null) {
                    method.invoke(webSettings, false);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(0);
        }
        // The clients and the bridge are attached last because each reads the static webView field
        // set at the top of this method.
        setHardwareAccelerated(true);
        setupWebViewClient();
        setupWebChromeClient();
        registerJsBridge();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a result for request 100 with a pending callback is handled. A cancelled pick is
        // answered with null, so that the page can open the chooser again.
        if (requestCode != 100 || this.filePathCallback == null) return;
        if (resultCode != RESULT_OK) {
            this.filePathCallback.onReceiveValue(null);
            this.filePathCallback = null;
            return;
        }
        Uri[] results = null;
        // With multiple selection the URIs arrive in ClipData, one per item, so three images give
        // a Uri[3]. Otherwise the single data URI is wrapped in a one-element array, which holds
        // null when no data came back.
        if (intent != null && intent.getClipData() != null) {
            int count = intent.getClipData().getItemCount();
            Log.i(logTag, "url count ：  " + count);
            results = new Uri[count];
            for (int i = 0; i < count; i++) {
                results[i] = intent.getClipData().getItemAt(i).getUri();
            }
            this.filePathCallback.onReceiveValue(results);
        } else {
            Uri result = intent == null ? null : intent.getData();
            Log.e(logTag, result+"");
            this.filePathCallback.onReceiveValue(new Uri[]{result});
        }
        // Clearing the callback lets the next onShowFileChooser start fresh.
        this.filePathCallback = null;
    }

    @SuppressLint({"ResourceAsColor", "ResourceType"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are looked up by name at runtime through ResUtils rather than
        // through R constants.
        setContentView(ResUtils.getLayoutId(this,"activity_webview"));
        ImmersionBar.with(this)
                .fitsSystemWindows(true)
                .statusBarDarkFont(true)
                .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
                .keyboardEnable(true)
                .init();


        webViewContainer = findViewById(ResUtils.getViewId(this,"webViewContainer"));
        progressView=findViewById(ResUtils.getViewId(this,"progress_view"));
        splashImg=findViewById(ResUtils.getViewId(this,"iv_splash"));
        toolbar=findViewById(ResUtils.getViewId(this,"tb"));




        final BannerViewPager banner_view = findViewById(ResUtils.getViewId(this,"banner_view"));
        final TextView tv_go = findViewById(ResUtils.getViewId(this,"tv_go"));
        // "isFirst" defaults to 1 when nothing is stored. In that case the banner and go button
        // are shown and SplashManager drives them with this activity's lifecycle; otherwise the
        // splash image is shown and hidden after 3 seconds.
        int isFirst = CacheUtils.getInt(this, "isFirst", 1);
        if (isFirst==1){
            tv_go.setVisibility(View.VISIBLE);
            banner_view.setVisibility(View.VISIBLE);
            SplashManager.getInstance().loadingSplash(this,getLifecycle(),banner_view,tv_go);
        }else{
            splashImg.setVisibility(View.VISIBLE);
            scheduleSplashHide();
        }
        // Runs after the views are found, since the WebView setup needs webViewContainer,
        // progressView and toolbar.
        initWebSettings();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // destroy frees the engine, and nulling the shared static field lets the null checks
            // in the other lifecycle callbacks skip it.
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks page history first. With no history, the first press shows a toast and
        // records the time, and a second press under 3000 ms later finishes: presses at 0 and 2500
        // ms exit, while presses at 0 and 3500 ms only re-arm. The event is consumed in both
        // branches.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.e(logTag, ">>>>>>返回>>" + (webView != null && webView.canGoBack()));
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - this.lastBackPressTime < 3000) finish();
                else {
                    Toast.makeText(getApplicationContext(), "再按一次返回键退出", Toast.LENGTH_SHORT).show();
                    this.lastBackPressTime = currentTimeMillis;
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 rebuilds the WebView whatever the grant outcome.
        if (requestCode == 1) {
            initWebSettings();
        }

        // answer the pending geolocation prompt
        if (geoCallback != null && requestCode == 2) {
            // Only the first grant result is read, as for a single-permission request. The prompt
            // is answered without being remembered, and the stored state is reset afterwards.
            boolean isGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            geoCallback.invoke(geoOrigin, isGranted, false);
            geoCallback = null;
            geoOrigin = "";
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }
}
