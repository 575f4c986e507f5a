/*
 * Shows a grid of one title's issues, grouped by date into stacks, and lets the user open a single
 * issue in the reader or drill into a group. Each resume calls requestRefresh, which clears the
 * list and asks the content manager for the issue list, or first for the title list when titles
 * are hidden. The manager answers through handleContent or contentUnavailableForKey, and both lead
 * to displayOfflineIssues. That method merges in fully downloaded local issues, sorts them,
 * rebuilds mIssueStacks through stackIssues and hands the stacks to the adapter. Tapping a group
 * opens a nested instance of this activity limited to that group's date range.
 */
package com.fenlarex.android.androidpaper;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;

import com.fenlarex.android.Config;
import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.Utils;
import com.fenlarex.android.androidpaper.stackers.IssueStack;
import com.fenlarex.android.androidpaper.stackers.StackIssue;
import com.fenlarex.android.androidpaper.stackers.StackerUtils;
import com.fenlarex.android.services.contentmanager.ContentConsumer;
import com.fenlarex.android.services.contentmanager.ContentKey;
import com.fenlarex.android.services.contentmanager.ContentManager;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.ImageSpec;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.IssueListKey;
import com.fenlarex.android.services.contentmanager.LocalIssue;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.Title;
import com.fenlarex.android.services.contentmanager.TitleListKey;
import com.fenlarex.android.services.contentmanager.impl.NoExternalStorageException;
import com.fenlarex.android.services.contentmanager.impl.ServicesActivity;
import com.fenlarex.android.view.AnimatedGridView;
import com.fenlarex.android.view.IResettableReceiver;
import com.fenlarex.android.view.SyncButton;
import com.fenlarex.android.view.SyncProgress;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IssuesListActivity extends ServicesActivity implements ContentConsumer {
	/**
	 * Intent extra key for the Title whose issues are listed; onCreate reads it and it is passed
	 * on to nested lists.
	 */
	public static final String KEY_TITLE = "IssueListActivity.title";
	
	private static final String SCROLL_POSITION_KEY = "SCROLL_POSITION_KEY";
    private static final String DATE_FROM_KEY = "DATE_FROM_KEY";
    private static final String DATE_TO_KEY = "DATE_TO_KEY";

    private Title mTitle;
    private Issue mIssue;
    private List<Issue> mIssueList;
	private List<IssueStack> mIssueStacks;
	private AnimatedGridView mGridView;
    private IssueListAdapter mAdapter;
    public ContentManager mContentManager;
    private SwipeRefreshLayout mSwipeContainer;
    private IssueListReceiver mReceiver;
	private Menu mMenu;
	private View mPageLoadStub;
	
	private ActionBar mActionBar;
	
	/**
	 * True while a title must first be picked from the title list because no title screen supplied
	 * one; handleContent clears it once a title is found.
	 */
	private boolean requestingTitle = false;
    /**
     * First visible grid position saved across a restart; -1 means no scroll is pending.
     */
    private int mRestoreIndex = -1;
    /**
     * Snapshot of the issue list taken before a refresh; displayOfflineIssues compares the new
     * list against it.
     */
    private List<Issue> mPreviousIssues = new ArrayList<Issue>();

    /**
     * Bounds of the range given to StackerUtils, with mDateFrom as the later bound. Once set they
     * persist for later refreshes and are forwarded to search.
     */
    private Date mDateFrom;
    private Date mDateTo;

    /**
     * Every sync button and progress tracker attached to a row, kept so onDestroy can reset their
     * receivers; as a set it holds each one once even when rows are recycled.
     */
    private Set<IResettableReceiver> m_setReceivers = new HashSet<IResettableReceiver>(); 
    
    private AlertDialog mAlert;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mContentManager = ContentManagerFactory.getContentManager();

        if (!Config.isShowTitleList(this)) {
	        requestingTitle = true;
        }
        
        // On a fresh process with a saved reading position, the reader is reopened when that issue
        // can be shown, meaning the device is online or every page is stored. In each other case
        // the new-process flag is cleared and the list is shown instead.
        if (AndroidPaperApplication.isNewProcess()) {        
			PageSpec startSpec = SettingsFile.getInstance(IssuesListActivity.this).getPageSpec();
			
			if(startSpec != null) {
				Issue startIssue = startSpec.getIssue();
				
				if(startIssue != null){
					LocalIssue localIssue = null;
					// NoExternalStorageException leaves localIssue null, which counts as not
					// downloaded.
					try {
						localIssue = mContentManager.retrieveLocalIssue(startIssue,
								false, IssuesListActivity.this);
					} catch(NoExternalStorageException e){}
					
					// Downloaded means the stored page count equals the issue's page count: 24 of
					// 24 qualifies, 23 of 24 does not.
					boolean issueDownloaded = (localIssue != null) && (localIssue.getNumPagesDownloaded() == startIssue.getNumPages());
					
					if (!Utils.isOnline(IssuesListActivity.this) && !issueDownloaded) {
		        		AndroidPaperApplication.setIsNewProcess(false);
					} else {
						Intent intent = new Intent(getApplicationContext(), AndroidPaperActivity.class);
						startActivity(intent);
					}
				} else {
					AndroidPaperApplication.setIsNewProcess(false);
				}
			} else {
				AndroidPaperApplication.setIsNewProcess(false);
			}
        }
        
        setContentView(R.layout.issues_list);
        
        //we were started with no "bundled" parameters, and actually should be showing the title list
        if (getIntent().getExtras() == null && Config.isShowTitleList(this)) {
        	startActivity(new Intent(this, SettingsActivity.class));
        	// finish() does not end this method; the setup below still runs.
        	finish();
        } else {
	        // The top-level list carries no date extras, and may carry no extras at all, so both
	        // dates stay null and stackIssues chooses the default range.
	        mTitle = getIntent().getParcelableExtra(KEY_TITLE);
            mDateFrom = (Date)getIntent().getSerializableExtra(DATE_FROM_KEY);
            mDateTo = (Date)getIntent().getSerializableExtra(DATE_TO_KEY);
	        showLoadingMessage();
        }
  
        
        //Set up the Action Bar, and back button
        mActionBar = getSupportActionBar();
        if (Config.isShowTitleList(this)) {
        	mActionBar.setDisplayHomeAsUpEnabled(true);        
        }
        
        if (Config.isShowTitleList(this)) {
	        if (mTitle != null) {
	        	mActionBar.setTitle(mTitle.getName());
	        }
        }
        
        mSwipeContainer = findViewById(R.id.swipe_container);
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				requestRefresh(null);
			}
        });

        
        
        mIssueList = new LinkedList<Issue>();
        mIssueStacks = new ArrayList<IssueStack>();
        mGridView = findViewById(R.id.issues_view_id);
        
        // Column count: tablet landscape 4, tablet portrait 3, phone landscape 3, phone portrait
        // 2.
        mGridView.setNumColumns((getResources().getBoolean(R.bool.isTablet) ?
        			(getResources().getBoolean(R.bool.isLandscape) ? 4 : 3) :
        			(getResources().getBoolean(R.bool.isLandscape) ? 3 : 2)));
        
        mAdapter = new IssueListAdapter(this, R.layout.issue_row, mIssueStacks);
        
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mIssueStacks directly, so the adapter must hold that same
				// list in the same order.
				IssueStack stack = mIssueStacks.get(position);
				
				// type 0 is a single issue, anything else is a group of issues
				if(stack.type == 0) {
					mIssue = stack.issues.get(0).issue;
					
				
					// When offline, a tap on an issue that is not stored locally shows a toast and
					// opens nothing.
					if(!Utils.isOnline(getApplicationContext()) && !mContentManager.isStoringIssue(IssuesListActivity.this, mIssue)){
						Toast.makeText(getApplicationContext(), getString(R.string.unsynced_issue_but_offline_message), Toast.LENGTH_SHORT).show();
						return;
					}            	
					Intent intent = new Intent(getApplicationContext(), AndroidPaperActivity.class);
					
					// Page 1 of the tapped issue is saved as the page spec, the same setting
					// onCreate reads when a new process starts.
					SettingsFile.getInstance(getApplicationContext()).setPageSpec(new PageSpec(1, mIssue));
					
		            startActivity(intent);
		            setResult(RESULT_OK);
				}
				else {
					// A group opens another instance of this list with the same title and the
					// stack's date range, which that instance's stackIssues uses instead of the
					// default range.
					Intent intent = new Intent(getApplicationContext(), IssuesListActivity.class);
					intent.putExtra(IssuesListActivity.DATE_FROM_KEY, stack.dateFrom);
					intent.putExtra(IssuesListActivity.DATE_TO_KEY, stack.dateTo);
					
		            intent.putExtra(IssuesListActivity.KEY_TITLE, mTitle);
					
		            startActivity(intent);
				}
				
			}
        	
        });
        
        mGridView.setAdapter(mAdapter);
        
        findViewById(R.id.empty_list).setVisibility(View.GONE);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	if (mMenu != null) {
    		mMenu.findItem(R.id.action_search).collapseActionView();
    	}

    	//actively monitor any sync updates and listen for them.
        IntentFilter filter = new IntentFilter();
        filter.addAction("SYNC_UPDATE");
    	// Registered on each resume and unregistered on pause, so SYNC_UPDATE broadcasts only
    	// refresh the grid while it is in the foreground.
    	ContextCompat.registerReceiver(this, mReceiver = new IssueListReceiver(), filter, ContextCompat.RECEIVER_EXPORTED);
    	
    	AndroidPaperApplication.hideKeyboard(this);
    	
        if (mGridView != null) {
	        mGridView.refreshDrawableState();
        }

        // Runs on every resume, including the first, and this is what loads the list at all.
        requestRefresh(null);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	AndroidPaperApplication.hideKeyboard(this);
    	
    	hideLoadingMessage();
    	
    	if (mAlert != null) {
    		mAlert.dismiss();
    	}
    	
    	//while we're not active, no sense in watching for updates
    	try{
	    	// unregisterReceiver throws IllegalArgumentException for a receiver that is not
	    	// registered; that case is ignored.
	    	unregisterReceiver(mReceiver);
    	} catch (IllegalArgumentException e){}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Each SyncButton and SyncProgress ever attached to a row is reset here.
        for(IResettableReceiver viewHolder : m_setReceivers)
        	viewHolder.resetReceiver();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	// Only the first visible position is kept; the issues themselves are fetched again on
    	// resume.
    	outState.putInt(SCROLL_POSITION_KEY, mGridView.getFirstVisiblePosition());
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
    	super.onRestoreInstanceState(savedState);
    	
    	// Defaults to 0 when the key is absent; displayOfflineIssues consumes it after the next
    	// load.
    	mRestoreIndex = savedState.getInt(SCROLL_POSITION_KEY, 0);
    }

    @Override
	public void startActivity(Intent intent) {
        // A search started from this screen carries the current title and date range, so it can be
        // limited to what this list shows.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
        	intent.putExtra("SearchActivity.titlesearch", true);
	        intent.putExtra("SearchActivity.title", mTitle);
	        intent.putExtra("SearchActivity.date_from", mDateFrom);
	        intent.putExtra("SearchActivity.date_to", mDateTo);
        }       
        super.startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.issues_list, menu);

        SearchManager searchManager =
               (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView =
                (SearchView) menu.findItem(R.id.action_search).getActionView();

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
		searchView.requestFocus();       
		
		// Kept so onResume can collapse the search view when the user returns.
		mMenu = menu;
		
        return super.onCreateOptionsMenu(menu);
    }

    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    		case android.R.id.home: 
    			finish();
    			
    			return true;
    		case R.id.action_search:
    			SearchView searchView = (SearchView)item.getActionView();
    			searchView.setIconified(false);
    			
    			return true;
    		default: 
    			return super.onOptionsItemSelected(item);
    	}
    }
    
	public void requestRefresh(View v) {
		// Only a non-null view turns the spinner on here; the swipe gesture and onResume pass
		// null, and the swipe layout shows its own spinner.
		if (v != null) {
			mSwipeContainer.setRefreshing(true);
		}
		
        // A copy of the old list lets displayOfflineIssues tell whether the list changed.
        mPreviousIssues = new ArrayList<Issue>(mIssueList);
        mIssueList.clear();
        
        findViewById(R.id.empty_list).setVisibility(View.GONE);
        
        findIssues();
	}
	
	private void findIssues() {
	    if (requestingTitle) {
	    	// The answer comes back through handleContent, or through contentUnavailableForKey
	    	// when it cannot be had.
	    	mContentManager.requestContent(new TitleListKey(), IssuesListActivity.this, false, this);
	    } else {
	    	mContentManager.requestContent(new IssueListKey(mTitle), IssuesListActivity.this, false, this);
	    }
	}

	@Override
	public void handleContent(Object content, ContentKey key) {
	    if (requestingTitle) {
	    	//no issue list is requested if no title can be found
	    	List<Map<String, List<Title>>> titles = (List<Map<String, List<Title>>>) content;
	    	 
	    	for (Map<String, List<Title>> region : titles) {
	    		for (Title title : region.get("titles")) {
	    			if(title != null){
	    				mTitle = title;
	    				break;
	    			}
	    		}
	    	}
	
	    	if (mTitle != null) {
	    		// With a title set, the issue list is requested and requestingTitle is cleared, so
	    		// that answer goes to the else branch below.
	    		mContentManager.requestContent(new IssueListKey(mTitle), IssuesListActivity.this, false, this);
	    		requestingTitle = false;
	    		
	    		mActionBar.setTitle(mTitle.getName());
	    	}
	    } else {
	    	// The content replaces mIssueList, and displayOfflineIssues then adds local issues to
	    	// it.
	    	mIssueList = (List<Issue>) content;
	    	displayOfflineIssues();
	    }
	    
	    mSwipeContainer.setRefreshing(false);
	}
	
	@Override
	public void contentUnavailableForKey(ContentKey key, boolean partialSuccess) {
		hideLoadingMessage();
		displayOfflineIssues();
	}

	private void displayOfflineIssues() {
		//If there are no downloaded issues and we are offline, close this screen
		if (mContentManager.listLocalIssues().isEmpty() && !Utils.isOnline(getBaseContext()) && !isTaskRoot()) {
			finish();
		}
		
		// A null or empty list is replaced by a new LinkedList so the local issues below can be
		// added.
		if (mIssueList == null || mIssueList.size() == 0) {
			mIssueList = new LinkedList<Issue>();
		}
		
		// Local issues with no stored pages are skipped, and only fully stored issues not already
		// listed are added; with the title list shown, they must also belong to mTitle.
		for(LocalIssue localIssue : mContentManager.listLocalIssues()) {
			if (localIssue.getNumPagesDownloaded() == 0) {
				continue;
			}
			
			if (Config.isShowTitleList(getApplicationContext())) {
				if (localIssue.getIssue().getTitle().equals(mTitle)) {
			
					Issue downloadedIssue = localIssue.getIssue();

					if(!mIssueList.contains(downloadedIssue) && localIssue.getNumPagesDownloaded() == downloadedIssue.getNumPages()){
						mIssueList.add(downloadedIssue);
					}
				}
			} else {
				Issue downloadedIssue = localIssue.getIssue();

				if(!mIssueList.contains(downloadedIssue) && localIssue.getNumPagesDownloaded() == downloadedIssue.getNumPages()){
					mIssueList.add(downloadedIssue);
				}
			}
		}

		// Orders by newest publication date first, then lower supplement index, then lower site
		// id; two issues of the same date with supplement indexes 1 and 0 end up as 0, 1.
		offlineIssueSort(mIssueList);

        stackIssues();
				
		// The grid is updated only when there are stacks and either the stack count or the issues
		// (or their order) changed, so the grid shows the stacks that a tap reads.
		if (mIssueStacks.size() > 0 && 
				(mIssueStacks.size() != mAdapter.getCount() || !mIssueList.equals(mPreviousIssues))) {
			mAdapter.updateItems(mIssueStacks);
			
		    mGridView.invalidateViews();
		}

        if (mIssueStacks.size() == 0) {
            findViewById(R.id.empty_list).setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.GONE);
        } else{
            findViewById(R.id.empty_list).setVisibility(View.GONE);
            mGridView.setVisibility(View.VISIBLE);
        }
		
	    // A restored position p scrolls to p+1, so a saved 6 scrolls to 7; the index is then reset
	    // so later refreshes do not scroll.
	    if(mRestoreIndex != -1){
	    	mGridView.smoothScrollToPosition(mRestoreIndex+1);
	    	mRestoreIndex = -1;
	    }
	    
	    mSwipeContainer.setRefreshing(false);

		hideLoadingMessage();
	}

	public void stackIssues(){
		List<StackIssue> issues = new ArrayList<StackIssue>();
        // latest starts at the current time and only rises to a later cover date, so it is never
        // earlier than now.
        Date latest = new Date();

		for(Issue issue : mIssueList){
            issues.add(new StackIssue(issue));
            Date cover = issue.getCoverDate();
            if(cover.after(latest))
                latest = cover;
        }

        // With no range given, the range runs from latest down to a far-past calendar point set
        // below; because both fields are then set, this default is chosen once per instance.
        if(mDateFrom == null && mDateTo == null){
            mDateFrom = latest;
            Calendar calendar = Calendar.getInstance();

            calendar.set(Calendar.MONTH, Calendar.JANUARY);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.YEAR, 1500);
            calendar.set(Calendar.HOUR, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            mDateTo = calendar.getTime();
        }

        mIssueStacks = StackerUtils.stackIssues(issues, mDateFrom, mDateTo, latest);
        // Stacks are ordered by dateFrom, latest first.
        issueStackSort(mIssueStacks);
	}

	private void offlineIssueSort(List<Issue> issues) {
		Collections.sort(issues, new Comparator<Issue>() {
			@Override
			public int compare(Issue issue1, Issue issue2) {
				Date date1 = issue1.getPublicationDate();
				Date date2 = issue2.getPublicationDate();

				int sortCompare = date2.compareTo(date1);
				if (sortCompare == 0) {
					sortCompare = issue1.getSupplementIndex() - issue2.getSupplementIndex();
				}
				if (sortCompare == 0) {
					sortCompare = issue1.getSiteId() - issue2.getSiteId();
				}

				return sortCompare;
			}
		});
	}

    private void issueStackSort(List<IssueStack> stacks){
        Collections.sort(stacks, new Comparator<IssueStack>() {
            @Override
            public int compare(IssueStack lhs, IssueStack rhs) {
                if(rhs.dateFrom == null) return 0;
                return rhs.dateFrom.compareTo(lhs.dateFrom);
            }
        });
    }

    /**
     * Draws one grid cell per IssueStack: a label, the sync controls and up to three covers.
     */
    private class IssueListAdapter extends ArrayAdapter<IssueStack> {
    	private List<IssueStack> mItems;
    	
		public IssueListAdapter(Context context, int resource, List<IssueStack> items) {
			super(context, resource, items);
			
			mItems = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			IssueStack stack = mItems.get(position);
			
			View v = convertView;
			ViewHolder viewHolder;
			// A new row gets a ViewHolder stored in its tag and registers its sync controls for
			// the reset in onDestroy; a recycled row reuses the holder from its tag.
			if (v == null) {
				LayoutInflater vi = getLayoutInflater();
				v = vi.inflate(R.layout.issue_row, parent, false);
				
				viewHolder = new ViewHolder(v);
                v.setTag(viewHolder);
                m_setReceivers.add(viewHolder.sync);
				m_setReceivers.add(viewHolder.syncProgress);
			}
			else {
				viewHolder = (ViewHolder) v.getTag();
			}
			
			if (stack != null) {
				// Hidden first because a recycled row may have shown a single issue; only type 0
				// makes it visible again.
				viewHolder.sync.setVisibility(View.INVISIBLE);

                // 0 = issue, 1 = month, 2 = year, 3 = decade, 4 = century
                String label = "Issue";
                switch(stack.type){
                    case 0:
                        viewHolder.sync.setVisibility(View.VISIBLE);
                        label = stack.issues.get(0).issue.getName();
						viewHolder.sync.setImageResource(R.drawable.ic_action_sync_off);
                        break;
                    case 1:
                        StackIssue issue = stack.issues.get(0);
                        // month is a zero-based index into the locale's month names, so month 2
                        // gives the third name, March.
                        label = (new DateFormatSymbols().getMonths())[issue.month] + " " + issue.year;
                        break;
                    case 2:
                        label = Integer.toString(stack.issues.get(0).year);
                        break;
                    case 3:
                        issue = stack.issues.get(0);
                        // century and decade are added together, so century 1900 plus decade 80
                        // gives "1980's".
                        label = Integer.toString(issue.century + issue.decade) + "'s";
                        break;
                    case 4:
                        label = Integer.toString(stack.issues.get(0).century);
                        break;
                }

				viewHolder.issue.setText(label);

                // Both sync controls are prepared with the stack's first issue, groups included.
                viewHolder.sync.prepare(IssuesListActivity.this, stack.issues.get(0).issue);
				viewHolder.syncProgress.prepare(IssuesListActivity.this, stack.issues.get(0).issue, viewHolder.progress);
				
				List<ImageView> coverList = new ArrayList<ImageView>();
				coverList.add(viewHolder.cover_1);
				coverList.add(viewHolder.cover_2);
                coverList.add(viewHolder.cover_3);

                prepareCover(stack, coverList);
				
			    viewHolder.sync.refreshDrawableState();
				
			    //hide the view before starting anim.  Will be shown in animation
			    v.setVisibility(View.INVISIBLE);
			    
				Animation anim;
			    // Rows at or after the first visible position slide up, and rows before it slide
			    // down.
			    if(mGridView.getFirstVisiblePosition() <= position){
			    	anim = AnimationUtils.loadAnimation(IssuesListActivity.this, R.anim.slide_and_fade_up);
			    }
			    else {
			    	anim = AnimationUtils.loadAnimation(IssuesListActivity.this, R.anim.slide_and_fade_down);
			    }
			    
			    final View finalConvertView = v;
			    
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						finalConvertView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationStart(Animation animation) {}
					
				});
				
				v.startAnimation(anim);
			}
			
			return v;
		}
		
		/**
		 * Replaces both the list getView reads and the ArrayAdapter's own contents, then tells the
		 * grid to redraw.
		 */
		public void updateItems(List<IssueStack> items){
			mItems = items;
			
			clear();
			addAll(mItems);
			notifyDataSetChanged();
		}
	}
    
    public class IssueListReceiver extends BroadcastReceiver{
    	@Override
		public void onReceive(Context context, Intent intent) {
    		// Only the drawable state is refreshed; nothing is fetched again.
    		if (mGridView != null) {
	    		mGridView.refreshDrawableState();
    		}
		}
    }

	// Define the ViewHolder class; fields are bound by the generated ViewInjector
	static class ViewHolder {
		SyncButton sync;
		/**
		 * Not a view, so the injector does not bind it; each holder creates its own.
		 */
		public SyncProgress syncProgress = new SyncProgress();
		
		TextView issue;
		TextView progress;
		
		ImageView cover_1;
		ImageView cover_2;
		ImageView cover_3;

		public ViewHolder(View v){
			ButterKnife.inject(this, v);
		}
	}

    /**
     * Fills three cover slots from the end of stack.issues: slot 0 shows the last issue, slot 1
     * the one before it and slot 2 the one before that. A stack of two issues fills slots 0 and 1
     * and hides slot 2.
     */
    private void prepareCover(IssueStack stack, List<ImageView> coverList){
        if(stack == null || stack.issues == null){
            // no cover image
            for(int iii=0; iii<3; iii++)
                getPicassoInstance().load(R.drawable.cover).into(coverList.get(iii));

            return;
        }

        List<StackIssue> issues = stack.issues;

        // image cover
        for(int iii=0; iii<3; iii++){
            Issue issue;
            if(issues.size()-1 < iii)
                issue = null;
            else
                issue = issues.get(issues.size()-1-iii).issue;

            if(issue == null) {
                coverList.get(iii).setVisibility(View.INVISIBLE);
                continue;
            }

            // Without credentials the slot is left as it is.
            if(mCredentials == null) continue;

            // The cover is page 1 of the issue.
            ImageSpec cover = new ImageSpec(new PageSpec(1, issue), 1, 0, 1, "");

            String coverURL;
            // A locally stored cover loads from a "localstore:" path, and otherwise from the site
            // URL built from the inherited credentials and connection manager.
            if(mLocalStore == null || !mContentManager.isKeyAvailableLocally(cover, this))
                coverURL = cover.getURLForSite(mCredentials, mConnectionManager);
            else
                coverURL = "localstore:" + mLocalStore.fullPathForFilename(mLocalStore.filenameForKey(cover));

            coverList.get(iii).setVisibility(View.VISIBLE);

            getPicassoInstance().load(coverURL).into(coverList.get(iii));
        }
    }
    
    public void showLoadingMessage() {
    	// A ViewStub leaves the view hierarchy once inflated, so the inflated view is cached and
    	// inflation happens at most once.
    	if (mPageLoadStub == null) {
        	ViewStub viewStub = findViewById(R.id.stub_import);
        	if (viewStub != null) {
        		mPageLoadStub = viewStub.inflate();
        	}
    	}
    	
    	if (mPageLoadStub != null) {
			mPageLoadStub.setVisibility(View.VISIBLE);
    	}
    }
    
    public void hideLoadingMessage() {
    	// INVISIBLE keeps the message's layout space while it is hidden.
    	if (mPageLoadStub != null) {
			mPageLoadStub.setVisibility(View.INVISIBLE);
    	}
    }
}
