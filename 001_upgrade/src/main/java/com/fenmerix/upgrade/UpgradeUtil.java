/*
 * Static helpers for the update dialog: they find the download directory, read the installed app's
 * package name and version, inspect a downloaded APK archive and create notification channels.
 * hasDownloaded combines these, comparing a cached APK named after the version against the
 * server's version data before that APK may be installed again.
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

import com.fenmerix.upgrade.bean.UpgradeBean;

import java.io.File;

@SuppressWarnings("unused")
public class UpgradeUtil {

    /**
     * 检查是否下载了版本
     *
     * @param context    上下文
     * @param bundleBean 版本信息
     * @return null 尚未下载 file 已下载文件
     */
    public static File hasDownloaded(Context context, UpgradeBean bundleBean) {
        // Only a server version older than the installed one is rejected; equal codes continue,
        // and if getVersionCode failed it returns 0, so this check passes.
        if (bundleBean.versionCode < getVersionCode(context)) {
            Toast.makeText(context, "服务器版本号低于当前程序版本号", Toast.LENGTH_SHORT).show();
            return null;
        }
        // Built the same way as the path in UpgradeDialog.downloadApk, so both refer to the same
        // file.
        String apkPath = getDownPath(context) + new File(bundleBean.versionName + ".apk").getName();
        File file = new File(apkPath);
        PackageInfo info = getPackageInfo(context, apkPath);
        // getPackageArchiveInfo returns null when the file is missing or cannot be parsed, as with
        // a partial download; such a file is left in place and null is returned.
        if (info != null) {
            // The cached APK is accepted only if it has exactly the server's versionCode and this
            // app's package name; otherwise it is deleted, so with installed 10, server 12 and
            // cached 11, the file is removed and a fresh download follows.
            if (info.versionCode == bundleBean.versionCode
                    && getPackageName(context).equals(info.packageName)) {
                return file;
            } else {
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        return null;
    }

    /**
     * 获取下载目录
     *
     * @param context 上下文
     * @return 目录
     */
    public static String getDownPath(Context context) {
        File cacheDir = context.getExternalCacheDir();
        String path;
        // The path always ends with a separator because callers append the file name directly; the
        // app's external cache directory is used when it is available, otherwise an "upgrade"
        // folder in shared external storage.
        if (cacheDir != null) {
            path = cacheDir.getAbsolutePath() + File.separator;
        } else {
            path = Environment.getExternalStorageDirectory() + File.separator + "upgrade" + File.separator;
        }
        return path;
    }

    /**
     * 获取包名
     *
     * @param context 上下文
     * @return 包名
     */
    public static String getPackageName(Context context) {
        // Uses the application context, so the result is the same whatever context is passed in.
        return context.getApplicationContext().getPackageName();
    }

    /**
     * 获取版本号
     *
     * @param context 上下文
     * @return 版本号
     */
    public static int getVersionCode(Context context) {
        PackageInfo packageInfo;
        // 0 is returned, after a toast, when the lookup fails.
        int versionCode = 0;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, "获取版本号异常", Toast.LENGTH_SHORT).show();
        }
        return versionCode;
    }

    /**
     * 获取版本名
     *
     * @param context 上下文
     * @return 版本名
     */
    public static String getVersionName(Context context) {
        PackageInfo packageInfo;
        // An empty string is returned, after a toast, when the lookup fails.
        String versionName = "";
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, "获取版本名异常", Toast.LENGTH_SHORT).show();
        }
        return versionName;
    }

    /**
     * 获取包信息
     *
     * @param context 上下文
     * @param archiveFilePath apk文件路径
     * @return 包信息
     */
    public static PackageInfo getPackageInfo(Context context, String archiveFilePath) {
        PackageManager pm = context.getPackageManager();
        // Parses the archive without installing it and returns null when it cannot be read.
        return pm.getPackageArchiveInfo(archiveFilePath, PackageManager.GET_ACTIVITIES);
    }

    /**
     * 获取升级消息通道
     *
     * @param context 上下文
     * @param id 消息通道ID
     * @param name 消息通道名称
     * @param importance 消息重要等级
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel getNotificationChannel(Context context, String id, String name,
                                                             int importance) {
        // Only constructs the channel; it takes effect once it is passed to
        // createNotificationChannel.
        return new NotificationChannel(id, name, importance);
    }

    /**
     * 创建升级消息通道
     *
     * @param context 上下文
     * @param channel 通道
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void createNotificationChannel(Context context, NotificationChannel channel) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Registering an ID that already exists does not reset the importance the user chose, and
        // onClick relies on that when it checks for IMPORTANCE_NONE.
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * 创建升级消息通道
     *
     * @param context 上下文
     * @param id 消息通道ID
     * @param name 消息通道名称
     * @param importance 消息重要等级
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void createNotificationChannel(Context context, String id, String name,
                                                 int importance) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Unlike the other overload, this one checks the SDK level itself and creates nothing
        // below Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = getNotificationChannel(context, id, name, importance);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }
}
