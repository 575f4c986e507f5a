/*
 * Runs a background Android service that keeps issues downloaded to the local store. On the first
 * start command it launches a low-priority thread that loops through sync cycles. Each cycle
 * merges newly queued issues and skips those already synced or marked for removal. It then fetches
 * each remaining issue as a resumable zip unpacked into per-page files, or page by page when the
 * issue has no zip. Bound clients queue or drop issues through the public methods, which change
 * the same queue lists and flags the sync thread reads. Progress and pause states share one
 * replaceable notification and are also sent as SYNC_UPDATE and ISSUE_SYNC_UPDATE broadcasts;
 * dismissing a notification returns through SyncBroadcastReceiver to onStartCommand as a cancel or
 * hide request.
 */
package com.fenlarex.android.services.contentmanager.impl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.fenlarex.android.Config;
import com.fenlarex.android.androidpaper.R;
import com.fenlarex.android.services.ProgressResponseBody;
import com.fenlarex.android.services.ReceiverManager;
import com.fenlarex.android.services.contentmanager.ConnectionConfig;
import com.fenlarex.android.services.contentmanager.ConnectionConfigKey;
import com.fenlarex.android.services.contentmanager.ContentKey;
import com.fenlarex.android.services.contentmanager.ContentManager;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.Credentials;
import com.fenlarex.android.services.contentmanager.ImageSpec;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.LocalIssue;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.SyncIssueListKey;
import com.fenlarex.android.services.contentmanager.SynchronousContentDownloader;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okio.BufferedSink;
import okio.Okio;

public class SyncService extends Service {

	private final static String TAG = "SyncService";

