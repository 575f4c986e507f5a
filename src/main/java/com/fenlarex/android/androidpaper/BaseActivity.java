/*
 * Common base for the app's activities. onCreate takes the shared content manager and caches its
 * credentials, its connection manager for this activity and its local store, then creates a
 * BookmarkManager. Subclasses must call super.onCreate before using these fields. The options menu
 * opens settings, about or the bookmark list, each started for a result with the same
 * REQUEST_STORAGE_PERMISSION request code.
 */
package com.fenlarex.android.androidpaper;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.fenlarex.android.androidpaper.Bookmark.BookmarkManager;
import com.fenlarex.android.services.contentmanager.ContentManager;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.Credentials;
import com.fenlarex.android.services.contentmanager.IConnectionManager;
import com.fenlarex.android.services.contentmanager.impl.LocalStore;
import com.squareup.picasso.Picasso;

public class BaseActivity extends AppCompatActivity {
    /**
     * Shared as the request code for every activity this class and
     * AndroidPaperApplication.checkFirstRun start for a result.
     */
    public static final int REQUEST_STORAGE_PERMISSION = 1;
    public ContentManager mContentManager;
    protected Credentials mCredentials;
    protected IConnectionManager mConnectionManager;
    protected LocalStore mLocalStore;
    protected BookmarkManager mBookmarkManager;
    public static final String IS_PAPER_ACTIVITY = "IS_PAPER_ACTIVITY";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Logs the build's version name each time an activity is created.
        Log.i("Version-E", BuildConfig.VERSION_NAME);  //printing the Version-E version which we are using
        super.onCreate(savedInstanceState);
        mContentManager = ContentManagerFactory.getContentManager();
        mCredentials = mContentManager.getCredentials();
        // The connection manager is requested with this activity as argument, so each activity
        // holds its own reference.
        mConnectionManager = mContentManager.getConnectionManager(this);
        mLocalStore = mContentManager.getLocalStore();
        mBookmarkManager = new BookmarkManager();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                openSettings();
                return true;
            case R.id.action_about:
                openAbout();
                return true;
            case R.id.action_bookmark_manager:
                openBookmarkManager();
                return true;
            default:
                // Items this class doesn't handle, such as home in AboutActivity, go to overriding
                // subclasses or the framework.
                return super.onOptionsItemSelected(item);
        }
    }


    protected Picasso getPicassoInstance() {
        // Returns the process-wide instance built in AndroidPaperApplication.onCreate, so all
        // activities share one image loader.
        return AndroidPaperApplication.getPicassoInstance();
    }

    public void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, REQUEST_STORAGE_PERMISSION);
    }

    public void openAbout() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivityForResult(intent, REQUEST_STORAGE_PERMISSION);
    }

    public void openBookmarkManager() {
        Intent intent = new Intent(this, BookmarksListActivity.class);

        // The IS_PAPER_ACTIVITY extra is set only when the caller is an AndroidPaperActivity, so
        // the bookmark list can tell where it was opened from.
        if (this instanceof AndroidPaperActivity) {
            intent.putExtra(IS_PAPER_ACTIVITY, true);
        }
        startActivityForResult(intent, REQUEST_STORAGE_PERMISSION);
    }
}
