package com.fenlarex.android.services.contentmanager;

/**
 * Receives the answer of ContentManager.requestContent on the main thread.
 */
public interface ContentConsumer {
    void handleContent(Object content, ContentKey key);

    void contentUnavailableForKey(ContentKey key, boolean partialSuccess);
}
