/*
 * Stand-in for the AppUpdate library's DownloadManager (com.azhon.appupdate), which no registry
 * here serves. download() shows the update dialog; its button downloads apkUrl into the cache
 * folder as apkName, reports to the listeners, shows the progress in a notification and then asks
 * the system to install the file. Only the members that this app calls.
 */
package com.azhon.appupdate.manager;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.azhon.appupdate.listener.OnButtonClickListener;
import com.azhon.appupdate.listener.OnDownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadManager {
    private static final int NOTIFICATION_ID = 1011;
    private static final String CHANNEL_ID = "appUpdate";
    private final Builder b;
    private final Handler main = new Handler(Looper.getMainLooper());
    private ProgressBar progressBar;

    private DownloadManager(Builder builder) {
        this.b = builder;
    }

    /** Shows the dialog: the caller has already compared apkVersionCode with the installed version. */
    public void download() {
        Activity activity = b.activity;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        ImageView image = new ImageView(activity);
        image.setImageResource(b.dialogImage);
        image.setAdjustViewBounds(true);
        root.addView(image);
        TextView description = new TextView(activity);
        description.setText(b.apkDescription);
        description.setTextColor(Color.DKGRAY);
        description.setPadding(40, 30, 40, 30);
        root.addView(description);
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setProgressTintList(ColorStateList.valueOf(b.dialogProgressBarColor));
        progressBar.setVisibility(View.GONE);
        root.addView(progressBar);
        Button button = new Button(activity);
        button.setText("立即更新");
        button.setBackgroundColor(b.dialogButtonColor);
        button.setTextColor(b.dialogButtonTextColor);
        root.addView(button);
        dialog.setContentView(root);
        dialog.setCancelable(!b.forcedUpgrade);
        dialog.setCanceledOnTouchOutside(!b.forcedUpgrade);
        dialog.setOnCancelListener(d -> {
            if (b.onButtonClickListener != null) b.onButtonClickListener.onButtonClick(OnButtonClickListener.CANCEL);
        });
        button.setOnClickListener(v -> {
            if (b.onButtonClickListener != null) b.onButtonClickListener.onButtonClick(OnButtonClickListener.UPDATE);
            if (b.forcedUpgrade) {
                button.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                dialog.dismiss();
            }
            startDownload();
        });
        dialog.show();
    }

    private void startDownload() {
        File apk = new File(b.activity.getCacheDir(), b.apkName);
        if (b.onDownloadListener != null) b.onDownloadListener.start();
        notifyProgress(0, 0);
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(b.apkUrl).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + b.apkUrl);
                }
                int max = connection.getContentLength();
                int progress = 0, lastPercent = -1;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        progress += n;
                        int percent = max > 0 ? (int) (progress * 100L / max) : progress;
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            int current = progress;
                            main.post(() -> downloading(max, current));
                        }
                    }
                }
                main.post(() -> done(apk));
            } catch (IOException e) {
                main.post(() -> {
                    notificationManager().cancel(NOTIFICATION_ID);
                    if (b.onDownloadListener != null) b.onDownloadListener.error(e);
                });
            }
        }).start();
    }

    private void downloading(int max, int progress) {
        if (b.onDownloadListener != null) b.onDownloadListener.downloading(max, progress);
        progressBar.setMax(max);
        progressBar.setProgress(progress);
        notifyProgress(max, progress);
    }

    private void done(File apk) {
        notificationManager().cancel(NOTIFICATION_ID);
        if (b.onDownloadListener != null) b.onDownloadListener.done(apk);
        if (b.jumpInstallPage) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(FileProvider.getUriForFile(b.activity, b.activity.getPackageName() + ".fileProvider", apk),
                    "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            b.activity.startActivity(intent);
        }
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) b.activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void notifyProgress(int max, int progress) {
        if (!b.showNotification) return;
        Notification.Builder notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager().createNotificationChannel(new NotificationChannel(CHANNEL_ID, "AppUpdate", NotificationManager.IMPORTANCE_LOW));
            notification = new Notification.Builder(b.activity, CHANNEL_ID);
        } else {
            notification = new Notification.Builder(b.activity);
        }
        notification.setSmallIcon(b.smallIcon).setContentTitle(b.apkName).setContentText("正在下载新版本")
                .setProgress(max, progress, max <= 0).setOngoing(true);
        notificationManager().notify(NOTIFICATION_ID, notification.build());
    }

    public static class Builder {
        private final Activity activity;
        private String apkName, apkDescription, apkUrl;
        private int apkVersionCode, dialogImage, dialogButtonColor, dialogButtonTextColor, smallIcon, dialogProgressBarColor;
        private boolean showNotification = true, jumpInstallPage = true, forcedUpgrade;
        private OnDownloadListener onDownloadListener;
        private OnButtonClickListener onButtonClickListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder apkName(String apkName) {
            this.apkName = apkName;
            return this;
        }

        public Builder apkDescription(String apkDescription) {
            this.apkDescription = apkDescription;
            return this;
        }

        public Builder apkUrl(String apkUrl) {
            this.apkUrl = apkUrl;
            return this;
        }

        /**
         * This stub stores the value but never reads it, unlike the AppUpdate library, whose
         * download() compares it with the installed version code before showing its dialog.
         */
        public Builder apkVersionCode(int apkVersionCode) {
            this.apkVersionCode = apkVersionCode;
            return this;
        }

        public Builder dialogImage(int dialogImage) {
            this.dialogImage = dialogImage;
            return this;
        }

        public Builder dialogButtonColor(int dialogButtonColor) {
            this.dialogButtonColor = dialogButtonColor;
            return this;
        }

        public Builder dialogButtonTextColor(int dialogButtonTextColor) {
            this.dialogButtonTextColor = dialogButtonTextColor;
            return this;
        }

        public Builder smallIcon(int smallIcon) {
            this.smallIcon = smallIcon;
            return this;
        }

        public Builder showNotification(boolean showNotification) {
            this.showNotification = showNotification;
            return this;
        }

        public Builder dialogProgressBarColor(int dialogProgressBarColor) {
            this.dialogProgressBarColor = dialogProgressBarColor;
            return this;
        }

        public Builder jumpInstallPage(boolean jumpInstallPage) {
            this.jumpInstallPage = jumpInstallPage;
            return this;
        }

        public Builder forcedUpgrade(boolean forcedUpgrade) {
            this.forcedUpgrade = forcedUpgrade;
            return this;
        }

        public Builder onDownloadListener(OnDownloadListener onDownloadListener) {
            this.onDownloadListener = onDownloadListener;
            return this;
        }

        public Builder onButtonClickListener(OnButtonClickListener onButtonClickListener) {
            this.onButtonClickListener = onButtonClickListener;
            return this;
        }

        public DownloadManager build() {
            return new DownloadManager(this);
        }
    }
}
