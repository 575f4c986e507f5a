package com.fenlarex.android.services.contentmanager;

import com.fenlarex.android.Config;
import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

/**
 * Names one piece of server content. Keys of an issue's pages also name the file that the local
 * store keeps them in.
 */
public abstract class ContentKey {

    public Issue getIssue() {
        return null;
    }

    public String getLocalStorageFilename() {
        return null;
    }

    public abstract String getURLForSite(Credentials credentials, IConnectionManager connectionManager);

    /**
     * Turns the server's answer into the content handed to consumers; text by default.
     */
    public Object parse(byte[] data) throws IOException {
        return new String(data, "UTF-8");
    }

    /**
     * Builds "<server>cortado?appaction=<action>&proto=29" with the credentials and the extra
     * name/value pairs as query parameters.
     */
    protected static String url(Credentials credentials, String action, String... params) {
        StringBuilder sb = new StringBuilder(Config.getServerUrl());
        sb.append("cortado?appaction=").append(action).append("&proto=29");
        boolean free = credentials != null && credentials.isFreeContent();
        sb.append("&user=").append(encode(credentials == null ? null : credentials.getUsername()));
        sb.append("&pass=").append(encode(credentials == null ? null : credentials.getPassword()));
        sb.append("&free=").append(free ? 1 : 0);
        sb.append("&device=").append(encode(credentials == null ? null : credentials.getCurrentDeviceHash()));
        sb.append("&app=").append(encode(credentials == null ? null : credentials.getAppIdentifier()));
        for (int i = 0; i + 1 < params.length; i += 2) {
            sb.append('&').append(params[i]).append('=').append(encode(params[i + 1]));
        }
        return sb.toString();
    }

    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Splits a text answer into its non-empty lines.
     */
    protected static String[] lines(byte[] data) throws IOException {
        String text = new String(data, "UTF-8").trim();
        return text.isEmpty() ? new String[0] : text.split("\r?\n");
    }

    /**
     * True when the server answered "OK".
     */
    protected static Boolean isOk(byte[] data) throws IOException {
        return Boolean.valueOf(new String(data, "UTF-8").trim().equals("OK"));
    }

    /**
     * Reads one issue record a line.
     */
    protected static List<Issue> parseIssues(byte[] data) throws IOException {
        List<Issue> issues = new LinkedList<Issue>();
        for (String line : lines(data)) {
            issues.add(StringDecoder.issueFromString(line));
        }
        return issues;
    }
}
