/*
 * Calls the store, the sync service and the thread checker directly. The store test saves two
 * pages from the stub server and compares each stored key with the bytes fetched straight from
 * that key's server URL, then removes everything. The sync test starts the service and waits for
 * the autosync list. It then checks that the list and the user's choice reach a second instance
 * created offline, and times a retrigger from log lines. The thread checker test posts one task to
 * the main looper and peeks at it. Helpers fetch the issue list synchronously, count SyncService
 * log lines and turn the store's callback into a value.
 */
package com.fenlarex.android.androidpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.fenlarex.android.services.contentmanager.*;
import com.fenlarex.android.services.contentmanager.impl.LocalStore;
import com.fenlarex.android.services.contentmanager.impl.SyncService;
import com.robotium.solo.ThreadChecker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Public calls of the store, the sync service and the thread checker that no screen reaches yet.
 */
public class PublicCallsTest extends AppTest {

    @Test
    public void localStoreStoresReadsAndRemovesPages() throws Exception {
        ContentManager cm = ContentManagerFactory.getContentManager();
        LocalStore store = cm.getLocalStore();
        Issue issue = issue(101); // anonymous: pages 1-2 free, page 3 locked
        // The local record is created before any page of the issue is stored.
        cm.retrieveLocalIssue(issue, true, app);
        PageSpec page = new PageSpec(1, issue), locked = new PageSpec(3, issue);
        // Five keys are expected after the two storePage calls: the records of pages 1 and 3, two
        // images of page 1 and one image of page 3.
        ContentKey[] stored = {page, new ImageSpec(page, 3, 0, 1, ""), new ImageSpec(page, 1, 0, 1, ""),
                locked, new ImageSpec(locked, 1, 0, 1, "")};
        // Storing runs in the background, so the loop below polls until every key reports
        // available.
        store.storePage(issue, 3);
        store.storePage(issue, 1);
        waitFor(() -> {
            for (ContentKey key : stored) if (!store.isKeyAvailableLocally(key)) return false;
            return true;
        });
        for (ContentKey key : stored) {
            // Fetches each key straight from its server URL under the current credentials; the
            // bytes read back from the store must equal them.
            try (InputStream in = new URL(key.getURLForSite(cm.getCredentials(), cm.getConnectionManager(app))).openStream()) {
                assertArrayEquals(in.readAllBytes(), (byte[]) read(store, key));
            }
        }
        // The server refuses the locked page's full image; the refusal is not stored as the image.
        ImageSpec lockedImage = new ImageSpec(locked, 3, 0, 1, "");
        assertFalse(store.isKeyAvailableLocally(lockedImage));
        assertEquals("none", read(store, lockedImage));

        // removeAll clears both the issue list and every stored key, so a later read gets "none".
        store.removeAll(app);
        assertTrue(store.listAvailableIssues().isEmpty());
        for (ContentKey key : stored) assertFalse(store.isKeyAvailableLocally(key));
        assertEquals("none", read(store, page));
    }

    @Test
    public void syncServiceListsAutosyncIssuesKeepsChoicesAndRetriggers() throws Exception {
        ContentManager cm = ContentManagerFactory.getContentManager();
        // Started, so the sync thread runs a cycle that downloads the autosync issues.
        SyncService sync = bindSyncService(true);
        // Right after the start the list is still empty; it fills only once a cycle has downloaded
        // issues.
        assertTrue(sync.getSyncIssueList().isEmpty());
        waitFor(() -> !cm.listLocalIssues().isEmpty());
        // Title 1's autosync issues, 101 then 201.
        assertEquals(List.of(101, 201), ids(sync.getSyncIssueList()));

        Issue chosen = issue(103);
        assertFalse(sync.isIncludedInLocalSyncPreferences(chosen));
        sync.addToLocalSyncPreferences(chosen);
        assertTrue(sync.isIncludedInLocalSyncPreferences(chosen));

        // A service started without Wi-Fi shows the list of the last download and the user's choice.
        setOnline(false);
        // A second instance, created but neither bound nor started, with no network; what it
        // reports comes from stored state, not from a download.
        SyncService offline = Robolectric.buildService(SyncService.class).create().get();
        assertEquals(List.of(101, 201), ids(offline.getSyncIssueList()));
        assertTrue(offline.isIncludedInLocalSyncPreferences(chosen));
        setOnline(true);

        // Between cycles the thread sleeps five seconds; a retrigger starts the next cycle at once.
        waitFor(() -> count("Sleeping before next cycle") > 0);
        int cycles = count("Sync cycle start");
        long start = System.currentTimeMillis();
        sync.retriggerSync();
        waitFor(() -> count("Sync cycle start") > cycles);
        // Under 3 seconds, short of the five-second sleep, so the retrigger cut the sleep short.
        assertTrue(System.currentTimeMillis() - start < 3000);
    }

    @Test
    public void threadCheckerPeeksAtTheMainQueue() {
        ThreadChecker checker = new ThreadChecker();
        // Drained first, so tasks queued during setup do not make the queue look busy.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(checker.waitForIdleMainThread());
        int[] ran = {0};
        Runnable task = () -> ran[0]++;
        new Handler(Looper.getMainLooper()).post(task);
        // The posted task makes the main thread count as not idle.
        assertFalse(checker.waitForIdleMainThread());
        // getNextMessage returns the queued task; it is not run by this, as ran stays 0 until the
        // idle below runs it once.
        assertSame(task, checker.getNextMessage().getCallback());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ran[0]);
        assertTrue(checker.waitForIdleMainThread());
        // With the queue empty there is no next message.
        assertNull(checker.getNextMessage());
    }

    @SuppressWarnings("unchecked")
    private Issue issue(int siteId) {
        ContentManager cm = ContentManagerFactory.getContentManager();
        for (Issue issue : (List<Issue>) new SynchronousContentDownloader(cm)
                .downloadContent(new IssueListKey(new Title(1, "", "")), false, app)) {
            if (issue.getSiteId() == siteId) return issue;
        }
        return null;
    }

    private static List<Integer> ids(List<Issue> issues) {
        List<Integer> ids = new ArrayList<>();
        for (Issue issue : issues) ids.add(issue.getSiteId());
        return ids;
    }

    /**
     * Counts SyncService log entries whose message equals the text exactly; entries collected
     * during the test are kept, so the count only grows.
     */
    private static int count(String message) {
        return (int) ShadowLog.getLogsForTag("SyncService").stream().filter(l -> l.msg.equals(message)).count();
    }

    /** The reader's answer: the de-obfuscated bytes, or "none". */
    private static Object read(LocalStore store, ContentKey key) throws Exception {
        // The callback may come on another thread; the AtomicReference makes the answer visible to
        // the polling loop, and null means no answer yet.
        AtomicReference<Object> answer = new AtomicReference<>();
        store.requestDataForKey(key, new LocalStore.ILocalStoreReader() {
            public void dataFoundForKey(ContentKey k, byte[] data) { answer.set(data); }
            public void noDataFoundForKey(ContentKey k) { answer.set("none"); }
        });
        waitFor(() -> answer.get() != null);
        return answer.get();
    }
}
