/*
 * Tests the sync path from the issue grid's sync button, through SyncService's background thread,
 * to the files that LocalStore keeps. The stub server's request counts show what was fetched.
 * startSync registers a receiver that records every ISSUE_SYNC_UPDATE broadcast into the shared
 * updates list and then binds the service, so it must run before any step that waits on updates.
 * Grids are opened through open, which waits for cells and a bound sync service, and rows are
 * found by their label among the grid's child views. Other helpers fetch issues from the server,
 * find local issues in the store and name store files by site id.
 */
package com.fenlarex.android.androidpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenlarex.android.services.ProgressResponseBody;
import com.fenlarex.android.Config;
import com.fenlarex.android.services.contentmanager.ContentManager;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.Credentials;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.IssueListKey;
import com.fenlarex.android.services.contentmanager.LocalIssue;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.SynchronousContentDownloader;
import com.fenlarex.android.services.contentmanager.Title;
import com.fenlarex.android.services.contentmanager.impl.CredentialsManager;
import com.fenlarex.android.services.contentmanager.impl.LocalStore;
import com.fenlarex.android.services.contentmanager.impl.SyncService;
import com.squareup.okhttp.MediaType;
import com.fenlarex.stubs.server.ContentServer;
import com.squareup.okhttp.ResponseBody;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Keeping issues on the device: the issue grid's sync button, the SyncService's thread against
 * the stub server, and the LocalStore it fills.
 */
public class SyncTest extends AppTest {
    /**
     * Title 1, whose issue list supplies every issue these tests look up by site id.
     */
    private static final Title TITLE = new Title(1, "Meridian Business Weekly", "Africa");

    /** ISSUE_SYNC_UPDATE broadcasts as "siteId:OPERATION:percent". */
    private final List<String> updates = Collections.synchronizedList(new ArrayList<String>());

