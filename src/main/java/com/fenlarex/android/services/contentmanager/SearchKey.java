/*
 * Builds a search request for one title, adding the query and an optional date range as
 * parameters. Each line of the answer is read as a page number followed by an issue.
 */
package com.fenlarex.android.services.contentmanager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

/**
 * Pages of a title whose text holds the query, within the date range when one is given; the
 * content is a List of PageSpec.
 */
public class SearchKey extends ContentKey {
    private final Title mTitle;
    private final String mQuery;
    private final Date mFrom;
    private final Date mTo;

    public SearchKey(Title title, String query, Date from, Date to) {
        mTitle = title;
        mQuery = query;
        mFrom = from;
        mTo = to;
    }

    @Override
    public String getURLForSite(Credentials credentials, IConnectionManager connectionManager) {
        // A fixed US locale keeps the digits ASCII whatever the device locale is. The format is
        // made anew for each call.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // A missing date is sent as an empty value, so "from" and "to" are always present; url
        // encodes all three values.
        return url(credentials, "search." + mTitle.getId(), "q", mQuery,
                "from", mFrom == null ? "" : format.format(mFrom), "to", mTo == null ? "" : format.format(mTo));
    }

    @Override
    public Object parse(byte[] data) throws IOException {
        List<PageSpec> hits = new LinkedList<PageSpec>();
        for (String line : lines(data)) {
            // The limit of 2 keeps the tabs of the issue string intact. For example, "7\t<issue>"
            // gives PageSpec(7, issue).
            String[] parts = line.split("\t", 2);
            hits.add(new PageSpec(Integer.parseInt(parts[0]), StringDecoder.issueFromString(parts[1])));
        }
        return hits;
    }
}
