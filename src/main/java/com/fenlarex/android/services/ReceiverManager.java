package com.fenlarex.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import java.util.HashSet;
import java.util.Set;

/**
 * Registers receivers on the application context and remembers them, so unregistering one that
 * is not registered does nothing.
 */
public class ReceiverManager {
    private static ReceiverManager sInstance;

    private final Context mContext;
    private final Set<BroadcastReceiver> mReceivers = new HashSet<BroadcastReceiver>();

    private ReceiverManager(Context context) {
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
    }

    public static synchronized ReceiverManager init(Context context) {
        if (sInstance == null) {
            sInstance = new ReceiverManager(context);
        }
        return sInstance;
    }

    /**
     * flags is ContextCompat.RECEIVER_EXPORTED or RECEIVER_NOT_EXPORTED (the Context constants of
     * API 33 have the same values); ContextCompat passes them on only where the platform has them.
     */
    public synchronized Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        Intent sticky = ContextCompat.registerReceiver(mContext, receiver, filter, flags);
        mReceivers.add(receiver);
        return sticky;
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        if (mReceivers.remove(receiver)) {
            try {
                mContext.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // already gone
            }
        }
    }
}
