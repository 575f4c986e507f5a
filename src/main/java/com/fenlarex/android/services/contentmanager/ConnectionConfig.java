package com.fenlarex.android.services.contentmanager;

public class ConnectionConfig {
    private final long mSyncThrottleMillis;

    public ConnectionConfig(long syncThrottleMillis) {
        mSyncThrottleMillis = syncThrottleMillis;
    }

    /**
     * How long the sync waits between two downloads.
     */
    public long getSyncThrottleMillis() {
        return mSyncThrottleMillis;
    }
}
