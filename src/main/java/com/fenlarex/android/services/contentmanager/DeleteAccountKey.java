package com.fenlarex.android.services.contentmanager;

import java.io.IOException;

/**
 * Deletes the signed-in account; the content is a Boolean, true once the server deleted it.
 */
public class DeleteAccountKey extends ContentKey {
    @Override
    public String getURLForSite(Credentials credentials, IConnectionManager connectionManager) {
        return url(credentials, "deleteAccount");
    }

    @Override
    public Object parse(byte[] data) throws IOException {
        return isOk(data);
    }
}
