package com.fenmerix.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.fenmerix.upgrade.bean.UpgradeBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpgradeDialogTest {
    private static final String PACKAGE = "com.fenmerix.upgrade";
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final NotificationManager mManager =
            (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    private UpgradeDialog mDialog;
    private FragmentActivity mHost;

    private static UpgradeBean bean(int versionCode, String url) {
        return new UpgradeBean("2.0", "12M", "2026-12-01", versionCode, url, "更快", "", "更稳", "更新");
    }

    private void show(boolean isForced, UpgradeBean bean, String fileProvider) throws Exception {
        mDialog = UpgradeDialog.newInstance(isForced, bean, fileProvider);
        mHost = TestHost.show(mDialog);
    }

    private TextView view(int id) {
        return mDialog.getView().findViewById(id);
    }

    private String text(int id) {
        return view(id).getText().toString();
    }

    private File downloaded() {
        return new File(UpgradeUtil.getDownPath(mContext) + "2.0.apk");
    }

    private Notification notification() {
        return shadowOf(mManager).getNotification(888);
    }

    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private void assertInstallerStarted(String authority) {
        Intent intent = shadowOf(mHost).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
        assertEquals("content", intent.getData().getScheme());
        assertEquals(authority, intent.getData().getAuthority());
    }

    @Test
    public void showsVersionAndNumberedFeatures() throws Exception {
        show(false, bean(2, "http://127.0.0.1:9/app.apk"), null);
        assertEquals(mContext.getString(R.string.version_name) + " 2.0", text(R.id.versionName));
        assertEquals(mContext.getString(R.string.package_size) + " 12M", text(R.id.package_size));
        assertEquals(mContext.getString(R.string.upgrade_time) + " 2026-12-01", text(R.id.upgrade_time));
        assertEquals("1.更快\n3.更稳\n4.更新", text(R.id.upgrade_feature));
        assertEquals(mContext.getString(R.string.download), text(R.id.download));
    }

    @Test
    public void onlyOptionalUpdateCanBePutOff() throws Exception {
        for (boolean isForced : new boolean[]{true, false}) {
            show(isForced, bean(2, "http://127.0.0.1:9/app.apk"), null);
            int shown = isForced ? View.GONE : View.VISIBLE;
            assertEquals(shown, view(R.id.next_time).getVisibility());
            assertEquals(shown, mDialog.getView().findViewById(R.id.line_ver).getVisibility());
            assertFalse(shadowOf(mDialog.getDialog()).isCancelableOnTouchOutside());
            mDialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            mDialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(mDialog.getDialog().isShowing());
        }
        view(R.id.next_time).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mDialog.isAdded());
    }

    @Test
    public void optionalDownloadShowsProgressNotificationThenInstalls() throws Exception {
        byte[] apk = Files.readAllBytes(TestHost.apk(new File(mContext.getCacheDir(), "served.apk"), PACKAGE, 2).toPath());
        try (TestHost.Server server = new TestHost.Server(apk, true)) {
            show(false, bean(2, server.url("/app.apk")), null);
            view(R.id.download).performClick();
            TestHost.await(() -> notification() != null);
            assertFalse(mDialog.isAdded());
            Notification progress = notification();
            assertEquals("upgrade", progress.getChannelId());
            assertEquals("版本升级", progress.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertTrue(text(progress).matches("\\d+%"));
            assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            server.open();
            TestHost.await(() -> text(notification()).equals("下载完成,点击安装"));
        }
        assertEquals(Intent.ACTION_VIEW, shadowOf(notification().contentIntent).getSavedIntent().getAction());
        assertInstallerStarted(PACKAGE + ".file_provider");
        assertArrayEquals(apk, Files.readAllBytes(downloaded().toPath()));
    }

    @Test
    public void forcedDownloadShowsProgressOnButtonThenInstalls() throws Exception {
        byte[] apk = Files.readAllBytes(TestHost.apk(new File(mContext.getCacheDir(), "served.apk"), PACKAGE, 2).toPath());
        try (TestHost.Server server = new TestHost.Server(apk, true)) {
            show(true, bean(2, server.url("/app.apk")), null);
            TextView button = view(R.id.download);
            button.performClick();
            TestHost.await(() -> button.getText().toString().startsWith("下载中... "));
            assertTrue(button.getText().toString().matches("下载中... \\d+%"));
            assertFalse(button.isEnabled());
            server.open();
            TestHost.await(() -> button.getText().toString().equals(mContext.getString(R.string.install)));
            assertTrue(button.isEnabled());
        }
        assertTrue(mDialog.isAdded());
        assertInstallerStarted(PACKAGE + ".file_provider");
    }

    @Test
    public void downloadedApkInstalls() throws Exception {
        TestHost.apk(downloaded(), PACKAGE, 2);
        show(false, bean(2, "http://127.0.0.1:9/app.apk"), null);
        assertEquals(mContext.getString(R.string.install), text(R.id.download));
        view(R.id.download).performClick();
        assertInstallerStarted(PACKAGE + ".file_provider");
    }

    @Test
    public void apkOfAnotherVersionOrPackageIsDeleted() throws Exception {
        for (String packageName : new String[]{PACKAGE, "com.other.app"}) {
            TestHost.apk(downloaded(), packageName, packageName.equals(PACKAGE) ? 3 : 2);
            show(true, bean(2, "http://127.0.0.1:9/app.apk"), null);
            assertFalse(downloaded().exists());
            assertEquals(mContext.getString(R.string.download), text(R.id.download));
        }
    }

    @Test
    public void serverVersionBelowAppsIsNotInstalled() throws Exception {
        shadowOf(mContext.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).versionCode = 3;
        TestHost.apk(downloaded(), PACKAGE, 2);
        show(true, bean(2, "http://127.0.0.1:9/app.apk"), null);
        assertEquals("服务器版本号低于当前程序版本号", ShadowToast.getTextOfLatestToast());
        assertEquals(mContext.getString(R.string.download), text(R.id.download));
    }

    @Test
    public void apkGoneAtInstallShowsToast() throws Exception {
        TestHost.apk(downloaded(), PACKAGE, 2);
        show(true, bean(2, "http://127.0.0.1:9/app.apk"), null);
        assertTrue(downloaded().delete());
        view(R.id.download).performClick();
        assertEquals("文件不存在", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mHost).getNextStartedActivity());
    }

    @Test
    public void channelIsCreatedAndWhenOffItsSettingsOpen() throws Exception {
        TestHost.apk(downloaded(), PACKAGE, 2);
        show(false, bean(2, "http://127.0.0.1:9/app.apk"), null);
        NotificationChannel channel = mManager.getNotificationChannel("upgrade");
        assertEquals("升级消息", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertFalse(channel.shouldVibrate());
        mManager.createNotificationChannel(new NotificationChannel("upgrade", "升级消息",
                NotificationManager.IMPORTANCE_NONE));
        view(R.id.download).performClick();
        assertInstallerStarted(PACKAGE + ".file_provider");
        Intent settings = shadowOf(mHost).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(PACKAGE, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals("upgrade", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertEquals("请打开升级消息通知", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileProviderArgumentNamesTheAuthority() throws Exception {
        ProviderInfo provider = new ProviderInfo();
        provider.authority = PACKAGE + ".my_provider";
        provider.name = "android.support.v4.content.FileProvider";
        provider.packageName = PACKAGE;
        provider.applicationInfo = mContext.getApplicationInfo();
        provider.metaData = new Bundle();
        provider.metaData.putInt("android.support.FILE_PROVIDER_PATHS", R.xml.upgrade_paths);
        shadowOf(mContext.getPackageManager()).addOrUpdateProvider(provider);
        TestHost.apk(downloaded(), PACKAGE, 2);
        show(true, bean(2, "http://127.0.0.1:9/app.apk"), "my_provider");
        view(R.id.download).performClick();
        assertInstallerStarted(PACKAGE + ".my_provider");
    }
}
