/*
 * A process-wide singleton that signs a user in against the server on a background thread and
 * signs them out locally. A successful login writes the account to SettingsFile, installs the new
 * Credentials on the shared content manager, then broadcasts the outcome. Sign-out sends no
 * request: it only blanks the saved username and password and installs empty credentials.
 */
package com.fenlarex.android.services.contentmanager.impl;

import android.content.Context;
import android.content.Intent;

import com.fenlarex.android.Config;
import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.services.contentmanager.ContentManager;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.Credentials;
import com.fenlarex.android.services.contentmanager.LoginKey;
import com.fenlarex.android.services.contentmanager.SynchronousContentDownloader;

/**
 * Signs in and out. Results arrive as LOGIN_SUCCESS or LOGIN_FAILED broadcasts within the app.
 */
public class CredentialsManager {
    private static CredentialsManager sInstance;
    private final Context mContext;

    private CredentialsManager(Context context) {
        mContext = context;
    }

    public static synchronized CredentialsManager getInstance(Context context) {
        if (sInstance == null) {
            // Keeps the application context, not the caller's, so the singleton doesn't hold on to
            // an Activity. Later calls ignore their context argument.
            sInstance = new CredentialsManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Asks the server off the main thread. Accepted credentials are saved and handed to the
     * content manager before LOGIN_SUCCESS is sent.
     */
    public void attemptLogin(final String username, final String password, final boolean freeContent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentManager contentManager = ContentManagerFactory.getContentManager();
                Credentials credentials = new Credentials(username, password, freeContent, Config.getAppName(mContext), mContext);
                // downloadContent blocks this background thread. Anything but Boolean.TRUE,
                // including null, is treated as a refusal, and nothing is saved.
                Object accepted = new SynchronousContentDownloader(contentManager)
                        .downloadContent(new LoginKey(credentials), false, mContext);
                if (Boolean.TRUE.equals(accepted)) {
                    SettingsFile settings = SettingsFile.getInstance(mContext);
                    settings.setUsername(username);
                    settings.setPassword(password);
                    settings.setFreeContent(freeContent);
                    contentManager.setCredentials(credentials);
                }
                mContext.sendBroadcast(new Intent(Boolean.TRUE.equals(accepted) ? "LOGIN_SUCCESS" : "LOGIN_FAILED")
                        .setPackage(mContext.getPackageName()));
            }
        }).start();
    }

    /**
     * Forgets the saved account; the content manager keeps anonymous credentials.
     */
    public void clearCredentials() {
        SettingsFile settings = SettingsFile.getInstance(mContext);
        settings.setUsername("");
        settings.setPassword("");
        // The free-content flag is read back from settings, so signing out keeps whatever flag the
        // last accepted login saved.
        ContentManagerFactory.getContentManager().setCredentials(
                new Credentials("", "", settings.isFreeContent(), Config.getAppName(mContext), mContext));
    }
}
