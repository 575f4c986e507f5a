/*
 * Keeps one row's text view in step with the ISSUE_SYNC_UPDATE broadcasts for a single issue. One
 * instance is reused per row. Each prepare unregisters the previous receiver and registers a new
 * one tied to the given issue and text view, and resetReceiver must run when the row is discarded.
 */
package com.fenlarex.android.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenlarex.android.services.ReceiverManager;
import com.fenlarex.android.services.contentmanager.Issue;

/**
 * Shows the sync operation and percent of one issue (from ISSUE_SYNC_UPDATE) in a row's text
 * view, e.g. "Downloading 42%". A finished or unsynced issue shows nothing.
 */
public class SyncProgress implements IResettableReceiver {
    private Context mContext;
    private Issue mIssue;
    private BroadcastReceiver mReceiver;

    public SyncProgress() {
    }

    public void prepare(Activity activity, Issue issue, final TextView progress) {
        // Re-preparing for the same issue keeps the current text, so progress doesn't blank until
        // the next broadcast arrives.
        resetReceiver();
        // A recycled row showing another issue drops the old issue's text.
        if (!issue.equals(mIssue)) {
            progress.setText("");
        }
        // Saved so resetReceiver unregisters through the same activity that registered the
        // receiver.
        mContext = activity;
        mIssue = issue;

        final String issueId = String.valueOf(issue.getSiteId());
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (issueId.equals(intent.getStringExtra("ISSUE_ID"))) {
                    // PROGRESS defaults to 0 when absent. For example, UNZIPPING with 7 shows
                    // "Unzipping 7%", while COMPLETE or UNSYNCED clear the text.
                    progress.setText(textFor(intent.getStringExtra("OPERATION_ID"), intent.getIntExtra("PROGRESS", 0)));
                }
            }
        };
        ReceiverManager.init(activity).registerReceiver(mReceiver, new IntentFilter("ISSUE_SYNC_UPDATE"),
                ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    public void resetReceiver() {
        if (mReceiver != null) {
            ReceiverManager.init(mContext).unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private static String textFor(String operation, int percent) {
        if ("DOWNLOADING".equals(operation)) {
            return "Downloading " + percent + "%";
        } else if ("UNZIPPING".equals(operation)) {
            return "Unzipping " + percent + "%";
        } else if ("QUEUED".equals(operation)) {
            return "Queued";
        }
        return "";
    }
}
