/*
 * Binds ten views from SettingsActivity's layout to its fields and clears them again, in the form
 * ButterKnife.inject uses for that activity. inject finds each id in source through the finder,
 * casts the view to the field's type where that type is narrower than View, and stores it on the
 * target. reset nulls the same ten fields, so the two methods must list the same fields.
 */
package com.fenlarex.android.androidpaper;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

public class SettingsActivity$$ViewInjector<T extends SettingsActivity> implements ButterKnife.Injector<T> {
  /**
   * Every lookup here is required: the quoted description names the field in the error raised when
   * its id is missing from source. A layout lacking any of these ids therefore fails at injection
   * rather than later with a null field.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.settings_login_username_id, "field 'mUsername'");
    target.mUsername = finder.castView(view, R.id.settings_login_username_id, "field 'mUsername'");
    view = finder.findRequiredView(source, R.id.settings_login_password_id, "field 'mPassword'");
    target.mPassword = finder.castView(view, R.id.settings_login_password_id, "field 'mPassword'");
    view = finder.findRequiredView(source, R.id.settings_login_id, "field 'mLogin'");
    target.mLogin = finder.castView(view, R.id.settings_login_id, "field 'mLogin'");
    view = finder.findRequiredView(source, R.id.settings_logout, "field 'mLogout'");
    target.mLogout = finder.castView(view, R.id.settings_logout, "field 'mLogout'");
    // mLoggedIn, mLoggedOut, manageSubButton and mSkipLogin are declared as plain View, so the
    // found view is stored without a castView call.
    view = finder.findRequiredView(source, R.id.logged_in, "field 'mLoggedIn'");
    target.mLoggedIn = view;
    view = finder.findRequiredView(source, R.id.logged_out, "field 'mLoggedOut'");
    target.mLoggedOut = view;
    view = finder.findRequiredView(source, R.id.manage_subscriptions_btn, "field 'manageSubButton'");
    target.manageSubButton = view;
    view = finder.findRequiredView(source, R.id.skip_login, "field 'mSkipLogin'");
    target.mSkipLogin = view;
    view = finder.findRequiredView(source, R.id.settings_skip, "field 'mSkip'");
    target.mSkip = finder.castView(view, R.id.settings_skip, "field 'mSkip'");
    view = finder.findRequiredView(source, R.id.logged_in_as, "field 'mLoggedInAs'");
    target.mLoggedInAs = finder.castView(view, R.id.logged_in_as, "field 'mLoggedInAs'");
  }

  /**
   * Leaves the target with null view fields, so code touching them after reset must expect null.
   */
  @Override public void reset(T target) {
    target.mUsername = null;
    target.mPassword = null;
    target.mLogin = null;
    target.mLogout = null;
    target.mLoggedIn = null;
    target.mLoggedOut = null;
    target.manageSubButton = null;
    target.mSkipLogin = null;
    target.mSkip = null;
    target.mLoggedInAs = null;
  }
}
