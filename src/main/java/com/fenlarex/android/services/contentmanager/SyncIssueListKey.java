package com.fenlarex.android.services.contentmanager;

import java.io.IOException;

/**
 * The issues the server wants every installation to keep synced, as a List of Issue.
 */
public class SyncIssueListKey extends ContentKey {
    @Override
    public String getURLForSite(Credentials credentials, IConnectionManager connectionManager) {
        return url(credentials, "autosync");
    }

    @Override
    public Object parse(byte[] data) throws IOException {
        return parseIssues(data);
    }
}
