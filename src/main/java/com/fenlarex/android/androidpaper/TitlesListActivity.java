package com.fenlarex.android.androidpaper;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenlarex.android.Config;
import com.fenlarex.android.services.contentmanager.ContentConsumer;
import com.fenlarex.android.services.contentmanager.ContentKey;
import com.fenlarex.android.services.contentmanager.Title;
import com.fenlarex.android.services.contentmanager.TitleListKey;
import com.fenlarex.android.services.contentmanager.impl.ServicesActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The launcher: lists the titles of every region. A single-title app goes straight to the issues
 * list, which then finds its title itself.
 */
public class TitlesListActivity extends ServicesActivity implements ContentConsumer {
    private final List<Title> mTitles = new ArrayList<Title>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidPaperApplication.checkFirstRun(this);

        if (!Config.isShowTitleList(this)) {
            // A null title makes the issues list request one.
            Bundle bundle = new Bundle();
            bundle.putParcelable(IssuesListActivity.KEY_TITLE, null);
            Intent intent = new Intent(this, IssuesListActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.titles_list);

        ListView listView = findViewById(R.id.titles_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(TitlesListActivity.this, IssuesListActivity.class);
                intent.putExtra(IssuesListActivity.KEY_TITLE, mTitles.get(position));
                startActivity(intent);
            }
        });

        mContentManager.requestContent(new TitleListKey(), this, false, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.titles_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * content is a list of regions, each a map whose "titles" entry holds that region's titles.
     */
    @Override
    public void handleContent(Object content, ContentKey key) {
        mTitles.clear();
        List<String> names = new ArrayList<String>();
        for (Map<String, List<Title>> region : (List<Map<String, List<Title>>>) content) {
            List<Title> titles = region.get("titles");
            if (titles == null) continue;
            for (Title title : titles) {
                if (title != null) {
                    mTitles.add(title);
                    names.add(title.getName());
                }
            }
        }

        ListView listView = findViewById(R.id.titles_list);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        findViewById(R.id.titles_empty).setVisibility(mTitles.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void contentUnavailableForKey(ContentKey key, boolean backgroundRefresh) {
        findViewById(R.id.titles_empty).setVisibility(mTitles.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
