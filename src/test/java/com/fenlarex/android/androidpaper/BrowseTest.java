/*
 * Tests browsing through real activities, with native graphics so cover bitmaps decode to real
 * pixels. launcherToGridToReader goes from the launch intent through the titles list, the grid of
 * stacks and a decade's issues into the reader. It also checks that a swipe refresh reaches the
 * server and which page is saved for the reader. offlineAndWithoutServer seeds local issues and a
 * cover image, then checks the offline toast, the grid built from storage when the server port is
 * closed, and the empty view. stackingRules and issueRecordRoundTrip call StackerUtils and
 * StringDecoder directly. Helpers build issues from tab-separated records and read the grid
 * through its adapter.
 */
package com.fenlarex.android.androidpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.androidpaper.stackers.IssueStack;
import com.fenlarex.android.androidpaper.stackers.StackIssue;
import com.fenlarex.android.androidpaper.stackers.StackerUtils;
import com.fenlarex.android.services.contentmanager.ContentManager;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.ImageSpec;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.LocalIssue;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.Title;
import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browsing: launcher, issue grid with stacks and covers, the reader's start; offline and without
 * the server; the stacking and record rules the grid rests on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseTest extends AppTest {

    @Test
    public void launcherToGridToReader() throws Exception {
        // Bound but not started, so no sync thread runs alongside the screens.
        bindSyncService(false);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(TitlesListActivity.class, launch).setup().get();
        ListView titles = launcher.findViewById(R.id.titles_list);
        // Titles arrive from the stub server asynchronously, so position 2 is read only after rows
        // exist.
        waitFor(() -> titles.getCount() > 0);
        assertEquals("Coastline Traveller", titles.getItemAtPosition(2));

        // Opening the first title starts the issues grid activity.
        shadowOf(titles).performItemClick(0);
        IssuesListActivity grid = open(shadowOf(launcher).getNextStartedActivity());
        GridView issues = grid.findViewById(R.id.issues_view_id);
        // The labels include stack names such as decades, not only issue names.
        List<String> labels = labels(issues);
        assertTrue(labels.toString(), labels.containsAll(Arrays.asList("2010's", "1990's")));
        // Covers load asynchronously; waiting for the first one keeps later steps from racing the
        // image loader.
        waitFor(() -> cover(issues, 0) != null);

        // Baseline count, so the refresh is shown to reach the server rather than reuse cached
        // data.
        int asked = server.requests("issues");
        SwipeRefreshLayout swipe = grid.findViewById(R.id.swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        waitFor(() -> server.requests("issues") > asked);

        // Tapping a stack opens another grid activity that holds only that stack's issues.
        shadowOf(issues).performItemClick(labels.indexOf("1990's"));
        IssuesListActivity decade = open(shadowOf(grid).getNextStartedActivity());
        GridView singles = decade.findViewById(R.id.issues_view_id);
        // Within the decade the newer issue comes first.
        assertEquals(Arrays.asList("December 1998", "July 1994"), labels(singles));

        shadowOf(singles).performItemClick(0);
        // Tapping a single issue starts the reader and saves page 1 of issue 140 as the page it
        // will show.
        assertEquals(AndroidPaperActivity.class.getName(), shadowOf(decade).getNextStartedActivity().getComponent().getClassName());
        PageSpec saved = SettingsFile.getInstance(app).getPageSpec();
        assertEquals(1, saved.getPageNumber());
        assertEquals(140, saved.getIssue().getSiteId());

        // A refresh bringing as many issues as before, but others, shows them: the grid shows what a tap reads.
        IssuesListActivity seasons = open(new Intent(app, IssuesListActivity.class).putExtra(IssuesListActivity.KEY_TITLE, title(2)));
        int before = server.requests("issues");
        seasons.requestRefresh(null);
        // Waits until the refresh has reached the server and the connection manager is idle, so a
        // late server answer cannot overwrite the list delivered on the next line.
        waitFor(() -> server.requests("issues") > before && !ContentManagerFactory.getContentManager().getConnectionManager(app).isBusy());
        // The three issues are handed over directly, and the labels must follow them in the given
        // order.
        seasons.handleContent(new ArrayList<Issue>(Arrays.asList(issue(120, "October 2024", "2024-10-01", "2024-10-07", 0),
                issue(130, "September 2017", "2017-09-01", "2017-09-04", 0), issue(140, "December 1998", "1998-12-01", "1998-12-07", 0))), null);
        assertEquals(Arrays.asList("October 2024", "September 2017", "December 1998"), labels(seasons.findViewById(R.id.issues_view_id)));
    }

    @Test
    public void offlineAndWithoutServer() throws Exception {
        bindSyncService(false);
        ContentManager cm = ContentManagerFactory.getContentManager();
        Issue stored = issue(140, "December 1998", "1998-12-01", "1998-12-07", 0);
        // All four share a cover date and differ only in name, publication date and supplement
        // value; the storage-built grid further down must list them as Late, December 1998, A, B.
        for (Issue i : Arrays.asList(stored, issue(151, "B", "1998-12-01", "1998-12-07", 1),
                issue(150, "A", "1998-12-01", "1998-12-07", 1), issue(160, "Late", "1998-12-01", "1998-12-09", 2))) {
            // Each issue gets a local record, marked with three downloaded pages and saved back
            // through the content manager.
            LocalIssue local = cm.retrieveLocalIssue(i, true, app);
            local.setNumPagesDownloaded(3);
            cm.updateLocalIssue(local, app);
        }
        // A 4x6 solid red PNG, stored as an image of page 1 of issue 140, so the cover shown later
        // can be checked pixel by pixel.
        Bitmap png = Bitmap.createBitmap(4, 6, Bitmap.Config.ARGB_8888);
        png.eraseColor(Color.RED);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        png.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        cm.getLocalStore().maybeStoreData(bytes.toByteArray(), new ImageSpec(new PageSpec(1, stored), 1, 0, 1, ""), true);

        IssuesListActivity online = open(new Intent(app, IssuesListActivity.class).putExtra(IssuesListActivity.KEY_TITLE, title(1)));
        GridView onlineGrid = online.findViewById(R.id.issues_view_id);
        shadowOf(onlineGrid).performItemClick(labels(onlineGrid).indexOf("1990's"));
        IssuesListActivity decade = open(shadowOf(online).getNextStartedActivity());
        GridView singles = decade.findViewById(R.id.issues_view_id);
        // Connectivity is dropped only after the decade grid is open, so that grid still came from
        // the server.
        setOnline(false);
        // July 1994 has no local copy, so tapping it while offline shows the toast and starts no
        // activity.
        shadowOf(singles).performItemClick(labels(singles).indexOf("July 1994"));
        assertEquals(app.getString(R.string.unsynced_issue_but_offline_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(decade).getNextStartedActivity());

        setOnline(true);
        // Binding port 0 picks a free port; the socket closes at the end of the block, leaving a
        // port where nothing listens, so requests to it fail.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("paper.server", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        IssuesListActivity local = open(new Intent(app, IssuesListActivity.class).putExtra(IssuesListActivity.KEY_TITLE, title(1)));
        GridView localGrid = local.findViewById(R.id.issues_view_id);
        // With the server unreachable, the grid lists only the four stored issues of title 1, each
        // as its own row.
        assertEquals(Arrays.asList("Late", "December 1998", "A", "B"), labels(localGrid));
        // Position 1 is December 1998, issue 140, whose red image was stored above.
        waitFor(() -> cover(localGrid, 1) != null);
        assertEquals(Color.RED, cover(localGrid, 1).getPixel(2, 3));

        // Title 3 has nothing stored and the server cannot be reached, so the grid is hidden and
        // the empty view is shown.
        IssuesListActivity none = open(new Intent(app, IssuesListActivity.class).putExtra(IssuesListActivity.KEY_TITLE, title(3)));
        waitFor(() -> none.findViewById(R.id.empty_list).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, none.findViewById(R.id.issues_view_id).getVisibility());
    }

    @Test
    public void stackingRules() throws Exception {
        // Uses the default time zone, the same one describe formats with, so the dates printed
        // match the dates parsed.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        List<StackIssue> all = stackIssues("2024-06-02", "2024-03-20", "2024-03-10", "2024-03-01", "2024-02-01",
                "2023-05-01", "2023-01-01", "2021-07-01", "2015-01-01", "2012-01-01", "2005-01-01", "2003-01-01", "1995-01-01", "1991-01-01",
                "1860-01-01", "1850-01-01");
        // Each entry reads type, dateFrom, count. The three March 2024 issues form a type-1 stack
        // dated the month's last day, 2024-03-31. The two 2023 issues form a type-2 stack dated
        // 2023-12-31. The pairs of the 2010s, 2000s and 1990s form type-3 stacks dated each
        // decade's last day. The two 1800s issues form a type-4 stack dated 1899-12-31. The three
        // remaining issues stay single as type 0 and are listed first.
        assertEquals("[0 2024-02-01 1, 0 2021-07-01 1, 0 2024-06-02 1, 1 2024-03-31 3, 2 2023-12-31 2, 3 2019-12-31 2, 3 2009-12-31 2, 3 1999-12-31 2, 4 1899-12-31 2]",
                describe(StackerUtils.stackIssues(all, day.parse("2024-06-15"), day.parse("1500-01-01"), day.parse("2024-06-15"))));

        List<StackIssue> lone = stackIssues("2024-04-01", "2023-05-01", "2023-01-01");
        // With only three issues nothing is stacked, not even the two issues of 2023.
        assertEquals("[0 2024-04-01 1, 0 2023-05-01 1, 0 2023-01-01 1]",
                describe(StackerUtils.stackIssues(lone, day.parse("2024-06-15"), day.parse("1500-01-01"), day.parse("2024-06-15"))));

        // Months of the current year stack after an earlier year's lone issue too.
        List<StackIssue> months = stackIssues("2024-11-19", "2024-11-12", "2024-11-05", "2024-10-15", "2024-10-08", "2024-10-01", "2023-10-06");
        // November's three issues become a type-1 stack dated 2024-11-30 and October's three one
        // dated 2024-10-31, while the lone 2023 issue stays single and is listed first.
        assertEquals("[0 2023-10-06 1, 1 2024-11-30 3, 1 2024-10-31 3]",
                describe(StackerUtils.stackIssues(months, day.parse("2024-12-15"), day.parse("1500-01-01"), day.parse("2024-12-15"))));

        // A lone issue of an old decade leaves the latest decade to the year and month passes.
        List<StackIssue> old = stackIssues("2026-12-10", "2026-12-03", "2026-10-01", "2026-07-01", "2025-12-01", "2025-03-01",
                "2023-05-01", "2023-02-01", "2008-08-01", "2004-04-01", "1987-06-01");
        // Here the 1987 issue is alone in its decade and stays single, 2008 and 2004 form a type-3
        // stack dated 2009-12-31, 2025 and 2023 each get a type-2 year stack, and all four 2026
        // issues remain single.
        assertEquals("[0 2026-10-01 1, 0 2026-07-01 1, 0 1987-06-01 1, 0 2026-12-10 1, 0 2026-12-03 1, 2 2025-12-31 2, 2 2023-12-31 2, 3 2009-12-31 2]",
                describe(StackerUtils.stackIssues(old, day.parse("2026-12-18"), day.parse("1500-01-01"), day.parse("2026-12-18"))));

        List<StackIssue> range = stackIssues("2005-01-01", "1995-01-01", "1991-01-01");
        // With bounds 1999-12-31 and 1990-01-01 the 2005 issue is dropped, and the two 1990s
        // issues that remain are left as singles.
        assertEquals("[0 1995-01-01 1, 0 1991-01-01 1]",
                describe(StackerUtils.stackIssues(range, day.parse("1999-12-31"), day.parse("1990-01-01"), day.parse("2024-06-15"))));
    }

    @Test
    public void issueRecordRoundTrip() {
        // Dates 0 and 40 days after the epoch, with two page ranges, so the ranges' survival
        // through encoding is checked.
        Issue issue = new Issue(7, "Spring Issue", title(2), 12, new java.util.Date(0), new java.util.Date(86400000L * 40), 2,
                "http://host/zip", true, Arrays.asList(new Issue.PageRange(0, 2), new Issue.PageRange(5, 1)));
        String record = StringDecoder.stringFromIssue(issue);
        // The record is tab-separated: the fixed prefix comes first, then the title's id, name and
        // region, then the issue's site id, name and the 12 given to the constructor.
        assertTrue(record.startsWith("proto\t1\t2\tTitle 2\tRegion\t7\tSpring Issue\t12\t"));
        assertEquals(record, StringDecoder.stringFromIssue(StringDecoder.issueFromString(record)));
        // substring(8) drops "proto\t1\t" (8 characters), the form the issue helper decodes; it
        // must yield the same record.
        assertEquals(record, StringDecoder.stringFromIssue(StringDecoder.issueFromString(record.substring(8))));
        Issue open = issue(9, "Free", "2020-01-01", "2020-01-02", 0);
        // The helper's record ends in "-", which decodes to an empty, non-null list of full-access
        // ranges.
        assertEquals(0, StringDecoder.issueFromString(StringDecoder.stringFromIssue(open)).getFullAccessPageRanges().size());
    }

    /**
     * Either a non-empty adapter or the visible empty view ends the wait, so callers check which
     * one they got.
     */
    private IssuesListActivity open(Intent intent) throws Exception {
        IssuesListActivity activity = Robolectric.buildActivity(IssuesListActivity.class, intent).setup().get();
        GridView grid = activity.findViewById(R.id.issues_view_id);
        waitFor(() -> grid.getAdapter().getCount() > 0 || activity.findViewById(R.id.empty_list).getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * Each row is inflated through the adapter with no recycled view, so all items are read, not
     * only the rows laid out on screen.
     */
    private static List<String> labels(GridView grid) {
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            labels.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.row_title)).getText().toString());
        }
        return labels;
    }

    /**
     * getChildAt counts laid-out children, so the position is only valid for rows on screen; the
     * result is null until a drawable is set, and a drawable that is not a BitmapDrawable makes
     * the cast throw.
     */
    private static Bitmap cover(GridView grid, int position) {
        ImageView cover = grid.getChildAt(position).findViewById(R.id.row_cover_1);
        return cover.getDrawable() == null ? null : ((BitmapDrawable) cover.getDrawable()).getBitmap();
    }

    /**
     * The name "Title <id>" and region "Region" match the prefix checked in issueRecordRoundTrip.
     */
    private static Title title(int id) {
        return new Title(id, "Title " + id, "Region");
    }

    /**
     * Decodes a record without the leading prefix; only the site id, name, cover date, publication
     * date and supplement vary, with dates as yyyy-MM-dd.
     */
    private static Issue issue(int siteId, String name, String cover, String published, int supplement) {
        return StringDecoder.issueFromString("1\tMeridian Business Weekly\tAfrica\t" + siteId + "\t" + name + "\t3\t" + cover
                + "\t" + published + "\t" + supplement + "\t.\t1\t-");
    }

    /**
     * Site ids are the list positions 0, 1, 2 and so on, and each cover date is also used as the
     * publication date.
     */
    private static List<StackIssue> stackIssues(String... covers) {
        List<StackIssue> issues = new ArrayList<StackIssue>();
        for (String cover : covers) {
            issues.add(new StackIssue(issue(issues.size(), "n", cover, cover, 0)));
        }
        return issues;
    }

    /**
     * One "type dateFrom count" entry per stack, in the order StackerUtils returns them.
     */
    private static String describe(List<IssueStack> stacks) {
        List<String> parts = new ArrayList<String>();
        for (IssueStack stack : stacks) {
            parts.add(stack.type + " " + new SimpleDateFormat("yyyy-MM-dd").format(stack.dateFrom) + " " + stack.issues.size());
        }
        return parts.toString();
    }
}
