/*
 * Robolectric tests of signing in, signing out, refused logins, the about screen and account
 * deletion, run against AppTest's server. The helpers open a screen from the titles list menu,
 * type credentials and tap login, and read which pages of the newest issue the current credentials
 * unlock. Each test therefore checks both the saved settings and the server's view of access.
 * Logins run on background threads, so results are awaited with waitFor rather than assumed
 * finished.
 */
package com.fenlarex.android.androidpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.services.contentmanager.ContentKey;
import com.fenlarex.android.services.contentmanager.ContentManager;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.Credentials;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.IssueListKey;
import com.fenlarex.android.services.contentmanager.LoginKey;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.SynchronousContentDownloader;
import com.fenlarex.android.services.contentmanager.Title;
import com.fenlarex.android.services.contentmanager.impl.CredentialsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class AccountTest extends AppTest {

    private <T extends Activity> T fromTitlesMenu(int item, Class<T> screen) {
        bindSyncService(false);
        TitlesListActivity titles = Robolectric.buildActivity(TitlesListActivity.class).setup().get();
        titles.onOptionsItemSelected(new RoboMenuItem(item));
        // The next screen is built from the intent the titles screen actually started, so it gets
        // the same extras it would in the app.
        return Robolectric.buildActivity(screen, shadowOf(titles).getNextStartedActivity()).setup().get();
    }

    private void enter(SettingsActivity settings, String username, String password) {
        ((EditText) settings.findViewById(R.id.settings_login_username_id)).setText(username);
        ((EditText) settings.findViewById(R.id.settings_login_password_id)).setText(password);
        // The fields are filled before the tap, so the screen acts on their contents: login,
        // warning, or free content when both are empty.
        settings.findViewById(R.id.settings_login_id).performClick();
    }

    private void signInAs(String username, String password) throws Exception {
        // Skips the settings screen. The login runs on its own thread, so this waits until the
        // content manager holds the new username.
        CredentialsManager.getInstance(app).attemptLogin(username, password, false);
        waitFor(() -> username.equals(ContentManagerFactory.getContentManager().getCredentials().getUsername()));
    }

    private Object fetch(ContentKey key) {
        return new SynchronousContentDownloader(ContentManagerFactory.getContentManager()).downloadContent(key, false, app);
    }

    private Issue newestIssue() {
        // Title id 1 with a blank name and region. The first issue in the server's list is used as
        // the newest.
        return ((List<Issue>) fetch(new IssueListKey(new Title(1, "", "")))).get(0);
    }

    /** Each page of the newest issue: "F" when the current credentials may read it in full, else "-". */
    private String grantedPages() {
        Issue issue = newestIssue();
        StringBuilder pages = new StringBuilder();
        // Pages count from 1. For example, a four-page issue with only pages 1 and 2 open reads
        // "FF--".
        for (int page = 1; page <= issue.getNumPages(); page++) {
            pages.append(issue.isFullAccessGrantedForPage(page) ? "F" : "-");
        }
        return pages.toString();
    }

    private void assertOpensTitlesList(Activity screen) throws Exception {
        // The screen finishes once the sign-in or sign-out completes, and the activity it started
        // must be the titles list.
        waitFor(screen::isFinishing);
        assertEquals(TitlesListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInSavesCredentialsAndOpensTitlesListWithEveryPage() throws Exception {
        SettingsActivity settings = fromTitlesMenu(R.id.action_settings, SettingsActivity.class);
        // Counted before the tap, so the check below proves exactly one more "latest" request
        // followed the sign-in.
        int latest = server.requests("latest");
        enter(settings, "jane", "secret");
        assertEquals("Signing in…", shadowOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());

        assertOpensTitlesList(settings);
        assertEquals(latest + 1, server.requests("latest"));
        SettingsFile saved = SettingsFile.getInstance(app);
        // Joined into one string so a failure shows all three saved values together.
        assertEquals("jane secret false", saved.getUsername() + " " + saved.getPassword() + " " + saved.isFreeContent());

        // A new start rebuilds the credentials from the saved settings.
        ContentManagerFactory.getContentManager().setCredentials(null);
        ((AndroidPaperApplication) app).onCreate();
        assertEquals("jane", ContentManagerFactory.getContentManager().getCredentials().getUsername());
        // All four pages open: jane's restored credentials grant full access.
        assertEquals("FFFF", grantedPages());
    }

    @Test
    public void signOutSwitchesToFreeContent() throws Exception {
        SettingsActivity settings = fromTitlesMenu(R.id.action_settings, SettingsActivity.class);
        enter(settings, "bob", "hunter2");
        assertOpensTitlesList(settings);
        // bob has no subscription: the latest issue is refused, so free content is kept.
        assertTrue(SettingsFile.getInstance(app).isFreeContent());
        assertEquals("FF--", grantedPages());

        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.logged_in).getVisibility());
        assertEquals("bob", ((TextView) settings.findViewById(R.id.logged_in_as)).getText().toString());
        int latest = server.requests("latest");
        settings.findViewById(R.id.settings_logout).performClick();
        assertEquals("Signing out…", shadowOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());

        assertOpensTitlesList(settings);
        // Signing out must cause at least one more "latest" request; the exact number is not
        // fixed.
        assertTrue(server.requests("latest") > latest);
        assertEquals("", SettingsFile.getInstance(app).getUsername());
        assertEquals("", ContentManagerFactory.getContentManager().getCredentials().getUsername());
        // Unchanged from before, since bob only ever had the free pages.
        assertEquals("FF--", grantedPages());
    }

    @Test
    public void refusedOrIncompleteSignIn() throws Exception {
        SettingsActivity settings = fromTitlesMenu(R.id.action_settings, SettingsActivity.class);
        enter(settings, "jane", "wrong");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(settings.getString(R.string.paid_access_dialog_unsuccessful), ShadowToast.getTextOfLatestToast());

        // A hardware Enter in the password field fires the editor action on key down and on key up: one login.
        int dialogs = ShadowDialog.getShownDialogs().size();
        TextView password = settings.findViewById(R.id.settings_login_password_id);
        password.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        password.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Exactly one more dialog shows that key down and key up together started only one login.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        // Waits for that login to end before the offline step, so its result can't land after the
        // toast reset.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        ShadowToast.reset();
        setOnline(false);
        enter(settings, "jane", "wrong");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(settings.getString(R.string.you_are_offline), ShadowToast.getTextOfLatestToast());
        setOnline(true);

        int logins = server.requests("login");
        enter(settings, "jane", " ");
        // A whitespace-only password is rejected at once, with no wait and no request.
        assertEquals(settings.getString(R.string.warn_password), ShadowToast.getTextOfLatestToast());
        enter(settings, "", "");
        // An unchanged login count shows that neither the blank-password attempt nor the empty one
        // reached the server.
        assertEquals(logins, server.requests("login"));
        // Both fields empty: free content, and the screen closes as nobody was signed in.
        assertTrue(settings.isFinishing());
        assertTrue(SettingsFile.getInstance(app).isFreeContent());
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void aboutShowsRegistrationVersionAndFeedback() throws Exception {
        AboutActivity about = fromTitlesMenu(R.id.action_about, AboutActivity.class);
        assertEquals("Registered to N/A", ((TextView) about.findViewById(R.id.textview_registration)).getText().toString());
        assertEquals("Version 4.2.1", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        about.findViewById(R.id.feedback_button).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Registered to N/A (Magazine Reader)", send.getStringExtra(Intent.EXTRA_TEXT));

        // bob's account is not deletable: the button stays hidden once the account info is in.
        signInAs("bob", "hunter2");
        // Counted before the screen is built, so the wait below sees the request this screen
        // makes.
        int asked = server.requests("account");
        about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ContentManager contentManager = ContentManagerFactory.getContentManager();
        // Also waits for the connection manager to go idle, so the account reply has been applied
        // before the checks.
        waitFor(() -> server.requests("account") > asked && !contentManager.getConnectionManager(app).isBusy());
        assertEquals("Registered to bob", ((TextView) about.findViewById(R.id.textview_registration)).getText().toString());
        assertEquals(View.GONE, about.findViewById(R.id.delete_account_button).getVisibility());
    }

    @Test
    public void deleteAccountClearsCredentialsAndOpensTitlesList() throws Exception {
        signInAs("amazon.shop.lee", "pw5");
        // A saved page position is set so the test can show that deleting the account clears it.
        SettingsFile.getInstance(app).setPageSpec(new PageSpec(1, newestIssue()));
        AboutActivity about = fromTitlesMenu(R.id.action_about, AboutActivity.class);
        // A second about screen is open during the deletion, so the test can check that its later
        // delete is refused.
        AboutActivity other = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The registration line shows the name the server reports for the account, not the login
        // username.
        assertEquals("Registered to lee", ((TextView) about.findViewById(R.id.textview_registration)).getText().toString());
        waitFor(() -> about.findViewById(R.id.delete_account_button).getVisibility() == View.VISIBLE
                && other.findViewById(R.id.delete_account_button).getVisibility() == View.VISIBLE);

        assertEquals(about.getString(R.string.delete_account_confirmation_subscription), confirmDelete(about));
        assertOpensTitlesList(about);
        assertEquals("", SettingsFile.getInstance(app).getUsername());
        assertNull(SettingsFile.getInstance(app).getPageSpec());
        // After deletion the server refuses the old credentials, so the login key yields null.
        assertNull(fetch(new LoginKey(new Credentials("amazon.shop.lee", "pw5", false, "", app))));

        // The other screen now asks with no account: the server refuses.
        confirmDelete(other);
        waitFor(() -> ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle))
                .getText().toString().equals(other.getString(R.string.delete_account_failed)));
        assertEquals("", SettingsFile.getInstance(app).getUsername());
    }

    /** Taps delete and confirms; gives the dialog's message. */
    private String confirmDelete(AboutActivity about) {
        about.findViewById(R.id.delete_account_button).performClick();
        // The message is read before confirming, since tapping the positive button dismisses the
        // dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return message;
    }
}
