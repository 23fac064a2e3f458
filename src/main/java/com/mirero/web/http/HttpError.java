/*
 * Carries only a message for a failed request. toString gives "messages:" followed by that
 * message, or an empty string when the message is null or empty.
 */
package com.mirero.web.http;

import android.text.TextUtils;

public class HttpError {

    public String message;

    public HttpError(int code, String message, Object context) {
        this.message = message;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(1024);
        if (!TextUtils.isEmpty(this.message)) {
            sb.append("messages:" + this.message);
        }
        return sb.toString();
    }
}
