/*
 * Hands out one shared ContentManager, created on the first call; synchronized so concurrent first
 * calls don't create two.
 */
package com.fenlarex.android.services.contentmanager;

public class ContentManagerFactory {
    private static ContentManager sContentManager;

    public static synchronized ContentManager getContentManager() {
        if (sContentManager == null) {
            sContentManager = new ContentManager();
        }
        return sContentManager;
    }
}
