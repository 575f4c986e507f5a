package com.fenlarex.android.androidpaper.Bookmark;

import com.fenlarex.android.androidpaper.AndroidPaperApplication;
import com.fenlarex.android.androidpaper.R;
import com.fenlarex.android.androidpaper.db.Bookmark;
import com.fenlarex.android.db.ActiveRecord;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

import java.util.List;

/**
 * Adds, lists and opens the bookmark records of the app database.
 */
public class BookmarkManager {

    public BookmarkManager() {
    }

    /**
     * Saves the given page as a bookmark. The display text has the same three lines that
     * Bookmark.onUpgrade builds: "<page_text> <page>", the issue name, the title name.
     */
    public Bookmark addBookmark(PageSpec pageSpec) {
        Issue issue = pageSpec.getIssue();

        Bookmark bookmark = new Bookmark();
        bookmark.title_site_id = issue.getTitle().getId();
        bookmark.title = issue.getTitle().getName();
        bookmark.title_text = AndroidPaperApplication.getPaperContext().getString(R.string.page_text)
                + " " + pageSpec.getPageNumber()
                + "\n" + issue.getName()
                + "\n" + issue.getTitle().getName();
        bookmark.issue_site_id = issue.getSiteId();
        bookmark.issue = StringDecoder.stringFromIssue(issue);
        bookmark.time_stamp = System.currentTimeMillis();
        bookmark.page_number = pageSpec.getPageNumber();
        bookmark.is_search = false;
        bookmark.save();
        return bookmark;
    }

    /**
     * Every bookmark, newest first.
     */
    public List<Bookmark> getBookmarks() {
        return ActiveRecord.findAll(Bookmark.class, "time_stamp DESC");
    }

    public PageSpec pageSpecFor(Bookmark bookmark) {
        return new PageSpec(bookmark.page_number, Issue.fromPersistedString(bookmark.issue));
    }
}
