/*
 * Lets the user sign in with a username and password, continue with free content, or sign out, and
 * shows the signed-in or signed-out half of the settings layout. onCreate reads the signed-in
 * state from the stored username, and setupView wires the listeners for that state. handleLogin
 * sorts the entered text into free content, a missing-password warning, a plain close, or a login
 * attempt through CredentialsManager. The activity reacts to LOGIN_SUCCESS and LOGIN_FAILED
 * broadcasts, registered only between onResume and onPause. On success, or when a signed-in user
 * switches to free content, SettingsThread looks up the latest issue and relaunches the titles
 * list from the top.
 */
package com.fenlarex.android.androidpaper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.Utils;
import com.fenlarex.android.services.contentmanager.ContentManager;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.Credentials;
import com.fenlarex.android.services.contentmanager.impl.CredentialsManager;
import com.fenlarex.android.services.contentmanager.impl.PurchaseService;
import com.fenlarex.android.services.contentmanager.impl.ServicesActivity;

import java.util.List;

public class SettingsActivity extends ServicesActivity
{
    SettingsFile mSettingsFile;
    ContentManager mContentManager;
    CredentialsManager mCredentialsManager;

    @InjectView(R.id.settings_login_username_id) EditText mUsername;
    @InjectView(R.id.settings_login_password_id) EditText mPassword;
    @InjectView(R.id.settings_login_id) Button mLogin;
    @InjectView(R.id.settings_logout) Button mLogout;
    @InjectView(R.id.logged_in) View mLoggedIn;
    @InjectView(R.id.logged_out) View mLoggedOut;
    @InjectView(R.id.manage_subscriptions_btn) View manageSubButton;
    @InjectView(R.id.skip_login) View mSkipLogin;
    @InjectView(R.id.settings_skip) Button mSkip;
    @InjectView(R.id.logged_in_as) TextView mLoggedInAs;

    private final String TAG = SettingsActivity.class.getName();

    ProgressDialog mProgressDialog;
    /**
     * Set once in onCreate. It decides which half of the layout setupView shows, and whether
     * choosing free content needs SettingsThread.
     */
    Boolean mIsSignedIn;
    /**
     * The two %s slots are filled in order, first with the sku and then with the package name, in
     * manageSubButton's click listener.
     */
    public static final String PLAY_STORE_SUBSCRIPTION_DEEPLINK_URL = "https://play.google.com/store/account/subscriptions?sku=%s&package=%s";

    public static SettingsActivity settingsActivity;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mSettingsFile = SettingsFile.getInstance(getApplicationContext());
        mContentManager = ContentManagerFactory.getContentManager();
        mCredentialsManager = CredentialsManager.getInstance(this);

        // A non-empty stored username counts as signed in. This assumes getUsername returns a
        // string, not null.
        mIsSignedIn = !mSettingsFile.getUsername().isEmpty();

        ActionBar ab = getSupportActionBar();

