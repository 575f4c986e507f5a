package com.fenlarex.android.services.contentmanager;

public interface IConnectionManager {
    boolean isOnWiFi();

    /**
     * True while a download for a screen runs, so background syncing waits.
     */
    boolean isBusy();
}
