/*
 * Routes content requests. A key with a local storage filename that the local store holds is read
 * from the store; any other key is downloaded by SynchronousContentDownloader on a new thread.
 * Either way, the result or its absence is posted to the consumer through a main-looper Handler.
 * The local store is looked up from the application on each call and counts as absent when
 * external storage is missing, so the query methods then answer empty or false. Credentials are
 * set from outside and read by download threads, and the connection manager is built once, lazily.
 */
package com.fenlarex.android.services.contentmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenlarex.android.androidpaper.AndroidPaperApplication;
import com.fenlarex.android.services.contentmanager.impl.ConnectionManager;
import com.fenlarex.android.services.contentmanager.impl.LocalStore;
import com.fenlarex.android.services.contentmanager.impl.NoExternalStorageException;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * The app's one way to content: server requests, and the issues kept in the local store.
 */
public class ContentManager {
    /**
     * Below this many free bytes the sync waits.
     */
    private static final long LOW_DISK_SPACE_BYTES = 50L * 1024 * 1024;

    /**
     * Volatile so that a download thread reading it through getCredentials sees credentials set on
     * another thread.
     */
    private volatile Credentials mCredentials;
    private ConnectionManager mConnectionManager;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public Credentials getCredentials() {
        return mCredentials;
    }

    public void setCredentials(Credentials credentials) {
        mCredentials = credentials;
    }

    /**
     * Built from the application context of the first caller, so contexts passed later are
     * ignored; synchronized so that two concurrent first calls still create only one.
     */
    public synchronized IConnectionManager getConnectionManager(Context context) {
        if (mConnectionManager == null) {
            mConnectionManager = new ConnectionManager(context.getApplicationContext());
        }
        return mConnectionManager;
    }

    /**
     * Null when there is no external storage.
     */
    public LocalStore getLocalStore() {
        try {
            return AndroidPaperApplication.getLocalStore();
        } catch (NoExternalStorageException e) {
            return null;
        }
    }

    /**
     * Reads the key from the local store when it holds it, else fetches it from the server on a
     * background thread; the consumer gets the result on the main thread.
     */
    public void requestContent(final ContentKey key, final ContentConsumer consumer, boolean refresh, final Context context) {
        LocalStore localStore = getLocalStore();
        // All three checks are needed: keys that keep the base getLocalStorageFilename (null),
        // such as login or search keys, are never read from the store, and the store may be
        // missing.
        if (key.getLocalStorageFilename() != null && localStore != null && localStore.isKeyAvailableLocally(key)) {
            localStore.requestDataForKey(key, new LocalStore.ILocalStoreReader() {
                @Override
                public void dataFoundForKey(ContentKey found, byte[] data) {
                    try {
                        // A parse failure is reported like missing data: the consumer is told the
                        // content is unavailable.
                        deliver(consumer, key, key.parse(data));
                    } catch (IOException e) {
                        deliver(consumer, key, null);
                    }
                }

                @Override
                public void noDataFoundForKey(ContentKey found) {
                    deliver(consumer, key, null);
                }
            });
            return;
        }
        // The cast holds because getConnectionManager returns the ConnectionManager field it
        // created.
        final ConnectionManager connectionManager = (ConnectionManager) getConnectionManager(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                connectionManager.startDownload();
                // The finally keeps every startDownload matched by an endDownload, even if the
                // download or delivery throws.
                try {
                    // forceStore is false here, so LocalStore.maybeStoreData decides whether a
                    // downloaded page or image is kept.
                    deliver(consumer, key, new SynchronousContentDownloader(ContentManager.this).downloadContent(key, false, context));
                } finally {
                    connectionManager.endDownload();
                }
            }
        }).start();
    }

    private void deliver(final ContentConsumer consumer, final ContentKey key, final Object content) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only null counts as unavailable; a parsed Boolean.FALSE is not null, so it
                // reaches handleContent. partialSuccess is always false from here.
                if (content != null) {
                    consumer.handleContent(content, key);
                } else {
                    consumer.contentUnavailableForKey(key, false);
                }
            }
        });
    }

    /**
     * Unlike the query methods, this one and updateLocalIssue let NoExternalStorageException reach
     * the caller instead of using getLocalStore.
     */
    public LocalIssue retrieveLocalIssue(Issue issue, boolean createIfAbsent, Context context) throws NoExternalStorageException {
        return AndroidPaperApplication.getLocalStore().retrieveLocalIssue(issue, createIfAbsent, context);
    }

    public void updateLocalIssue(LocalIssue localIssue, Context context) throws NoExternalStorageException {
        AndroidPaperApplication.getLocalStore().updateLocalIssue(localIssue, context);
    }

    public void removeLocalIssue(Issue issue, Context context) {
        // The missing-storage exception is swallowed, so callers of remove need not handle it.
        try {
            AndroidPaperApplication.getLocalStore().removeIssueFromStore(issue, context);
        } catch (NoExternalStorageException e) {
        }
    }

    public List<LocalIssue> listLocalIssues() {
        LocalStore localStore = getLocalStore();
        // Without a store this returns a new empty list rather than null, so callers can iterate
        // without a check.
        return localStore == null ? new LinkedList<LocalIssue>() : localStore.listAvailableIssues();
    }

    public boolean isStoringIssue(Context context, Issue issue) {
        LocalStore localStore = getLocalStore();
        return localStore != null && localStore.isStoringIssue(issue);
    }

    public boolean isKeyAvailableLocally(ContentKey key, Context context) {
        LocalStore localStore = getLocalStore();
        return localStore != null && localStore.isKeyAvailableLocally(key);
    }

    /**
     * Asks the server on the calling thread; null when nothing may be read with the current
     * credentials.
     */
    public PageSpec findPageSpecForLatestIssue(Context context) {
        // Runs the network call on the calling thread. The downloader returns null on any failure,
        // and the page number is 1 because pages are numbered from 1.
        Issue issue = (Issue) new SynchronousContentDownloader(this).downloadContent(new LatestIssueKey(), false, context);
        return issue == null ? null : new PageSpec(1, issue);
    }

    public boolean isDiskSpaceLow() {
        LocalStore localStore = getLocalStore();
        // The limit is 50 MiB, which is 52,428,800 bytes, so 52,428,799 free bytes counts as low.
        // A missing store counts as not low.
        return localStore != null && localStore.bytesFreeForStorage() < LOW_DISK_SPACE_BYTES;
    }

    public boolean isLocalStorageDisabled() {
        LocalStore localStore = getLocalStore();
        // A missing store counts as disabled, the opposite default to isDiskSpaceLow.
        return localStore == null || localStore.isDisabled();
    }
}
