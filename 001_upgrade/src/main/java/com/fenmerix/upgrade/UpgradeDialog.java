/*
 * Shows an update prompt built from an UpgradeBean passed in the fragment arguments, then either
 * installs an APK that is already downloaded or downloads it and installs it when the download
 * completes. newInstance packs the arguments, onCreateView reads them in initData, and then
 * initView and setUpgradeText fill the layout; setUpgradeText also asks UpgradeUtil.hasDownloaded
 * whether the button should install or download. In forced mode the dialog stays open and download
 * progress is written onto the button; otherwise the dialog closes and progress goes to a
 * notification on the "upgrade" channel created in onAttach. mApkFile and the lazily built
 * mManager and mNotification are shared by the click handler and the download callbacks.
 */
package com.fenmerix.upgrade;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmerix.netrequest.NetCallback;
import com.fenmerix.netrequest.NetRequestFactory;
import com.fenmerix.netrequest.download.bean.DownloadBean;
import com.fenmerix.upgrade.bean.UpgradeBean;

import java.io.File;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class UpgradeDialog extends DialogFragment {
    /**
     * Argument keys written by newInstance and read back by initData.
     */
    public static final String IS_FORCED = "isForced";      //是否强制更新
    public static final String DATA_BEAN = "bean";
    public static final String FILE_PROVIDER = "fileProvider";

    private Context mContext;
    private View mView;
    private TextView mVersionName;      //版本名称
    private TextView mPackageSize;      //包大小
    private TextView mUpgradeTime;      //升级时间
    private TextView mUpgradeFeature;   //升级特性
    private TextView mDownload;     //确认下载

    private boolean mIsForced;      //是否强制更新
    private UpgradeBean mBean;
    private String mFileProvider;
    /**
     * Set by setUpgradeText when a matching APK is already in the download directory, else null;
     * onComplete fills it with the downloaded path when it is still null.
     */
    private File mApkFile;

    private NotificationManager mManager;
    /**
     * Built on the first progress update and reused, so later updates only change the text and the
     * progress bar; it is replaced by a new builder once the download finishes.
     */
    private NotificationCompat.Builder mNotification;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // From Android O, notifications need a registered channel; registering it here makes the
        // "upgrade" channel exist before onClick reads it or a download posts to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = UpgradeUtil.getNotificationChannel(context, "upgrade", "升级消息", NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(false);
            UpgradeUtil.createNotificationChannel(mContext, channel);
        }
    }

    /**
     * @param isForced   是否强制更新 传入true，取消弹框点击和返回键事件
     * @param bundleBean 下载文件信息
     * @param fileProvider  android7.0需要 可传null，默认为file_provider
     */
    public static UpgradeDialog newInstance(boolean isForced, UpgradeBean bundleBean, String fileProvider) {
        // A null fileProvider is stored as it is; the getString default in initData then turns it
        // into "file_provider", because Bundle also returns the default for an explicit null
        // value.
        Bundle args = new Bundle();
        args.putBoolean(IS_FORCED, isForced);
        args.putParcelable(DATA_BEAN, bundleBean);
        args.putString(FILE_PROVIDER, fileProvider);
        UpgradeDialog fragment = new UpgradeDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // initDialog must run before the layout is inflated and returned, because requestFeature
        // is only accepted before the window's content is set; initData must come before initView,
        // which reads mIsForced and mBean.
        initDialog();
        mView = LayoutInflater.from(mContext).inflate(R.layout.dialog_upgrade, container, false);
        initData();
        initView();
        return mView;
    }

    private void initDialog() {
        Window window = getDialog().getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        getDialog().setCanceledOnTouchOutside(false);   //取消触摸消失
        // The listener consumes the back key in every mode, not only when forced, so the user
        // cannot back out; in non-forced mode the next-time view is the way to close the dialog
        // without downloading.
        getDialog().setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);  //屏蔽返回键
    }

    private void initData() {
        Bundle arg = getArguments();
        if (arg != null) {
            mIsForced = arg.getBoolean(IS_FORCED, false);
            mBean = arg.getParcelable(DATA_BEAN);
            mFileProvider = arg.getString(FILE_PROVIDER, "file_provider");
        } else {
            // A fragment created without newInstance has no arguments and fails here during view
            // creation.
            throw new NullPointerException("数据为空");
        }
    }


    private void initView() {
        mVersionName = mView.findViewById(R.id.versionName);
        mPackageSize = mView.findViewById(R.id.package_size);
        mUpgradeTime = mView.findViewById(R.id.upgrade_time);
        mUpgradeFeature = mView.findViewById(R.id.upgrade_feature);
        TextView nextTime = mView.findViewById(R.id.next_time);
        mDownload = mView.findViewById(R.id.download);
        setUpgradeText();
        // Forced mode hides the next-time option and its divider, so the download button is the
        // only action.
        if (mIsForced) {
            nextTime.setVisibility(View.GONE);
            mView.findViewById(R.id.line_ver).setVisibility(View.GONE);
        } else {
            nextTime.setVisibility(View.VISIBLE);
            mView.findViewById(R.id.line_ver).setVisibility(View.VISIBLE);
            nextTime.setOnClickListener(v -> dismiss());
        }
        mDownload.setOnClickListener(this::onClick);
    }

    private void setUpgradeText() {
        mVersionName.setText(String.format("%s %s", getString(R.string.version_name), mBean.versionName));
        mPackageSize.setText(String.format("%s %s", getString(R.string.package_size), mBean.packageSize));
        mUpgradeTime.setText(String.format("%s %s", getString(R.string.upgrade_time), mBean.time));
        StringBuilder featureStr = new StringBuilder();
        // Each item keeps its fixed number even when earlier ones are empty, and each item after
        // the first starts with a line break; with only des2 and des4 set, the text is
        // "\n2.x\n4.y" and begins with an empty line.
        if (!TextUtils.isEmpty(mBean.des1)) {
            featureStr.append("1.").append(mBean.des1);
        }
        if (!TextUtils.isEmpty(mBean.des2)) {
            featureStr.append("\n2.").append(mBean.des2);
        }
        if (!TextUtils.isEmpty(mBean.des3)) {
            featureStr.append("\n3.").append(mBean.des3);
        }
        if (!TextUtils.isEmpty(mBean.des4)) {
            featureStr.append("\n4.").append(mBean.des4);
        }
        mUpgradeFeature.setText(featureStr.toString());

        //检查是否需要展示安装文案
        mApkFile = UpgradeUtil.hasDownloaded(mContext, mBean);
        if (mApkFile != null) {
            mDownload.setText(R.string.install);
        } else {
            mDownload.setText(R.string.download);
        }
    }

    private void onClick(View view) {
        //检查8.0升级消息通道是否打开
        if (!mIsForced) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (mManager == null) {
                    mManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                }
                if (mManager != null) {
                    NotificationChannel channel = mManager.getNotificationChannel("upgrade");
                    if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                        //打开升级消息通道设置
                        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, mContext.getPackageName());
                        intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel.getId());
                        mContext.startActivity(intent);
                        Toast.makeText(mContext, "请打开升级消息通知", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        if (mApkFile != null) {
            installApk(mApkFile);
        } else {
            downloadApk();
        }
        // Forced mode keeps the dialog open so the button can show progress and can then be used
        // to install.
        if (!mIsForced) {
            dismiss();
        }
    }

    private void installApk(File apkFile) {
        // mApkFile was checked when the view was set up, so the file may have been removed since
        // then.
        if (!apkFile.exists()) {
            Toast.makeText(mContext, "文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = getIntent(apkFile);
        mContext.startActivity(intent);
    }

    @NonNull
    private Intent getIntent(File apkFile) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        // From Android N a file URI handed to another app is rejected, so a content URI from
        // FileProvider is used and read permission is granted to the installer; the authority is
        // the package name plus "." plus mFileProvider, for example "<package>.file_provider" by
        // default, and it must match a provider declared in the manifest or getUriForFile throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(mContext, UpgradeUtil.getPackageName(mContext)
                    + "." + mFileProvider, apkFile);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        return intent;
    }

    private void downloadApk() {
        // This is the same path that hasDownloaded checks, so a finished download is recognised
        // next time; getName drops any directory part, so a versionName of "2.0/beta" gives
        // "beta.apk".
        String fileName = UpgradeUtil.getDownPath(mContext) + new File(mBean.versionName + ".apk").getName();
        NetRequestFactory.createDownload(mBean.url, fileName).subscribe(new NetCallback<DownloadBean>(mContext) {
            @Override
            public void onSuccess(@NonNull DownloadBean fileLoadedBean) {
                // In forced mode each progress update is shown on the button, which is disabled so
                // it cannot start a second download; otherwise the notification is posted again
                // under the same ID 888, so it updates in place.
                if (mIsForced) {
                    mDownload.setText(String.format(Locale.CHINA, "下载中... %d%%",
                            fileLoadedBean.getProgress()));
                    mDownload.setEnabled(false);
                } else {
                    if (mManager == null) {
                        mManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    }
                    Notification notification = getNotification(fileLoadedBean, fileName);
                    if (mManager != null) {
                        mManager.notify(888, notification);
                    }
                }
            }

            @Override
            public void onComplete() {
                super.onComplete();
                // The button is re-enabled as install, so the user can try again if the installer
                // is closed.
                if (mIsForced) {
                    mDownload.setText(R.string.install);
                    mDownload.setEnabled(true);
                }
                // mApkFile is null on this path because downloadApk runs only when no valid APK
                // was found; storing the path lets a later click install it directly.
                if (mApkFile == null) mApkFile = new File(fileName);
                installApk(mApkFile);
            }
        });
    }

    private Notification getNotification(@NonNull DownloadBean fileLoadedBean, String fileName) {
        if (mNotification == null) {
            mNotification = new NotificationCompat.Builder(mContext, "upgrade")
                    .setContentTitle("版本升级")
                    .setSmallIcon(R.mipmap.ic_small_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(),
                            R.mipmap.ic_launcher))
                    .setColor(ContextCompat.getColor(mContext, R.color.launcher_bg))
                    .setAutoCancel(true);
        }
        // Once the download finishes, the builder is replaced by one with no progress bar, whose
        // content intent opens the installer, so tapping the notification installs the APK and
        // auto-cancel removes it.
        if (fileLoadedBean.downloadFinish()) {
            File apkFile = new File(fileName);
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, getIntent(apkFile), 0);
            mNotification = new NotificationCompat.Builder(mContext, "upgrade")
                    .setContentTitle("版本升级")
                    .setSmallIcon(R.mipmap.ic_small_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(),
                            R.mipmap.ic_launcher))
                    .setColor(ContextCompat.getColor(mContext, R.color.launcher_bg))
                    .setContentIntent(pendingIntent)
                    .setContentText("下载完成,点击安装")
                    .setAutoCancel(true);
        } else {
            // Progress is treated as a percentage of 100: a value of 42 shows "42%" with the bar
            // at 42 of 100.
            mNotification.setContentText(fileLoadedBean.getProgress() + "%")
                    .setProgress(100, fileLoadedBean.getProgress(), false);
        }

        return mNotification.build();
    }
}
