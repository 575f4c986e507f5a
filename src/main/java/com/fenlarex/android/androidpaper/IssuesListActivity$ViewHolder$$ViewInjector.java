package com.fenlarex.android.androidpaper;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.fenlarex.android.view.SyncButton;

/**
 * Binds each ViewHolder field to its view in an issue_row layout. Every view is required, so a row
 * lacking one of these ids fails when bound.
 */
public class IssuesListActivity$ViewHolder$$ViewInjector<T extends IssuesListActivity.ViewHolder>
  implements ButterKnife.Injector<T>
{
  @Override
  public void inject(ButterKnife.Finder finder, T holder, Object source)
  {
    holder.issue = ((TextView)finder.castView((View)finder.findRequiredView(source, R.id.row_title, "field 'issue'"), R.id.row_title, "field 'issue'"));
    holder.sync = ((SyncButton)finder.castView((View)finder.findRequiredView(source, R.id.sync_button, "field 'sync'"), R.id.sync_button, "field 'sync'"));
    holder.progress = ((TextView)finder.castView((View)finder.findRequiredView(source, R.id.progress, "field 'progress'"), R.id.progress, "field 'progress'"));
    holder.cover_1 = ((ImageView)finder.castView((View)finder.findRequiredView(source, R.id.row_cover_1, "field 'cover_1'"), R.id.row_cover_1, "field 'cover_1'"));
    holder.cover_2 = ((ImageView)finder.castView((View)finder.findRequiredView(source, R.id.row_cover_2, "field 'cover_2'"), R.id.row_cover_2, "field 'cover_2'"));
    holder.cover_3 = ((ImageView)finder.castView((View)finder.findRequiredView(source, R.id.row_cover_3, "field 'cover_3'"), R.id.row_cover_3, "field 'cover_3'"));
  }
  
  /**
   * Drops the bound view references. syncProgress is left alone because it is not bound here.
   */
  @Override
  public void reset(T holder)
  {
    holder.issue = null;
    holder.sync = null;
    holder.progress = null;
    holder.cover_1 = null;
    holder.cover_2 = null;
    holder.cover_3 = null;
  }
}
