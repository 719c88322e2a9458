/*
 * Runs every shared dialog test against this module's dialog, which is built from nine strings and
 * a version code plus a file-provider name. It adds one test showing that this name picks the
 * authority of the installer's content URI.
 */
package com.fenmerix.upgrade;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ProviderInfo;
import android.os.Bundle;

import com.fenmerix.upgrade.bean.UpgradeBean;

import org.junit.Test;

import java.io.File;

public class UpgradeDialogTest extends UpgradeDialogJobs {
    private String mFileProvider;

    @Override
    UpgradeDialog newDialog(boolean isForced, int versionCode, String url) {
        // mFileProvider is null in every inherited test, because only
        // fileProviderArgumentNamesTheAuthority sets it; those tests then expect the default
        // AUTHORITY.
        return UpgradeDialog.newInstance(isForced, new UpgradeBean("2.0", "12M", "2026-12-01", versionCode, url,
                "更快", "", "更稳", "更新"), mFileProvider);
    }

    @Override
    File downloaded() {
        // This module looks for the APK under UpgradeUtil.getDownPath, named after the version
        // name ("2.0" gives "2.0.apk"), and not after the URL.
        return new File(UpgradeUtil.getDownPath(mContext) + "2.0.apk");
    }

    @Test
    public void fileProviderArgumentNamesTheAuthority() throws Exception {
        // These steps register a FileProvider for PACKAGE + ".my_provider" with the module's
        // upgrade_paths roots, so that FileProvider can resolve that authority when the dialog
        // asks for a URI.
        ProviderInfo provider = new ProviderInfo();
        provider.authority = PACKAGE + ".my_provider";
        provider.name = "android.support.v4.content.FileProvider";
        provider.packageName = PACKAGE;
        provider.applicationInfo = mContext.getApplicationInfo();
        provider.metaData = new Bundle();
        provider.metaData.putInt("android.support.FILE_PROVIDER_PATHS", R.xml.upgrade_paths);
        shadowOf(mContext.getPackageManager()).addOrUpdateProvider(provider);
        TestHost.apk(downloaded(), PACKAGE, 2);
        // This is set before show, because newDialog reads the field when show calls it.
        mFileProvider = "my_provider";
        show(true, 2, "http://127.0.0.1/app.apk");
        view(R.id.download).performClick();
        // The argument "my_provider" becomes the authority PACKAGE + ".my_provider", which is the
        // package name joined to it with a dot.
        assertInstallerStarted(PACKAGE + ".my_provider");
    }
}
