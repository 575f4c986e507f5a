package com.fenlarex.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

/**
 * The user's saved settings: account, free-content choice, first launch and the page last read.
 */
public class SettingsFile {
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String FREE_CONTENT = "freeContent";
    private static final String FIRST_LAUNCH = "firstLaunch";
    private static final String PAGE_SPEC = "pageSpec";

    private static SettingsFile sInstance;
    private final SharedPreferences mPreferences;

    private SettingsFile(Context context) {
        mPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static synchronized SettingsFile getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SettingsFile(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Empty, never null, when nobody signed in.
     */
    public String getUsername() {
        return mPreferences.getString(USERNAME, "");
    }

    public void setUsername(String username) {
        mPreferences.edit().putString(USERNAME, username).apply();
    }

    public String getPassword() {
        return mPreferences.getString(PASSWORD, "");
    }

    public void setPassword(String password) {
        mPreferences.edit().putString(PASSWORD, password).apply();
    }

    public boolean isFreeContent() {
        return mPreferences.getBoolean(FREE_CONTENT, false);
    }

    public void setFreeContent(boolean freeContent) {
        mPreferences.edit().putBoolean(FREE_CONTENT, freeContent).apply();
    }

    public void setFirstLaunch(boolean firstLaunch) {
        mPreferences.edit().putBoolean(FIRST_LAUNCH, firstLaunch).apply();
    }

    /**
     * The page number, a tab, then the persisted issue; null when none is saved.
     */
    public PageSpec getPageSpec() {
        String saved = mPreferences.getString(PAGE_SPEC, null);
        if (saved == null) {
            return null;
        }
        String[] parts = saved.split("\t", 2);
        return new PageSpec(Integer.parseInt(parts[0]), Issue.fromPersistedString(parts[1]));
    }

    public void setPageSpec(PageSpec pageSpec) {
        String saved = pageSpec == null ? null
                : pageSpec.getPageNumber() + "\t" + StringDecoder.stringFromIssue(pageSpec.getIssue());
        mPreferences.edit().putString(PAGE_SPEC, saved).apply();
    }
}
