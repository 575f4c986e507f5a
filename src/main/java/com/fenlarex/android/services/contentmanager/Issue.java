/*
 * Immutable description of one issue, together with the page ranges the account may read in full.
 * Equality and hash code use the site id alone, so issues decoded at different times, or with
 * different names or dates, compare equal and collapse in sets. Persisted strings are decoded
 * through StringDecoder.
 */
package com.fenlarex.android.services.contentmanager;

import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

import java.util.Date;
import java.util.List;

/**
 * One issue of a title as the server describes it for the current account. Issues are equal when
 * their site ids are.
 */
public class Issue {

    /**
     * Pages location+1 to location+length (pages are numbered from 1).
     */
    public static class PageRange {
        /**
         * The location is the page before the range starts, so a range that begins with page 1 has
         * location 0.
         */
        private final int mLocation;
        private final int mLength;

        public PageRange(int location, int length) {
            mLocation = location;
            mLength = length;
        }

        public int getLocation() {
            return mLocation;
        }

        public int getLength() {
            return mLength;
        }
    }

    private final int mSiteId;
    private final String mName;
    private final Title mTitle;
    private final int mNumPages;
    private final Date mCoverDate;
    private final Date mPublicationDate;
    private final int mSupplementIndex;
    private final String mZipFileURL;
    private final boolean mRestrictedAccess;
    private final List<PageRange> mFullAccessPageRanges;

    public Issue(int siteId, String name, Title title, int numPages, Date coverDate, Date publicationDate,
                 int supplementIndex, String zipFileURL, boolean restrictedAccess, List<PageRange> fullAccessPageRanges) {
        mSiteId = siteId;
        mName = name;
        mTitle = title;
        mNumPages = numPages;
        mCoverDate = coverDate;
        mPublicationDate = publicationDate;
        mSupplementIndex = supplementIndex;
        mZipFileURL = zipFileURL;
        mRestrictedAccess = restrictedAccess;
        mFullAccessPageRanges = fullAccessPageRanges;
    }

    /**
     * Delegates to StringDecoder, the same decoder that ContentKey.parseIssues uses for server
     * lines.
     */
    public static Issue fromPersistedString(String persisted) {
        return StringDecoder.issueFromString(persisted);
    }

    public int getSiteId() {
        return mSiteId;
    }

    public String getName() {
        return mName;
    }

    public Title getTitle() {
        return mTitle;
    }

    public int getNumPages() {
        return mNumPages;
    }

    public Date getCoverDate() {
        return mCoverDate;
    }

    public Date getPublicationDate() {
        return mPublicationDate;
    }

    public int getSupplementIndex() {
        return mSupplementIndex;
    }

    public String getQualifiedName() {
        // For example, title "Daily" and issue name "Mon" give "Daily - Mon". The title must not
        // be null.
        return mTitle.getName() + " - " + mName;
    }

    public boolean isRestrictedAccess() {
        return mRestrictedAccess;
    }

    public String getZipFileURL() {
        return mZipFileURL;
    }

    public List<PageRange> getFullAccessPageRanges() {
        return mFullAccessPageRanges;
    }

    /**
     * Each range is checked in turn. With location 4 and length 3, pages 5, 6 and 7 are granted,
     * but page 4 and page 8 are not. An empty range list grants no page.
     */
    public boolean isFullAccessGrantedForPage(int page) {
        for (PageRange range : mFullAccessPageRanges) {
            if (page > range.getLocation() && page <= range.getLocation() + range.getLength()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // Only the site id is compared, so two issues with the same id but different page counts
        // or access are treated as one.
        return o instanceof Issue && ((Issue) o).mSiteId == mSiteId;
    }

    @Override
    public int hashCode() {
        // Matches equals: issues with the same site id hash alike.
        return mSiteId;
    }
}
