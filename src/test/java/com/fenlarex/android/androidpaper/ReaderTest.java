/*
 * Drives the reader activity against the stub server for issue 101, which has four pages. Each
 * test saves a PageSpec in SettingsFile and opens the reader with a null intent, so the reader
 * starts at the saved page; open waits until that page's link row is filled. The tests cover page
 * turns and image requests, reopening through the grid after the new-process flag, each kind of
 * link, and bookmarks reached from the reader and from the titles list. The last test upgrades a
 * version-2 bookmark database. The reader field holds the current activity for the small helpers.
 */
package com.fenlarex.android.androidpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.ImageSpec;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.IssueListKey;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.SynchronousContentDownloader;
import com.fenlarex.android.services.contentmanager.Title;
import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The reader against the stub server, as the anonymous reader of issue 101 (free pages 1-2).
 */
public class ReaderTest extends AppTest {
    /**
     * Text of the bookmark row for page 2: its page, issue and title lines as the bookmarks list
     * shows them.
     */
    private static final String PAGE_2 = "Page 2\nMarch 2026\nMeridian Business Weekly";
    /**
     * Set by open and used by tap, follow and pageShown, so those need open first.
     */
    private AndroidPaperActivity reader;

    /**
     * Same lookup as in PublicCallsTest, but a missing issue fails with an AssertionError instead
     * of returning null.
     */
    private Issue issue101() {
        SynchronousContentDownloader downloader = new SynchronousContentDownloader(ContentManagerFactory.getContentManager());
        for (Issue issue : (List<Issue>) downloader.downloadContent(new IssueListKey(new Title(1, "", "")), false, app)) {
            if (issue.getSiteId() == 101) return issue;
        }
        throw new AssertionError();
    }

