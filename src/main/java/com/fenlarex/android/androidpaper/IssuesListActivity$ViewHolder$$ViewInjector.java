/*
 * Binds each view field of a row's ViewHolder to the view with that id in the row layout, and
 * clears those fields again on reset. The finder both looks up each view and casts it to the
 * field's type. The quoted "field '...'" text only names the field in the error raised when a
 * required view is absent.
 */
package com.fenlarex.android.androidpaper;

import butterknife.ButterKnife;

public class IssuesListActivity$ViewHolder$$ViewInjector<T extends IssuesListActivity.ViewHolder>
  implements ButterKnife.Injector<T>
{
  @Override
  public void inject(ButterKnife.Finder finder, T holder, Object source)
  {
    holder.issue = finder.castView(finder.findRequiredView(source, R.id.row_title, "field 'issue'"), R.id.row_title, "field 'issue'");
    holder.sync = finder.castView(finder.findRequiredView(source, R.id.sync_button, "field 'sync'"), R.id.sync_button, "field 'sync'");
    holder.progress = finder.castView(finder.findRequiredView(source, R.id.progress, "field 'progress'"), R.id.progress, "field 'progress'");
    holder.cover_1 = finder.castView(finder.findRequiredView(source, R.id.row_cover_1, "field 'cover_1'"), R.id.row_cover_1, "field 'cover_1'");
    holder.cover_2 = finder.castView(finder.findRequiredView(source, R.id.row_cover_2, "field 'cover_2'"), R.id.row_cover_2, "field 'cover_2'");
    holder.cover_3 = finder.castView(finder.findRequiredView(source, R.id.row_cover_3, "field 'cover_3'"), R.id.row_cover_3, "field 'cover_3'");
  }
  
  @Override
  public void reset(T holder)
  {
    // Only the six bound view fields are cleared; syncProgress is not a view, is never bound here
    // and keeps its object.
    holder.issue = null;
    holder.sync = null;
    holder.progress = null;
    holder.cover_1 = null;
    holder.cover_2 = null;
    holder.cover_3 = null;
  }
}
