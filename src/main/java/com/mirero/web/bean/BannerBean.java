/*
 * Holds one splash page: either a Bitmap decoded from assets or an image URL. SplashManager sets
 * just one of the two for each page, so the other stays null.
 */
package com.mirero.web.bean;

import android.graphics.Bitmap;

public class BannerBean {
    private Bitmap imgBitmap;
    private String imgUrl;

    public BannerBean() {
    }

    public BannerBean(String url) {
        this.imgUrl = url;
    }

    public Bitmap getImgBitmap() {
        return imgBitmap;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgBitmap(Bitmap imgBitmap) {
        this.imgBitmap = imgBitmap;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }
}