    // Picasso delivers its batch after a delay, so the clock moves on while waiting.
    private static void settle(Callable<Boolean> condition) throws Exception {
        waitFor(() -> {
            // Each poll moves the main looper clock on 100 ms before checking, besides waitFor's
            // own idle and 20 ms sleep, so delayed messages fall due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    private LinearLayout open(Intent intent) throws Exception {
        reader = Robolectric.buildActivity(AndroidPaperActivity.class, intent).setup().get();
        LinearLayout links = reader.findViewById(R.id.page_links);
        // The link row is filled once the page has loaded, so a non-empty row marks the page as
        // shown.
        settle(() -> links.getChildCount() > 0);
        return links;
    }

    private void tap(int id) {
        reader.findViewById(id).performClick();
    }

    private void follow(LinearLayout links, int index) {
        links.getChildAt(index).performClick();
        // Runs whatever the click posted to the main thread before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String pageShown() {
        return ((TextView) reader.findViewById(R.id.page_number)).getText().toString();
    }

    @Test
    public void readsTurnsAndReopensPages() throws Exception {
        bindSyncService(false);
        Issue issue = issue101();
        SettingsFile.getInstance(app).setPageSpec(new PageSpec(1, issue));
        // Page 2's image at size 3 is fetched and cached beforehand, so turning to page 2 must not
        // request it again.
        new SynchronousContentDownloader(ContentManagerFactory.getContentManager())
                .downloadContent(new ImageSpec(new PageSpec(2, issue), 3, 0, 1, ""), true, app);
        int images = server.requests("image");
        open(null);
        ImageView image = reader.findViewById(R.id.page_image);
        settle(() -> image.getDrawable() != null);
        assertEquals("1 / 4", pageShown());
        // Opening page 1 costs exactly one image request.
        assertEquals(images + 1, server.requests("image"));

        tap(R.id.next_page);
        settle(() -> image.getDrawable() != null);
        assertEquals("2 / 4", pageShown());
        assertEquals(images + 1, server.requests("image"));

        // Page 3 is locked for the anonymous reader, so no image is awaited; the subscribe prompt
        // shows instead.
        tap(R.id.next_page);
        assertEquals("3 / 4", pageShown());
        View prompt = reader.findViewById(R.id.subscribe_prompt);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        prompt.performClick();
        assertEquals(SubscriptionActivity.class.getName(),
                shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
        tap(R.id.previous_page);
        // Going back to free page 2 hides the prompt again.
        assertEquals(View.GONE, prompt.getVisibility());

        // With the flag set, the grid starts the reader itself, and the reopened reader shows page
        // 2, the page the reader was left on.
        AndroidPaperApplication.setIsNewProcess(true);
        IssuesListActivity grid = Robolectric.buildActivity(IssuesListActivity.class,
                new Intent(app, IssuesListActivity.class).putExtra(IssuesListActivity.KEY_TITLE, issue.getTitle())).setup().get();
        open(shadowOf(grid).getNextStartedActivity());
        assertEquals("2 / 4", pageShown());
    }

    @Test
    public void followsEachLinkKind() throws Exception {
        bindSyncService(false);
        SettingsFile.getInstance(app).setPageSpec(new PageSpec(1, issue101()));
        LinearLayout links = open(null);
        // Link 0 on page 1 is a web link, opened with ACTION_VIEW.
        follow(links, 0);
        Intent web = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://example.com/march-2026", web.getDataString());

        // Link 1 on page 1 jumps within the issue to page 3, whose link row is rebuilt with a
        // single link.
        follow(links, 1);
        assertEquals("3 / 4", pageShown());
        settle(() -> links.getChildCount() == 1);
        // With telephony present, the call link first asks for confirmation; the call intent
        // starts only after the positive button.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        follow(links, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Call +1 555 0100?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+1 555 0100", call.getDataString());
        // Without telephony the same link shows an error dialog and starts nothing.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        follow(links, 0);
        assertEquals(app.getString(R.string.call_error_tablet),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(null, shadowOf(reader).getNextStartedActivity());

        // Page 2's only link is a mail link, sent through a chooser that wraps the mail intent.
        tap(R.id.previous_page);
        settle(() -> links.getChildCount() == 1);
        follow(links, 0);
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("someone@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    private BookmarksListActivity bookmarks(Activity from) {
        // The menu click starts the bookmark manager, and the activity is built from the intent
        // that click started.
        shadowOf(from).clickMenuItem(R.id.action_bookmark_manager);
        return Robolectric.buildActivity(BookmarksListActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private void pick(BookmarksListActivity list, String text) {
        // Asserts exactly one bookmark row with the given text, then taps it.
        ListView rows = list.findViewById(R.id.bookmarks_list);
        assertEquals(1, rows.getCount());
        assertEquals(text, rows.getItemAtPosition(0));
        shadowOf(rows).performItemClick(0);
    }

    @Test
    public void bookmarksAPageAndReopensIt() throws Exception {
        bindSyncService(false);
        SettingsFile.getInstance(app).setPageSpec(new PageSpec(2, issue101()));
        open(null);
        shadowOf(reader).clickMenuItem(R.id.action_add_bookmark);
        assertEquals(app.getString(R.string.bookmark_added), ShadowToast.getTextOfLatestToast());
        // Moving away first, so that landing on page 2 again shows the bookmark worked.
        tap(R.id.next_page);

        BookmarksListActivity list = bookmarks(reader);
        pick(list, PAGE_2);
        // Opened from the reader, the list finishes with RESULT_OK instead of starting the reader;
        // the result is handed to the reader with receiveResult.
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        shadowOf(reader).receiveResult(list.getIntent(), Activity.RESULT_OK, null);
        assertEquals("2 / 4", pageShown());

        tap(R.id.next_page);
        // Opened from the titles list, picking a bookmark starts the reader instead of returning a
        // result.
        TitlesListActivity titles = Robolectric.buildActivity(TitlesListActivity.class).setup().get();
        list = bookmarks(titles);
        pick(list, PAGE_2);
        open(shadowOf(list).getNextStartedActivity());
        assertEquals("2 / 4", pageShown());
    }

    @Test
    public void upgradesAVersion2BookmarkTable() throws Exception {
        // Fetched first, because its record text goes into the old table.
        Issue issue = issue101();
        // The database file is written before any app code opens it, with only the columns this
        // version-2 table has.
        File file = app.getDatabasePath("androidpaper.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE bookmark (_id INTEGER PRIMARY KEY AUTOINCREMENT, title_site_id INTEGER,"
                + " title TEXT, issue_site_id INTEGER, issue TEXT, page_number INTEGER)");
        // One bookmark for title 1, issue 101, page 2, with the issue in StringDecoder's record
        // form.
        db.execSQL("INSERT INTO bookmark (title_site_id, title, issue_site_id, issue, page_number) VALUES (1, ?, 101, ?, 2)",
                new Object[]{issue.getTitle().getName(), StringDecoder.stringFromIssue(issue)});
        // The app's code opens a file marked version 2, and the bookmark must still lead to page 2
        // afterwards.
        db.setVersion(2);
        // Closed so the app opens the file itself.
        db.close();

        bindSyncService(false);
        BookmarksListActivity list = Robolectric.buildActivity(BookmarksListActivity.class).setup().get();
        pick(list, PAGE_2);
        open(shadowOf(list).getNextStartedActivity());
        assertEquals("2 / 4", pageShown());
    }
}
