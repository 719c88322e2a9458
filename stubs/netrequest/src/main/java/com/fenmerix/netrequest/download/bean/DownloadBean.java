/*
 * Stand-in for the maker's com.fenmerix.netrequest library, which can't be had:
 * written from its callers in this project, with only the members they call.
 */
package com.fenmerix.netrequest.download.bean;

/**
 * One moment of a download: the file being written is fileFolder + fileName.
 */
public class DownloadBean {
    public final String fileFolder;
    public final String fileName;
    private final long mCurrentSize;
    private final long mTotalSize;
    private final boolean mFinish;

    public DownloadBean(String fileFolder, String fileName, long currentSize, long totalSize,
                        boolean finish) {
        this.fileFolder = fileFolder;
        this.fileName = fileName;
        mCurrentSize = currentSize;
        mTotalSize = totalSize;
        mFinish = finish;
    }

    public boolean downloadFinish() {
        return mFinish;
    }

    /**
     * @return percent received, 0 to 100; 0 while the size is unknown
     */
    public int getProgress() {
        if (mFinish) return 100;
        return mTotalSize > 0 ? (int) (mCurrentSize * 100 / mTotalSize) : 0;
    }

    public int getIntProgress() {
        return getProgress();
    }
}
