package com.mirero.web.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.mirero.web.LocalServer;
import com.mirero.web.utils.CacheUtils;
import com.mirero.web.utils.ResUtils;
import com.zhpan.bannerview.BannerViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.mirero.web.LocalServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        LocalServer.use();
    }

    @Test
    public void firstLaunchShowsTheServersPagesAndEntersTheApp() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        BannerViewPager<?> banner = activity.findViewById(ResUtils.getViewId(activity, "banner_view"));
        TextView go = activity.findViewById(ResUtils.getViewId(activity, "tv_go"));
        ViewPager2 pager = (ViewPager2) banner.getChildAt(0);
        await(() -> pager.getAdapter() != null);
        assertEquals(2, pager.getAdapter().getItemCount());
        assertEquals("下一页", go.getText().toString());
        go.performClick();
        await(() -> pager.getCurrentItem() == 1);
        assertEquals("进入应用", go.getText().toString());
        go.performClick();
        assertEquals(0, CacheUtils.getInt(activity, "isFirst", 1));
        assertEquals(View.GONE, banner.getVisibility());
        await(() -> ShadowDialog.getLatestDialog() != null);
        System.out.println(ShadowDialog.getLatestDialog());
    }
}
