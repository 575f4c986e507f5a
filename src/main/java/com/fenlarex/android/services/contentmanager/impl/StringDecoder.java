package com.fenlarex.android.services.contentmanager.impl;

import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.Title;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * The tab-separated form of titles and issues, shared by the server's answers and everything the
 * app persists. A title is "id, name, region"; an issue record is its title followed by "site id,
 * name, pages, cover date, publication date, supplement index, zip URL, restricted, full-access
 * ranges" (ranges as "location:length" joined by commas, "-" for none). The persisted form starts
 * with "proto" and the format version.
 */
public class StringDecoder {
    public static final int PROTO_VERSION = 1;

    public static String stringFromIssue(Issue issue) {
        Title title = issue.getTitle();
        StringBuilder ranges = new StringBuilder();
        for (Issue.PageRange range : issue.getFullAccessPageRanges()) {
            ranges.append(ranges.length() > 0 ? "," : "").append(range.getLocation()).append(':').append(range.getLength());
        }
        return "proto\t" + PROTO_VERSION + "\t" + title.getId() + "\t" + title.getName() + "\t" + title.getRegion()
                + "\t" + issue.getSiteId() + "\t" + issue.getName() + "\t" + issue.getNumPages()
                + "\t" + format(issue.getCoverDate()) + "\t" + format(issue.getPublicationDate())
                + "\t" + issue.getSupplementIndex() + "\t" + issue.getZipFileURL()
                + "\t" + (issue.isRestrictedAccess() ? 1 : 0) + "\t" + (ranges.length() > 0 ? ranges : "-");
    }

    public static Title titleFromStringTokenizer(StringTokenizer st) {
        return new Title(Integer.parseInt(st.nextToken()), st.nextToken(), st.nextToken());
    }

    /**
     * Every version so far has the same fields; proto is the version the record was written in.
     */
    public static Issue issueFromStringTokenizer(StringTokenizer st, Title title, int proto) {
        int siteId = Integer.parseInt(st.nextToken());
        String name = st.nextToken();
        int numPages = Integer.parseInt(st.nextToken());
        Date cover = parse(st.nextToken());
        Date publication = parse(st.nextToken());
        int supplement = Integer.parseInt(st.nextToken());
        String zip = st.nextToken();
        boolean restricted = st.nextToken().equals("1");
        List<Issue.PageRange> ranges = new ArrayList<Issue.PageRange>();
        for (String range : st.nextToken().split(",")) {
            if (!range.equals("-")) {
                String[] parts = range.split(":");
                ranges.add(new Issue.PageRange(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])));
            }
        }
        return new Issue(siteId, name, title, numPages, cover, publication, supplement, zip, restricted, ranges);
    }

    /**
     * Reads one issue record, with or without the "proto" prefix.
     */
    public static Issue issueFromString(String str) {
        int proto = 0;
        StringTokenizer st = new StringTokenizer(str, "\t");
        if (str.startsWith("proto")) {
            st.nextToken();
            proto = Integer.parseInt(st.nextToken());
        }
        return issueFromStringTokenizer(st, titleFromStringTokenizer(st), proto);
    }

    private static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    private static Date parse(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
