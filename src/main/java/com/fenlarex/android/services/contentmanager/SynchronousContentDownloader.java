package com.fenlarex.android.services.contentmanager;

import android.content.Context;

import com.fenlarex.android.services.contentmanager.impl.LocalStore;
import com.fenlarex.android.services.contentmanager.impl.NoExternalStorageException;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Fetches one key from the server on the calling thread. The pages and images of an issue are
 * also kept in the local store when that issue is stored.
 */
public class SynchronousContentDownloader {
    private static final OkHttpClient sClient = new OkHttpClient();
    private final ContentManager mContentManager;

    public SynchronousContentDownloader(ContentManager contentManager) {
        mContentManager = contentManager;
    }

    /**
     * Returns null when the server can't be reached or refuses.
     */
    public Object downloadContent(ContentKey key, boolean forceStore, Context context) {
        try {
            String url = key.getURLForSite(mContentManager.getCredentials(), mContentManager.getConnectionManager(context));
            Response response = sClient.newCall(new Request.Builder().url(url).build()).execute();
            byte[] data = response.body().bytes();
            if (!response.isSuccessful()) {
                return null;
            }
            LocalStore localStore = mContentManager.getLocalStore();
            if (key.getLocalStorageFilename() != null && localStore != null) {
                localStore.maybeStoreData(data, key, forceStore);
            }
            return key.parse(data);
        } catch (IOException | NoExternalStorageException | RuntimeException e) {
            return null;
        }
    }
}
