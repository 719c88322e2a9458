/*
 * Holds the dialog tests both modules share. Each subclass says how its dialog is built and where
 * it expects the downloaded APK. show builds a dialog and hosts it through TestHost and must run
 * before view, text or notification. The remaining helpers read the dialog's widgets, the
 * notification it posts, and the intents its host has started. The tests cover labels, forced
 * versus optional dismissal, downloads shown in a notification or on the button, reuse or deletion
 * of an APK already on disk, a server version below the app's, a missing file and a notification
 * channel turned off.
 */
package com.fenmerix.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * The jobs that both modules' UpgradeDialog offer, run as a host app runs them. Each module's
 * UpgradeDialogTest says how its dialog is made and where it downloads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UpgradeDialogJobs {
    /**
     * Test APKs are built with this package name, so the dialog treats them as the app's own.
     */
    static final String PACKAGE = "com.fenmerix.upgrade";
    /**
     * The authority the dialog uses by default; 002's test checks that UpgradeFileProvider is
     * registered under it.
     */
    static final String AUTHORITY = PACKAGE + ".file_provider";
    /**
     * The application Robolectric creates for this test.
     */
    final Context mContext = RuntimeEnvironment.getApplication();
    final NotificationManager mManager =
            (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Both this field and mHost are replaced on every show, so later assertions always concern the
     * latest dialog.
     */
    UpgradeDialog mDialog;
    FragmentActivity mHost;

    /**
     * A dialog of version "2.0", size "12M", date "2026-12-01" and the features 更快, "", 更稳, 更新.
     */
    abstract UpgradeDialog newDialog(boolean isForced, int versionCode, String url);

    /**
     * Where the dialog looks for the APK of http://.../app.apk.
     */
    abstract File downloaded();

    void show(boolean isForced, int versionCode, String url) throws Exception {
        mDialog = newDialog(isForced, versionCode, url);
        mHost = TestHost.show(mDialog);
    }

    TextView view(int id) {
        return mDialog.getView().findViewById(id);
    }

    String text(int id) {
        return view(id).getText().toString();
    }

    Notification notification() {
        // Gives null until the dialog has posted notification 888.
        return shadowOf(mManager).getNotification(888);
    }

    static String text(Notification notification) {
        // String.valueOf turns a missing text into "null" instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    byte[] servedApk() throws Exception {
        // Built in the cache directory, so it is not already in the download folder, with PACKAGE
        // and versionCode 2 to match the tests' show(…, 2, …).
        return Files.readAllBytes(TestHost.apk(new File(mContext.getCacheDir(), "served.apk"), PACKAGE, 2).toPath());
    }

    /**
     * The last activity the host started is the installer of a content URI of that authority.
     */
    void assertInstallerStarted(String authority) {
        // getNextStartedActivity takes one intent off the host's record, so a second call gets a
        // different one; channelIsCreatedAndWhenOffItsSettingsOpen relies on this.
        Intent intent = shadowOf(mHost).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // Flags are compared exactly, so one extra flag fails; the read grant lets the installer
        // open the content URI.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
        // A content URI, not a file URI, must reach the installer.
        assertEquals("content", intent.getData().getScheme());
        assertEquals(authority, intent.getData().getAuthority());
    }

    @Test
    public void showsVersionAndNumberedFeatures() throws Exception {
        show(false, 2, "http://127.0.0.1/app.apk");
        // Each label is its resource string, a space, then the value.
        assertEquals(mContext.getString(R.string.version_name) + " 2.0", text(R.id.versionName));
        assertEquals(mContext.getString(R.string.package_size) + " 12M", text(R.id.package_size));
        assertEquals(mContext.getString(R.string.upgrade_time) + " 2026-12-01", text(R.id.upgrade_time));
        // The empty second entry is dropped, the others keep their numbers, and newlines join
        // them.
        assertEquals("1.更快\n3.更稳\n4.更新", text(R.id.upgrade_feature));
        assertEquals(mContext.getString(R.string.download), text(R.id.download));
    }

    @Test
    public void onlyOptionalUpdateCanBePutOff() throws Exception {
        // Both modes are checked: forced hides next_time and line_ver, and in both modes touching
        // outside and pressing back leave the dialog showing.
        for (boolean isForced : new boolean[]{true, false}) {
            show(isForced, 2, "http://127.0.0.1/app.apk");
            int shown = isForced ? View.GONE : View.VISIBLE;
            assertEquals(shown, view(R.id.next_time).getVisibility());
            assertEquals(shown, mDialog.getView().findViewById(R.id.line_ver).getVisibility());
            assertFalse(shadowOf(mDialog.getDialog()).isCancelableOnTouchOutside());
            // Back is sent as a key down then a key up, the way a device sends it, and the looper
            // is idled so any dismissal would have happened.
            mDialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            mDialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(mDialog.getDialog().isShowing());
        }
        // After the loop mDialog is the optional one, so next_time is visible and clicking it
        // removes the dialog.
        view(R.id.next_time).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mDialog.isAdded());
    }

    @Test
    public void optionalDownloadShowsProgressNotificationThenInstallsAndIsFoundNextTime() throws Exception {
        byte[] apk = servedApk();
        // The gated server holds back half the APK, so the notification can be seen partway
        // through the download.
        try (TestHost.Server server = new TestHost.Server(apk, true)) {
            show(false, 2, server.url("/files/app.apk"));
            view(R.id.download).performClick();
            TestHost.await(() -> notification() != null);
            // The optional dialog closes once its download starts, and progress continues in the
            // notification.
            assertFalse(mDialog.isAdded());
            Notification progress = notification();
            assertEquals("upgrade", progress.getChannelId());
            assertEquals("版本升级", progress.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertTrue(text(progress).matches("\\d+%"));
            assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            // Sends the rest of the body so the download can finish.
            server.open();
            TestHost.await(() -> text(notification()).equals("下载完成,点击安装"));
            assertEquals(Intent.ACTION_VIEW, shadowOf(notification().contentIntent).getSavedIntent().getAction());
            // On completion the installer is started directly, as well as being offered through
            // the notification's tap intent.
            assertInstallerStarted(AUTHORITY);
            assertArrayEquals(apk, Files.readAllBytes(downloaded().toPath()));
            // The second dialog finds the finished file at show time, so its button already reads
            // install when checked after the server is closed.
            show(false, 2, server.url("/files/app.apk"));
        }
        assertEquals(mContext.getString(R.string.install), text(R.id.download));
    }

    @Test
    public void forcedDownloadShowsProgressOnButtonThenInstalls() throws Exception {
        try (TestHost.Server server = new TestHost.Server(servedApk(), true)) {
            show(true, 2, server.url("/app.apk"));
            TextView button = view(R.id.download);
            button.performClick();
            // While downloading, the button shows a progress prefix followed by a percent.
            TestHost.await(() -> button.getText().toString().startsWith("下载中... "));
            assertTrue(button.getText().toString().matches("下载中... \\d+%"));
            // The button stays disabled during the download, so a second click cannot start
            // another.
            assertFalse(button.isEnabled());
            server.open();
            TestHost.await(() -> button.getText().toString().equals(mContext.getString(R.string.install)));
            assertTrue(button.isEnabled());
        }
        // A forced dialog stays open after the install starts.
        assertTrue(mDialog.isAdded());
        assertInstallerStarted(AUTHORITY);
    }

    @Test
    public void downloadedApkInstalls() throws Exception {
        // The APK must exist before show, because the dialog looks for it while it is being shown.
        TestHost.apk(downloaded(), PACKAGE, 2);
        show(false, 2, "http://127.0.0.1/app.apk");
        assertEquals(mContext.getString(R.string.install), text(R.id.download));
        view(R.id.download).performClick();
        assertInstallerStarted(AUTHORITY);
    }

    @Test
    public void apkOfAnotherVersionOrPackageIsDeleted() throws Exception {
        // The first pass uses the right package with versionCode 3 instead of 2; the second uses
        // another package with 2. Either way the dialog deletes the file at show time and offers a
        // download.
        for (String packageName : new String[]{PACKAGE, "com.other.app"}) {
            TestHost.apk(downloaded(), packageName, packageName.equals(PACKAGE) ? 3 : 2);
            show(true, 2, "http://127.0.0.1/app.apk");
            assertFalse(downloaded().exists());
            assertEquals(mContext.getString(R.string.download), text(R.id.download));
        }
    }

    @Test
    public void serverVersionBelowAppsIsNotInstalled() throws Exception {
        // Raising the app's own versionCode to 3 through Robolectric's package info makes the
        // server's version 2 the lower one.
        shadowOf(mContext.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).versionCode = 3;
        TestHost.apk(downloaded(), PACKAGE, 2);
        show(true, 2, "http://127.0.0.1/app.apk");
        assertEquals("服务器版本号低于当前程序版本号", ShadowToast.getTextOfLatestToast());
        assertEquals(mContext.getString(R.string.download), text(R.id.download));
    }

    @Test
    public void apkGoneAtInstallShowsToast() throws Exception {
        TestHost.apk(downloaded(), PACKAGE, 2);
        show(true, 2, "http://127.0.0.1/app.apk");
        // The file is deleted after show, so the dialog's button already offers install and the
        // click finds the file gone.
        assertTrue(downloaded().delete());
        view(R.id.download).performClick();
        assertEquals("文件不存在", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mHost).getNextStartedActivity());
    }

    @Test
    public void channelIsCreatedAndWhenOffItsSettingsOpen() throws Exception {
        TestHost.apk(downloaded(), PACKAGE, 2);
        show(false, 2, "http://127.0.0.1/app.apk");
        // The dialog creates the channel while it is being shown.
        NotificationChannel channel = mManager.getNotificationChannel("upgrade");
        assertEquals("升级消息", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertFalse(channel.shouldVibrate());
        // Registering the channel again with IMPORTANCE_NONE turns it off in Robolectric's
        // notification manager before the click.
        mManager.createNotificationChannel(new NotificationChannel("upgrade", "升级消息",
                NotificationManager.IMPORTANCE_NONE));
        view(R.id.download).performClick();
        // The installer intent is taken first, so the next intent read is the settings one.
        assertInstallerStarted(AUTHORITY);
        Intent settings = shadowOf(mHost).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(PACKAGE, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals("upgrade", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertEquals("请打开升级消息通知", ShadowToast.getTextOfLatestToast());
    }
}
