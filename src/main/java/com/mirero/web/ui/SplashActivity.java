/*
 * Picks between a first-run banner and going straight to MainActivity, based on the stored
 * "isFirst" value, which defaults to 1. It records the path taken in "splash_show": 0 for the
 * banner and 1 when skipping. Back needs a second press within 3000 ms to finish the activity.
 */
package com.mirero.web.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.mirero.web.MainActivity;
import com.mirero.web.manager.SplashManager;
import com.mirero.web.utils.CacheUtils;
import com.mirero.web.utils.ResUtils;
import com.zhpan.bannerview.BannerViewPager;

public class SplashActivity extends AppCompatActivity {
    private long lastBackPressTime = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtils.getLayoutId(this,"layout_splash"));

        ImmersionBar.with(this)
                .fitsSystemWindows(true)
                .statusBarDarkFont(true)
                .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
                .keyboardEnable(true)
                .init();

        final BannerViewPager banner_view = findViewById(ResUtils.getViewId(this,"banner_view"));
        final TextView tv_go = findViewById(ResUtils.getViewId(this,"tv_go"));
        int isFirst = CacheUtils.getInt(this, "isFirst",1);
        if (isFirst==1){
            // On first run, SplashManager takes over the banner and go button under this
            // activity's lifecycle, and this branch does not start MainActivity itself.
            CacheUtils.putInt(this,"splash_show",0);
            SplashManager.getInstance().loadingSplash(this,getLifecycle(),banner_view,tv_go);
        }else{
            CacheUtils.putInt(this,"splash_show",1);
            MainActivity.start(SplashActivity.this);
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis - this.lastBackPressTime < 3000) finish();
            else {
                Toast.makeText(getApplicationContext(), "再按一次返回键退出", Toast.LENGTH_SHORT).show();
                this.lastBackPressTime = currentTimeMillis;
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
