/*
 * Stand-in for the maker's com.fenmerix.netrequest library, which can't be had:
 * written from its callers in this project, with only the members they call.
 */
package com.fenmerix.netrequest;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.Toast;

/**
 * Callback of a request, called on the main thread.
 */
public abstract class NetCallback<T> {
    private final Context mContext;

    public NetCallback(Context context) {
        mContext = context;
    }

    /**
     * Each result; for a download, each progress step, the last with downloadFinish() true.
     */
    public abstract void onSuccess(@NonNull T t);

    /**
     * The request is done, and for a download the file is whole. Not called after onError.
     */
    public void onComplete() {
    }

    /**
     * The request failed: tells the user.
     */
    public void onError(String info) {
        Toast.makeText(mContext, info, Toast.LENGTH_SHORT).show();
    }
}
