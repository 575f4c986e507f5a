/*
 * An image button bound to one issue per prepare call, so it can sit in recycled list rows.
 * prepare drops the previous receiver and shows the issue's current state from the SyncService. It
 * then installs a click handler that moves the issue in or out of the local sync preferences, and
 * registers a receiver that updates the icon from this issue's sync broadcasts. The receiver stays
 * registered until resetReceiver runs, so that call must come when the row or screen goes away.
 */
package com.fenlarex.android.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.fenlarex.android.androidpaper.R;
import com.fenlarex.android.services.ReceiverManager;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.impl.ServicesActivity;
import com.fenlarex.android.services.contentmanager.impl.SyncService;

/**
 * Toggles whether an issue is kept synced on this device, and follows ISSUE_SYNC_UPDATE for it.
 * Without a bound SyncService it shows "off" and a tap does nothing.
 */
public class SyncButton extends ImageView implements IResettableReceiver {
    private Activity mActivity;
    private Issue mIssue;
    private BroadcastReceiver mReceiver;

    public SyncButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SyncButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void prepare(Activity activity, Issue issue) {
        // Runs before mActivity is replaced, so the old receiver is unregistered through the
        // activity it was registered with.
        resetReceiver();
        mActivity = activity;
        mIssue = issue;

        SyncService syncService = getSyncService();
        showSynced(syncService != null && syncService.isIncludedInLocalSyncPreferences(issue));

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looked up on each tap rather than captured in prepare, because the service may
                // bind or disconnect after the row was prepared.
                SyncService service = getSyncService();
                if (service == null) {
                    return;
                }
                if (service.isIncludedInLocalSyncPreferences(mIssue)) {
                    service.removeIssueSync(mIssue);
                    // The icon changes at once, without waiting for a broadcast.
                    showSynced(false);
                } else {
                    service.addToLocalSyncPreferences(mIssue);
                    showSynced(true);
                }
            }
        });

        // Broadcasts carry the site id as a string, so the int id is converted once here for the
        // comparisons below.
        final String issueId = String.valueOf(issue.getSiteId());
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!issueId.equals(intent.getStringExtra("ISSUE_ID"))) {
                    return;
                }
                String operation = intent.getStringExtra("OPERATION_ID");
                // UNSYNCED turns the icon off, and QUEUED through COMPLETE turn it on. Any other
                // operation leaves the icon as it is.
                if ("UNSYNCED".equals(operation)) {
                    showSynced(false);
                } else if ("QUEUED".equals(operation) || "DOWNLOADING".equals(operation)
                        || "UNZIPPING".equals(operation) || "COMPLETE".equals(operation)) {
                    showSynced(true);
                }
            }
        };
        ReceiverManager.init(activity).registerReceiver(mReceiver, new IntentFilter("ISSUE_SYNC_UPDATE"),
                ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    public void resetReceiver() {
        // Does nothing before the first prepare or on a second call in a row.
        if (mReceiver != null) {
            ReceiverManager.init(mActivity).unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private SyncService getSyncService() {
        if (mActivity instanceof ServicesActivity) {
            return ((ServicesActivity) mActivity).getSyncService();
        }
        return null;
    }

    private void showSynced(boolean synced) {
        setImageResource(synced ? R.drawable.ic_action_sync_on : R.drawable.ic_action_sync_off);
    }
}
