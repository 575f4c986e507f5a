package com.fenlarex.android.services.contentmanager;

public class AccountInfo {
    private final boolean mDeletable;
    private final boolean mGooglePlaySub;

    public AccountInfo(boolean deletable, boolean googlePlaySub) {
        mDeletable = deletable;
        mGooglePlaySub = googlePlaySub;
    }

    public boolean isDeletable() {
        return mDeletable;
    }

    /**
     * True when the account's subscription was bought in the app store.
     */
    public boolean hasGooglePlaySub() {
        return mGooglePlaySub;
    }
}
