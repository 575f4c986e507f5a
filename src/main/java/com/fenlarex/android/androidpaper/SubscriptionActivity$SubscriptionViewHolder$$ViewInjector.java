package com.fenlarex.android.androidpaper;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

/**
 * Binds each SubscriptionViewHolder field to its view in a subscriptions_item layout. Every view
 * is required.
 */
public class SubscriptionActivity$SubscriptionViewHolder$$ViewInjector<T extends SubscriptionActivity.SubscriptionViewHolder>
  implements ButterKnife.Injector<T>
{
  @Override
  public void inject(ButterKnife.Finder finder, T holder, Object source)
  {
    holder.title = ((TextView)finder.castView((View)finder.findRequiredView(source, R.id.title, "field 'title'"), R.id.title, "field 'title'"));
    holder.description = ((TextView)finder.castView((View)finder.findRequiredView(source, R.id.description, "field 'description'"), R.id.description, "field 'description'"));
    holder.price = ((Button)finder.castView((View)finder.findRequiredView(source, R.id.price, "field 'price'"), R.id.price, "field 'price'"));
  }

  @Override
  public void reset(T holder)
  {
    holder.title = null;
    holder.description = null;
    holder.price = null;
  }
}
