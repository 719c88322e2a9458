/*
 * Stand-in for the maker's com.fenmerix.netrequest library, which can't be had:
 * written from its callers in this project, with only the members they call.
 */
package com.fenmerix.netrequest;

import com.fenmerix.netrequest.download.DownloadManager;
import com.fenmerix.netrequest.download.DownloadListener;
import com.fenmerix.netrequest.download.bean.DownloadBean;

import java.io.File;

public class NetRequestFactory {

    /**
     * @param url      what to download
     * @param fileName full path of the file to write
     */
    public static DownloadRequest createDownload(String url, String fileName) {
        return new DownloadRequest(url, new File(fileName));
    }

    public static class DownloadRequest {
        private final String mUrl;
        private final File mFile;

        DownloadRequest(String url, File file) {
            mUrl = url;
            mFile = file;
        }

        /**
         * Starts the download; the callback hears of it on the main thread.
         */
        public void subscribe(NetCallback<DownloadBean> callback) {
            DownloadManager.getInstance().download(mUrl, mFile.getParent() + File.separator,
                    mFile.getName(), new DownloadListener() {
                        @Override
                        public void onDownloading(DownloadBean bean) {
                            callback.onSuccess(bean);
                        }

                        @Override
                        public void onDownloadWait(DownloadBean bean) {
                        }

                        @Override
                        public void onDownloadFinish(DownloadBean bean) {
                            callback.onSuccess(bean);
                            callback.onComplete();
                        }

                        @Override
                        public void onDownloadPause(DownloadBean bean) {
                        }

                        @Override
                        public void onDownloadCancel(DownloadBean bean) {
                        }

                        @Override
                        public void onDownloadError(DownloadBean bean, String info) {
                            callback.onError(info);
                        }
                    });
        }
    }
}
