/*
 * A service whose creation starts the X5 web environment through QbSdk with the application
 * context and logs whether view setup succeeded. Binding returns no binder, so clients cannot call
 * into it.
 */
package com.mirero.web.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.tencent.smtt.sdk.QbSdk;

public class X5ProcessInitService extends Service {

    @Override
    public IBinder onBind(Intent intent){
        Log.i("X5ProcessInitService","Service OnBind");
        return null;
    }

    @Override
    public void onCreate() {
        QbSdk.initX5Environment(getApplicationContext(), new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {

            }

            @Override
            public void onViewInitFinished(boolean b) {
                Log.i("X5ProcessInitService", "init web process x5: "+b);
            }
        });
    }
}
