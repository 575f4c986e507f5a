/*
 * Tracks how far an issue has been downloaded into the local store. The three mutable counters are
 * saved together with the persisted issue in one tab-separated line, and read back from it.
 * Equality and hash code follow the issue, so only one LocalIssue per site id fits in a set.
 */
package com.fenlarex.android.services.contentmanager;

import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

/**
 * An issue kept in the local store and how much of it is there. Equal when the issues are.
 */
public class LocalIssue {
    private final Issue mIssue;
    private int mNumPagesDownloaded;
    private boolean mDownloadWasRestricted;
    private int mSyncVersion;

    public LocalIssue(Issue issue) {
        mIssue = issue;
    }

    public Issue getIssue() {
        return mIssue;
    }

    public int getNumPagesDownloaded() {
        return mNumPagesDownloaded;
    }

    public void setNumPagesDownloaded(int numPagesDownloaded) {
        mNumPagesDownloaded = numPagesDownloaded;
    }

    public boolean isDownloadWasRestricted() {
        return mDownloadWasRestricted;
    }

    public void setDownloadWasRestricted(boolean downloadWasRestricted) {
        mDownloadWasRestricted = downloadWasRestricted;
    }

    public int getSyncVersion() {
        return mSyncVersion;
    }

    public void setSyncVersion(int syncVersion) {
        mSyncVersion = syncVersion;
    }

    public boolean fullySynced() {
        // Uses >=, so 12 pages downloaded of 12 counts as synced, and so does any count above the
        // issue's page count.
        return mNumPagesDownloaded >= mIssue.getNumPages();
    }

    /**
     * Pages downloaded, restricted flag and sync version, then the persisted issue, tab-separated.
     */
    public String toPersistentString() {
        // For example, 12 pages, not restricted, sync version 3 gives "12\t0\t3\t" followed by the
        // issue string.
        return mNumPagesDownloaded + "\t" + (mDownloadWasRestricted ? 1 : 0) + "\t" + mSyncVersion + "\t"
                + StringDecoder.stringFromIssue(mIssue);
    }

    /**
     * Returns null for a string that does not parse.
     */
    public static LocalIssue fromPersistedString(String persisted) {
        try {
            // The limit of 4 keeps any tabs inside the issue string together in parts[3].
            String[] parts = persisted.split("\t", 4);
            LocalIssue li = new LocalIssue(Issue.fromPersistedString(parts[3]));
            li.mNumPagesDownloaded = Integer.parseInt(parts[0]);
            li.mDownloadWasRestricted = parts[1].equals("1");
            li.mSyncVersion = Integer.parseInt(parts[2]);
            return li;
        } catch (RuntimeException e) {
            // Missing fields, a non-numeric count or a failing issue decode all end here, so
            // callers must check for null.
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        // The download counters are ignored, so two records of one issue at different progress
        // compare equal.
        return o instanceof LocalIssue && ((LocalIssue) o).mIssue.equals(mIssue);
    }

    @Override
    public int hashCode() {
        return mIssue.hashCode();
    }

    @Override
    public String toString() {
        return mNumPagesDownloaded + "/" + mIssue.getNumPages() + " pages";
    }
}
