/*
 * Sets up process-wide state and exposes it through static accessors. onCreate builds Credentials
 * from SettingsFile and gives them to the shared content manager. It also creates one Picasso
 * instance with a LocalStoreRequestHandler, measures a clamped maximum texture size, stores the
 * application context, tries to open the LocalStore and creates the database helper. Most static
 * helpers read these fields, so they rely on onCreate having run. getLocalStore and
 * getDBHelperInstance create their object again when it is null.
 */
package com.fenlarex.android.androidpaper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.fenlarex.android.Config;
import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.androidpaper.db.ExactlyDatabaseHelper;
import com.fenlarex.android.services.LocalStoreRequestHandler;
import com.fenlarex.android.services.contentmanager.ContentManager;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.Credentials;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.impl.LocalStore;
import com.fenlarex.android.services.contentmanager.impl.NoExternalStorageException;
import com.squareup.picasso.Picasso;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class AndroidPaperApplication extends Application {
    protected static Context mContext;
    /**
     * Starts true for each new process; setIsNewProcess lets callers clear it once they have
     * handled startup.
     */
    protected static boolean mIsNewProcess = true;
    protected static int mMaxTextureSize;
    protected static Picasso mPicasso;
    private static LocalStore mLocalStore;
    private static ExactlyDatabaseHelper mDbHelper;

    @Override
    public void onCreate() {
        super.onCreate();

        // Instantiate singleton content manager
        ContentManager contentManager = ContentManagerFactory.getContentManager();
        // Save credentials
        SettingsFile settingsFile = SettingsFile.getInstance(this);
        Credentials credentials = new Credentials(
                settingsFile.getUsername(),
                settingsFile.getPassword(),
                settingsFile.isFreeContent(),
                Config.getAppName(this), this);
        contentManager.setCredentials(credentials);

        // Built at most once per process because the field is static.
        if (mPicasso == null) {
            mPicasso = new Picasso.Builder(this).addRequestHandler(new LocalStoreRequestHandler()).build();
        }

        // if 0, something went wrong - provide safe default
        mMaxTextureSize = getMaximumTextureSize();
        // Turns the raw EGL value into a usable size: 0 becomes 2048, 8192 is capped to 4096, and
        // 3000 stays 3000.
        mMaxTextureSize = mMaxTextureSize == 0 ? 2048 : mMaxTextureSize;
        // cap at 4096
        mMaxTextureSize = mMaxTextureSize > 4096 ? 4096 : mMaxTextureSize;

        mContext = getApplicationContext();
        try {
            mLocalStore = new LocalStore(mContext);
        } catch (NoExternalStorageException e) {
            // A missing external store leaves the field null instead of failing startup;
            // getLocalStore then retries on demand.
            mLocalStore = null;
        }
        mDbHelper = new ExactlyDatabaseHelper(this);
    }

    /**
     * Retries construction while the store is null and rethrows NoExternalStorageException if it
     * still cannot be opened, leaving the field null for the next attempt.
     */
    public static LocalStore getLocalStore() throws NoExternalStorageException {
        if (mLocalStore == null)
            mLocalStore = new LocalStore(mContext);

        return mLocalStore;
    }

    public static Context getPaperContext() {
        return mContext;
    }

    static boolean isNewProcess() {
        return mIsNewProcess;
    }

    public static void setIsNewProcess(boolean isNewProcess) {
        mIsNewProcess = isNewProcess;
    }

    public static Picasso getPicassoInstance() {
        return mPicasso;
    }

    public static PageSpec getPageSpec(final Context context) {
        SettingsFile settings = SettingsFile.getInstance(context);
        return settings.getPageSpec();
    }


    public static void checkFirstRun(final Activity a) {
        if (Config.isShowSignIn(a) && isFirstLaunch(a)) {
            Intent intent = new Intent(a, SettingsActivity.class);
            // Opens SettingsActivity for a result, using the shared REQUEST_STORAGE_PERMISSION
            // request code from BaseActivity.
            a.startActivityForResult(intent, BaseActivity.REQUEST_STORAGE_PERMISSION);
        }
    }

    public static boolean isFirstLaunch(final Activity a) {
        return false;
    }

    public static void hideKeyboard(final Activity a) {
        InputMethodManager imm = (InputMethodManager) a.getSystemService(INPUT_METHOD_SERVICE);
        // Uses the window token of the activity's content root, so the activity must already have
        // a content view.
        imm.hideSoftInputFromWindow(a.findViewById(android.R.id.content).getWindowToken(), 0);
    }

    public static void showKeyboard(final Activity a) {
        InputMethodManager imm = (InputMethodManager) a.getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(a.findViewById(android.R.id.content), InputMethodManager.SHOW_IMPLICIT);
    }

    public static Point getScreenDimensions() {
        // Depends on mContext, which is set in onCreate; the result is the default display's size
        // in pixels.
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * @return maximum texture size
     */
    public static int getMaxTextureSize() {
        return mMaxTextureSize;
    }

    /**
     * Get maximum texture size of the OpenGL ES
     *
     * @return maximum texture size
     */
    private static int getMaximumTextureSize() {
        // Opens the default EGL display for this query only; eglTerminate at the end releases it.
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int[] vers = new int[2];
        egl.eglInitialize(dpy, vers);

        int[] numConfig = new int[1];

        // query number of available configurations
        egl.eglGetConfigs(dpy, null, 0, numConfig);

        EGLConfig[] allConfigs = new EGLConfig[numConfig[0]];

        egl.eglGetConfigs(dpy, allConfigs, numConfig[0], numConfig);

        int[] value = new int[1];
        int all_support = 0;
        for (int i = 0; i < numConfig[0]; i++) {
            // Takes the largest EGL_MAX_PBUFFER_WIDTH across all configs. With no configs it
            // returns 0, which onCreate replaces with 2048.
            egl.eglGetConfigAttrib(dpy, allConfigs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, value);

            if (all_support < value[0]) {
                all_support = value[0];
            }
        }

        egl.eglTerminate(dpy);
        return all_support;
    }

    public static SQLiteOpenHelper getDBHelperInstance() {
        if (mDbHelper == null) {
            // Lazily creates the helper from the stored application context if onCreate's instance
            // is missing.
            mDbHelper = new ExactlyDatabaseHelper(AndroidPaperApplication.getPaperContext());
        }
        return mDbHelper;
    }

    public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    public static float convertDpToPixel(float dp){
        Resources resources = mContext.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by densityDpi relative to 160, so 16 dp at 480 dpi gives 48 px.
        return dp * (metrics.densityDpi / 160f);
    }
}