	/**
	 * Turns dismissals of the service's notifications into start commands; onStartCommand reads
	 * the extra added here and either cancels the queue or stops showing pause notices.
	 */
	public static class SyncBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			Intent syncIntent = new Intent(context, SyncService.class);
            // Any action other than notification_cancelled is treated as a hide request.
            if ("notification_cancelled".equals(intent.getAction())) {
                syncIntent.putExtra("request_cancel", true);
            } else {
                syncIntent.putExtra("request_hide", true);
            }
            context.startService(syncIntent);
		}
	}
	
	/**
	 * Local issues stamped with a lower sync version are downloaded again from page zero in
	 * performSync and then stamped with this value.
	 */
	private final static int CURRENT_SYNC_VERSION = 1;
	
	private static final String SYNC_MANAGER_ISSUE_AUTOSYNC_LIST_DEFAULTS_KEY = "SyncManagerIssueAutoSyncList";
	private static final String SYNC_MANAGER_LOCAL_PREFERENCE_LIST_DEFAULTS_KEY = "SyncManagerLocalPreferenceList";
	private static final String PREFERENCES_FILENAME = "SyncServicePreferences";
	
	/**
	 * Status codes shared by notifyUserSyncProgress and broadcastIssueSyncUpdate; the latter maps
	 * them to the OPERATION_ID strings of the ISSUE_SYNC_UPDATE broadcast.
	 */
	private static final int STATUS_DOWNLOADING = 1;
	private static final int STATUS_UNZIPPING = 2;
    private static final int STATUS_COMPLETE = 3;
    private static final int STATUS_UNSYNCED = 4;
    private static final int STATUS_QUEUED = 5;
	
	private static final String PREFERENCES_KEY_INSTALLATION_REGISTERED = "installationRegistered";
	
	/**
	 * A server throttle longer than one minute makes the first page-by-page download show an
	 * overload warning.
	 */
	private static final long OVERLOAD_WARNING_THROTTLE_THRESHOLD = 60 * 1000;
	/**
	 * Every progress and pause notification uses this one id, so each new one replaces the last
	 * and a single cancel clears it.
	 */
	public static final int SYNC_STATUS_NOTIFICATION_ID = 0;
	/**
	 * Pause reasons passed to updateSyncStatus, each choosing the text of the paused notification.
	 */
	public static final int SYNC_PAUSED_WIFI = 1;
	public static final int SYNC_PAUSED_DISK_SPACE = 2;
	public static final int SYNC_PAUSED_CREDENTIALS = 3;
	public static final int SYNC_PAUSED_LOCAL_STORE_DISABLED = 4;

    public final String CHANNEL_ID = "001";
	
	/**
	 * Appended after every serialized issue, so a stored list of two issues reads issue,
	 * separator, issue, separator; String.split drops the trailing empty piece when it is read
	 * back.
	 */
	private static final String PREFERENCES_ISSUE_AND_TITLE_SEPERATOR = "--:--";
	
	private ContentManager mContentManager;
	private ReceiverManager mReceivermanager;
	
	/**
	 * Refreshed by the connectivity receiver and the Wi-Fi wait loop; the sync thread checks it
	 * between downloads, so losing Wi-Fi ends the current cycle.
	 */
	private boolean mIsWifiAvailable = false;
	private boolean mRetriggered = false;
	/**
	 * Set by removeIssueSync; when the sync loop reaches this issue it clears the field, cancels
	 * the status notification and ends the cycle.
	 */
	private Issue m_iRemoveIssue = null;

	/**
	 * Local record of the issue being worked on, written by the sync thread and read by
	 * removeIssueSync and the download progress listener; reset to null after each cycle.
	 */
	private LocalIssue mSyncingLocalIssue;
	
	/**
	 * Last auto-sync list downloaded from the server, or null when that download failed.
	 */
	private List<Issue> m_ltSyncIssues = new LinkedList<Issue>();
	private List<Issue> m_ltLocalSyncPreferences = new LinkedList<Issue>();
	/**
	 * Working queue of the current cycle; entries leave it only once downloaded, skipped in the
	 * first pass, or cleared by a cancel.
	 */
	private List<Issue> mIssuesToSync = new LinkedList<Issue>();
	
	/**
	 * Set when the service is restarted with a null intent; the sync loop then exits and stops the
	 * service. onBind clears it again.
	 */
	private boolean mIsShuttingDown = false;
	private Thread mSyncThread = null;
	
	private final BroadcastReceiver syncBroadcastReceiver = new SyncBroadcastReceiver();
	
	/**
	 * Any connectivity change rechecks Wi-Fi, which may post the paused-for-Wi-Fi notice.
	 */
	BroadcastReceiver m_brConnectivity = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	handleReachabilityChanged();
	    }
	};
	
	private final IBinder m_ib = new LocalBinder();
	
	/**
	 * Bound clients get the service object itself and call its public methods on their own thread,
	 * alongside the sync thread.
	 */
	public class LocalBinder extends Binder {
		public SyncService getSyncService() {
			return SyncService.this;
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

        // On Android 8 and later the channel must exist before any notification is posted on it.
        customNotificationChannel();

		// Receivers are registered only when a ReceiverManager is available; onDestroy unregisters
		// them under the same check.
		mReceivermanager = ReceiverManager.init(this);
	    if (mReceivermanager!=null) {
	        IntentFilter filter = new IntentFilter();
	        filter.addAction("notification_cancelled");
	        filter.addAction("notification_hidden");
	        mReceivermanager.registerReceiver(syncBroadcastReceiver, filter,
					Context.RECEIVER_EXPORTED);
	        IntentFilter connectivityFilter = new IntentFilter();
	        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	        mReceivermanager.registerReceiver(m_brConnectivity, connectivityFilter,
					Context.RECEIVER_EXPORTED);
	    }
	    
	    mContentManager = ContentManagerFactory.getContentManager();
	    // Seeds the Wi-Fi flag before any connectivity broadcast arrives.
	    mIsWifiAvailable = mContentManager.getConnectionManager(this).isOnWiFi();
	    
        // The user's chosen issues survive restarts; the auto-sync list starts empty and is filled
        // by the first download in performSync.
        m_ltLocalSyncPreferences = readSyncPreferenceListFromDefaults(SYNC_MANAGER_LOCAL_PREFERENCE_LIST_DEFAULTS_KEY);
        m_ltSyncIssues = new LinkedList<Issue>();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mReceivermanager!=null) {
        	mReceivermanager.unregisterReceiver(syncBroadcastReceiver);
        	mReceivermanager.unregisterReceiver(m_brConnectivity);
		}
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(SYNC_STATUS_NOTIFICATION_ID);
	}
	
	/**
	 * Issues queued by addToLocalSyncPreferences or repopulate while a cycle runs; the next cycle
	 * moves them into mIssuesToSync.
	 */
	private List<Issue> mIssuesWaiting = new LinkedList<Issue>();
	/**
	 * Issues dropped by removeIssueSync; a cycle's first pass skips them and then clears the set.
	 */
	private List<Issue> mIssuesToRemove = new LinkedList<Issue>();
	/**
	 * Set by a cancel request and cleared once the loop empties the queue or a new issue is added;
	 * while set, cycles do no work and progress notices are suppressed.
	 */
	private boolean mUserRequestCancel = false;
	/**
	 * Guards beginSync so repeated start commands start only one sync thread.
	 */
	private boolean mServiceStarted = false;
	/**
	 * True while a zip is unpacked from local storage, during which a Wi-Fi pause notice is not
	 * shown.
	 */
	private boolean mUnzipping = false;
	/**
	 * Set when the user dismisses a pause notice; suppresses later pause notices until the next
	 * progress notice clears it.
	 */
	private boolean mHideStatusNotifications = false;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A sticky service receives a null intent when the system restarts it; the sync loop then
		// winds down after its current cycle and stops the service.
		if (intent == null) {
			mIsShuttingDown = true;
		} else {
			Bundle extras = intent.getExtras();
			// A cancel only takes effect while something is queued. Interrupting the thread cuts
			// short whatever sleep it is in, so it reaches the cancel check sooner.
			if (extras != null && extras.getBoolean("request_cancel", false) && mIssuesToSync.size() > 0) {
				mUserRequestCancel = true;
				if (mSyncThread != null) {
					mSyncThread.interrupt();
					try {
						// Blocks the calling thread for five seconds; if that wait is interrupted,
						// the service asks to stop.
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						stopSelf();
					}
				}
			}

		    if (extras != null && extras.getBoolean("request_hide", false)) {
		        mHideStatusNotifications = true;
            }
		}
		// Only the first start command launches the sync thread; later ones just carry cancel or
		// hide requests.
		if (!mServiceStarted) {
			mServiceStarted = true;
			beginSync();
		}

		// We want this service to continue running until it is explicitly stopped, so
		// return sticky.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A client binding after a null-intent restart keeps the sync loop running.
		mIsShuttingDown = false;
		return m_ib;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * Forces a resync to happen.
	 */
	public synchronized void retriggerSync() {
	    // The method is synchronized because notify() throws IllegalMonitorStateException without
	    // the monitor. The interrupt ends any sleepNoException wait early; mSyncThread is null
	    // until the first start command, so this call must come after it.
	    mRetriggered = true;
	    notify();
		mSyncThread.interrupt();
	}
	
	/**
	 * Persists and broadcasts only when the issue is new to the preferences. It always queues the
	 * issue unless already queued, removes any removal mark and broadcasts QUEUED. Queuing also
	 * clears a pending cancel, so adding an issue resumes syncing.
	 */
	public void addToLocalSyncPreferences(Issue i) {
		if (!m_ltLocalSyncPreferences.contains(i)) {
			m_ltLocalSyncPreferences.add(i);
			writeSyncPreferenceListToDefaults(m_ltLocalSyncPreferences, SYNC_MANAGER_LOCAL_PREFERENCE_LIST_DEFAULTS_KEY);
			broadcastSyncUpdate();
		}
		
        if (!mIssuesToSync.contains(i) &&
		    !mIssuesWaiting.contains(i)) {
            mIssuesWaiting.add(i);
            mUserRequestCancel = false;
        }
		
		if (mIssuesToRemove.contains(i)) {
		    mIssuesToRemove.remove(i);
		}
		broadcastIssueSyncUpdate(i, STATUS_QUEUED, 0);
	}
	
	/**
	 * Unlike removeIssueSync, leaves the local copy and the queues untouched.
	 */
	public void removeFromLocalSyncPreferences(Issue i) {
		m_ltLocalSyncPreferences.remove(i);
		writeSyncPreferenceListToDefaults(m_ltLocalSyncPreferences, SYNC_MANAGER_LOCAL_PREFERENCE_LIST_DEFAULTS_KEY);
	}

	/**
	 * Does nothing unless the user had chosen the issue.
	 */
	public void removeIssueSync(Issue i) {
		if (m_ltLocalSyncPreferences.contains(i)) {
			removeFromLocalSyncPreferences(i);
			// The issue being downloaded is not marked for removal here; m_iRemoveIssue instead
			// makes the loop end the cycle once it has handled that issue.
			if (mSyncingLocalIssue == null || !mSyncingLocalIssue.getIssue().equals(i)) {
                if (!mIssuesToRemove.contains(i)) {
                    mIssuesToRemove.add(i);
                }
                if (mIssuesWaiting.contains(i)) {
                    mIssuesWaiting.remove(i);
                }
            }
            m_iRemoveIssue = i;
			
			LocalIssue localIss = null;
			// Without external storage the lookup fails and the local copy stays in place; the
			// preferences are still updated.
			try {
				localIss = findLocalIssueFromIssue(i);
			} catch (NoExternalStorageException e) {
				
			}
			if (localIss != null) {
				mContentManager.removeLocalIssue(localIss.getIssue(), this);
			}
			broadcastSyncUpdate();
			broadcastIssueSyncUpdate(i, STATUS_UNSYNCED, 0);
		}
	}
	
	public boolean isIncludedInLocalSyncPreferences(Issue i) {
		return m_ltLocalSyncPreferences.contains(i);
	}
	
	private LocalIssue findLocalIssueFromIssue(Issue issue) throws NoExternalStorageException {
		return mContentManager.retrieveLocalIssue(issue, false, this);
	}
	
	/**
	 * Downloads the list of issues that should be synced for automatic downloading.
	 * If it is successfully downloaded, this list is combined with the user's local
	 * sync preferences into a single list of issues that will be synced. If it isn't
	 * and failIfUnavailable is set, null is returned.
	 */
	@SuppressWarnings("unchecked")
	private List<Issue> getIssuesToSyncList(boolean failIfUnavailable) {
		SyncIssueListKey key = new SyncIssueListKey();
		SynchronousContentDownloader downloader = 
		        new SynchronousContentDownloader(mContentManager);
		// The downloaded object is cast without checking; a failed download leaves null, which the
		// check below and getSyncIssueList handle.
		m_ltSyncIssues = (List<Issue>) downloader.downloadContent(key, false, this);
		
		List<Issue> combinedList = new LinkedList<Issue>();
		// Only a successful download overwrites the persisted auto-sync list. An issue on both
		// lists appears twice in the result.
		if (m_ltSyncIssues != null) {
            writeSyncPreferenceListToDefaults(m_ltSyncIssues, SYNC_MANAGER_ISSUE_AUTOSYNC_LIST_DEFAULTS_KEY);
            combinedList.addAll(m_ltSyncIssues);
        } else if(failIfUnavailable) {
		    // Callers pass true when a null result must mean "keep local issues", so a failed
		    // download can't trigger removals.
		    return null;
		}
		
		// With failIfUnavailable false, a failed download leaves just the user's issues.
		combinedList.addAll(m_ltLocalSyncPreferences);
		return combinedList;
	}
	
	public List<Issue> getSyncIssueList() {
		// Off Wi-Fi the last persisted list is returned; on Wi-Fi a copy of the last download, or
		// an empty list when it failed.
		if (mIsWifiAvailable == false) {
			return readSyncPreferenceListFromDefaults(SYNC_MANAGER_ISSUE_AUTOSYNC_LIST_DEFAULTS_KEY);
		} else {
            if (m_ltSyncIssues == null)
                return new LinkedList<>();
            return new LinkedList<>(m_ltSyncIssues);
		}
	}
	
	private void handleReachabilityChanged() {
		try {
			updateWifiInfo();
		} catch (NoExternalStorageException e) {
		}
	}
	
	private void beginSync() {
		if (mSyncThread == null) {
			// Runs performSync at minimum priority; the null check means later calls reuse the
			// running thread.
			mSyncThread = new Thread((new Runnable() { public void run() { performSync(); } }), "Sync Thread");
			mSyncThread.setPriority(Thread.MIN_PRIORITY);
			mSyncThread.start();
		}
	}

	/**
	 * Rebuilds the waiting queue from the server and user lists: deletes local issues that are off
	 * the list and have no pages, then queues every listed issue still needing work.
	 */
	public void repopulate() {
        List<Issue> toSync = getIssuesToSyncList(false);
        removeLocalIssuesNotOnList(toSync, true);

        Iterator<Issue> it = toSync.iterator();
        while (it.hasNext()) {
            Issue issue = it.next();

            LocalIssue li = null;
            try {
                li = mContentManager.retrieveLocalIssue(issue, true, this);
            } catch (NoExternalStorageException e) {
                // Local storage not available, just skip for now, it will be retried when the
                // local storage becomes available
                break;
            }

            // Drops issues already complete whose download was restricted and whose access is
            // still restricted, since refetching gives the same pages; e.g. 20 of 20 pages with
            // both flags set is not queued.
            if (li.getNumPagesDownloaded() == li.getIssue().getNumPages() &&
                li.isDownloadWasRestricted() &&
                li.getIssue().isRestrictedAccess()) {
                it.remove();
            } else if (mIssuesToRemove.contains(issue)) {
                it.remove();
            }
        }

        // These are picked up at the start of the next cycle.
        mIssuesWaiting.addAll(toSync);

	}

    private void customNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance shows progress updates without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = NotificationChannelFactory.create(CHANNEL_ID, "Sync Issues", importance);
            // Configure the notification channel.
            mChannel.setLightColor(Color.GREEN);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mChannel.enableLights(true);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel that already exists keeps the user's settings, so changes to the
            // values above don't reach existing installs.
            notificationManager.createNotificationChannel(mChannel);
        }
    }

	/**
	 * The main sync thread of the application. Recieves the issues to sync, checks if they're
	 * valid, then downloads and unzips the issue. This method also updates the notification
	 * sent to the user so that they are kept upto date with the sync progress.
	 */
	private void performSync() {
		// Blocks until credentials exist, which ensureInstallationRegistered needs on the next
		// line.
		sleepForCredentials();
	    ensureInstallationRegistered();
	    
		boolean shouldWarnOfOverload = false;

		int issuesUpdated;
		
		ContentKey downloadConfigKey = new ConnectionConfigKey();
		SynchronousContentDownloader downloader = new SynchronousContentDownloader(mContentManager);
		// Fetched once here and again every tenth page in page-by-page mode; its throttle sets the
		// pause between issues.
		ConnectionConfig downloadConfig = (ConnectionConfig) downloader.downloadContent(downloadConfigKey, false, this);
		if (downloadConfig != null && downloadConfig.getSyncThrottleMillis() > OVERLOAD_WARNING_THROTTLE_THRESHOLD) {
		    shouldWarnOfOverload = true;
		}
		
		// Sleeps until there is Wi-Fi available
		sleepForWifi(false);
		
		// Gets a list of all issues that should be synced
        mIssuesToSync = getIssuesToSyncList(false);
        // At start only local issues with no downloaded pages are deleted, so partial downloads of
        // issues dropped from the list survive until the end-of-cycle refresh.
        removeLocalIssuesNotOnList(mIssuesToSync, true);

        issuesUpdated = 0;
        // Each pass is one cycle. A pending cancel skips the work but still sleeps five seconds,
        // so the loop idles until a new issue clears the flag.
        while (!mIsShuttingDown) {
        	Log.d(TAG, "Sync cycle start");
        	if (!mUserRequestCancel) {

        		try {
					broadcastSyncUpdate();

					sleepForWifi(false);

					// Issues queued since the last cycle join the working list.
					mIssuesToSync.addAll(mIssuesWaiting);
					mIssuesWaiting.clear();

					// First pass: prunes issues already fully downloaded or marked for removal
					// before any downloading starts.
					for (Iterator<Issue> iterator = mIssuesToSync.iterator(); iterator.hasNext();) {
						Issue iss = iterator.next();

						LocalIssue li = null;
						try {
							li = mSyncingLocalIssue = mContentManager.retrieveLocalIssue(iss, true, this);
						} catch (NoExternalStorageException e) {
							// Local storage not available, just skip for now, it will be retried when the
							// local storage becomes available
							break;
						}

						// A local copy made under restricted access is reset to zero pages once
						// the issue is no longer restricted, so the full issue is fetched again.
						if (li.isDownloadWasRestricted() && !mSyncingLocalIssue.getIssue().isRestrictedAccess()) {
							mSyncingLocalIssue.setNumPagesDownloaded(0);
							mSyncingLocalIssue.setDownloadWasRestricted(false);
						}

						// If the issue has been downloaded or marked for removal, skip it. A stored issue
						// the user chose is told COMPLETE, so its row no longer shows "Queued".
						if (mSyncingLocalIssue.fullySynced() || mIssuesToRemove.contains(iss)) {
							if (mSyncingLocalIssue.fullySynced() && m_ltLocalSyncPreferences.contains(iss)) {
								broadcastIssueSyncUpdate(iss, STATUS_COMPLETE, 100);
							}
							iterator.remove();
						}
					}

        			// After this clear, the check in the second pass only catches removals
        			// requested while that pass runs.
        			mIssuesToRemove.clear();
        			
        			Log.d(TAG, mIssuesToSync.size()+" issues to sync");
        			// Counts issues completed this cycle; it is passed along with each progress
        			// notice.
        			int i = 0;
        			boolean downloaded = true;
        			Iterator<Issue> iterator = mIssuesToSync.iterator();
        			
        			// The notification timestamp marks the start of a cycle that has work.
        			if (mIssuesToSync.size() > 0) 
        			    mStartedWhen = System.currentTimeMillis();

        			while (iterator.hasNext()) { 
        				Issue iss = iterator.next();
        				Log.d(TAG, "Considering "+iss.getName()+" - "+iss.getTitle().getName());

        				if (mIssuesToRemove.contains(iss)) {
        					Log.d(TAG, "Removing "+iss.getName()+" - "+iss.getTitle().getName());
        					iterator.remove();
        					continue;
        				}
        				
        				LocalIssue li = null;
        				try {
        					li = mSyncingLocalIssue = mContentManager.retrieveLocalIssue(iss, true, this);
        				} catch (NoExternalStorageException e) {
        					// Local storage not available, just skip for now, it will be retried when the 
        					// local storage becomes available
        					break;
        				}
        				
        				// Both waits block the sync thread until their condition clears, reposting
        				// a pause notice every ten seconds.
        				sleepForDiskSpace();
        				sleepForLocalStorageAvailablity();
        				
        				LocalStore localStore = mContentManager.getLocalStore();
        				// Without a local store the cycle ends and is retried after the sleep.
        				if (localStore == null) {
        					break;
        				}
        				
        				if (li.isDownloadWasRestricted() && !mSyncingLocalIssue.getIssue().isRestrictedAccess()) {
        				    li.setNumPagesDownloaded(0);
        					li.setDownloadWasRestricted(false);
        				}

        				// Older sync versions are redone from page zero, except for a
        				// restricted-access issue whose download was not marked restricted.
        				int currentLocalSyncVersion = mSyncingLocalIssue.getSyncVersion();

        				if (currentLocalSyncVersion < CURRENT_SYNC_VERSION && (mSyncingLocalIssue.isDownloadWasRestricted() || !mSyncingLocalIssue.getIssue().isRestrictedAccess())) {
                            mSyncingLocalIssue.setNumPagesDownloaded(0);
                            mSyncingLocalIssue.setSyncVersion(CURRENT_SYNC_VERSION);
						}
					
        				try {
        					Log.d(TAG, "Updating "+iss.getName()+" - "+iss.getTitle().getName());
        					// Persists the resets above before downloading starts.
        					mContentManager.updateLocalIssue(li, this);
        				} catch (NoExternalStorageException e) {
        					break;
        				}
        				
        				downloaded = true;
        				
        				OkHttpClient client = new OkHttpClient();

						client.setFollowRedirects(true);
						client.setFollowSslRedirects(true);
						
        				String zipURL;
        				// A zip URL of "." means the issue has no zip; it then goes straight to
        				// the page-by-page loop below.
        				if ((zipURL = mSyncingLocalIssue.getIssue().getZipFileURL()).equals(".")) {
        					downloaded = false;
        				}
        					
        				if (downloaded) {
        					try {
        						Log.d(TAG, "Requesting zip for "+iss.getName()+" - "+iss.getTitle().getName());
        						
        	        			String localPath;
        	        			
        	        			localPath = localStore.fullPathForFilename(LocalStore.pathForIssue(mSyncingLocalIssue.getIssue()));
        	        			File f = new File(localPath);
        	        			// The size of any partial zip on disk is both the resume offset
        	        			// and the progress base; a missing file gives 0 and a request for
        	        			// the whole zip.
        	        			Long contentLength = f.length();
        	        			Long downloadedSoFar = contentLength;
        	        			
        	        			Request.Builder builder = new Request.Builder().url(zipURL);
        	        			
        	        			// Resume from the end of any partially downloaded zip
        	        			Request request = builder.addHeader("Content-Type", "application/zip")
        	        					.addHeader("Range", "bytes=" + Long.toString(contentLength) + "-")
										.cacheControl(CacheControl.FORCE_NETWORK)
        	        					.build();
        	        			
        	        			final int finalI = i;
									ProgressResponseBody.ProgressListener responseProgressListener = new ProgressResponseBody.ProgressListener() {
                                @Override
                                public void update(long bytesRead, long contentLength, boolean done) {
                                    // Progress covers the whole zip, not just this response: with
                                    // 400 bytes on disk, 100 read of a 600-byte reply gives
                                    // (100+400)*100/(600+400) = 50%. Only changed percentages are
                                    // posted.
                                    int progress = (int) ((bytesRead + downloadedSoFar) * 100 / (contentLength + downloadedSoFar));
                                    if (progress != mLastProgress) {
                                        notifyUserSyncProgress(mSyncingLocalIssue, STATUS_DOWNLOADING, progress, finalI);
                                        mLastProgress = progress;
                                    }
                                }
                            };

									// Wraps each response body so that reading it reports to the
									// listener above.
									client.networkInterceptors().add(new Interceptor() {
										@Override
										public Response intercept(Chain chain) throws IOException {
											Response originalResponse = chain.proceed(chain.request());
											return originalResponse.newBuilder()
													.body(new ProgressResponseBody(originalResponse.body(), responseProgressListener))
													.build();
										}
									});

									// Reset so the first percentage is always posted.
									mLastProgress = -1;
        	        			
       	        				// Without Wi-Fi the zip is not requested; the IOException thrown
       	        				// below ends the cycle.
       	        				if (mIsWifiAvailable) {
       	                            Response response = client.newCall(request).execute();
       	                        	// Length of this response's body, used below as the
       	                        	// denominator for unzip progress.
       	                        	long contentLengthFinal = response.body().contentLength();
                                    // A partial answer (206) is appended to the partial file and a
                                    // full answer replaces it. A 416 answer means the file is
                                    // already whole; any other answer is an error and is not written.
                                    try {
                                        if (response.code() != 416) {
                                            if (!response.isSuccessful()) {
                                                throw new IOException();
                                            }
                                            BufferedSink out = response.code() == 206 ? Okio.buffer(Okio.appendingSink(f)) : Okio.buffer(Okio.sink(f));
                                            try {
                                                out.writeAll(response.body().source());
                                            } finally {
                                                out.close();
                                            }
                                        }
                                    } finally {
                                        response.body().close();
                                    }

       	                        	// The zip is read back from the file just written, including
       	                        	// any earlier partial part.
       	                        	String zipFileName = LocalStore.pathForIssue(mSyncingLocalIssue.getIssue());
       	                            localPath = localStore.fullPathForFilename(zipFileName);
       	                            FileInputStream fis = new FileInputStream(localPath);

       	                            Log.d(TAG, "Unzipping "+iss.getName()+" - "+iss.getTitle().getName());
       	                        	byte[] inBytes;
       	                        	BufferedInputStream bis = new BufferedInputStream(fis);
       	                    		ZipInputStream zipInput = new ZipInputStream(bis);
       	                    		ZipEntry zipEntry;
       	                    		long zipBytes = 0;

       	                    		mLastProgress = -1;
       	                    		mUnzipping = true;
       	                    		
       	                    		// Each file entry is flattened to its last path segment and
       	                    		// written under the issue's path plus an underscore, e.g.
       	                    		// entry pages/p1.jpg becomes <issue path>_p1.jpg; directory
       	                    		// entries are skipped.
       	                    		while ((zipEntry = zipInput.getNextEntry()) != null) {
       	                    			ByteArrayOutputStream bos = new ByteArrayOutputStream();
       	                    			byte[] buffer = new byte[1024];
       	                    			String zipEntryFullPath = zipEntry.getName();
       	                    			String[] zipEntrySegments = zipEntryFullPath.split("/");
       	                    			String zipEntryName = zipEntryFullPath;
       	                    			int count = 0;
       	                    			
       	                    			if (zipEntrySegments.length > 0) { zipEntryName = zipEntrySegments[zipEntrySegments.length-1]; }
       	                    			
       	                        		if (zipEntry.isDirectory()) {
       	                        			continue;
       	                        		}

       	                        		String filePrefix = LocalStore.pathForIssue(mSyncingLocalIssue.getIssue())+"_";
       	                        		String full = localStore.fullPathForFilename(filePrefix+zipEntryName);
       	                        		FileOutputStream fos2 = new FileOutputStream(full);
       	                        		
       	                        		int unzipProgress = -1;
                                        // Copies the entry in chunks of up to 1024 bytes, each
                                        // passed through LocalStore before it is written; zipBytes
                                        // totals unpacked bytes across all entries.
                                        while ((count = zipInput.read(buffer)) != -1) {
                                            zipBytes += count;
                                            bos.write(buffer, 0, count);
                                            inBytes = bos.toByteArray();
                                            fos2.write(LocalStore.obfuscateByteArray(inBytes));
                                            bos.reset();
                                        }
                                        // Posted once per entry after it is copied. The ratio is
                                        // unpacked bytes over the response length, e.g. 500 of
                                        // 2000 gives 25; values over 100 are capped in
                                        // notifyUserSyncProgress.
                                        unzipProgress = (int) (100f / contentLengthFinal * zipBytes);
                                        if (unzipProgress != mLastProgress) {
                                            notifyUserSyncProgress(mSyncingLocalIssue, STATUS_UNZIPPING, unzipProgress, i);
                                            mLastProgress = unzipProgress;
                                        }
   	                        			fos2.close();
   	                        			
   	                        			zipInput.closeEntry();
   	                        		}
   	                        		
   	                        		Log.d(TAG, "Unzipped "+iss.getName()+" - "+iss.getTitle().getName());
   	                        		zipInput.close();
   	                        		
   	        			            List<Issue.PageRange> ranges = mSyncingLocalIssue.getIssue().getFullAccessPageRanges();
   	        			            if (ranges.size() > 0) {
   	        			                Issue.PageRange firstRange = ranges.get(0); 
   	        						    // An issue whose first full-access range does not start at
   	        						    // 0 or does not cover all pages is marked restricted, so it
   	        						    // is fetched again when access widens.
   	        						    if (firstRange.getLocation() != 0 || firstRange.getLength() != mSyncingLocalIssue.getIssue().getNumPages()) {
   	        						        mSyncingLocalIssue.setDownloadWasRestricted(true);
   	        						        Log.d(TAG, "Was restricted: "+iss.getName()+" - "+iss.getTitle().getName()); 
   	        						    }
   	        			            }
       	        					// After unpacking, every page counts as downloaded and the
       	        					// record is saved, which also broadcasts SYNC_UPDATE.
       	        					mSyncingLocalIssue.setNumPagesDownloaded(mSyncingLocalIssue.getIssue().getNumPages());
   	                                updateLocalIssue(mSyncingLocalIssue, this);
   	                                issuesUpdated = 1;

   	                                File zipFile = new File(localStore.fullPathForFilename(zipFileName));
   	             				    Log.d(TAG, "Deleting "+zipFile.getName());
   	                                // The zip is deleted only after a successful unpack; an
   	                                // interrupted download keeps the partial file for the next
   	                                // Range request.
   	                                zipFile.delete();
  	                                mUnzipping = false;
  	                                
                                    // If Wi-Fi dropped meanwhile, the issue counts as not
                                    // downloaded and stays queued.
                                    downloaded = mIsWifiAvailable;
       	                        } else {
       	                        	throw new IOException();
       	                        }
        					} catch (NoExternalStorageException e) {
        						downloaded = false;
        						break;
        					} catch (IOException ioEx) {
        						downloaded = false;
        						if (!mIsWifiAvailable) {
        							break;
        						}
        					}
        				}
        				// Cleared on every path, failures included, so Wi-Fi pause notices show
        				// again.
        				mUnzipping = false;
        				
        				if (!downloaded) {
        					// Pages are fetched from one past the count already stored, e.g. 12
        					// pages on disk resumes at page 13.
        					int j = mSyncingLocalIssue.getNumPagesDownloaded() + 1;
        					int failedPage = 0;
            				while (mSyncingLocalIssue.getNumPagesDownloaded() < mSyncingLocalIssue.getIssue().getNumPages() && !mIsShuttingDown) {
            					
                				// The overload warning appears at most once per performSync run,
                				// the first time a page-by-page download begins.
                				if (shouldWarnOfOverload) {
                					shouldWarnOfOverload = false;
                					
                				    // A service has no window for a dialog and this thread has no
                				    // looper, so the warning is a toast on the main thread.
                				    new Handler(Looper.getMainLooper()).post(new Runnable() {
                				        public void run() {
                				            Toast.makeText(SyncService.this, R.string.error_system_overloaded, Toast.LENGTH_LONG).show();
                				        }
                				    });
                				}

                				// On every tenth page (10, 20, ...) the connection config is
                				// fetched again, so the throttle used between issues stays
                				// current.
                				if (j % 10 == 0) {
                					downloadConfigKey = new ConnectionConfigKey();
                					downloadConfig = (ConnectionConfig) downloader.downloadContent(downloadConfigKey, false, this);
                				}

                				// Issues with a zip aren't downloaded page by page when the zip fails
                				if (!zipURL.equals(".")) {
                					((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(SYNC_STATUS_NOTIFICATION_ID);
                					downloaded = false;
                					break;
                				}
        						
                				try {
                					if (!mIsWifiAvailable) {
                						throw new IOException();
                					}

        	                		// Page numbers run from 1 to the issue's page count, matching
        	                		// the stored count set below.
        	                		PageSpec pagespec = new PageSpec(j, mSyncingLocalIssue.getIssue());

        	                		try {
        	                			// A page already stored is not fetched; downloaded then
        	                			// depends only on the image downloads below.
        	                			if (!localStore.isKeyAvailableLocally(pagespec)) {
        		            				downloaded = downloadContent(pagespec, downloader) != null;
        		            				if (!downloaded) {
        		            					break;
        		            				}
        	                			} else {
        	                				downloaded = false;
        	                			}
        	                		} catch (NoExternalStorageException e) {
        	                			downloaded = false;
        	                			break;
        	                		}

        	                		try {
        	                			// The first image spec is fetched for every page and the
        	                			// second only for pages with full access; a page without
        	                			// full access marks the issue restricted, so it is fetched
        	                			// again later.
        	                			ImageSpec thumbnailSpec = new ImageSpec(pagespec, 1, 0, 1, "");
        	        				
        	                			if (!localStore.isKeyAvailableLocally(thumbnailSpec)) {
        	                				downloaded = downloadContent(thumbnailSpec, downloader) != null;
        	                				if (!downloaded) {
        	                					break;
        	                				}
        	                			}
        				
        	                			if (mSyncingLocalIssue.getIssue().isFullAccessGrantedForPage(j)) {
        	                				ImageSpec fullImageSpec = new ImageSpec(pagespec, 3, 0, 1, "");
        	                				
        	                				if (!localStore.isKeyAvailableLocally(fullImageSpec)) {
        	                				    downloaded = downloadContent(fullImageSpec, downloader) != null;
        	                				    if (!downloaded) {
        	                				    	break;
        	                				    }
        	                				}
        	                			} else {
                                            mSyncingLocalIssue.setDownloadWasRestricted(true);
        	                			}
        	                		} catch (NoExternalStorageException e) {
        	                			break;
        	                		}

                					// The count advances only after the page and its images are in
                					// place, so a break above leaves the page to be retried.
                					mSyncingLocalIssue.setNumPagesDownloaded(j);
                					updateLocalIssue(mSyncingLocalIssue, this);
                				    // Passing -1 makes notifyUserSyncProgress derive the
                				    // percentage from the page counts.
                				    notifyUserSyncProgress(mSyncingLocalIssue, STATUS_DOWNLOADING, -1, i);
                				    j++;
                				    issuesUpdated = 1;
								} catch (NoExternalStorageException e) {
                					break;
                				} catch (IOException e) {
                					// A failed page is tried once more while Wi-Fi is available. After
                					// a second failure the issue stays queued for a later cycle.
                					downloaded = false;
                					if (!mIsWifiAvailable || failedPage == j) {
                						break;
                					}
                					failedPage = j;
                				}
	        				
            				}
        				}
        				
    					// Broadcasts COMPLETE for any issue now fully synced, even one that stays
    					// in the queue.
    					if (mSyncingLocalIssue != null && mSyncingLocalIssue.fullySynced()) { 
    						Issue syncIssue = mSyncingLocalIssue.getIssue();
    						broadcastIssueSyncUpdate(syncIssue, STATUS_COMPLETE, 100);
    					}

    					if (mIsWifiAvailable) {
    						// Only point to remove the issue if its download was completed
    						if (downloaded) {
    							i++;
    							iterator.remove();
    							broadcastSyncUpdate();
    						}
							// A cancel takes effect between issues: the queue is emptied and the
							// flag cleared, so the loop ends.
							if (mUserRequestCancel) {
								mIssuesToSync.clear();
								mUserRequestCancel = false;
							}
							if (iss.equals(m_iRemoveIssue)) {
								m_iRemoveIssue = null;
								((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(SYNC_STATUS_NOTIFICATION_ID);
							} else {
								// The server throttle spaces out consecutive issues; an interrupt
								// from retriggerSync or a cancel cuts it short.
								if (downloadConfig != null) {
									sleepNoException(downloadConfig.getSyncThrottleMillis());
								}
								// A shutdown during the throttle clears all of this app's
								// notifications before the next issue.
								if (mIsShuttingDown) {
									((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
								}
								continue;
							}
    					}
    					// The cycle ends once Wi-Fi is lost or an issue being removed was handled
    					break;
        			}
        			
        			// The completion notice needs at least one issue updated and a successful last
        			// download.
        			if (issuesUpdated > 0 && downloaded == true) {
        				notifyUserSyncProgress(null, STATUS_COMPLETE, -1, i);
        		        issuesUpdated = 0;
        			}

					// With failIfUnavailable true, a failed list download skips the cleanup, so
					// issues are not deleted just because the server was unreachable. Unlike at
					// start, partial downloads off the list are removed too.
					List<Issue> newIssuesList = getIssuesToSyncList(true);
					if (newIssuesList != null) {
						removeLocalIssuesNotOnList(newIssuesList, false);
					}
        		} catch (ConcurrentModificationException cmE) {
        			mUserRequestCancel = true;
    			}
        	}
        	Log.d(TAG, "Sleeping before next cycle");
        	// Five-second pause between cycles, cut short by an interrupt.
        	sleepNoException(5000);
        	mSyncingLocalIssue = null;
        }
        
        // Reached only after mIsShuttingDown is set.
        stopSelf();
	}
	

	/**
	 * Persists the record, then broadcasts SYNC_UPDATE so listeners reread it.
	 */
	private void updateLocalIssue(LocalIssue li, SyncService service) throws NoExternalStorageException {
		mContentManager.updateLocalIssue(li, this);
		broadcastSyncUpdate();
	}
	
	/*
	 * Removes from the local store every local issue that isn't on the given list. When
	 * remIfNoPagesAvailable is set, only issues without any downloaded pages are removed.
	 */
	private void removeLocalIssuesNotOnList(List<Issue> masterList, boolean remIfNoPagesAvailable) {
		// Iterates over a copy, so removals during the loop can't disturb the iteration.
		List<LocalIssue> list = new LinkedList<LocalIssue>(mContentManager.listLocalIssues());
		for (LocalIssue i : list) {
		    // For example, an off-list issue with 3 pages stored is kept when the flag is set and
		    // removed when it is not.
		    if (masterList.contains(i.getIssue()) || (remIfNoPagesAvailable && i.getNumPagesDownloaded() > 0)) {
		        continue;
		    }
		    Log.i(TAG, "Removing local issue "+i.getIssue().getSiteId());
		    mContentManager.removeLocalIssue(i.getIssue(), this);
		}
	}
	
	/*
	 * Downloads a content object once the connection manager is no longer busy, throwing
	 * an IOException if nothing was returned.
	 */
	private Object downloadContent(ContentKey key, SynchronousContentDownloader downloader) throws NoExternalStorageException, IOException {
		// Polls every 300 ms while the connection manager reports busy.
		while (mContentManager.getConnectionManager(SyncService.this).isBusy()) {
			sleepNoException(300);
		}

		// A null result becomes an IOException, which the page loop treats as a failed page.
		Object ret = downloader.downloadContent(key, false, this);

		if (ret != null) {
			return ret;
		} else {
			throw new IOException();
		}
	}
	
	private void updateWifiInfo() throws NoExternalStorageException {
		mIsWifiAvailable = mContentManager.getConnectionManager(this).isOnWiFi();

		// Only a loss of Wi-Fi posts a notice; when Wi-Fi returns, the last notice stays until
		// progress replaces it.
		if (!mIsWifiAvailable) {
			updateSyncStatus(SYNC_PAUSED_WIFI);
		}
	}
	
	/**
	 * Polls every ten seconds. updateWifiInfo already posts the pause notice while Wi-Fi is
	 * missing; force posts it once more before each wait.
	 */
	private void sleepForWifi(boolean force) {
		while (!mIsWifiAvailable) {
			Log.d(TAG, "Waiting for wi-fi");
			if (force) updateSyncStatus(SYNC_PAUSED_WIFI);
			sleepNoException(10 * 1000); 
			try {
				updateWifiInfo();
			} catch (NoExternalStorageException e) {
				// A storage error while checking asks the service to stop.
				stopSelf();
			}
		}
	}
	
	/**
	 * Each of these waits polls every ten seconds and reposts its pause notice, which
	 * updateSyncStatus may suppress.
	 */
	private void sleepForCredentials() {
	    while (mContentManager.getCredentials() == null) {
	        Log.d(TAG, "Waiting for credentials");
	        updateSyncStatus(SYNC_PAUSED_CREDENTIALS);
	        sleepNoException(10 * 1000); 
	    }
	}
	
	private void sleepForDiskSpace() {
	    while (mContentManager.isDiskSpaceLow()) {
	        Log.d(TAG, "Waiting for disk space");
	        updateSyncStatus(SYNC_PAUSED_DISK_SPACE);
	        sleepNoException(10 * 1000); 
	    }
	}

	private void sleepForLocalStorageAvailablity() {
        while (mContentManager.isLocalStorageDisabled()) {
            Log.d(TAG, "Waiting for local storage");
            updateSyncStatus(SYNC_PAUSED_LOCAL_STORE_DISABLED);
            sleepNoException(10 * 1000);
        }
    }

	/**
	 * StringDecoder serializes each issue; the list is stored as one string replacing the previous
	 * value, and an empty list stores "". commit writes synchronously.
	 */
	private void writeSyncPreferenceListToDefaults(List<Issue> preferencesList, String key) {
		SharedPreferences sp = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		Iterator<Issue> i = preferencesList.iterator();
		String preference = "";
		while (i.hasNext()) {
		    Issue iss = i.next();
			String str = StringDecoder.stringFromIssue(iss) + PREFERENCES_ISSUE_AND_TITLE_SEPERATOR;
			preference += str;
		}
	    SharedPreferences.Editor e = sp.edit();
	    e.putString(key, preference);
	    e.commit();
	}
	
	private List<Issue> readSyncPreferenceListFromDefaults(String key) {
		List<Issue> ret = new LinkedList<Issue>();
		SharedPreferences sp = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		
		String rawDefault = sp.getString(key, "");
		// An empty stored string would otherwise split into one empty entry and decode a bogus
		// issue.
		if (rawDefault.equals("")) {
			// If there's no default, no use running the loop.
			return new LinkedList<Issue>();
		}
		
		String preferenceStrings[] = rawDefault.split(PREFERENCES_ISSUE_AND_TITLE_SEPERATOR);
		for (String str : preferenceStrings) {
		    int proto = 0;
			StringTokenizer st = new StringTokenizer(str, "\t");

		    // Entries beginning with "proto" carry a tag token and a version number, consumed
		    // before the title and issue tokens; other entries decode with version 0.
		    if (str.startsWith("proto")) {
		        st.nextToken();
		        proto = Integer.parseInt(st.nextToken());
		    }

			// The title is decoded first from the shared tokenizer, then the issue from the tokens
			// that remain.
			Issue i = StringDecoder.issueFromStringTokenizer(st, StringDecoder.titleFromStringTokenizer(st), proto);
			ret.add(i);
		}
		
		return ret;
	}
	
	/**
	 * An interrupt only ends the sleep early; the interrupt status is not restored, so callers
	 * just continue.
	 */
	private void sleepNoException(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		
		}
	}

	/**
	 * Timestamp shown on every notification, reset when a cycle with queued issues starts.
	 */
	private long mStartedWhen = System.currentTimeMillis();
	
	/**
	 * Last percentage posted, so the same value is not posted twice; -1 forces the next post.
	 */
	private int mLastProgress = -1;
	/**
	 * Shows the progress notification and, for an issue, sends the matching ISSUE_SYNC_UPDATE.
	 * DOWNLOADING and UNZIPPING need a non-null issue. Does nothing while a cancel is pending.
	 */
	private void notifyUserSyncProgress(LocalIssue issue, int type, int progress, int currentIssueIndex) {
		if (mUserRequestCancel) {
			return;
		}

		// A progress notice brings pause notices back after the user hid them.
		mHideStatusNotifications = false;
		
		// E.g. 3 queued and 1 waiting gives "Syncing 3 issues (1 issue pending)".
		String pending = (mIssuesWaiting.size() > 0) ? " ("+mIssuesWaiting.size()+" issue"+((mIssuesWaiting.size() > 1) ? "s" : "")+" pending)" : "";
		String contentTitle = "Syncing "+mIssuesToSync.size()+" issue"+((mIssuesToSync.size() > 1) ? "s" : "")+pending;
		String contentText = "";
		int max = 100;
		
		if (issue != null && progress == -1) {
		    // A progress of -1 becomes the share of pages stored: 10 of 40 pages gives 25.
		    progress = (int)((100f / issue.getIssue().getNumPages() * issue.getNumPagesDownloaded()));
		}
		if (progress > 100) {
		    progress = 100;
		}
		
		switch (type) {
		case STATUS_DOWNLOADING:
			contentText = "Downloading "+issue.getIssue().getTitle().getName()+", "+issue.getIssue().getName()+": "+progress+"%";
			break;
		case STATUS_UNZIPPING:
			contentText = "Unzipping "+issue.getIssue().getTitle().getName()+", "+issue.getIssue().getName()+": "+progress+"%";
			break;
		case STATUS_COMPLETE:
			contentTitle = "Issue sync complete.";
			max = 0;
		    break;
		}

		// Dismissing this notification broadcasts notification_cancelled, which returns as a
		// cancel request.
		Intent intent = new Intent(SyncService.this, syncBroadcastReceiver.getClass());
		intent.setAction("notification_cancelled");
		PendingIntent intentCallback;
		// FLAG_IMMUTABLE exists from API 23 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			intentCallback = PendingIntent.getBroadcast(SyncService.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else {
			intentCallback = PendingIntent.getBroadcast(SyncService.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		}

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notificationCompat = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setProgress(max, progress, false)
                .setOnlyAlertOnce(false)
                .setDeleteIntent(intentCallback)
                .setWhen(mStartedWhen)
                .build();

        mNotificationManager.notify(SYNC_STATUS_NOTIFICATION_ID, notificationCompat);

		if (issue != null) {
		    broadcastIssueSyncUpdate(issue.getIssue(), type, progress);
		}
	}
	
	/**
	 * Tells listeners the sync state changed, without details.
	 */
	private void broadcastSyncUpdate() {
    	Intent msg = new Intent();
        msg.setAction("SYNC_UPDATE");
        sendBroadcast(msg);		
	}

	private void broadcastIssueSyncUpdate(Issue iss, int type, int progress) {
		// An unmapped type leaves OPERATION_ID empty.
		String operation = "";

        Intent msg = new Intent();
		msg.setAction("ISSUE_SYNC_UPDATE");
		String issueIdentifier = String.valueOf(iss.getSiteId());
		msg.putExtra("ISSUE_ID", issueIdentifier);
		msg.putExtra("PROGRESS", progress);
		
		switch (type) { 
		case STATUS_DOWNLOADING:
			operation = "DOWNLOADING";
			break;
		case STATUS_UNZIPPING:
			operation = "UNZIPPING";
			break;
        case STATUS_COMPLETE:
            operation = "COMPLETE";
		    break;		
        case STATUS_UNSYNCED:
            operation = "UNSYNCED";
            break;
        case STATUS_QUEUED:
            operation = "QUEUED";
            break;
        }
		
		msg.putExtra("OPERATION_ID", operation);
		
		Log.d(TAG, "Broadcasting issue sync update for "+iss.getName());
    	sendBroadcast(msg);
	}
	
	private void updateSyncStatus(int syncStatus) {
		// With no queue the status notification is cleared; with an empty queue nothing is shown,
		// so pauses before work is queued stay silent.
		if (mIssuesToSync == null) {
		     NotificationManager mNotificationManager =
		                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			mNotificationManager.cancel(SYNC_STATUS_NOTIFICATION_ID);
			return;
		} else if (mIssuesToSync.size() == 0) {
			return;
		}

		// Unpacking reads only local files, so a Wi-Fi loss then is not shown as a pause.
		if (syncStatus == SYNC_PAUSED_WIFI && mUnzipping) {
			return;
		}
		if (mUserRequestCancel) {
			return;
		}
        if (mHideStatusNotifications) {
            return;
        }

		NotificationManager mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String contentTitle = getString(R.string.sync_paused);
        String contentText = "";

        switch (syncStatus) {
            case SYNC_PAUSED_WIFI:
				contentText = getString(R.string.sync_awaiting_wifi);
                break;
            case SYNC_PAUSED_LOCAL_STORE_DISABLED:
                contentText = getString(R.string.sync_local_store_disabled);
                break;
            case SYNC_PAUSED_CREDENTIALS:
                contentText = getString(R.string.sync_check_user);
                break;
            case SYNC_PAUSED_DISK_SPACE:
                contentText = getString(R.string.sync_low_disk_space);
                break;
        }

        // Dismissing a pause notice broadcasts notification_hidden, which becomes a hide request.
        Intent intent = new Intent(SyncService.this, syncBroadcastReceiver.getClass());
        intent.setAction("notification_hidden");
        PendingIntent intentCallback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intentCallback = PendingIntent.getBroadcast(SyncService.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            intentCallback = PendingIntent.getBroadcast(SyncService.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

		Notification notificationCompat = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setOnlyAlertOnce(true)
                .setDeleteIntent(intentCallback)
                .setWhen(mStartedWhen)
                .build();
		
		mNotificationManager.notify(SYNC_STATUS_NOTIFICATION_ID, notificationCompat);
	}
	
	/**
	 * Registers once per install: the flag is stored only after a successful reply, so failures
	 * retry on the next performSync. Needs credentials, which sleepForCredentials ensures first.
	 */
	private synchronized void ensureInstallationRegistered() {
	    SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
	    boolean reg = preferences.getBoolean(PREFERENCES_KEY_INSTALLATION_REGISTERED, false);
	    
	    if (!reg) {
	        Credentials creds = mContentManager.getCredentials();
	        String url = Config.getServerUrl() + "cortado?appaction=registerInstallation.";
	        url += creds.getCurrentDeviceHash() + ".";
	        url += creds.getAppIdentifier() + ".";
	        url += creds.getCurrentDeviceClass() + ".&proto=";
	        url += "29";

			try {
				OkHttpClient client = new OkHttpClient();

				Request request = new Request.Builder()
						.url(url)
						.build();

				Response response = client.newCall(request).execute();

	            if (response.isSuccessful()) {
	                SharedPreferences.Editor e = preferences.edit();
	                e.putBoolean(PREFERENCES_KEY_INSTALLATION_REGISTERED, true);
	                e.commit();
	            }
	            response.body().close();
			} catch (IOException e) {
			}
	    }	    
	}
}
