/*
 * Drives search from an issue grid end to end under Robolectric. A grid activity is built for a
 * title, and a search intent is fired from it. The SearchActivity that the grid would start is
 * then built from the recorded intent so its results list can be read. The search helper keeps the
 * last SearchActivity in a field, so a test can then click a hit or read the empty view on that
 * screen. Each test binds the sync service and marks the process as not new before it opens a
 * grid.
 */
package com.fenlarex.android.androidpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.androidpaper.stackers.IssueStack;
import com.fenlarex.android.androidpaper.stackers.StackIssue;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.Title;
import com.fenlarex.android.view.AnimatedGridView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Searching a title's pages from its issue grid, against the stub server's page texts.
 */
public class SearchTest extends AppTest {
    /**
     * Title with id 1, used by both tests; the hits asserted for it come from the stub server's
     * page texts for that title.
     */
    private static final Title MERIDIAN = new Title(1, "Meridian Business Weekly", "Africa");
    /**
     * Set by every call to search and read afterwards by the test that made the call, so it always
     * holds the most recent search screen.
     */
    private SearchActivity search;

    private IssuesListActivity grid(Intent intent) {
        return Robolectric.buildActivity(IssuesListActivity.class, intent).setup().get();
    }

    private IssuesListActivity grid(Title title) {
        return grid(new Intent(app, IssuesListActivity.class).putExtra(IssuesListActivity.KEY_TITLE, title));
    }

    /**
     * Submits the query as the grid's search box does, and returns the hits listed.
     */
    private List<Object> search(IssuesListActivity grid, String query) throws Exception {
        int sent = server.requests("search");
        grid.startActivity(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        // Robolectric does not launch a started activity by itself, so the intent the grid
        // recorded is taken and a SearchActivity is built and set up from it.
        search = Robolectric.buildActivity(SearchActivity.class, shadowOf(grid).getNextStartedActivity()).setup().get();
        ListView results = search.findViewById(R.id.search_results);
        // Waits until either a hit is listed or the empty view is shown, so a query with no hits
        // still ends the wait.
        waitFor(() -> results.getCount() > 0 || search.findViewById(R.id.search_empty).getVisibility() == View.VISIBLE);
        // A blank query, such as a single space that trims to empty, must not reach the server, so
        // the count rises by one only for a non-blank query.
        assertEquals(sent + (query.trim().isEmpty() ? 0 : 1), server.requests("search"));
        List<Object> hits = new ArrayList<Object>();
        for (int i = 0; i < results.getCount(); i++) hits.add(results.getItemAtPosition(i));
        return hits;
    }

    @Test
    public void searchesTheTitleAndOpensAHit() throws Exception {
        bindSyncService(false);
        AndroidPaperApplication.setIsNewProcess(false);
        IssuesListActivity grid = grid(MERIDIAN);
        assertEquals(Arrays.asList("March 2026, Page 4", "June 2024, Page 2"), search(grid, "railway"));

        shadowOf((ListView) search.findViewById(R.id.search_results)).performItemClick(0);
        assertEquals(AndroidPaperActivity.class.getName(),
                shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        // Clicking the first hit stores the page to open in the settings file; the test expects
        // page 4 of the issue whose site id is 101.
        PageSpec page = SettingsFile.getInstance(app).getPageSpec();
        assertEquals(4, page.getPageNumber());
        assertEquals(101, page.getIssue().getSiteId());

        // A word with no hits and a blank query must both end with an empty list and the empty
        // view shown.
        for (String nothing : new String[]{"zebra", " "}) {
            assertEquals(0, search(grid, nothing).size());
            assertEquals(View.VISIBLE, search.findViewById(R.id.search_empty).getVisibility());
        }
    }

    @Test
    public void titleAndDateRangeLimitTheHits() throws Exception {
        bindSyncService(false);
        AndroidPaperApplication.setIsNewProcess(false);
        // The same word searched under a second title returns only that title's hit, which shows
        // the search is limited to the grid's title.
        assertEquals(Arrays.asList("Winter 2026, Page 2"), search(grid(new Title(2, "Coastline Traveller", "Europe")), "railway"));

        IssuesListActivity grid = grid(MERIDIAN);
        AnimatedGridView cells = grid.findViewById(R.id.issues_view_id);
        waitFor(() -> cells.getCount() > 0);
        ListAdapter stacks = cells.getAdapter();
        // Walks every stack in the grid to find one whose type is not 0 and which holds June 2024;
        // clicking it opens a grid for that stack, whose search must leave out the March 2026 hit.
        for (int i = 0; i < stacks.getCount(); i++) {
            IssueStack stack = (IssueStack) stacks.getItem(i);
            for (StackIssue issue : stack.issues) {
                if (stack.type != 0 && issue.issue.getName().equals("June 2024")) {
                    shadowOf(cells).performItemClick(i);
                    IssuesListActivity stackGrid = grid(shadowOf(grid).getNextStartedActivity());
                    assertEquals(Arrays.asList("June 2024, Page 2"), search(stackGrid, "railway"));
                    return;
                }
            }
        }
        // Reached only when no such stack exists, so a change in how issues are stacked fails the
        // test instead of passing it silently.
        throw new AssertionError("no stack holds June 2024");
    }
}