    @Test
    public void tappedZipIssueResumesItsPartialZipAndOpensOffline() throws Exception {
        Issue issue = issue(103);
        // A download cut short earlier left the zip's first bytes behind.
        byte[] zip = get(issue.getZipFileURL());
        // The partial file sits at the path where the service downloads this issue's zip, so it is
        // found and resumed; the zip-resume count below must rise by exactly one.
        try (FileOutputStream out = new FileOutputStream(store().fullPathForFilename(LocalStore.pathForIssue(issue)))) {
            out.write(zip, 0, 300);
        }
        int resumes = server.requests("zip-resume");
        startSync();
        IssuesListActivity list = titleList();
        IssuesListActivity.ViewHolder row = row(list, "January 2026");

        row.sync.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Right after the tap, before the thread takes the issue up, the row reads Queued and
        // shows the sync-on icon.
        assertEquals("Queued", row.progress.getText().toString());
        assertEquals(R.drawable.ic_action_sync_on, shadowOf(row.sync.getDrawable()).getCreatedFromResId());

        // Updates arrive from another thread, so waitFor polls for the final broadcast; a
        // DOWNLOADING update at 100 and an UNZIPPING step must also have been sent.
        waitFor(() -> updates.contains("103:COMPLETE:100"));
        assertTrue(updates.contains("103:DOWNLOADING:100"));
        assertTrue(updatesOf(103).contains("UNZIPPING"));
        // Anonymous access covers page 1 only, so the copy is fetched again when access widens.
        assertTrue(localIssue(103).isDownloadWasRestricted());
        // When the sync ends, the progress text is cleared, and after unzipping the partial zip
        // file is deleted.
        assertEquals("", row.progress.getText().toString());
        assertEquals(resumes + 1, server.requests("zip-resume"));
        waitFor(() -> "Issue sync complete.".equals(statusNotification().extras.getString(Notification.EXTRA_TITLE)));
        assertFalse(new File(store().fullPathForFilename(LocalStore.pathForIssue(issue))).exists());
        // Entries are stored obfuscated; anonymous access brings the full image of page 1 only.
        byte[] stored = Files.readAllBytes(storeFile(103, "page_2").toPath());
        assertArrayEquals(get(server.baseUrl() + "cortado?appaction=page.103.2&proto=29"), LocalStore.obfuscateByteArray(stored));
        // Only page 1 has its _3 image file, while page 4 still has its _1 image.
        assertTrue(storeFile(103, "image_1_3").exists() && storeFile(103, "image_4_1").exists());
        assertFalse(storeFile(103, "image_2_3").exists());
        // The autosync list came down the same way.
        assertEquals(4, localIssue(101).getNumPagesDownloaded());
        assertEquals(3, localIssue(201).getNumPagesDownloaded());

        // With the device offline, the reader must show the stored issue; the image and page
        // counts taken here must not change.
        setOnline(false);
        int images = server.requests("image"), pages = server.requests("page");
        GridView grid = list.findViewById(R.id.issues_view_id);
        int position = position(list, "January 2026");
        // GridView.performItemClick needs the child view, the position and an id; the position is
        // passed as the id too.
        grid.performItemClick(grid.getChildAt(position), position, position);
        AndroidPaperActivity reader = Robolectric.buildActivity(AndroidPaperActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        ImageView image = reader.findViewById(R.id.page_image);
        waitFor(() -> {
            // Picasso's dispatcher batches on the clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return image.getDrawable() != null;
        });
        reader.findViewById(R.id.next_page).performClick();
        LinearLayout links = reader.findViewById(R.id.page_links);
        // Moving to the next page must build its two links from the stored copy.
        waitFor(() -> links.getChildCount() == 2);
        assertEquals(images, server.requests("image"));
        assertEquals(pages, server.requests("page"));
        setOnline(true);

        // Reloading the store from disk must find all 4 pages recorded for the unzipped issue.
        store().syncFromDisk();
        assertEquals(4, localIssue(103).getNumPagesDownloaded());
    }

    @Test
    public void issueWithoutZipIsFetchedPageByPageWithOnlyGrantedFullImages() throws Exception {
        startSync();
        IssuesListActivity year = grid2025();

        row(year, "August 2025").sync.performClick();
        waitFor(() -> updates.contains("111:COMPLETE:100"));

        // With no zip, the issue gets one DOWNLOADING update per page, four in all, between QUEUED
        // and COMPLETE.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADING, DOWNLOADING, DOWNLOADING, COMPLETE]", updatesOf(111).toString());
        // Anonymous access grants pages 1 and 3 (free ranges 0:1,2:1).
        for (int p = 1; p <= 4; p++) {
            assertTrue(storeFile(111, "page_" + p).exists() && storeFile(111, "image_" + p + "_1").exists());
            // Every page has its page file and _1 image, but the _3 image exists only for the
            // granted pages 1 and 3.
            assertEquals(p == 1 || p == 3, storeFile(111, "image_" + p + "_3").exists());
        }
        LocalIssue local = localIssue(111);
        assertEquals(4, local.getNumPagesDownloaded());
        // The restricted flag marks the copy to be fetched again when access widens.
        assertTrue(local.isDownloadWasRestricted());
    }

    @Test
    public void aPageThatKeepsFailingWaitsForTheNextCycle() throws Exception {
        ContentManager cm = ContentManagerFactory.getContentManager();
        // Issue 111 is fetched while signed in, then the credentials are cleared so that the
        // service runs signed out.
        cm.setCredentials(new Credentials("jane", "secret", false, Config.getAppName(app), app));
        Issue grantedWhileSignedIn = issue(111);
        CredentialsManager.getInstance(app).clearCredentials();
        SyncService sync = startSync();
        int cycles = server.requests("autosync");
        // Waits for one more autosync request so a cycle has passed before the two issues are
        // added.
        waitFor(() -> server.requests("autosync") > cycles);

        // Signed out, the full image of page 2 is refused on every try.
        sync.addToLocalSyncPreferences(grantedWhileSignedIn);
        sync.addToLocalSyncPreferences(issue(113));
        // Issue 113 is added after 111, so its completion shows the thread has moved past 111,
        // which stays at one downloaded page.
        waitFor(() -> updates.contains("113:COMPLETE:100"));
        assertEquals(1, localIssue(111).getNumPagesDownloaded());
    }

    @Test
    public void anOverloadedServerWarnsAndThePagesStillCome() throws Exception {
        // Its own server, whose throttle is over a minute and whose first autosync issue has no zip.
        Path data = Path.of("stubs", "data"), copy = Files.createTempDirectory("data");
        // Copies the stub data into a temporary directory so the edits below leave the shared data
        // untouched.
        for (Path file : Files.walk(data).toList()) {
            Files.copy(file, copy.resolve(data.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.writeString(copy.resolve("config.tsv"), "syncThrottleMillis\t61000\n");
        Path issues = copy.resolve("issues.tsv");
        // Each replace must match one row of the data file exactly; if it does not match, nothing
        // changes and the test no longer sets up that case.
        Files.writeString(issues, Files.readString(issues).replace("03-02\t0\t1\t1", "03-02\t0\t0\t1")
                .replace("02-16\t0\t1\t1", "02-16\t0\t1\t0"));
        ContentServer overloaded = ContentServer.start(0, copy);
        // Set before startSync so that the service talks to this server.
        System.setProperty("paper.server", overloaded.baseUrl());
        try {
            startSync();
            waitFor(() -> updates.contains("101:COMPLETE:100"));
            // The overload warning comes as a toast, while the pages of issue 101 must still
            // complete.
            assertEquals(app.getString(R.string.error_system_overloaded), ShadowToast.getTextOfLatestToast());
        } finally {
            overloaded.stop();
        }
    }

    @Test
    public void secondTapRemovesTheIssueAndNoOtherFiles() throws Exception {
        startSync();
        IssuesListActivity list = titleList();
        IssuesListActivity.ViewHolder row = row(list, "Investor Guide 2026");
        row.sync.performClick();
        // Also waits for issue 101 to be fully synced, so its files exist for the final check.
        waitFor(() -> updates.contains("102:COMPLETE:100") && localIssue(101) != null && localIssue(101).fullySynced());
        // A file of an issue whose id begins with 102.
        File other = new File(store().fullPathForFilename("localIssues_1020_page_1"));
        // createNewFile returns true only if the file did not already exist.
        assertTrue(other.createNewFile());

        // A second tap on a synced row unsyncs it.
        row.sync.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(updates.contains("102:UNSYNCED:0"));
        assertEquals("", row.progress.getText().toString());
        assertEquals(R.drawable.ic_action_sync_off, shadowOf(row.sync.getDrawable()).getCreatedFromResId());
        assertEquals(null, localIssue(102));
        // Lists every file in the store's folder; no name may start with the 102 prefix or equal
        // its issue file, while the 1020 file and issue 101's files must survive, which shows the
        // match includes the trailing underscore.
        for (String name : new File(store().fullPathForFilename("")).list()) {
            assertFalse(name, name.startsWith("localIssues_102_") || name.equals("localIssues_issue_102"));
        }
        assertTrue(other.exists());
        assertTrue(storeFile(101, "page_1").exists() && storeFile(101, "image_4_1").exists());
    }

    @Test
    public void aStoredIssueTappedInTheGridEndsLikeAFinishedSync() throws Exception {
        startSync();
        IssuesListActivity list = titleList();
        // March 2026 is on the autosync list, so it is stored without the user choosing it.
        waitFor(() -> localIssue(101) != null && localIssue(101).fullySynced());
        // Zip request count taken before the tap; an unchanged count afterwards shows the tap did
        // not download again.
        int zips = server.requests("zip");
        IssuesListActivity.ViewHolder row = row(list, "March 2026");

        row.sync.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Waits for a COMPLETE broadcast later than the last QUEUED one, so a COMPLETE left from
        // the earlier autosync does not count.
        waitFor(() -> updatesOf(101).lastIndexOf("COMPLETE") > updatesOf(101).lastIndexOf("QUEUED"));

        assertEquals("", row.progress.getText().toString());
        assertEquals(R.drawable.ic_action_sync_on, shadowOf(row.sync.getDrawable()).getCreatedFromResId());
        // The issue stays in the user's sync preferences after the tap.
        assertTrue(list.getSyncService().isIncludedInLocalSyncPreferences(issue(101)));
        assertEquals(zips, server.requests("zip"));
    }

    @Test
    public void aQueuedIssueRemovedBeforeItsTurnIsNotDownloaded() throws Exception {
        startSync();
        IssuesListActivity year = grid2025();
        queueAfterACycle(year, "August 2025", "February 2025");
        // An early progress update of issue 111 shows it has started, so February 2025 is still
        // queued when it is tapped off.
        waitFor(() -> updates.contains("111:DOWNLOADING:25"));
        row(year, "February 2025").sync.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Waiting for the next autosync request shows that the cycle holding the queue has ended.
        int ended = server.requests("autosync");
        waitFor(() -> server.requests("autosync") > ended);
        // Issue 113 must get only QUEUED and then UNSYNCED, never a download, and must leave no
        // local issue behind.
        assertEquals(Arrays.asList("QUEUED", "UNSYNCED"), updatesOf(113));
        assertTrue(localIssue(111).fullySynced());
        assertEquals(null, localIssue(113));
    }

    @Test
    public void swipingAwayTheProgressNotificationCancelsTheQueue() throws Exception {
        SyncService service = startSync();
        IssuesListActivity year = grid2025();
        queueAfterACycle(year, "August 2025", "November 2025", "May 2025", "February 2025");
        waitFor(() -> updates.contains("111:DOWNLOADING:25"));

        // Sending the notification's delete intent does what swiping it away does.
        statusNotification().deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        int ended = server.requests("autosync");
        Intent command;
        // Robolectric records started services without delivering them, so each recorded command
        // is passed to onStartCommand by hand.
        while ((command = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(command, 0, 3);
        }
        waitFor(() -> server.requests("autosync") > ended);

        // The issue already downloading finishes, but 113 stays at zero pages and never completes.
        assertTrue(localIssue(111).fullySynced());
        assertEquals(0, localIssue(113).getNumPagesDownloaded());
        assertFalse(updates.contains("113:COMPLETE:100"));
    }

    @Test
    public void localIssuesOnNoListArePrunedAndTheInstallationRegistersOnce() throws Exception {
        // Issue 120 gets a local entry with 2 pages and one stored page file, and 121 gets an
        // entry with no pages; neither issue is on a sync list.
        LocalIssue partial = store().retrieveLocalIssue(issue(120), true, app);
        partial.setNumPagesDownloaded(2);
        store().updateLocalIssue(partial, app);
        store().maybeStoreData(new byte[] {1}, new PageSpec(1, issue(120)), true);
        store().retrieveLocalIssue(issue(121), true, app);
        int registrations = server.registrations();

        startSync();
        // At the start only issues without pages go; after a cycle every issue on no list goes.
        waitFor(() -> localIssue(121) == null);
        assertNotNull(localIssue(120));
        waitFor(() -> localIssue(120) == null && localIssue(101) != null && localIssue(101).fullySynced());
        assertFalse(storeFile(120, "page_1").exists());
        // The installation registers with the server exactly once.
        assertEquals(registrations + 1, server.registrations());

        // A new start of the service does not register again.
        endSyncThread();
        // After the thread is ended, a new start must fetch the config again but must not register
        // again.
        int configs = server.requests("config");
        startSync();
        waitFor(() -> server.requests("config") > configs);
        assertEquals(registrations + 1, server.registrations());
    }

    @Test
    public void progressBodyReportsTheBytesOfItsOwnBody() throws Exception {
        final List<String> seen = new ArrayList<String>();
        // Wraps a 20000-byte zip body with a listener that records each report as read/length,
        // adding done on the last one.
        ProgressResponseBody body = new ProgressResponseBody(
                ResponseBody.create(MediaType.parse("application/zip"), new byte[20000]),
                (bytesRead, contentLength, done) -> seen.add(bytesRead + "/" + contentLength + (done ? " done" : "")));

        assertEquals(20000, body.source().readByteArray().length);
        // The last two reports both show all 20000 bytes, and only the final one is marked done;
        // the first report must show fewer bytes, so the body was read in more than one step.
        assertEquals("20000/20000 done", seen.get(seen.size() - 1));
        assertEquals("20000/20000", seen.get(seen.size() - 2));
        assertTrue(seen.get(0), seen.size() > 2 && !seen.get(0).startsWith("20000"));
    }

    private SyncService startSync() {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records each broadcast as siteId:OPERATION:percent, with -1 when the intent
                // carries no progress.
                updates.add(intent.getStringExtra("ISSUE_ID") + ":" + intent.getStringExtra("OPERATION_ID") + ":"
                        + intent.getIntExtra("PROGRESS", -1));
            }
        }, new IntentFilter("ISSUE_SYNC_UPDATE"), Context.RECEIVER_EXPORTED);
        // The receiver is registered before binding, so no early broadcast is missed.
        return bindSyncService(true);
    }

    /** The grid of the "2025" stack, opened from the title's grid. */
    private IssuesListActivity grid2025() throws Exception {
        IssuesListActivity list = titleList();
        GridView grid = list.findViewById(R.id.issues_view_id);
        int position = position(list, "2025");
        grid.performItemClick(grid.getChildAt(position), position, position);
        // The stack's grid is built from the intent that the click recorded.
        return open(shadowOf(list).getNextStartedActivity());
    }

    /** Taps right after a cycle ends land in one queue. */
    private void queueAfterACycle(IssuesListActivity grid, String... labels) throws Exception {
        int cycles = server.requests("autosync");
        // Waits for one more autosync request before tapping, so all of the taps land between
        // cycles.
        waitFor(() -> server.requests("autosync") > cycles);
        for (String label : labels) {
            row(grid, label).sync.performClick();
        }
    }

    private IssuesListActivity titleList() throws Exception {
        return open(new Intent(app, IssuesListActivity.class).putExtra(IssuesListActivity.KEY_TITLE, TITLE));
    }

    private IssuesListActivity open(Intent intent) throws Exception {
        IssuesListActivity activity = Robolectric.buildActivity(IssuesListActivity.class, intent).setup().get();
        GridView grid = activity.findViewById(R.id.issues_view_id);
        // Rows and the bound service both arrive asynchronously, and callers tap rows and call
        // getSyncService right after this returns.
        waitFor(() -> grid.getChildCount() > 0 && activity.getSyncService() != null);
        return activity;
    }

    private static int position(IssuesListActivity activity, String label) {
        GridView grid = activity.findViewById(R.id.issues_view_id);
        // Only the child views on screen are searched, so a label scrolled off screen is reported
        // as no row.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((IssuesListActivity.ViewHolder) grid.getChildAt(i).getTag()).issue.getText().toString().equals(label)) {
                return i;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static IssuesListActivity.ViewHolder row(IssuesListActivity activity, String label) {
        GridView grid = activity.findViewById(R.id.issues_view_id);
        return (IssuesListActivity.ViewHolder) grid.getChildAt(position(activity, label)).getTag();
    }

    /**
     * Returns the operations broadcast for one site id in arrival order; the prefix includes the
     * colon, so 101 does not match 1010. Iterating inside the lock is what a synchronized list
     * requires.
     */
    private List<String> updatesOf(int siteId) {
        List<String> operations = new ArrayList<String>();
        synchronized (updates) {
            for (String update : updates) {
                if (update.startsWith(siteId + ":")) operations.add(update.split(":")[1]);
            }
        }
        return operations;
    }

    private Notification statusNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(SyncService.SYNC_STATUS_NOTIFICATION_ID);
    }

    /**
     * Downloads title 1's issue list on each call and returns the issue with that site id, failing
     * the test if none has it.
     */
    private Issue issue(int siteId) {
        @SuppressWarnings("unchecked")
        List<Issue> issues = (List<Issue>) new SynchronousContentDownloader(ContentManagerFactory.getContentManager())
                .downloadContent(new IssueListKey(TITLE), false, app);
        for (Issue issue : issues) {
            if (issue.getSiteId() == siteId) return issue;
        }
        throw new AssertionError("no issue " + siteId);
    }

    /**
     * Null when the store holds no local issue for that site id.
     */
    private LocalIssue localIssue(int siteId) throws Exception {
        for (LocalIssue local : store().listAvailableIssues()) {
            if (local.getIssue().getSiteId() == siteId) return local;
        }
        return null;
    }

    private static LocalStore store() throws Exception {
        return AndroidPaperApplication.getLocalStore();
    }

    private static File storeFile(int siteId, String name) throws Exception {
        // Store files are named localIssues_, then the site id, an underscore and the name.
        return new File(store().fullPathForFilename("localIssues_" + siteId + "_" + name));
    }

    private static byte[] get(String url) throws Exception {
        // Fetches the URL directly, outside the app, to compare the result with what the app
        // stored.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
