/*
 * Starts the X5 init service, lets the base class build the screen, then asks the config endpoint
 * for the page, passing the app channel and the device IP as query values. The answer is parsed
 * into ConfigBean in the callback. A failure is only logged, so the screen stays without a page.
 */
package com.mirero.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.mirero.web.bean.ConfigBean;
import com.mirero.web.config.ApiUrls;
import com.mirero.web.http.HttpClient;
import com.mirero.web.http.HttpError;
import com.mirero.web.ui.BaseWebViewActivity;
import com.mirero.web.utils.AppUtils;
import com.mirero.web.utils.X5ProcessInitService;

import java.util.HashMap;
import java.util.Map;

/**
 * The web screen. It takes the caller's place, starts X5 in its service and loads the page that
 * the config endpoint names in data.dump_url.
 */
public class MainActivity extends BaseWebViewActivity {

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, MainActivity.class));
        // Finishing the caller means it is not left under this screen in the back stack.
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        startService(new Intent(this, X5ProcessInitService.class));
        super.onCreate(savedInstanceState);
        Map<String, Object> params = new HashMap<>();
        params.put("channel_no", AppUtils.getChannel(this));
        params.put("phone_ip", AppUtils.getIpAddress(this));
        HttpClient.getDefaultInstance().get(this, ApiUrls.CONFIG_URL, params, new HttpClient.Callback() {
            @Override
            public void onSuccess(Object obj) {
                ConfigBean configBean = new Gson().fromJson(obj.toString(), ConfigBean.class);
                // The answer comes after onCreate has returned, so webView is checked again here.
                // A code other than 200 loads nothing.
                if (configBean.getCode() == 200 && webView != null) {
                    webView.loadUrl(configBean.getData().getDumpUrl());
                }
            }

            @Override
            public void onError(HttpError error) {
                Log.e("MainActivity", "config: " + error);
            }
        });
    }
}
