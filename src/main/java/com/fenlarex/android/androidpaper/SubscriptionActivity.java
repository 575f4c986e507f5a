/*
 * Lists the purchasable subscriptions with their title, description and price, and lets the user
 * buy one, restore existing purchases, or call openSettings from the header's sign-in button. The
 * list starts empty and is filled with the purchase service's SKUs once ServicesActivity reports
 * the service available. Buying and restoring look the service up at tap time and only log a
 * warning while it is null. LOGIN_SUCCESS and LOGIN_FAILED broadcasts are received only between
 * onResume and onPause. A success waits one second on a worker thread, then relaunches the titles
 * list from the top, at most once per activity instance.
 */
package com.fenlarex.android.androidpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.android.billingclient.api.SkuDetails;
import com.fenlarex.android.Utils;
import com.fenlarex.android.services.contentmanager.impl.CredentialsManager;
import com.fenlarex.android.services.contentmanager.impl.PurchaseService;
import com.fenlarex.android.services.contentmanager.impl.ServicesActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SubscriptionActivity extends ServicesActivity {

    CredentialsManager mCredentialsManager;

    private Button mGPRestore;
    /**
     * Set by the first SubscriptionsThread that reaches the relaunch. Repeated LOGIN_SUCCESS
     * broadcasts therefore start at most one titles list and one finish.
     */
    private final AtomicBoolean mFinishing = new AtomicBoolean();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("Subscriptions");

        mCredentialsManager = CredentialsManager.getInstance(this);

        setContentView(R.layout.subscriptions);

        ListView listView = findViewById(R.id.subscription_list);
        // Inflated without a parent and then added as the list's header, so the sign-in and
        // restore buttons scroll with the items.
        LinearLayout header = (LinearLayout) getLayoutInflater().inflate(R.layout.subscription_header, null);
        Button signIn = header.findViewById(R.id.sign_in);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSettings();
            }
        });
        mGPRestore = header.findViewById(R.id.restore_existing);
        mGPRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The restore button is disabled before the query so repeated taps don't queue
                // duplicate queries. Only a tap made before the purchase service is ready
                // re-enables it.
                mGPRestore.setEnabled(false);
                restoreExisting();
            }
        });
        listView.addHeaderView(header);

        // The adapter's mItems and ArrayAdapter's own backing list are this same ArrayList.
        // Refilling it in setItems therefore also changes the item count the list view sees.
        mAdapter = new SubscriptionAdapter(this, R.layout.subscriptions_item, new ArrayList<SkuDetails>());
        listView.setAdapter(mAdapter);
    }

    @Override
    protected void onPurchaseServiceAvailable(PurchaseService service) {
        super.onPurchaseServiceAvailable(service);

        // Replaces the current items with the service's SKUs. addAll needs getSkus to return a
        // non-null list.
        mAdapter.setItems(service.getSkus());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerCredentialsReceivers();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (credentialsReceiver != null) {
            this.unregisterReceiver(credentialsReceiver);
        }
    }

    private SubscriptionAdapter mAdapter;

    /**
     * Caches a row's view lookups in that row's tag, so a recycled row is rebound without finding
     * its views again.
     */
    static class SubscriptionViewHolder {
        @InjectView(R.id.title) TextView title;
        @InjectView(R.id.description) TextView description;
        @InjectView(R.id.price) Button price;

        public SubscriptionViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

    private class SubscriptionAdapter extends ArrayAdapter<SkuDetails>
    {
        private List<SkuDetails> mItems;

        public SubscriptionAdapter(Context context, int textViewResourceId, List<SkuDetails> items)
        {
            super(context, textViewResourceId, items);
            mItems = items;
        }

        @Override public long getItemId(int position)
        {
            return position;
        }

        @Override public View getView(final int position, View convertView, ViewGroup parent)
        {
            SubscriptionViewHolder holder;
            if (convertView == null)
            {
                convertView = getLayoutInflater().inflate(R.layout.subscriptions_item, parent, false);
                holder = new SubscriptionViewHolder(convertView);
                convertView.setTag(holder);
            }
            else
            {
                holder = (SubscriptionViewHolder) convertView.getTag();
                // A recycled view that carries no holder in its tag gets a new holder created and
                // attached, so the fields below are never read from a null holder.
                if (holder == null) {
                    holder = new SubscriptionViewHolder(convertView);
                    convertView.setTag(holder);
                }
            }

            holder.title.setText(mItems.get(position).getTitle());
            holder.description.setText(mItems.get(position).getDescription());
            holder.price.setText(mItems.get(position).getPrice());
            // A new listener is set on every bind. It reads mItems when tapped, so it buys
            // whatever item sits at that position at tap time.
            holder.price.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SkuDetails selected = mItems.get(position);
                    launchPurchase(selected);
                }
            });

            return convertView;
        }

        /**
         * The service is fetched at tap time. While it is null, the tap only logs a warning.
         */
        private void launchPurchase(SkuDetails selected) {
            PurchaseService service = getPurchaseService();
            if (service == null) {
                Log.w("ee", "Purchase service is not available");
                return;
            }

            service.launchPurchase(selected, SubscriptionActivity.this);
        }

        public void setItems(List<SkuDetails> skuDetails) {
            mItems.clear();
            mItems.addAll(skuDetails);
            notifyDataSetChanged();
        }
    }

    /**
     * When the service is present, queryPurchases is started and the restore button stays
     * disabled.
     */
    private void restoreExisting() {
        PurchaseService service = getPurchaseService();

        if (service == null) {
            Log.w("ee", "Purchase service is not ready.");
            mGPRestore.setEnabled(true);
            return;
        }

        service.queryPurchases();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void registerCredentialsReceivers()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("LOGIN_SUCCESS");
        intentFilter.addAction("LOGIN_FAILED");
        ContextCompat.registerReceiver(this, credentialsReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private BroadcastReceiver credentialsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Unlike in SettingsActivity, there is no progress dialog to dismiss on failure.
            if (intent.getAction().equals("LOGIN_SUCCESS"))
            {
                handleLoginSuccess();
            }
            else if (intent.getAction().equals("LOGIN_FAILED"))
            {
                handleLoginFailed();
            }
        }
    };

    public void handleLoginSuccess()
    {
        (new SubscriptionsThread()).start();
    }

    public void handleLoginFailed()
    {
        String errorMessage = Utils.isOnline(this) ?
                getString(R.string.paid_access_dialog_unsuccessful) :
                getString(R.string.you_are_offline);
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
    }

    public class SubscriptionsThread extends Thread
    {
        @Override
        public void run()
        {
            try
            {
                // A one-second pause before the relaunch. An interrupt only shortens it, because
                // the finally block still runs.
                sleep(1000);
            }
            catch(InterruptedException e) { }
            finally
            {
                // mFinishing is checked and set in one step, so of two threads running close
                // together only the first gets past this check.
                if (mFinishing.compareAndSet(false, true))
                {
                    Intent i = new Intent(getApplicationContext(), TitlesListActivity.class);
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
        }
    }
}
