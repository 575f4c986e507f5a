package com.fenlarex.android.services.contentmanager;

/**
 * One page of an issue; pages are numbered from 1. Its content is the page text with its links.
 */
public class PageSpec extends ContentKey {
    private final int mPageNumber;
    private final Issue mIssue;

    public PageSpec(int pageNumber, Issue issue) {
        mPageNumber = pageNumber;
        mIssue = issue;
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    @Override
    public Issue getIssue() {
        return mIssue;
    }

    @Override
    public String getLocalStorageFilename() {
        return "page_" + mPageNumber;
    }

    @Override
    public String getURLForSite(Credentials credentials, IConnectionManager connectionManager) {
        return url(credentials, "page." + mIssue.getSiteId() + "." + mPageNumber);
    }
}
