/*
 * Exercises the subscription screen against the stub server and a test billing client. The tests
 * cover how store products are listed, where sign-in and buying lead, restoring a purchase, and
 * when settings offers to manage a subscription. BillingTestAccess seeds purchases and purchase
 * history, so those calls must come before the click or the activity build that reads them. Each
 * test builds its activities with Robolectric and follows a started activity by reading the intent
 * that the shadow recorded.
 */
package com.fenlarex.android.androidpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingTestAccess;
import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.IssueListKey;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.SynchronousContentDownloader;
import com.fenlarex.android.services.contentmanager.Title;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class SubscriptionTest extends AppTest {

    /**
     * Binds the sync service before building the screen, in the same order the other tests here
     * use.
     */
    private SubscriptionActivity openSubscriptions() {
        bindSyncService(false);
        return Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
    }

    /**
     * Inflates a fresh row for the position, with no view to reuse, and reads the text of one of
     * its TextViews; this is not the row shown on screen.
     */
    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void readersPromptListsTheStoreProductsAndAPurchaseEndsUnpaid() throws Exception {
        bindSyncService(false);
        // Fetches title 1's issue list synchronously so the reader can be pointed at page 3 of its
        // first issue before it is built.
        List<Issue> issues = (List<Issue>) new SynchronousContentDownloader(ContentManagerFactory.getContentManager())
                .downloadContent(new IssueListKey(new Title(1, "", "")), false, app);
        SettingsFile.getInstance(app).setPageSpec(new PageSpec(3, issues.get(0)));
        AndroidPaperActivity reader = Robolectric.buildActivity(AndroidPaperActivity.class).setup().get();
        reader.findViewById(R.id.subscribe_prompt).performClick();
        SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class,
                shadowOf(reader).getNextStartedActivity()).setup().get();

        ListView list = screen.findViewById(R.id.subscription_list);
        // Three rows are expected: row 1 must be the monthly product and row 2 the yearly one,
        // while row 0 is not compared.
        waitFor(() -> list.getCount() == 3);
        assertEquals("Monthly subscription|All issues for a month|$4.99",
                row(list, 1, R.id.title) + "|" + row(list, 1, R.id.description) + "|" + row(list, 1, R.id.price));
        assertEquals("Yearly subscription", row(list, 2, R.id.title));

        // The sign-in button is found inside the list, and clicking it must start the settings
        // screen.
        list.findViewById(R.id.sign_in).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        int storeLogins = server.requests("storeLogin");
        // Clicks the yearly row's price to start a purchase; after the looper is idled, no store
        // login was requested, the username is still empty and no activity was started, so the
        // purchase ends unpaid.
        list.getAdapter().getView(2, null, list).findViewById(R.id.price).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(storeLogins, server.requests("storeLogin"));
        assertEquals("", ContentManagerFactory.getContentManager().getCredentials().getUsername());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void restoreWithoutPurchaseFails() throws Exception {
        SubscriptionActivity screen = openSubscriptions();
        View restore = screen.findViewById(R.id.restore_existing);
        restore.performClick();
        // The restore button is disabled as soon as it is clicked, before any result arrives.
        assertFalse(restore.isEnabled());
        // The failure is reported only as a toast, so the test waits for one to appear and then
        // checks its text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.paid_access_dialog_unsuccessful), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void restoreWithPurchaseSignsInAndOpensTitlesListOnce() throws Exception {
        SubscriptionActivity screen = openSubscriptions();
        // The purchase must be seeded before the click, because restoring reads it from the
        // billing client.
        BillingTestAccess.givePurchase("magazine_monthly", "token-kim");
        screen.findViewById(R.id.restore_existing).performClick();
        // The screen finishes after restoring, and exactly one activity, the titles list, is
        // started; the null check that follows would catch a second start.
        waitFor(screen::isFinishing);
        assertEquals(TitlesListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The username derived from the purchase must be saved both in the settings file and in
        // the content manager's credentials.
        assertEquals("amazon.shop.kim", SettingsFile.getInstance(app).getUsername());
        assertEquals("amazon.shop.kim", ContentManagerFactory.getContentManager().getCredentials().getUsername());
    }

    @Test
    public void manageSubscriptionButtonFollowsPurchaseHistory() throws Exception {
        bindSyncService(false);
        SettingsFile.getInstance(app).setUsername("jane");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With no purchase history, the manage button must stay gone; idling the looper first lets
        // pending work finish before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, settings.findViewById(R.id.manage_subscriptions_btn).getVisibility());

        BillingTestAccess.giveHistory("magazine_monthly");
        // A fresh settings screen is built after the history is seeded, and the button is waited
        // on because it becomes visible asynchronously.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View manage = settings.findViewById(R.id.manage_subscriptions_btn);
        waitFor(() -> manage.getVisibility() == View.VISIBLE);
        manage.performClick();
        // The click must start a VIEW intent on the store's subscriptions page for this package.
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions?sku=subs&package=com.fenlarex.android.androidpaper",
                store.getDataString());
    }
}
