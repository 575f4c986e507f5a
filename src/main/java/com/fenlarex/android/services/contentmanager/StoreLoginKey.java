package com.fenlarex.android.services.contentmanager;

import java.io.IOException;

/**
 * Trades a store purchase token for the account that holds it: the content is {username, password}.
 */
public class StoreLoginKey extends ContentKey {
    private final String mToken;

    public StoreLoginKey(String token) {
        mToken = token;
    }

    @Override
    public String getURLForSite(Credentials credentials, IConnectionManager connectionManager) {
        return url(credentials, "storeLogin", "token", mToken);
    }

    @Override
    public Object parse(byte[] data) throws IOException {
        String[] fields = lines(data)[0].split("\t");
        return new String[]{fields[0], fields[1]};
    }
}
