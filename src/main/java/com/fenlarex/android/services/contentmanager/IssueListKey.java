/*
 * Asks for the issue list of one title, naming the title by id. For example, title 12 gives action
 * "issues.12", and each line of the answer becomes an Issue.
 */
package com.fenlarex.android.services.contentmanager;

import java.io.IOException;

/**
 * The issues of one title, as a List of Issue.
 */
public class IssueListKey extends ContentKey {
    private final Title mTitle;

    public IssueListKey(Title title) {
        mTitle = title;
    }

    @Override
    public String getURLForSite(Credentials credentials, IConnectionManager connectionManager) {
        return url(credentials, "issues." + mTitle.getId());
    }

    @Override
    public Object parse(byte[] data) throws IOException {
        return parseIssues(data);
    }
}
