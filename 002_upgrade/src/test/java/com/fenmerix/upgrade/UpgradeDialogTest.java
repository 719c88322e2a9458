/*
 * Runs every shared dialog test against this module's dialog, which takes an UpgradeBean with a
 * list of numbered body entries. It downloads through DownloadManager into its folder, naming the
 * file after the URL's last path segment. It adds a test for a failed download that a forced
 * dialog can retry, and a test that the module's own file provider covers each folder an APK may
 * sit in.
 */
package com.fenmerix.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import com.fenmerix.netrequest.download.DownloadManager;
import com.fenmerix.upgrade.bean.UpgradeBean;
import com.fenmerix.upgrade.bean.UpgradeListBean;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

public class UpgradeDialogTest extends UpgradeDialogJobs {

    @Override
    UpgradeDialog newDialog(boolean isForced, int versionCode, String url) {
        // Entry 2 has empty text, so the shared test expects it to be skipped while entries 1, 3
        // and 4 keep their own numbers.
        return UpgradeDialog.newInstance(isForced, new UpgradeBean("2.0", "12M", "2026-12-01", versionCode, url,
                Arrays.asList(new UpgradeListBean("1", "更快"), new UpgradeListBean("2", ""),
                        new UpgradeListBean("3", "更稳"), new UpgradeListBean("4", "更新"))));
    }

    @Override
    File downloaded() {
        // This is DownloadManager's folder plus "app.apk", which is the last segment of the served
        // paths /files/app.apk and /app.apk.
        return new File(DownloadManager.getInstance().getFileFolder() + "app.apk");
    }

    @Test
    public void failedDownloadIsToldAndForcedCanRetry() throws Exception {
        String refused;
        // Only /error is requested from this ungated server, and it answers 500, so the download
        // fails.
        try (TestHost.Server server = new TestHost.Server(new byte[1], false)) {
            // The dialog is optional, so the failure is reported in the notification rather than
            // on the button.
            show(false, 2, server.url("/error"));
            view(R.id.download).performClick();
            TestHost.await(() -> notification() != null);
            assertEquals("下载失败,请重新下载", text(notification()));
            // The URL outlives the server, so the next download is refused by a port that is no
            // longer listening.
            refused = server.url("/app.apk");
        }
        // A forced dialog stays open, so its button has to recover after the failure.
        show(true, 2, refused);
        TextView button = view(R.id.download);
        button.performClick();
        button.setEnabled(false);   // as a download under way leaves it
        // Runs the main looper until the error posted by the download thread re-enables the
        // button.
        TestHost.await(button::isEnabled);
        assertEquals(mContext.getString(R.string.download), button.getText().toString());
        // A failed download must not start the installer.
        assertNull(shadowOf(mHost).getNextStartedActivity());
    }

    @Test
    public void ownFileProviderCoversTheDownloadFolders() throws Exception {
        // The manifest registers UpgradeFileProvider under AUTHORITY.
        assertEquals(UpgradeFileProvider.class.getName(), mContext.getPackageManager()
                .resolveContentProvider(AUTHORITY, PackageManager.GET_META_DATA).name);
        // Earlier tests may have cached roots for other folders under this authority.
        TestHost.forgetFileProviderRoots();
        // FileProvider.getUriForFile throws IllegalArgumentException for a file outside its roots,
        // so getting a URI back for each folder proves that the roots cover it.
        for (String folder : new String[]{DownloadManager.getInstance().getFileFolder(),
                UpgradeUtil.getDownPath(mContext), Environment.getExternalStorageDirectory() + "/upgrade/"}) {
            assertEquals(AUTHORITY, FileProvider.getUriForFile(mContext, AUTHORITY, new File(folder, "a.apk")).getAuthority());
        }
    }
}
