package com.fenlarex.android.androidpaper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.androidpaper.db.Bookmark;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the saved bookmarks. A tap saves the bookmarked page as the page to read; a reader that
 * opened this list gets RESULT_OK, otherwise a reader is started.
 */
public class BookmarksListActivity extends BaseActivity {
    private List<Bookmark> mBookmarks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookmarks_list);

        mBookmarks = mBookmarkManager.getBookmarks();
        List<String> texts = new ArrayList<String>();
        for (Bookmark bookmark : mBookmarks) {
            texts.add(bookmark.title_text);
        }

        ListView listView = findViewById(R.id.bookmarks_list);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, texts));
        findViewById(R.id.bookmarks_empty).setVisibility(mBookmarks.isEmpty() ? View.VISIBLE : View.GONE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SettingsFile.getInstance(BookmarksListActivity.this)
                        .setPageSpec(mBookmarkManager.pageSpecFor(mBookmarks.get(position)));

                if (getIntent().getBooleanExtra(IS_PAPER_ACTIVITY, false)) {
                    setResult(RESULT_OK);
                } else {
                    startActivity(new Intent(BookmarksListActivity.this, AndroidPaperActivity.class));
                }
                finish();
            }
        });
    }
}
