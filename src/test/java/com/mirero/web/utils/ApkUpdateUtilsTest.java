/*
 * Robolectric tests of ApkUpdateUtils. Run against AppHost's server, checkUpdate shows a
 * cancelable dialog with the offered description, and its button downloads the APK into the cache
 * folder and then starts an install intent. A forced offer gives a dialog that can't be cancelled.
 * An offer of the installed version, or a server with no version, opens no dialog. Each test gets
 * a fresh Activity from setUp.
 */
package com.mirero.web.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;

import com.mirero.web.AppHost;
import com.mirero.web.bean.UpdateBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import appserver.ApiServer;

import static com.mirero.web.AppHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateUtilsTest {
    private Activity activity;

    @Before
    public void setUp() {
        AppHost.use();
        activity = Robolectric.setupActivity(Activity.class);
    }

    /**
     * Builds an offer shaped like the version endpoint's data, with its URL on AppHost's port.
     * DataBean is a non-static inner class, so it needs an UpdateBean instance to be created.
     */
    private UpdateBean.DataBean offer(int version, int forced) {
        UpdateBean.DataBean data = new UpdateBean().new DataBean();
        data.setVersion(version);
        data.setForced(forced);
        data.setDescription("修复已知问题");
        data.setUrl("http://127.0.0.1:" + AppHost.port + "/mirero-2.0.apk");
        return data;
    }

    @Test
    public void newerVersionOpensTheDialogWhoseButtonDownloadsTheApk() {
        ApkUpdateUtils.getInstance().checkUpdate(activity);
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.texts(dialog).contains("1. 新增签到页\n2. 修复已知问题"));
        assertTrue(shadowOf(dialog).isCancelable());
        AppHost.find(dialog.getWindow().getDecorView(), Button.class).performClick();
        // The download runs on its own thread, and the install intent is started from a callback
        // posted after it, so the test polls for the intent.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(activity.getCacheDir(), "mirero-2.0.apk");
        // An equal length to the file the server sends shows that the whole body reached the cache
        // file.
        assertEquals(new File("stubs/appserver/mirero-2.0.apk").length(), apk.length());
    }

    @Test
    public void forcedUpdateCannotBeCancelled() {
        ApkUpdateUtils.getInstance().showUpdateDialog(activity, offer(2, 1));
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
    }

    @Test
    public void sameVersionOrAnotherCodeOpensNoDialog() throws Exception {
        // Version 1 is the installed version code (UtilsTest expects getVersionCode to give 1), so
        // this offer is not newer.
        ApkUpdateUtils.getInstance().showUpdateDialog(activity, offer(1, 0));
        assertNull(ShadowDialog.getLatestDialog());
        // An empty folder holds no version.properties, so ApiServer answers the version endpoint
        // with code 404 and no data.
        ApiServer empty = AppHost.start(Files.createTempDirectory("server").toFile());
        AppHost.port = empty.port();
        ApkUpdateUtils.getInstance().checkUpdate(activity);
        // Without waiting for the request to finish, the null check below would pass before any
        // answer had arrived.
        await(() -> ShadowLog.getLogsForTag("InstallApkUtils").stream().anyMatch(log -> log.msg.startsWith("onSucceed")));
        empty.stop();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
