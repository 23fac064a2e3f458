/*
 * Drives the splash pager. loadingSplash asks the server for start page image URLs, and loadingImg
 * then fills a BannerViewPager with those URLs. On an error, a non-200 code or an empty list, it
 * uses bitmaps decoded from the assets splash folder instead. A TextView button steps through the
 * pages; on the last page it records that the splash was seen, hides the pager and starts the
 * update check. mPosition is shared between the page-change callback, which writes it, and the
 * button, which reads it.
 */
package com.mirero.web.manager;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.widget.ViewPager2;

import com.mirero.web.bean.BannerBean;
import com.mirero.web.bean.ConfigBean;
import com.mirero.web.config.ApiUrls;
import com.mirero.web.http.HttpClient;
import com.mirero.web.http.HttpError;
import com.mirero.web.ui.banner.BannerAdapter;
import com.mirero.web.utils.AppUtils;
import com.mirero.web.utils.ApkUpdateUtils;
import com.mirero.web.utils.CacheUtils;
import com.mirero.web.utils.ResUtils;
import com.zhpan.bannerview.BannerViewPager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SplashManager {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static SplashManager instance = new SplashManager();
    private String TAG = "SplashManager";
    private String dumpUrl;

    private SplashManager() {
    }

    public static SplashManager getInstance() {
        return instance;
    }

    /**
     * Builds the BannerBean list, configures the pager and then wires the page and button
     * listeners. It touches views, so it relies on HttpClient delivering its callback on the UI
     * thread.
     */
    private void loadingImg(Activity activity, Lifecycle lifecycle, BannerViewPager<BannerBean> viewPager,
                            TextView nextButton, @Nullable List<String> images) {
        nextButton.setText("下一页");
        nextButton.setBackground(activity.getResources().getDrawable(ResUtils.getDrawableId(activity, "round_cheek2")));
        List<BannerBean> banners = new ArrayList<>();
        banners.clear();
        // A null or empty list falls back to the asset bitmaps. Otherwise each URL becomes one
        // page; for example, two URLs give pages 0 and 1, and page 1 shows the enter label.
        if (images == null || images.isEmpty()) {
            for (Bitmap bitmap : getAssetsSplashImg(activity)) {
                BannerBean bannerBean = new BannerBean();
                bannerBean.setImgBitmap(bitmap);
                banners.add(bannerBean);
            }
        } else {
            for (String s : images) {
                banners.add(new BannerBean(s));
            }
        }

        // Without looping, positions run from 0 to banners.size() - 1, so the last index can be
        // detected.
        viewPager.setCanLoop(false);
        viewPager.setAutoPlay(false);

        viewPager.setLifecycleRegistry(lifecycle)
                .setIndicatorSliderColor(activity.getResources().getColor(ResUtils.getColorId(activity, "colorWhite")),
                        activity.getResources().getColor(ResUtils.getColorId(activity, "colorOrange")))
                .setIndicatorSlideMode(0)
                .setIndicatorSliderWidth(10, 14)
                .setIndicatorStyle(Color.TRANSPARENT)
                .setAdapter(new BannerAdapter(activity));
        // Records the selected page and switches the button between the next and enter labels and
        // backgrounds. With a single page, page 0 is already the last.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                mPosition = position;
                nextButton.setVisibility(View.VISIBLE);
                if (position == banners.size() - 1) {
                    nextButton.setText("进入应用");
                    nextButton.setBackground(activity.getResources().getDrawable(ResUtils.getDrawableId(activity, "round_cheek")));
                } else {
                    nextButton.setText("下一页");
                    nextButton.setBackground(activity.getResources().getDrawable(ResUtils.getDrawableId(activity, "round_cheek2")));
                }
            }
        });
        viewPager.setOnPageClickListener(new BannerViewPager.OnPageClickListener() {
            @Override
            public void onPageClick(View view, int position) {

            }
        });
        // The adapter and indicator settings above are applied before create receives the list.
        viewPager.create(banners);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's own text decides the action, so the label set in onPageSelected
                // doubles as state. On the last page the click stores isFirst = 0, hides both
                // views and hands over to the update check.
                if (TextUtils.equals(nextButton.getText().toString().trim(), "进入应用")) {
                    CacheUtils.putInt(activity, "isFirst", 0);
                    viewPager.setVisibility(View.GONE);
                    nextButton.setVisibility(View.GONE);
                    ApkUpdateUtils.getInstance().checkUpdate(activity);
                } else {
                    // Moves one page forward from the last selected position.
                    viewPager.setCurrentItem(mPosition + 1);
                }
            }
        });

    }

    /**
     * Index of the last selected page, written in onPageSelected and read by the next button.
     */
    private int mPosition;

    /**
     * Decodes every file under assets/splash in the order AssetManager.list returns them. On an
     * IOException it prints the trace and returns null instead of a list.
     */
    @Nullable
    public List<Bitmap> getAssetsSplashImg(Context context) {
        List<Bitmap> lists = new ArrayList<>();
        lists.clear();
        try {
            AssetManager resources = context.getResources().getAssets();
            for (String str : resources.list("splash")) {
                //得到 assets下面的图片
                lists.add(BitmapFactory.decodeStream(resources.open("splash/" + str)));
            }
            return lists;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getDumpUrl() {
        return dumpUrl;
    }


    /**
     * Sends channel_no and phone_ip as query parameters to the config endpoint. Both the success
     * path and the error path end in loadingImg, so the pager is built once a callback arrives.
     */
    public void loadingSplash(Activity activity, Lifecycle lifecycle, BannerViewPager<BannerBean> viewPager,
                              TextView nextButton) {
        Map<String, Object> params = new HashMap<>();
        params.clear();
        params.put("channel_no", AppUtils.getChannel(activity));
        params.put("phone_ip", AppUtils.getIpAddress(activity));
        HttpClient.getDefaultInstance().get(activity, ApiUrls.CONFIG_URL, params, new HttpClient.Callback() {
            @Override
            public void onSuccess(Object obj) {
                // obj is the JSON string from HttpClient, in which an empty data array has already
                // been turned into an object, so Gson can map it to DataDTO.
                ConfigBean configBean = new com.google.gson.Gson().fromJson(obj.toString(), ConfigBean.class);
                if (configBean.getCode() == 200) {
                    // 请求成功
                    ConfigBean.DataDTO data = configBean.getData();
                    // A missing start_page_pic stays null, which loadingImg treats like an empty
                    // list, so the asset images are used.
                    loadingImg(activity, lifecycle, viewPager, nextButton, data.getStartPagePic());
                } else {
                    loadingImg(activity, lifecycle, viewPager, nextButton, null);
                }
            }

            @Override
            public void onError(HttpError error) {
                loadingImg(activity, lifecycle, viewPager, nextButton, null);
            }
        });


    }
}
