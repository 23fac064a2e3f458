/*
 * Holds one LoadingDialog per LoadingUtils instance. showLoading builds it on the first call with
 * the ProgressDialogStyle theme, and later calls reuse it and only show it if it is hidden;
 * dismiss hides it while it is showing. Null contexts and finishing activities are ignored.
 */
package com.mirero.web.utils.loading;

import android.app.Activity;
import android.content.Context;

import com.mirero.web.utils.ResUtils;

/**
 * loading 工具类
 */

public class LoadingUtils {

    private LoadingDialog mProgressDialog;
    public LoadingUtils() {
    }

    public void showLoading(Context pActivity) {
        // A non-Activity context passes, and an Activity passes only when it is not finishing.
        if (pActivity != null && (!(pActivity instanceof Activity) || !((Activity) pActivity).isFinishing())) {
            if (mProgressDialog == null) {

                mProgressDialog = new LoadingDialog.Builder(pActivity)
                        .setTheme(ResUtils.getStyleId(pActivity, "ProgressDialogStyle"))
                        .build();
            }
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        }
    }

    /**
     * 展示加载的 进度
     *
     * @param text 要显示的文字
     */
    public void showLoading(Context pActivity, String text) {
        if (pActivity != null && (!(pActivity instanceof Activity) || !((Activity) pActivity).isFinishing())) {
            // The text is used only when this call builds the dialog; a dialog built earlier keeps
            // its first message.
            if (mProgressDialog == null) {
                mProgressDialog = new LoadingDialog.Builder(pActivity)
                        .setTheme(ResUtils.getStyleId(pActivity, "ProgressDialogStyle"))
                        .setMessage(text)
                        .build();
            }

            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        }
    }

    public void dismiss() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
