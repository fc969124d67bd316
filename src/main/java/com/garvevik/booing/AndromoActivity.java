package com.garvevik.booing;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the content and sets up the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /**
   * Tells whether an activity has a parent screen to go up to.
   */
  public static class ParentChecker {

    /**
     * Returns true if one of the activity's parent classes, other than the activity itself,
     * exists in this app. The flavor names the look of the app and does not change the answer.
     */
    public boolean isReachable(AndromoActivity activity, String flavor) {
      String prefix = activity.getPackageName() + ".";
      for (String name : activity.getParentClassNamesArray()) {
        String className = prefix + name;
        if (!className.equals(activity.getClass().getName())) {
          try {
            if (Activity.class.isAssignableFrom(Class.forName(className))) {
              return true;
            }
          }
          catch (ClassNotFoundException e) {
            // Not a screen of this app.
          }
        }
      }
      return false;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      if (isToolbarEnabled()) {
        actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
      }
      else {
        actionBar.hide();
      }
    }
  }

  /** Sets the title shown in the action bar. */
  protected void setToolbarTitle(int titleId) {
    setTitle(titleId);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(titleId);
    }
  }

  /** Finishes creating the options menu that the caller inflated. */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasSearch) {
    return super.onCreateOptionsMenu(menu);
  }

  /** Called when the ads may be loaded again. */
  public void onDelayedAdLoad() {
  }

  /** Called with the colors taken from the toolbar's image, or -1 for none. */
  protected void onToolbarSwatchReady(int bodyTextColor, int titleTextColor) {
  }

  protected abstract void setContentView();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean getHandleCustomWindowColor();

  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isParentReachable();

  protected abstract boolean isToolbarEnabled();
}
