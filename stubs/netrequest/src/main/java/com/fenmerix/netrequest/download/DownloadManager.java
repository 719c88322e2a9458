/*
 * Stand-in for the maker's com.fenmerix.netrequest library, which can't be had:
 * written from its callers in this project, with only the members they call.
 */
package com.fenmerix.netrequest.download;

import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.fenmerix.netrequest.download.bean.DownloadBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads over HTTP, one at a time on a background thread; listeners hear of them on the
 * main thread. A file is written as name + ".tmp" and renamed to name once whole.
 */
public class DownloadManager {
    private static final String TEMP_SUFFIX = ".tmp";
    private static final DownloadManager INSTANCE = new DownloadManager();

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "download");
        thread.setDaemon(true);
        return thread;
    });

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return the folder downloads go to, ending in a separator
     */
    public String getFileFolder() {
        return Environment.getExternalStorageDirectory() + File.separator
                + Environment.DIRECTORY_DOWNLOADS + File.separator;
    }

    /**
     * @return the last path segment of the URL
     */
    public static String getUrlLastName(String url) {
        return Uri.parse(url).getLastPathSegment();
    }

    /**
     * Downloads url to getFileFolder() + getUrlLastName(url).
     */
    public void addDownload(String url, DownloadListener listener) {
        download(url, getFileFolder(), getUrlLastName(url), listener);
    }

    /**
     * Downloads url to folder + name.
     */
    public void download(String url, String folder, String name, DownloadListener listener) {
        String tempName = name + TEMP_SUFFIX;
        DownloadBean waiting = new DownloadBean(folder, tempName, 0, -1, false);
        post(() -> listener.onDownloadWait(waiting));
        mExecutor.execute(() -> {
            File temp = new File(folder, tempName);
            try {
                long size = write(url, temp, folder, listener);
                if (!temp.renameTo(new File(folder, name))) {
                    throw new IOException("Cannot rename " + temp);
                }
                DownloadBean finished = new DownloadBean(folder, tempName, size, size, true);
                post(() -> listener.onDownloadFinish(finished));
            } catch (IOException | RuntimeException e) {
                temp.delete();
                DownloadBean failed = new DownloadBean(folder, tempName, 0, -1, false);
                post(() -> listener.onDownloadError(failed, String.valueOf(e)));
            }
        });
    }

    /**
     * Writes the body of url to file, telling each new percent; returns the bytes written.
     */
    private long write(String url, File file, String folder, DownloadListener listener)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            long total = connection.getContentLengthLong();
            file.getParentFile().mkdirs();
            long done = 0;
            int shown = -1;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    DownloadBean step = new DownloadBean(folder, file.getName(), done, total, false);
                    if (step.getProgress() != shown) {
                        shown = step.getProgress();
                        post(() -> listener.onDownloading(step));
                    }
                }
            }
            if (total >= 0 && done != total) {
                throw new IOException("Got " + done + " of " + total + " bytes from " + url);
            }
            return done;
        } finally {
            connection.disconnect();
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
