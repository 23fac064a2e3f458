/*
 * Builds a loading dialog from a layout found by name through ResUtils, using the theme and the
 * optional message that the Builder collects.
 */
package com.mirero.web.utils.loading;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mirero.web.utils.ResUtils;

/**
 * A spinner with an optional message below it.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private final Context context;
        /**
         * Stays 0 when setTheme is never called, and 0 is passed on to Dialog as it is.
         */
        private int theme;
        private String message;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public LoadingDialog build() {
            LoadingDialog dialog = new LoadingDialog(context, theme);
            // The layout and the message view are looked up by name at run time, so these names
            // must match the app's resources.
            View view = LayoutInflater.from(context).inflate(ResUtils.getLayoutId(context, "dialog_loading"), null);
            TextView messageView = view.findViewById(ResUtils.getViewId(context, "tv_loading_message"));
            // A null or empty message leaves the message view with the visibility the layout gives
            // it.
            if (!TextUtils.isEmpty(message)) {
                messageView.setText(message);
                messageView.setVisibility(View.VISIBLE);
            }
            dialog.setContentView(view);
            return dialog;
        }
    }
}
