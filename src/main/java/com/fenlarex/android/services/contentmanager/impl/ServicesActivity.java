/*
 * A base screen that starts SyncService, binds to it for direct calls, and builds its own
 * PurchaseService. mSyncService is null until the binding connects and again after a disconnect,
 * so callers of getSyncService must allow for null. The billing service is published only when its
 * ready callback runs on a screen that has not been destroyed.
 */
package com.fenlarex.android.services.contentmanager.impl;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.fenlarex.android.androidpaper.BaseActivity;

/**
 * Starts and binds the SyncService, and hands subclasses the PurchaseService once billing is
 * ready.
 */
public class ServicesActivity extends BaseActivity {
    protected SyncService mSyncService;
    private PurchaseService mPurchaseService;

    private final ServiceConnection mSyncConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mSyncService = ((SyncService.LocalBinder) binder).getSyncService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mSyncService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent syncIntent = new Intent(this, SyncService.class);
        // Starting the service as well as binding it keeps it running after onDestroy unbinds. A
        // service that is only bound stops when its last client unbinds.
        startService(syncIntent);
        bindService(syncIntent, mSyncConnection, BIND_AUTO_CREATE);

        final PurchaseService purchaseService = new PurchaseService(this);
        purchaseService.connect(new Runnable() {
            @Override
            public void run() {
                // Billing setup may finish after the screen has closed. This check keeps a
                // destroyed screen from receiving the service or the callback.
                if (!isDestroyed()) {
                    mPurchaseService = purchaseService;
                    onPurchaseServiceAvailable(purchaseService);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mSyncConnection);
    }

    /**
     * Called on the main thread after onCreate, once billing is ready.
     */
    protected void onPurchaseServiceAvailable(PurchaseService service) {
    }

    protected PurchaseService getPurchaseService() {
        // Null until billing setup and the product query have finished.
        return mPurchaseService;
    }

    public SyncService getSyncService() {
        return mSyncService;
    }
}
