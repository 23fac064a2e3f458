/*
 * Wraps OkHttp for GET requests that report back through a Callback. get builds a query string and
 * common headers and enqueues the call. On the OkHttp thread it turns the reply into a JSON string
 * or an HttpError. notifySuccess and notifyError then deliver the result, either directly on the
 * main thread or by posting a Hashtable of callback and payload to a Handler that unpacks it. One
 * shared instance is created lazily, and when no client is given, its cookie jar keeps cookies in
 * memory per host, so they last only as long as that instance.
 */
package com.mirero.web.http;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 网络接口类
 */
public class HttpClient {

    // 表单编码的媒体类型（结果未使用）
    static {
        MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
    }


    private OkHttpClient client;
    private Handler handler;
    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built object
     * to other threads.
     */
    private static volatile HttpClient instance = null;

    /**
     * Cookies are keyed by url.host(). Each save replaces the whole list for that key, and a key with
     * nothing stored yields an empty list.
     */
    private final HashMap<String, List<Cookie>> cookieStore = new HashMap<>();

    public HttpClient(OkHttpClient client, Handler handler){
        if(client == null){
            // With no client supplied, cookies are stored only in this object's map, and every
            // path on the same host shares one list.
            client = new OkHttpClient.Builder().cookieJar(new CookieJar() {
                @Override
                public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                    cookieStore.put(url.host(), cookies);
                }

                @Override
                public List<Cookie> loadForRequest(HttpUrl url) {
                    List<Cookie> cookies = cookieStore.get(url.host());
                    return cookies != null?cookies:new ArrayList<Cookie>();
                }
            }).build();
        }

        this.client = client;

        if(handler == null){
            // Bound to the looper of the thread that runs the constructor. what 0 carries a
            // success payload and what 1 carries an HttpError, matching the codes that
            // notifySuccess and notifyError use.
            this.handler = new Handler(Looper.myLooper(), new Handler.Callback() {
                @SuppressWarnings("unchecked")
                @Override
                public boolean handleMessage(Message msg) {
                    switch (msg.what){
                        case 0:
                            ((Callback)((Hashtable<String, Object>)msg.obj).get("callback")).onSuccess(((Hashtable<String, Object>)msg.obj).get("obj"));
                            break;
                        case 1: //返回错误
                            ((Callback)((Hashtable<String, Object>)msg.obj).get("callback")).onError((HttpError)((Hashtable<String, Object>)msg.obj).get("obj"));
                            break;
                    }
                    // Returning false lets the Handler go on to its own handleMessage, which does
                    // nothing for a plain Handler.
                    return false;
                }
            });
        }else{
            this.handler = handler;
        }
    }

    /**
     * Only the first call's arguments take effect; later calls return the same instance and ignore
     * client and handler.
     */
    public static HttpClient getInstance(OkHttpClient client, Handler handler){
        if(instance == null){
            synchronized (HttpClient.class){
                if(instance == null){
                    instance = new HttpClient(client, handler);
                }
            }
        }
        return instance;
    }

    public static HttpClient getDefaultInstance(){
        return getInstance(null, null);
    }


    public void notifySuccess(Callback callback, Object obj) {
        if (callback == null)
            return;
        // On the main thread the callback runs at once. On any other thread, such as OkHttp's
        // worker, it is queued on handler and runs on that handler's looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onSuccess(obj);
        } else {
            Message msg = handler.obtainMessage(0);
            Hashtable<String, Object> hashtable = new Hashtable<>();
            msg.obj = hashtable;
            hashtable.put("callback", callback);
            // Hashtable rejects null values, so a null payload is left out, and the handler then
            // reads null for obj and passes it on.
            if (obj != null){
                hashtable.put("obj", obj);
            }
            handler.sendMessage(msg);
        }
    }

    public void notifyError(Callback callback, HttpError error) {
        if (callback == null)
            return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onError(error);
        } else {
            Message msg = handler.obtainMessage(1);
            Hashtable<String, Object> hashtable = new Hashtable<>();
            msg.obj = hashtable;
            hashtable.put("callback", callback);
            // Same null guard as in notifySuccess; a null error reaches onError as null.
            if (error != null){
                hashtable.put("obj", error);
            }
            handler.sendMessage(msg);
        }
    }

    public interface Callback {
        void onSuccess(Object obj);
        void onError(HttpError error);
    }
    
    /**
     * Every request carries these fixed headers, plus the device model and OS release read from
     * Build.
     */
    private Request.Builder buildHeaders(){
        Request.Builder builder = new Request.Builder () ;
        builder.addHeader ("Connection", "keep-alive");
        builder.addHeader("platform", "1");
        builder.addHeader("phoneModel", Build.MODEL);
        builder.addHeader("systemVersion", Build.VERSION.RELEASE);
        builder.addHeader("appVersion", "1.0");

        return builder ;

    }

    public void get(Context context, String url, Map<String, Object> paramsMap, final Callback callback) {

        // 请求参数拼装
        StringBuilder tempParams = new StringBuilder();
        // Without a callback nothing is sent.
        if(null == callback){
            Log.e("HttpClient", "listener is null");
            return;
        }
        try {
            int pos = 0;
            // Each value is turned into text by concatenation and then URL-encoded as UTF-8; keys
            // are not encoded. For example, {page=2, q="a b"} gives page=2&q=a+b in the map's
            // iteration order, and a null value becomes the text null.
            for (String key : paramsMap.keySet()) {
                if (pos > 0) {
                    tempParams.append("&");
                }
                tempParams.append(String.format("%s=%s", key, URLEncoder.encode(paramsMap.get(key) + "", "utf-8")));
                pos++;
            }

            // An empty map still adds the question mark, so the result is url?.
            String requestUrl = String.format ("%s?%s", url, tempParams. toString()) ;

            Request.Builder builder = buildHeaders();
            builder.url(requestUrl);
            Request request = builder.build();

            // enqueue returns at once; the methods below run on an OkHttp worker thread, which is
            // why results go through the notify methods.
            client.newCall(request). enqueue(new okhttp3.Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    Log.e("HttpClient", response.toString());
                    // Only 2xx statuses are read. Any other status is reported as code 10001 with
                    // the same message as a parse failure.
                    if (response.isSuccessful()) {
                        try {
                            String s = response.body().string();
                            JSONObject obj = new JSONObject(s);
                            // An empty array under data is replaced by an empty object. A body that
                            // is not JSON, or has no data key, throws here and is reported as error
                            // 10001.
                            if (TextUtils.equals(obj.get("data").toString(), "[]")){
                                obj.put("data", new JSONObject());
                            }
                            // The payload is the JSON text, not the JSONObject, so callers parse
                            // it again.
                            notifySuccess(callback, obj.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                            notifyError(callback, new HttpError(10001, "服务器错误", context));
                        }
                    } else {
                        notifyError(callback, new HttpError(10001, "服务器错误", context));
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    // Transport failures such as timeouts pass the exception message as the error
                    // text.
                    notifyError(callback, new HttpError(10001, e.getMessage(), context));
                }
            });
        } catch (Exception e) {
            // Exceptions raised while building the request, such as a null paramsMap or a
            // malformed url, are only logged, and the callback is not called.
            Log.e("HttpClient", e.toString());
        }
    }
}
