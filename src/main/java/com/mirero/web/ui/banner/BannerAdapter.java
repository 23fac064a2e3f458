/*
 * Binds each BannerBean page of a banner view to an image view that is looked up by resource name.
 * Pages without an image URL show the bean's in-memory bitmap, and all others load the URL through
 * Glide with a placeholder. The layout and view ids are resolved at runtime through ResUtils,
 * using the held Activity.
 */
package com.mirero.web.ui.banner;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.mirero.web.bean.BannerBean;
import com.mirero.web.utils.ResUtils;
import com.zhpan.bannerview.BaseBannerAdapter;
import com.zhpan.bannerview.BaseViewHolder;

public class BannerAdapter extends BaseBannerAdapter<BannerBean> {

    private final Activity activity;

    public BannerAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getLayoutId(int viewType) {
        return ResUtils.getLayoutId(activity, "activity_main");
    }

    @Override
    protected void bindData(BaseViewHolder<BannerBean> holder, BannerBean data, int position, int pageSize) {
        ImageView splash_img = holder.findViewById(ResUtils.getViewId(activity, "splash_img"));
        // A null or empty URL selects the bitmap path.
        if (TextUtils.isEmpty(data.getImgUrl())) {
            splash_img.setImageBitmap(data.getImgBitmap());
        } else {
            Glide.with(activity).load(data.getImgUrl()).placeholder(ResUtils.getDrawableId(activity, "icon_placeholder")).into(splash_img);
        }
    }


}
