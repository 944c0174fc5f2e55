package com.zalratro.laguarmadaoffline;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens: sets the screen's content through the setContentView() hook,
 * shows its title in the action bar, and leads Up to the parent screen when one can be reached.
 */
public class AndromoActivity extends FragmentActivity {

  /**
   * Tells whether one of the parent screens that an activity names can be started.
   */
  public static class ParentChecker {
    public ParentChecker() {
    }

    /**
     * @param activity the screen whose parents are checked
     * @param variant the theme variant the screen is built for
     * @return true when a parent class named by the screen is an activity of this app
     */
    public boolean isReachable(Activity activity, String variant) {
      // Only screens built on this class can name parents, so any other activity counts as having
      // none. The variant does not enter the check.
      return activity instanceof AndromoActivity && ((AndromoActivity) activity).getParentIntent() != null;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Subclasses set their layout here, before the action bar is looked up below.
    setContentView();

    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      // A hidden bar never shows Up. The Up arrow appears only when isParentReachable() says so,
      // which is false unless a subclass overrides it.
      if (!isToolbarEnabled()) {
        actionBar.hide();
      } else if (isParentReachable()) {
        actionBar.setDisplayHomeAsUpEnabled(true);
      }
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);

    // There is no artwork to take a colour from.
    onToolbarSwatchReady(-1, -1);
    onDelayedAdLoad();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      Intent parent = getParentIntent();
      if (parent != null) {
        // If the parent is already in the task, the screens above it are closed and it comes back
        // instead of a second copy being stacked. This screen finishes in either case.
        parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(parent);
        finish();
        return true;
      }
    }
    // Other items, and Up when no parent resolves, get the default handling.
    return super.onOptionsItemSelected(item);
  }

  /**
   * @return an intent for the first parent screen that this app declares, or null
   */
  Intent getParentIntent() {
    // Names are tried in order, and the first that resolves to an activity of this package wins. A
    // null or empty array, or no match, gives null.
    String[] names = getParentClassNamesArray();
    if (names != null) {
      for (String name : names) {
        Intent intent = new Intent().setClassName(this, name);
        if (intent.resolveActivity(getPackageManager()) != null) {
          return intent;
        }
      }
    }
    return null;
  }

  protected boolean isParentReachable() {
    return false;
  }

  protected boolean isDetailActivity() {
    return false;
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  public String[] getParentClassNamesArray() {
    return new String[0];
  }

  /**
   * Called once the screen is built.
   *
   * @param swatchColor colour taken from the screen's artwork, -1 for none
   * @param textColor text colour that goes with it, -1 for none
   */
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
  }

  /**
   * Sets the screen's content view; called from onCreate.
   */
  protected void setContentView() {
  }

  protected String getActivityTitleForAnalytics() {
    return null;
  }

  protected String getActivityTypeForAnalytics() {
    return null;
  }

  /**
   * Called once the screen is built, for the screen to show its ads.
   */
  public void onDelayedAdLoad() {
  }

  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addShare) {
    return super.onCreateOptionsMenu(menu);
  }

  public void setToolbarTitle(int stringRes) {
    setTitle(stringRes);
  }
}
