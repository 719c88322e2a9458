/*
 * Static helpers for the upgrade flow. They compare the server version with the installed app and
 * with a downloaded archive, read package and version data from PackageManager, build a download
 * directory path and create notification channels. hasDownloaded combines these checks to decide
 * whether a cached APK can be installed directly.
 */
package com.fenmerix.upgrade;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import com.fenmerix.netrequest.download.DownloadManager;
import com.fenmerix.upgrade.bean.UpgradeBean;

import java.io.File;

/**
 * 升级相关工具类
 */
public class UpgradeUtil {

    /**
     * 判断文件是否已经下载过
     *
     * @param bean 服务返回的升级信息
     * @return 如果已经下载, 返回文件, 否则返回null
     */
    public static File hasDownloaded(Context context, UpgradeBean bean) {
        // Returns the cached APK only if it parses as an archive whose versionCode equals the
        // server's and whose package matches this app. For example, with server 12, an archive 12
        // of this package returns the file, while an archive 11 is deleted and null is returned. A
        // server code below the installed one shows a toast and returns null without touching the
        // file.
        if (bean.getVersionCode() < getVersionCode(context)) {
            Toast.makeText(context, "服务器版本号低于当前程序版本号", Toast.LENGTH_SHORT)
                 .show();
            return null;
        }
        // The path is the DownloadManager folder plus the last segment of the download URL.
        String apkPath = DownloadManager.getInstance()
                                        .getFileFolder() + DownloadManager
                .getUrlLastName(bean.getVersionDownload());
        File file = new File(apkPath);

        // getPackageArchiveInfo yields null for a missing or unparsable file, which falls through
        // to null without deleting anything.
        PackageInfo info = getPackageInfo(context, apkPath);
        if (info != null) {
            if (info.versionCode == bean.getVersionCode() &&
                    getPackageName(context).equals(info.packageName)) {
                return file;
            } else {
                if (file.exists()) file.delete();
            }
        }
        return null;
    }

    /**
     * 获取APK文件下载路径
     *
     * @param context 上下文
     * @return 文件路径
     */
    public static String getDownPath(Context context) {
        // Prefers the app-specific external cache directory; the trailing separator lets callers
        // append a file name directly.
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir != null) {
            return cacheDir.getAbsolutePath() + File.separator;
        } else {
            // Used when getExternalCacheDir returns null, for example when external storage is
            // unavailable.
            return Environment.getExternalStorageDirectory() + File
                    .separator + "upgrade" + File.separator;
        }
    }

    public static String getPackageName(Context context) {
        return context.getApplicationContext().getPackageName();
    }

    /**
     * Returns 0 after a toast when the lookup fails, so any non-negative server code passes the
     * version check in hasDownloaded.
     */
    public static int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                                             .getPackageInfo(context
                                                                     .getPackageName(), PackageManager.GET_ACTIVITIES);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, "获取版本号异常", Toast.LENGTH_SHORT).show();
        }
        return 0;
    }

    /**
     * Returns an empty string after a toast when the lookup fails.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                                             .getPackageInfo(context
                                                                     .getPackageName(), PackageManager.GET_ACTIVITIES);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, "获取版本名异常", Toast.LENGTH_SHORT)
                 .show();
        }
        return "";
    }

    public static PackageInfo getPackageInfo(Context context, String
            apkFilePath) {
        PackageManager manager = context.getPackageManager();
        return manager.getPackageArchiveInfo(apkFilePath, PackageManager.GET_ACTIVITIES);
    }

    /**
     * 获取NotificationChannel
     *
     * @param channelId 渠道id
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel getNotificationChannel(Context
                                                                     context, String
                                                                     channelId, String name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    /**
     * 创建通知渠道
     *
     * @param channel 渠道
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void createNotificationChannel(Context context,
                                                 NotificationChannel channel) {
        // The caller must ensure 8.0+; nothing happens if the notification service is unavailable.
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * 创建通知渠道
     *
     * @param channelId 渠道id
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void createNotificationChannel(Context context, String
            channelId, String name, int importance) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // This overload checks the SDK level itself, so it may be called on any version; below 8.0
        // it does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = getNotificationChannel(context,
                    channelId, name, importance);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }


}
