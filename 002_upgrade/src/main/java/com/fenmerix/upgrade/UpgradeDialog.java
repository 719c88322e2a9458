/*
 * Shows an upgrade prompt built from an UpgradeBean passed through fragment arguments, then either
 * installs an APK already found on disk or starts a download with itself as the listener. The
 * forced flag splits the flow: forced dialogs stay open and report progress on the download
 * button, while optional ones dismiss on click and report progress and completion through a
 * notification with a fixed id. When a download finishes, the APK path is kept in mApkFile and an
 * install intent is launched. On Android 7.0+ the file is handed over as a FileProvider content
 * URI.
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

import com.fenmerix.netrequest.download.DownloadListener;
import com.fenmerix.netrequest.download.DownloadManager;
import com.fenmerix.netrequest.download.bean.DownloadBean;
import com.fenmerix.upgrade.bean.UpgradeBean;
import com.fenmerix.upgrade.bean.UpgradeListBean;

import java.io.File;
import java.util.List;

public class UpgradeDialog extends DialogFragment implements
        DownloadListener {
    public static final String IS_FORCED = "isForced";
    public static final String DATA_BEAN = "bean";
    public static final String FILE_PROVIDER = "file_provider";
    /**
     * Kept from onAttach and used by the download callbacks, which for optional upgrades arrive
     * after the dialog has already been dismissed.
     */
    private Context mContext;
    private View mView;
    private boolean mIsForced;
    private UpgradeBean mBean;
    /**
     * Non-null only when a verified APK is on disk or after a download finishes; it decides
     * whether a click installs or downloads.
     */
    private File mApkFile;

    private TextView mVersionName;
    private TextView mPackageSize;
    private TextView mUpgradeTime;
    private TextView mUpgradeFeature;
    private TextView mDownload;

    public static final String CHANNEL_ID = "upgrade";
    public static final String CHANNEL_NAME = "升级消息";
    /**
     * Shared by every progress, finish and error notification, so each post replaces the previous
     * one instead of stacking.
     */
    public static final int ID = 888;
    private NotificationManager mManager;
    /**
     * Reused across progress updates; a fresh builder replaces it on finish and on error.
     */
    private NotificationCompat.Builder mNotification;

    /**
     * Registers the low-importance, silent channel on 8.0+ each time the fragment attaches, so it
     * exists before anything is posted to CHANNEL_ID or read back in onClick.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = UpgradeUtil.getNotificationChannel
                    (mContext, CHANNEL_ID, CHANNEL_NAME,
                            NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(false);//删除振动
            UpgradeUtil.createNotificationChannel(mContext, channel);
        }
    }

    /**
     * Packs the forced flag and bean into arguments; initData throws if the fragment has no
     * arguments, so the dialog should be created only through this method.
     */
    public static UpgradeDialog newInstance(boolean isForced, UpgradeBean
            bean) {

        Bundle args = new Bundle();
        args.putBoolean(IS_FORCED, isForced);
        args.putParcelable(DATA_BEAN, bean);

        UpgradeDialog fragment = new UpgradeDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater
                                     inflater, @Nullable ViewGroup container, @Nullable Bundle
                                     savedInstanceState) {
        // Runs before inflation because requestFeature must be applied before the dialog's content
        // view is set, which DialogFragment does after onCreateView returns.
        initDialog();
        mView = LayoutInflater.from(mContext).inflate(R.layout
                .dialog_upgrade, container, false);
        // initData must come before initView, since setUpgradeText reads mIsForced and mBean.
        initData();
        initView();
        return mView;
    }

    /**
     * 初始化Dialog
     */
    private void initDialog() {
        Window window = getDialog().getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        // Neither an outside touch nor the back key closes the dialog in either mode; an optional
        // dialog closes only through the next-time button or a download click.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener((dialog, keyCode, event) -> {
            //屏蔽返回键
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Returning true consumes the back key so it never reaches the dialog's default
                // cancel handling.
                return true;
            }
            return false;
        });
    }

    /**
     * 初始化数据
     */
    private void initData() {
        Bundle arg = getArguments();
        if (arg != null) {
            mIsForced = arg.getBoolean(IS_FORCED, false);
            mBean = arg.getParcelable(DATA_BEAN);
        } else throw new NullPointerException("数据为空");
    }

    /**
     * 初始化控件
     */
    private void initView() {
        mVersionName = mView.findViewById(R.id.versionName);
        mPackageSize = mView.findViewById(R.id.package_size);
        mUpgradeTime = mView.findViewById(R.id.upgrade_time);
        mUpgradeFeature = mView.findViewById(R.id.upgrade_feature);
        TextView nextTime = mView.findViewById(R.id.next_time);
        mDownload = mView.findViewById(R.id.download);
        setUpgradeText();
        // Forced upgrades hide the skip button and its divider, leaving download as the only way
        // forward.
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

    /**
     * 设置更新内容
     */
    private void setUpgradeText() {
        mVersionName.setText(String.format("%s %s", getString(R.string
                .version_name), mBean.getVersionName()));
        mPackageSize.setText(String.format("%s %s", getString(R.string
                .package_size), mBean.getVersionSize()));
        mUpgradeTime.setText(String.format("%s %s", getString(R.string
                .upgrade_time), mBean.getVersionDate()));

        List<UpgradeListBean> list = mBean.getVersionBody();
        if (list != null) {
            StringBuilder featureStr = new StringBuilder();
            // Numbers follow the list index, so empty entries are skipped but still use up a
            // number: bodies A, empty, C give 1.A and 3.C on two lines.
            for (int i = 0; i < list.size(); i++) {
                String content = list.get(i).getBodyIntroduct();
                if (!TextUtils.isEmpty(content)) {
                    if (i != 0) featureStr.append("\n");
                    featureStr.append(i + 1)
                            .append(".")
                            .append(content);
                }
            }
            mUpgradeFeature.setText(featureStr.toString());
        }

        // A non-null file means a matching APK is already downloaded, which switches the button to
        // install.
        mApkFile = UpgradeUtil.hasDownloaded(mContext, mBean);

        if (mApkFile != null) mDownload.setText(R.string.install);
        else mDownload.setText(R.string.download);
    }

    /**
     * 下载/安装
     */
    private void onClick(View view) {
        // Only optional upgrades on 8.0+ check the channel, because only they report through
        // notifications; if the user has turned it off, this channel's settings screen opens and
        // the download still goes ahead.
        if (!mIsForced && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//8.0以上并且为普通或可选更新检查是否有通知通道
            if (mManager == null) {
                mManager = (NotificationManager) mContext.getSystemService
                        (Context.NOTIFICATION_SERVICE);
            }
            if (mManager != null) {
                NotificationChannel channel = mManager.getNotificationChannel
                        (CHANNEL_ID);
                //通知被关闭,提示跳转设置
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    Intent intent = new Intent(Settings
                            .ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, mContext
                            .getPackageName());
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel
                            .getId());
                    mContext.startActivity(intent);
                    Toast.makeText(mContext, "请打开升级消息通知", Toast
                            .LENGTH_SHORT).show();
                }
            }
        }
        if (mApkFile != null) {
            installApk(mApkFile);
        } else {
            downloadApk();
        }
        // Forced dialogs stay open so onDownloading can show progress on the button and the user
        // cannot carry on without upgrading.
        if (!mIsForced) {
            dismiss();
        }
    }

    /**
     * 安装APK
     *
     * @param file 文件路径
     */
    private void installApk(File file) {
        // Covers a file removed between the check in setUpgradeText, or the end of the download,
        // and this call.
        if (!file.exists()) {
            Toast.makeText(mContext, "文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = getIntent(file);
        mContext.startActivity(intent);
    }

    @NonNull
    private Intent getIntent(File file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK lets the installer start from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;

        // From 7.0 a file URI cannot be passed to another app, so a content URI is built with the
        // authority package name plus ".file_provider" and read access is granted; getUriForFile
        // succeeds only if a provider with that authority is declared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(mContext, UpgradeUtil
                    .getPackageName(mContext) + "." + FILE_PROVIDER, file);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        return intent;
    }

    /**
     * 下载APK
     */
    private void downloadApk() {
        // Progress, finish and error then arrive on the DownloadListener callbacks below.
        DownloadManager.getInstance().addDownload(mBean
                .getVersionDownload(), this);
    }

    /**
     * 通知
     *
     * @param bean 下载数据
     */
    private Notification getNotification(@NonNull DownloadBean bean) {
        // The base builder is created once, and after that only its text and progress change, so
        // successive progress posts update a single notification.
        if (mNotification == null) {
            mNotification = new NotificationCompat.Builder(mContext,
                    CHANNEL_ID)
                    .setContentTitle("版本升级")
                    .setSmallIcon(R.mipmap.ic_small_logo)
                    .setLargeIcon(BitmapFactory.decodeResource(mContext
                            .getResources(), R.mipmap.ic_logo))
                    .setColor(ContextCompat.getColor(mContext, R.color
                            .logo_bg))
                    .setAutoCancel(true);
        }
        if (bean.downloadFinish()) {//下载完成,点击安装
            // The APK path is the download folder plus the file name with its last four characters
            // removed, the same path onDownloadFinish installs.
            File file = new File(bean.fileFolder + bean.fileName
                    .substring(0, bean.fileName.length() - 4));
            Intent intent = getIntent(file);
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext,
                    0, intent, 0);
            // A new builder drops the progress bar; tapping the notification launches the same
            // install intent through a PendingIntent.
            mNotification = new NotificationCompat.Builder(mContext,
                    CHANNEL_ID)
                    .setContentTitle("版本升级")
                    .setSmallIcon(R.mipmap.ic_small_logo)
                    .setLargeIcon(BitmapFactory.decodeResource
                            (mContext.getResources(), R.mipmap.ic_logo))

                    .setColor(ContextCompat.getColor(mContext, R.color
                            .logo_bg))
                    .setContentIntent(pendingIntent)
                    .setContentText(
                            "下载完成,点击安装"
                    )
                    .setAutoCancel(true);

        } else {//下载进度
            // Progress uses a 0 to 100 scale: getIntProgress 42 shows the text 42% and a
            // determinate bar at 42 of 100.
            mNotification.setContentText(
                    bean.getIntProgress() + "%"
            ).setProgress(100, bean.getIntProgress(), false);
        }
        return mNotification.build();
    }

    /**
     * 下载出错通知
     */
    private void showErrorNotice() {
        // mManager is set only in onClick on 8.0+ or on the first onDownloading, so an error
        // before either of these posts nothing.
        if (!mIsForced && mManager != null) {
            mNotification = new NotificationCompat.Builder(mContext,
                    CHANNEL_ID)
                    .setContentTitle("版本升级")
                    .setSmallIcon(R.mipmap.ic_small_logo)
                    .setLargeIcon(BitmapFactory.decodeResource(mContext
                            .getResources(), R.mipmap.ic_logo))
                    .setColor(ContextCompat.getColor(mContext, R.color
                            .logo_bg))
                    .setContentText(
                            "下载失败,请重新下载"
                    )
                    .setAutoCancel(true);
            mManager.notify(ID, mNotification.build());
        }
    }

    //-------------------DownloadListener--------
    @Override
    public void onDownloading(DownloadBean bean) {
        // Optional upgrades post to the shared notification id; forced ones show progress on the
        // disabled button, where %% prints a literal percent sign after the value.
        if (!mIsForced) {
            if (mManager == null) {
                mManager = (NotificationManager) mContext.getSystemService
                        (Context.NOTIFICATION_SERVICE);
            }
            Notification notification = getNotification(bean);
            if (mManager != null) mManager.notify(ID, notification);
        } else {
            mDownload.setText(String.format("下载中... %s%%", bean
                    .getProgress()));
            mDownload.setEnabled(false);
        }
    }

    @Override
    public void onDownloadWait(DownloadBean bean) {
    }

    /**
     * Both modes then install automatically; a forced dialog also turns the button back into an
     * enabled install action.
     */
    @Override
    public void onDownloadFinish(DownloadBean bean) {
        if (!mIsForced) {
            if (mManager == null) {
                mManager = (NotificationManager) mContext.getSystemService
                        (Context.NOTIFICATION_SERVICE);
            }
            Notification notification = getNotification(bean);
            if (mManager != null) mManager.notify(ID, notification);
        } else {
            mDownload.setText(R.string.install);
            mDownload.setEnabled(true);
        }
        // mApkFile is already set when a previously verified file existed; otherwise the path is
        // built from the bean the same way as in getNotification.
        if (mApkFile == null) {
            mApkFile = new File(bean.fileFolder + bean.fileName
                    .substring(0, bean.fileName.length() - 4));
        }
        installApk(mApkFile);
    }

    @Override
    public void onDownloadPause(DownloadBean bean) {
    }

    @Override
    public void onDownloadCancel(DownloadBean bean) {
    }

    @Override
    public void onDownloadError(DownloadBean bean, String info) {
        // Forced dialogs re-enable the button with the download text; mApkFile is still null, so
        // the next click starts a new download.
        if (mIsForced) {
            mDownload.setEnabled(true);
            mDownload.setText(R.string.download);
        } else {
            showErrorNotice();
        }

    }
}
