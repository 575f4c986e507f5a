package com.fenlarex.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {
    public static final String RESOURCE_TYPE_DRAWABLE = "drawable";
    public static final String RESOURCE_TYPE_ID = "id";
    public static final String RESOURCE_TYPE_LAYOUT = "layout";
    public static final String RESOURCE_TYPE_STRING = "string";

    public static final String RESOURCE_TYPE_STYLE = "style";

    /**
     * Check network connection
     *
     * @param ctx The application context, can be got by calling getContext()
     * @return true if there is an active network connection
     */
    public static boolean isOnline(Context ctx) {
        ConnectivityManager connectivityMgr = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Offline if there is no connectivity service or no active network.
        if ((connectivityMgr == null)
                || (connectivityMgr.getActiveNetworkInfo() == null)) {
            return false;
        }

        // Make sure that there is an active network and we're either
        // connected or connecting
        NetworkInfo activeNetwork = connectivityMgr.getActiveNetworkInfo();
        if (activeNetwork == null)
            return false;
        else
            return activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Display an alert dialog
     *
     * @param message Dialog message
     * @param builder Dialog builder
     */
    public static void displayDialog(String message, AlertDialog.Builder builder) {
        // The builder passed in is changed and then shown. OK only cancels the dialog, and because
        // it is cancelable, Back also dismisses it.
        builder.setMessage(message)
                .setCancelable(true).setNeutralButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                                        @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * Get resource ID by its type and name
     *
     * @param resType Resource Type (mentioned above)
     * @param resName Resource Name
     * @param ctx     The application context
     * @return Resource ID
     */
    public static int getResourceId(String resType, String resName, Context ctx) {
        // resType should be one of the RESOURCE_TYPE constants. getIdentifier returns 0 when no
        // such resource exists.
        return ctx.getResources().getIdentifier(resName, resType,
                ctx.getPackageName());
    }

    /**
     * Only names starting with the checked prefix change, and they keep the text after the last
     * dot, so "p.x.y" becomes "y". split drops trailing empty strings, so a trailing dot is
     * ignored and the prefix alone comes back unchanged. A null username throws.
     */
    public static String trimmedUsername(String username) {
        if (username.startsWith("amazon.")) {
            String[] components = username.split("\\.");
            username = components[components.length - 1];
        }
        return username;
    }
}
