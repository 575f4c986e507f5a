package com.fenlarex.android.androidpaper;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.services.contentmanager.ContentConsumer;
import com.fenlarex.android.services.contentmanager.ContentKey;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.SearchKey;
import com.fenlarex.android.services.contentmanager.Title;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Searches the pages of one title within the date range the issues list passed in, and lists the
 * hits. A tap opens the reader at the hit's page.
 */
public class SearchActivity extends BaseActivity implements ContentConsumer {
    private List<PageSpec> mHits = new ArrayList<PageSpec>();
    private SearchKey mSearchKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);

        ((ListView) findViewById(R.id.search_results)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SettingsFile.getInstance(SearchActivity.this).setPageSpec(mHits.get(position));
                startActivity(new Intent(SearchActivity.this, AndroidPaperActivity.class));
            }
        });

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * A blank query, or one without a title to search, is not sent and shows the empty message.
     */
    private void handleIntent(Intent intent) {
        mSearchKey = null;
        showHits(new ArrayList<PageSpec>());

        if (!Intent.ACTION_SEARCH.equals(intent.getAction())) return;
        String query = intent.getStringExtra(SearchManager.QUERY);
        Title title = intent.getParcelableExtra("SearchActivity.title");
        if (query == null || query.trim().isEmpty() || title == null) {
            findViewById(R.id.search_empty).setVisibility(View.VISIBLE);
            return;
        }

        Date from = (Date) intent.getSerializableExtra("SearchActivity.date_from");
        Date to = (Date) intent.getSerializableExtra("SearchActivity.date_to");
        mSearchKey = new SearchKey(title, query.trim(), from, to);
        mContentManager.requestContent(mSearchKey, this, false, this);
    }

    private void showHits(List<PageSpec> hits) {
        mHits = hits;
        List<String> labels = new ArrayList<String>();
        for (PageSpec hit : hits) {
            labels.add(hit.getIssue().getName() + ", " + getString(R.string.page_text) + " " + hit.getPageNumber());
        }
        ((ListView) findViewById(R.id.search_results)).setAdapter(
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
        findViewById(R.id.search_empty).setVisibility(View.GONE);
    }

    @Override
    public void handleContent(Object content, ContentKey key) {
        // Results of an earlier query are dropped.
        if (key != mSearchKey) return;

        showHits((List<PageSpec>) content);
        findViewById(R.id.search_empty).setVisibility(mHits.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void contentUnavailableForKey(ContentKey key, boolean backgroundRefresh) {
        if (key != mSearchKey) return;

        findViewById(R.id.search_empty).setVisibility(View.VISIBLE);
    }
}
