/*
 * Asks the server for what the signed-in account allows, and reads the first line of the answer as
 * two tab-separated flags.
 */
package com.fenlarex.android.services.contentmanager;

import java.io.IOException;

/**
 * What the signed-in account allows, as an AccountInfo.
 */
public class AccountInfoKey extends ContentKey {
    @Override
    public String getURLForSite(Credentials credentials, IConnectionManager connectionManager) {
        return url(credentials, "account");
    }

    @Override
    public Object parse(byte[] data) throws IOException {
        // Only the first line counts. For example, "1\t0" gives deletable true and no store
        // subscription; any value other than "1" reads as false.
        String[] fields = lines(data)[0].split("\t");
        return new AccountInfo(fields[0].equals("1"), fields[1].equals("1"));
    }
}
