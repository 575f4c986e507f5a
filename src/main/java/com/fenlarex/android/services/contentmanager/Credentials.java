/*
 * Holds the values that ContentKey.url adds to every request. The constructor also derives a
 * device hash and a device class from the context, so it needs a Context with resources and a
 * content resolver.
 */
package com.fenlarex.android.services.contentmanager;

import android.content.Context;
import android.provider.Settings;

import com.fenlarex.android.androidpaper.R;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Who asks the server: the account (empty for anonymous use), whether free content is wanted, the
 * app and the device.
 */
public class Credentials {
    private final String mUsername;
    private final String mPassword;
    private final boolean mFreeContent;
    private final String mAppIdentifier;
    private final String mDeviceHash;
    private final String mDeviceClass;

    public Credentials(String username, String password, boolean freeContent, String appIdentifier, Context context) {
        mUsername = username;
        mPassword = password;
        mFreeContent = freeContent;
        mAppIdentifier = appIdentifier;
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // When ANDROID_ID is null, the package name is hashed instead, so the hash is never
        // computed from null.
        mDeviceHash = sha1(androidId == null ? context.getPackageName() : androidId);
        // The class comes from the R.bool.isTablet resource, so the resource qualifiers decide
        // between "tablet" and "phone".
        mDeviceClass = context.getResources().getBoolean(R.bool.isTablet) ? "tablet" : "phone";
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public boolean isFreeContent() {
        return mFreeContent;
    }

    public String getAppIdentifier() {
        return mAppIdentifier;
    }

    public String getCurrentDeviceHash() {
        return mDeviceHash;
    }

    public String getCurrentDeviceClass() {
        return mDeviceClass;
    }

    private static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            // BigInteger drops leading zero bytes, so %040x pads the hex back to the full 40
            // digits of a 20-byte SHA-1. A digest starting with 0x00 would otherwise give 38
            // digits.
            return String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this wraps a checked exception that is
            // not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
