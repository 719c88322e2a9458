/*
 * Tests UpgradeUtil's helpers under Robolectric: version lookups, the choice of download folder,
 * reading package info from an APK file, and creating notification channels. Most tests compare
 * mContext, the Robolectric application, with mUnknown, whose package is not installed and whose
 * external cache is null, so that UpgradeUtil's fallback branches run.
 */
package com.fenmerix.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpgradeUtilTest {
    private static final String PACKAGE = "com.fenmerix.upgrade";
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * A package that isn't installed, with no external cache.
     */
    private final Context mUnknown = new ContextWrapper(mContext) {
        @Override
        public String getPackageName() {
            return "com.not.installed";
        }

        @Override
        public File getExternalCacheDir() {
            return null;
        }
    };

    @Test
    public void appVersionAndToastsWhenUnknown() {
        // The shadow's package info is changed in place, so the version code 7 and name "1.7" must
        // be set before UpgradeUtil reads them.
        PackageInfo app = shadowOf(mContext.getPackageManager()).getInternalMutablePackageInfo(PACKAGE);
        app.versionCode = 7;
        app.versionName = "1.7";
        assertEquals(PACKAGE, UpgradeUtil.getPackageName(mContext));
        assertEquals(7, UpgradeUtil.getVersionCode(mContext));
        assertEquals("1.7", UpgradeUtil.getVersionName(mContext));
        // For a package that is not installed, the lookups return 0 and "" and each shows a toast.
        // The latest toast is checked right after each call, since the next toast replaces it.
        assertEquals(0, UpgradeUtil.getVersionCode(mUnknown));
        assertEquals("获取版本号异常", ShadowToast.getTextOfLatestToast());
        assertEquals("", UpgradeUtil.getVersionName(mUnknown));
        assertEquals("获取版本名异常", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downPathIsExternalCacheElseExternalStorage() {
        // The expected path ends with File.separator, so the result is a folder prefix that a file
        // name can be added to.
        assertEquals(mContext.getExternalCacheDir().getAbsolutePath() + File.separator,
                UpgradeUtil.getDownPath(mContext));
        // With a null external cache, the fallback is an upgrade folder under external storage,
        // again with a trailing slash.
        assertEquals(Environment.getExternalStorageDirectory() + "/upgrade/", UpgradeUtil.getDownPath(mUnknown));
    }

    @Test
    public void packageInfoOfApkFile() throws Exception {
        File apk = TestHost.apk(new File(mContext.getCacheDir(), "other.apk"), "com.other.app", 5);
        PackageInfo info = UpgradeUtil.getPackageInfo(mContext, apk.getPath());
        assertEquals("com.other.app", info.packageName);
        assertEquals(5, info.versionCode);
        File junk = new File(mContext.getCacheDir(), "junk.apk");
        // Three arbitrary bytes are not a readable APK, so getPackageInfo is expected to return
        // null rather than throw.
        Files.write(junk.toPath(), new byte[]{1, 2, 3});
        assertNull(UpgradeUtil.getPackageInfo(mContext, junk.getPath()));
    }

    @Test
    public void notificationChannelsAreCreatedBothWays() {
        NotificationChannel channel = UpgradeUtil.getNotificationChannel(mContext, "a", "A",
                NotificationManager.IMPORTANCE_HIGH);
        // Both overloads are tested: one takes a prebuilt channel, and the other builds one from
        // an id, a name and an importance. Both must register the channel with the system
        // NotificationManager.
        UpgradeUtil.createNotificationChannel(mContext, channel);
        UpgradeUtil.createNotificationChannel(mContext, "b", "B", NotificationManager.IMPORTANCE_MIN);
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("A", manager.getNotificationChannel("a").getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("a").getImportance());
        assertEquals("B", manager.getNotificationChannel("b").getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_MIN, manager.getNotificationChannel("b").getImportance());
    }
}