        // Up navigation is offered only after the first launch. On first launch, pressing back
        // signs out instead (see onBackPressed).
        if (!AndroidPaperApplication.isFirstLaunch(this)) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        ab.setTitle(getString(R.string.menu_settings));
        setupView();
    }

    @Override
    protected void onPurchaseServiceAvailable(PurchaseService service) {
        super.onPurchaseServiceAvailable(service);

        // The history list, which may be null, is passed straight to
        // setManageSubscriptionVisibility.
        service.checkAsync(new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                setManageSubscriptionVisibility(purchaseHistoryRecordList);
            }
        });
    }

    /**
     * A null list and an empty list both hide the button. Only a history with at least one record
     * shows it.
     */
    private void setManageSubscriptionVisibility(List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
        if (purchaseHistoryRecordList == null) {
            manageSubButton.setVisibility(View.GONE); // TODO: Handle error.
            return;
        }

        if (purchaseHistoryRecordList.isEmpty()) {
            manageSubButton.setVisibility(View.GONE);
        } else {
            manageSubButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The receiver is registered on each resume and unregistered on each pause, so the login
        // broadcasts reach this screen only while it is resumed.
        registerCredentialsReceivers();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (credentialsReceiver != null) {
            unregisterReceiver(credentialsReceiver);
        }

        // A signing-in or signing-out dialog still showing is closed when the screen pauses, even
        // if SettingsThread has not finished yet.
        dismissProgressDialog();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // On first launch, backing out counts as choosing free content. logout blanks both fields,
        // and handleLogin treats blank fields as the free-content path.
        if (AndroidPaperApplication.isFirstLaunch(this)) {
            logout();
        }
    }

    @Override
    public void finish()
    {
        super.finish();
        // The static reference is cleared whichever path finishes the activity, whether Up, a
        // result, or SettingsThread.
        settingsActivity = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A RESULT_OK from an activity started from here is handed on to this screen's caller, and
        // the screen closes. Any other result leaves it open.
        if (resultCode == Activity.RESULT_OK)
        {
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void handleLogin()
    {
        AndroidPaperApplication.hideKeyboard(this);

        // First-launch mode is ended before the inputs are checked. It is therefore ended even
        // when the attempt stops at the password warning.
        mSettingsFile.setFirstLaunch(false);

        Credentials credentials = mContentManager.getCredentials();
        // Both inputs are trimmed, so a field holding only spaces counts as empty.
        String username = mUsername.getText().toString().trim();
        String password = mPassword.getText().toString().trim();

        // -- No username && password means Free Content
        if (username.isEmpty() && password.isEmpty())
        {
            // Example: with both fields blank while signed in, this sets free content, clears the
            // credentials, shows the signing-out dialog and lets SettingsThread fetch the latest
            // issue. With both fields blank while signed out, the screen just closes.
            mSettingsFile.setFreeContent(true);
            mCredentialsManager.clearCredentials();

            // -- Need to query for the latest content after accepting free content
            if (mIsSignedIn)
            {
                showProgressDialog(R.string.signing_out);
                (new SettingsThread()).start();
            }
            // -- finish activity
            else
            {
                finish();
            }
        }
        else if (password.isEmpty())
        {
            // Reached with a username but no password. The warning is shown and the screen stays
            // open for another try.
            Toast.makeText(this, getString(R.string.warn_password, this), Toast.LENGTH_SHORT).show();
        }
        else if ((mIsSignedIn) && (credentials != null) && (credentials.getUsername().equals(username)))
        {
            // Reached when already signed in and the content manager's credentials have the same
            // username. The password is not compared, and the screen just closes.
            finish();
        }
        else
        {
            // The login uses the current free-content flag. The dialog stays up until a
            // LOGIN_FAILED broadcast, onPause, or SettingsThread dismisses it.
            showProgressDialog(R.string.signing_in);
            mCredentialsManager.attemptLogin(username, password, mSettingsFile.isFreeContent());
        }
    }

    /**
     * Signing out reuses handleLogin's blank-fields branch, so it is the same action as choosing
     * free content.
     */
    private void logout()
    {
        mUsername.setText("");
        mPassword.setText("");
        handleLogin();
    }

    private void registerCredentialsReceivers()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("LOGIN_SUCCESS");
        intentFilter.addAction("LOGIN_FAILED");
        // With RECEIVER_NOT_EXPORTED, only broadcasts sent from within this app reach the
        // receiver.
        ContextCompat.registerReceiver(this, credentialsReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private BroadcastReceiver credentialsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // On success the dialog stays up, because SettingsThread dismisses it after its
            // lookup. On failure it is dismissed here, before the message is shown.
            if (intent.getAction().equals("LOGIN_SUCCESS"))
            {
                handleLoginSuccess();
            }
            else if (intent.getAction().equals("LOGIN_FAILED"))
            {
                dismissProgressDialog();
                handleLoginFailed();
            }
        }
    };

    private void setupView()
    {
        this.setContentView(R.layout.settings);
        // Must follow setContentView, because the injector finds the views in the layout that was
        // just set.
        ButterKnife.inject(this);

        // Hidden until a purchase history with at least one record arrives, which needs the
        // purchase service to be available first.
        manageSubButton.setVisibility(View.GONE);

        if (mIsSignedIn)
        {
            mLoggedIn.setVisibility(View.VISIBLE);
            mLoggedOut.setVisibility(View.GONE);
            mSkipLogin.setVisibility(View.GONE);
            mLoggedInAs.setText(mSettingsFile.getUsername());

            mLogout.setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick(View view)
                {
                    SettingsActivity.this.logout();
                }
            });

            manageSubButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fixed "subs" value fills the URL's sku slot and this app's package name
                    // fills the package slot, and the result is opened with ACTION_VIEW.
                    String sku = "subs";
                    String manageUrl = String.format(PLAY_STORE_SUBSCRIPTION_DEEPLINK_URL, sku, getApplicationContext().getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(manageUrl));
                    startActivity(intent);
                }
            });
        }
        else
        {
            mLoggedIn.setVisibility(View.GONE);
            mLoggedOut.setVisibility(View.VISIBLE);
            // The skip panel appears only on first launch. Its button, like logout, goes through
            // logout and so chooses free content.
            if (AndroidPaperApplication.isFirstLaunch(this))
            {
                mSkipLogin.setVisibility(View.VISIBLE);

                mSkip.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        SettingsActivity.this.logout();
                    }
                });
            }
            else
            {
                mSkipLogin.setVisibility(View.GONE);
            }

            mLogin.setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick(View view)
                {
                    SettingsActivity.this.handleLogin();
                }
            });

            // implement listener to handle 'done' button on screen keyboard
            mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    // Any editor action on the password field starts a login and consumes the
                    // event. A hardware Enter fires on key down and again on key up; only the
                    // down starts the login.
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        SettingsActivity.this.handleLogin();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Starts SettingsThread, which fetches the latest issue for the new credentials before leaving
     * this screen.
     */
    public void handleLoginSuccess()
    {
        // query for most recent issue from server
        (new SettingsThread()).start();
    }

    public void handleLoginFailed()
    {
        // The message depends on connectivity at the time of failure: the unsuccessful text when
        // online, the offline text otherwise.
        String errorMessage = Utils.isOnline(this) ?
                getString(R.string.paid_access_dialog_unsuccessful) :
                getString(R.string.you_are_offline);
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs the latest-issue lookups on a worker thread. It then closes the dialog, relaunches the
     * titles list and finishes this screen.
     */
    public class SettingsThread extends Thread
    {
        @Override
        public void run()
        {
            try
            {
                // enables the user to see the 'signing in' progress dialog for a little longer,
                // so it doesn't just flash across the screen, giving the user the impression
                // that something quick and simple just happened
                sleep(1000);
            }
            catch(InterruptedException e) { }
            finally
            {
                // query for latest issue in order to try and toggle content-type
                Credentials credentialsWithFreeContent = getCredentialsWithFreeContent(false);
                // Paid content is tried first. The current credentials are copied with freeContent
                // false and stored in the content manager, and the settings file's flag is set to
                // match.
                mContentManager.setCredentials(credentialsWithFreeContent);
                mSettingsFile.setFreeContent(false);

                // A null page spec for the latest issue is taken to mean paid access failed. The
                // same credentials are then switched to freeContent true and the lookup is
                // repeated, and its result is not used.
                if (mContentManager.findPageSpecForLatestIssue(getApplicationContext()) == null) {
                    // toggle back to free content and query again...
                    credentialsWithFreeContent = getCredentialsWithFreeContent(true);
                    mContentManager.setCredentials(credentialsWithFreeContent);
                    mSettingsFile.setFreeContent(true);
                    mContentManager.findPageSpecForLatestIssue(getApplicationContext());
                }

                dismissProgressDialog();
                startActivityFromTop();
                finish();
            }
        }
    }

    public void showProgressDialog(int messageResId)
    {
        // Shows an indeterminate dialog with a blank title. Each call replaces mProgressDialog, so
        // dismissProgressDialog reaches only the most recent dialog.
        mProgressDialog = ProgressDialog.show(this, "", getString(messageResId), true);
    }

    public void dismissProgressDialog()
    {
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Copies the username, password and app identifier from the content manager's current
     * credentials and changes only the free-content flag. getCredentials is called three times and
     * must not return null.
     */
    public Credentials getCredentialsWithFreeContent(boolean freeContent)
    {
        return new Credentials(
                mContentManager.getCredentials().getUsername(),
                mContentManager.getCredentials().getPassword(),
                freeContent,
                mContentManager.getCredentials().getAppIdentifier(),
                this
        );
    }

    public void startActivityFromTop()
    {
        mSettingsFile.setPageSpec(null);

        Intent i = new Intent(this, TitlesListActivity.class);
        // CLEAR_TOP brings an existing TitlesListActivity forward and closes the activities above
        // it in the task.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // queue a sync operation when launching a fresh home-screen
        if (mSyncService != null)
        {
            mSyncService.repopulate();
        }

        startActivity(i);

        finish();
    }
}
