/*
 * Asks for the newest readable issue and keeps the first Issue of the answer.
 */
package com.fenlarex.android.services.contentmanager;

import java.io.IOException;

/**
 * The newest issue that the credentials may read.
 */
public class LatestIssueKey extends ContentKey {
    @Override
    public String getURLForSite(Credentials credentials, IConnectionManager connectionManager) {
        return url(credentials, "latest");
    }

    @Override
    public Object parse(byte[] data) throws IOException {
        // An empty answer makes get(0) throw, which SynchronousContentDownloader turns into a null
        // result.
        return parseIssues(data).get(0);
    }
}
