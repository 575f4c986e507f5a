/*
 * Names one page picture and maps it both to a local file name and to a server action. The answer
 * bytes are handed on unparsed.
 */
package com.fenlarex.android.services.contentmanager;

/**
 * The picture of a page: size 1 is the thumbnail, 3 the full page. The server answers PNG bytes.
 */
public class ImageSpec extends ContentKey {
    private final PageSpec mPage;
    private final int mSize;
    private final int mFirst;
    private final int mSecond;
    private final String mThird;

    public ImageSpec(PageSpec page, int size, int first, int second, String third) {
        mPage = page;
        mSize = size;
        mFirst = first;
        mSecond = second;
        mThird = third;
    }

    @Override
    public Issue getIssue() {
        return mPage.getIssue();
    }

    @Override
    public String getLocalStorageFilename() {
        // Page 3 at size 1 is stored as "image_3_1", so sizes of the same page live in separate
        // files.
        return "image_" + mPage.getPageNumber() + "_" + mSize;
    }

    @Override
    public String getURLForSite(Credentials credentials, IConnectionManager connectionManager) {
        // For example, site 42, page 3, size 1 and values 0, 0, "x" give action
        // "image.42.3.1.0.0.x".
        return url(credentials, "image." + getIssue().getSiteId() + "." + mPage.getPageNumber() + "." + mSize
                + "." + mFirst + "." + mSecond + "." + mThird);
    }

    @Override
    public Object parse(byte[] data) {
        // The raw bytes are returned as they are, so consumers get a byte[] rather than text.
        return data;
    }
}
