package com.fenlarex.android.services.contentmanager.impl;

/**
 * External storage is missing or read-only, so the local store can't be used.
 */
public class NoExternalStorageException extends Exception {
    public NoExternalStorageException(String message) {
        super(message);
    }
}
