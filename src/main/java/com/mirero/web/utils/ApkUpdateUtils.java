/*
 * Asks a version endpoint for update data and, when the server reports a newer build, runs an APK
 * download dialog through the appupdate DownloadManager. checkUpdate sends the device IP and
 * channel, then parses the JSON reply on the main thread. It hands the data part to
 * showUpdateDialog only when statusCode is 200. showUpdateDialog compares the installed version
 * code with the server's, takes the file name from the URL, and sets up the dialog, notification
 * and forced-upgrade flag before starting the download. The single shared instance holds no state
 * besides the log tag.
 */
package com.mirero.web.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;

import com.azhon.appupdate.listener.OnButtonClickListener;
import com.azhon.appupdate.listener.OnDownloadListener;
import com.azhon.appupdate.manager.DownloadManager;
import com.google.gson.Gson;
import com.mirero.web.bean.UpdateBean;
import com.mirero.web.config.ApiUrls;
import com.mirero.web.http.HttpClient;
import com.mirero.web.http.HttpError;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ApkUpdateUtils {
    private String TAG = "InstallApkUtils";
    private static ApkUpdateUtils instance = new ApkUpdateUtils();

    private ApkUpdateUtils() {

    }

    public static ApkUpdateUtils getInstance() {
        return instance;
    }

    /**
     * 获取版本更新接口数据，并弹窗提示
     */
    public void checkUpdate(final Activity activity) {
        int version = AppUtils.getVersionCode(activity);
        Log.e(TAG, "version:" + version);
        Map<String, Object> params = new HashMap<>();
        params.clear();
        params.put("phone_ip", AppUtils.getIpAddress(activity));
        params.put("channel_no", AppUtils.getChannel(activity));
        HttpClient.getDefaultInstance().get(activity, ApiUrls.VERSION_URL, params, new HttpClient.Callback() {
            @Override
            public void onSuccess(final Object response) {
                // A Handler on the activity's main looper runs the parsing and dialog setup on the
                // UI thread, whatever thread the callback arrives on.
                Handler handler = new Handler(activity.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "onSucceed:" + response.toString());
                        Gson gson = new Gson();
                        UpdateBean bean = gson.fromJson(response.toString(), UpdateBean.class);
                        // Any other statusCode ends silently, and no dialog is shown.
                        if (bean.getStatusCode() == 200){
                            getInstance().showUpdateDialog(activity, bean.getData());
                        }
                    }
                });
            }

            @Override
            public void onError(HttpError error) {
                Log.d(TAG, "onFailed:" + error.message);
            }
        });
    }

    /**
     * 弹窗控制
     */
    public void showUpdateDialog(Activity activity, UpdateBean.DataBean data) {
        Log.e(TAG, "apkName:" + data.getUrl());
        int version = AppUtils.getVersionCode(activity);
        // An equal or lower server version returns with no dialog; for example, installed 12 and
        // server 12 returns here. If getVersionCode failed it gives -1, so any server version
        // above -1 offers the update.
        if (version >= data.getVersion()){
            Log.d(TAG, "已是最新版本");
            return;
        }
        Log.e(TAG, "apkName:" + data.getUrl());
        // Only a forced value of exactly 1 makes the upgrade mandatory.
        boolean forceUpdate = data.getForced() == 1;
        String apkUrl = data.getUrl();
        // Keeps the text after the last slash, so a URL ending in /files/app-release.apk gives
        // app-release.apk. A URL with no slash gives the whole string, because lastIndexOf returns
        // -1 and adding 1 makes the start index 0.
        String apkName = apkUrl.substring((apkUrl.lastIndexOf("/") + 1));
        Log.e(TAG, "apkName:" + apkName);
        DownloadManager.Builder builder = new DownloadManager.Builder(activity);
        builder.apkName(apkName);
        builder.apkDescription(data.getDescription());
        builder.apkUrl(data.getUrl());
        builder.apkVersionCode(data.getVersion());
        builder.dialogImage(ResUtils.getDrawableId(activity, "bg_custom_update_dialog"));
        builder.dialogButtonColor(Color.parseColor("#009AFF"));
        builder.dialogButtonTextColor(Color.parseColor("#ffffffff"));
        builder.smallIcon(ResUtils.getDrawableId(activity, "icon"));
        builder.showNotification(true);
        builder.dialogProgressBarColor(Color.parseColor("#009AFF"));
        builder.jumpInstallPage(true);
        builder.forcedUpgrade(forceUpdate);
        builder.onDownloadListener(new OnDownloadListener() {
            @Override
            public void cancel() {

            }

            @Override
            public void error(Throwable throwable) {

            }

            @Override
            public void start() {

            }

            @Override
            public void done(File file) {

            }

            @Override
            public void downloading(int current, int total) {

            }
        });
        builder.onButtonClickListener(new OnButtonClickListener() {
            @Override
            public void onButtonClick(int i) {

            }
        });
        builder.build().download();
    }
}
