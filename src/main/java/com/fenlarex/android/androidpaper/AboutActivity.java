/*
 * Shows the about screen and drives account deletion. onCreate fills in the registration and
 * version text, wires a feedback button, and asks the shared content manager for account info with
 * this activity as the consumer. When handleContent reports a deletable account, it reveals a
 * delete button that opens a confirmation dialog. Confirming calls deleteAccount, which sends a
 * second request to its own consumer. On success that consumer clears stored credentials and the
 * page spec and restarts at the titles list; on failure it shows an error dialog.
 */
package com.fenlarex.android.androidpaper;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.fenlarex.android.Config;
import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.Utils;
import com.fenlarex.android.services.contentmanager.AccountInfo;
import com.fenlarex.android.services.contentmanager.AccountInfoKey;
import com.fenlarex.android.services.contentmanager.ContentConsumer;
import com.fenlarex.android.services.contentmanager.ContentKey;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.DeleteAccountKey;
import com.fenlarex.android.services.contentmanager.impl.CredentialsManager;
import com.fenlarex.android.services.contentmanager.impl.ServicesActivity;

public class AboutActivity extends ServicesActivity implements ContentConsumer {
    private static String TAG = "com.fenlarex.android.androidpaper.AboutActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays "N/A" when there are no inherited credentials, or when the username is null or
        // comes out empty after trimming.
        String registrationId = "N/A";

        if (mCredentials != null) {
            String trimmedName = mCredentials.getUsername();
            if (trimmedName == null) {
                trimmedName = "";
            } else {
                // Utils.trimmedUsername keeps only the last dot-separated part of a name that has
                // its special prefix, so a three-part prefixed name shows just its third part;
                // other names pass through unchanged.
                trimmedName = Utils.trimmedUsername(trimmedName);
            }

            if (!trimmedName.equals("")) {
                registrationId = trimmedName;
            }
        }

        final String appTitle = Config.getAppTitle(getApplicationContext());

        final String registrationString = getString(R.string.registration, registrationId);

        // Must come before the findViewById calls below and before any content arrives in
        // handleContent, because those look up views in this layout.
        setContentView(R.layout.about);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayShowHomeEnabled(false);
            // Turns on the up arrow; onOptionsItemSelected handles its android.R.id.home click by
            // finishing.
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setTitle(getString(R.string.menu_about));
        }

        TextView reg = findViewById(R.id.textview_registration);
        reg.setText(registrationString);

        try {
            // The version name comes from the installed package. If the lookup throws
            // NameNotFoundException, only a warning is logged and the version view keeps whatever
            // the layout gave it.
            String versionString = getString(R.string.about_version, getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            TextView versionTextView = findViewById(R.id.about_version);
            versionTextView.setText(versionString);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Failed to obtain app version name");
        }

        // send email feedback
        final Button email = findViewById(R.id.feedback_button);
        // The listener captures the final registrationString and appTitle, so the feedback message
        // uses the values computed when the screen was created.
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                        "support@publisher.example"});
                // The message body pairs the registration line with the app title.
                intent.putExtra(Intent.EXTRA_TEXT, registrationString + " (" + appTitle + ")");
                // createChooser makes the user pick the mail or sharing app each time; the chooser
                // title is empty.
                startActivity(Intent.createChooser(intent, ""));
            }
        });

        // fetch deletable status
        ContentManagerFactory.getContentManager().requestContent(new AccountInfoKey(), this, false, this);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void handleContent(Object content, ContentKey contentKey) {
        // The cast is sound because only the AccountInfoKey request names this activity as
        // consumer; deleteAccount routes its Boolean result to a separate consumer.
        final AccountInfo accountInfo = (AccountInfo) content;
        // The button is shown and wired only here, so accounts that cannot be deleted never get a
        // delete option.
        if (accountInfo.isDeletable()) {
            Button deleteAccountButton = findViewById(R.id.delete_account_button);
            deleteAccountButton.setVisibility(View.VISIBLE);
            deleteAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AboutActivity.this);

                    // The confirmation text switches to the subscription variant when
                    // hasGooglePlaySub() is true.
                    dialogBuilder.setTitle(R.string.delete_account)
                            .setMessage(accountInfo.hasGooglePlaySub() ? R.string.delete_account_confirmation_subscription : R.string.delete_account_confirmation)
                            .setCancelable(true)
                            .setPositiveButton(R.string.delete_account,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Deletion starts only from this positive button; the
                                            // neutral button and cancelling leave the account
                                            // untouched.
                                            deleteAccount();
                                        }
                                    })
                            .setNeutralButton(R.string.cancel_text,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Do nothing
                                        }
                                    }
                            );
                    AlertDialog deleteAccountAlert = dialogBuilder.create();
                    deleteAccountAlert.show();
                }
            });
        }
    }

    /**
     * If account info cannot be fetched, no delete button is revealed.
     */
    @Override
    public void contentUnavailableForKey(ContentKey contentKey, boolean backgroundRefresh) {
        // ignore
    }

    private void deleteAccount() {
        Log.w(TAG, "About to request account deletion.");

        // A dedicated consumer handles the deletion result, so its Boolean never reaches this
        // activity's handleContent and its AccountInfo cast.
        ContentManagerFactory.getContentManager().requestContent(new DeleteAccountKey(), new ContentConsumer() {
            @Override
            public void handleContent(Object content, ContentKey contentKey) {
                // Unboxes the Boolean result: true means deleted, false means failure.
                if ((Boolean) content) {
                    handleSuccess();
                } else {
                    handleFailure();
                }
            }

            @Override
            public void contentUnavailableForKey(ContentKey contentKey, boolean backgroundRefresh) {
                // An unavailable result counts as a failure and shows the same dialog as a false
                // result.
                handleFailure();
            }

            private void handleFailure() {
                Log.w(TAG, "Failed to delete account.");
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AboutActivity.this);

                dialogBuilder.setTitle(R.string.delete_account_failed)
                        .setMessage(R.string.contact_support)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Do nothing.
                                    }
                                }
                        );
                AlertDialog deleteFailedAlert = dialogBuilder.create();
                deleteFailedAlert.show();
            }

            private void handleSuccess() {
                Log.i(TAG, "Deleted account.");
                // After deletion the stored credentials and page spec are cleared, so the app no
                // longer holds the deleted account's login or its selected content.
                CredentialsManager.getInstance(AboutActivity.this).clearCredentials();
                SettingsFile.getInstance(AboutActivity.this).setPageSpec(null);

                Intent titlesList = new Intent(AboutActivity.this, TitlesListActivity.class);

                // Clear the activity stack
                titlesList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // With CLEAR_TOP, any activities above an existing TitlesListActivity in the stack
                // are removed. NEW_TASK allows the start from this anonymous consumer's context.
                titlesList.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(titlesList);

                // Closes the about screen so Back cannot return to an account that no longer
                // exists.
                finish();
            }
        }, false, this);
    }
}
