package com.fenlarex.android;

import android.content.Context;

import com.fenlarex.android.androidpaper.AndroidPaperApplication;

/**
 * Per-app values, read from the app's resources. The server address can be overridden with the
 * system property "paper.server".
 */
public class Config {

    public static String getServerUrl() {
        String url = System.getProperty("paper.server");
        if (url == null || url.isEmpty()) {
            url = getString(AndroidPaperApplication.getPaperContext(), "server_url");
        }
        return url.endsWith("/") ? url : url + "/";
    }

    public static String getAppName(Context context) {
        return getString(context, "app_identifier");
    }

    public static String getAppTitle(Context context) {
        return getString(context, "app_title");
    }

    public static boolean isShowTitleList(Context context) {
        return getBoolean(context, "show_title_list");
    }

    public static boolean isShowSignIn(Context context) {
        return getBoolean(context, "show_sign_in");
    }

    public static String[] getSubscriptionSkus(Context context) {
        return context.getResources().getStringArray(Utils.getResourceId("array", "subscription_skus", context));
    }

    private static String getString(Context context, String name) {
        return context.getString(Utils.getResourceId(Utils.RESOURCE_TYPE_STRING, name, context));
    }

    private static boolean getBoolean(Context context, String name) {
        return context.getResources().getBoolean(Utils.getResourceId("bool", name, context));
    }
}
