/*
 * Stand-in for the maker's com.fenmerix.netrequest library, which can't be had:
 * written from its callers in this project, with only the members they call.
 */
package com.fenmerix.netrequest.download;

import com.fenmerix.netrequest.download.bean.DownloadBean;

/**
 * Hears of a download on the main thread.
 */
public interface DownloadListener {
    void onDownloading(DownloadBean bean);

    void onDownloadWait(DownloadBean bean);

    void onDownloadFinish(DownloadBean bean);

    void onDownloadPause(DownloadBean bean);

    void onDownloadCancel(DownloadBean bean);

    void onDownloadError(DownloadBean bean, String info);
}
