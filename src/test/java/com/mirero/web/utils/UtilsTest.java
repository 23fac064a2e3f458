/*
 * Robolectric tests of small helpers in this package. The X5 init service logs its result, and
 * LoadingUtils shows and dismisses a dialog with or without a label. AppUtils reads the Wi-Fi
 * address, the connection state, the channel and the version from shadowed system services, and
 * DataCleanUtils formats the cache size. Each test works on the Robolectric application context
 * held in app.
 */
package com.mirero.web.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.mirero.web.AppHost;
import com.mirero.web.utils.loading.LoadingUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.util.Collections;

import static com.mirero.web.AppHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void x5ProcessInitServiceInitialisesX5AndLogsTheResult() {
        Robolectric.buildService(X5ProcessInitService.class).create();
        // The result may be logged after create() returns, so the test polls ShadowLog for it
        // instead of checking once.
        await(() -> ShadowLog.getLogsForTag("X5ProcessInitService").stream().anyMatch(log -> log.msg.startsWith("init web process x5: ")));
    }

    @Test
    public void loadingUtilsShowsAndDismissesItsDialogWithOrWithoutText() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        LoadingUtils withText = new LoadingUtils();
        withText.showLoading(activity, "加载中");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Collections.singletonList("加载中"), AppHost.texts(dialog));
        withText.dismiss();
        assertFalse(dialog.isShowing());
        new LoadingUtils().showLoading(activity);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // With no label, the dialog shows no text at all.
        assertTrue(AppHost.texts(ShadowDialog.getLatestDialog()).isEmpty());
    }

    @Test
    public void appUtilsReadsTheWifiAddressLowByteFirstOnADeviceWithoutMobileDataTheChannelAndTheVersion() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the mobile entry leaves Wi-Fi as the only network, so isNetworkConnected has to
        // be true because of the Wi-Fi entry alone.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByAddress(new byte[]{1, 2, 3, (byte) 200}));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        assertEquals("1.2.3.200", AppUtils.getIpAddress(app));
        assertTrue(AppUtils.isNetworkConnected(app));
        assertEquals("official", AppUtils.getChannel(app));
        // ApkUpdateUtilsTest relies on this version code of 1 when its offer of version 1 must
        // open no dialog.
        assertEquals(1, AppUtils.getVersionCode(app));
    }

    @Test
    public void dataCleanUtilsGivesTheCacheSizeAsText() throws Exception {
        // Emptying the cache first makes the size start from zero, which is shown as 0KB.
        DataCleanUtils.clearAllCache(app);
        assertEquals("0KB", DataCleanUtils.getTotalCacheSize(app));
        try (RandomAccessFile file = new RandomAccessFile(new File(app.getCacheDir(), "a"), "rw")) {
            // setLength makes the file 1536 bytes without writing any data. 1536 is 1.5 × 1024, so
            // the expected 1.50KB means 1024-byte units with two decimals.
            file.setLength(1536);
            assertEquals("1.50KB", DataCleanUtils.getTotalCacheSize(app));
            // 3 << 20 is 3,145,728 bytes, which is 3 × 1024², so the unit switches to MB.
            file.setLength(3 << 20);
            assertEquals("3.00MB", DataCleanUtils.getTotalCacheSize(app));
        }
    }
}
