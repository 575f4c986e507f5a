/*
 * Fetches the connection settings and turns the first line of the answer into a ConnectionConfig.
 */
package com.fenlarex.android.services.contentmanager;

import java.io.IOException;

public class ConnectionConfigKey extends ContentKey {
    @Override
    public String getURLForSite(Credentials credentials, IConnectionManager connectionManager) {
        return url(credentials, "config");
    }

    @Override
    public Object parse(byte[] data) throws IOException {
        // The line is trimmed before parsing, so "1500 " gives a throttle of 1500 ms; a line that
        // is not a number throws NumberFormatException.
        return new ConnectionConfig(Long.parseLong(lines(data)[0].trim()));
    }
}
