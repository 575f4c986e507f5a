package com.fenlarex.android.view;

/**
 * A widget that listens for broadcasts until it is reset.
 */
public interface IResettableReceiver {
    void resetReceiver();
}
