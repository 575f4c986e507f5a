/*
 * Reports whether the active network is a connected Wi-Fi link, and counts downloads in progress
 * so callers can ask whether any is running. The counter is guarded by the instance lock. Each
 * startDownload needs a matching endDownload, or the manager stays busy.
 */
package com.fenlarex.android.services.contentmanager.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenlarex.android.services.contentmanager.IConnectionManager;

/**
 * Wi-Fi state from the ConnectivityManager; busy while a screen's download runs.
 */
public class ConnectionManager implements IConnectionManager {
    private final Context mContext;
    private int mDownloads;

    public ConnectionManager(Context context) {
        mContext = context;
    }

    @Override
    public boolean isOnWiFi() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network both count as not on Wi-Fi.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    @Override
    public synchronized boolean isBusy() {
        // For example, two starts and one end leave the count at 1, so this is still busy.
        return mDownloads > 0;
    }

    public synchronized void startDownload() {
        mDownloads++;
    }

    public synchronized void endDownload() {
        mDownloads--;
    }
}
