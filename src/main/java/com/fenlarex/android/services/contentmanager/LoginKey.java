package com.fenlarex.android.services.contentmanager;

import java.io.IOException;

/**
 * Checks the credentials it was made with, not the current ones; the content is Boolean.TRUE.
 */
public class LoginKey extends ContentKey {
    private final Credentials mCredentials;

    public LoginKey(Credentials credentials) {
        mCredentials = credentials;
    }

    @Override
    public String getURLForSite(Credentials credentials, IConnectionManager connectionManager) {
        return url(mCredentials, "login");
    }

    @Override
    public Object parse(byte[] data) throws IOException {
        return isOk(data);
    }
}
