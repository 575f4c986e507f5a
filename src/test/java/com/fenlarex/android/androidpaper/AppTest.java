/*
 * Sets up the device and server state that every Robolectric test here relies on. Before each test
 * it starts the shared stub content server once per JVM and points the app at it through the
 * "paper.server" system property. It also mounts external storage, registers free space there and
 * reports an active Wi-Fi network. After each test it stops the sync thread, resets billing and
 * nulls static singleton fields by reflection, so the next test builds fresh ones, then flags the
 * application as a new process. Subclasses use bindSyncService to get the service, setOnline to
 * switch connectivity and waitFor to pump the main looper while background threads finish.
 */
package com.fenlarex.android.androidpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;


import com.android.billingclient.api.BillingTestAccess;
import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.services.ReceiverManager;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.impl.CredentialsManager;
import com.fenlarex.android.services.contentmanager.impl.SyncService;
import com.fenlarex.stubs.server.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * The host's part for every test: the stub content server, and the device state Robolectric
 * lacks (storage mounted, Wi-Fi, free space). Process-wide singletons are cleared after each test,
 * as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Static, so the server started in the first test is reused by every later test in the same
     * JVM; nothing here stops it.
     */
    protected static ContentServer server;
    protected Application app;
    /**
     * Set by bindSyncService and read by endSyncThread; it stays null in tests that never bind the
     * service, and nothing resets it after a test.
     */
    protected ServiceController<SyncService> syncController;

    @Before
    public void setUpDevice() throws Exception {
        // Lazy start: only the first setUpDevice call in the JVM starts the server.
        if (server == null) {
            server = ContentServer.startDefault();
        }
        // Set again in every test because a test may point the property elsewhere, as BrowseTest
        // does with a closed port.
        System.setProperty("paper.server", server.baseUrl());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // The same 100000 is given for total, free and available blocks at the app's external
        // files directory, so a free-space check there sees an empty volume.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100000, 100000, 100000);
        setOnline(true);
    }

    @After
    public void clearProcess() throws Exception {
        // The sync thread is stopped before the singletons it may still be using are nulled.
        endSyncThread();
        BillingTestAccess.reset();
        clear(ContentManagerFactory.class, "sContentManager");
        clear(SettingsFile.class, "sInstance");
        clear(CredentialsManager.class, "sInstance");
        clear(ReceiverManager.class, "sInstance");
        clear(AndroidPaperApplication.class, "mPicasso");
        // Matches the nulled singletons, so application code in the next test behaves as on a
        // fresh start.
        AndroidPaperApplication.setIsNewProcess(true);
    }

    /**
     * The sync thread outlives the service object, so it is ended before the next test's store.
     */
    protected void endSyncThread() throws InterruptedException {
        if (syncController != null) {
            // Sends a second start command straight to the bound instance, with a null intent and
            // start id 2; bindSyncService uses start id 1.
            syncController.get().onStartCommand(null, 0, 2);
        }
        // The thread is found by its name because no reference to it is held here; every thread
        // named "Sync Thread" is interrupted and joined.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Sync Thread")) {
                thread.interrupt();
                // Waits at most 15 seconds for each thread; one still alive after that is left
                // running and no error is raised.
                thread.join(15000);
            }
        }
    }

    /**
     * getDeclaredField only finds fields declared on that exact class, and set with a null target
     * works only for a static field, so a wrong name or an instance field makes the teardown
     * throw.
     */
    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * false removes the active network entirely, so the app sees no connection at all rather than
     * a mobile one.
     */
    protected void setOnline(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(wifi ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Creates and binds the SyncService as the system would for the app's startService and
     * bindService; with start, its sync thread runs too.
     */
    protected SyncService bindSyncService(boolean start) {
        // create() runs onCreate; the controller is kept so endSyncThread can reach this same
        // instance.
        syncController = Robolectric.buildService(SyncService.class).create();
        Intent intent = new Intent(app, SyncService.class);
        // Any bindService call for this component now receives the binder from this instance's
        // onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class),
                syncController.get().onBind(intent));
        if (start) {
            syncController.startCommand(0, 1);
        }
        return syncController.get();
    }

    /**
     * Runs the main looper until the condition holds, while background threads do their work.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The 20-second deadline is checked once per pass, so a condition that never holds fails
        // with "timed out" instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs tasks that background threads posted to the main thread, so UI callbacks can
            // make the condition true; the 20 ms sleep gives those threads time to work.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle after success, so tasks queued in the same pass have run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
