/*
 * Wraps the NotificationChannel constructor in one static call, which SyncService uses to build
 * its channel.
 */
package com.fenlarex.android.services.contentmanager.impl;

import android.app.NotificationChannel;

public final class NotificationChannelFactory {

    public static NotificationChannel create(String channelId, CharSequence channelName, int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }
}
