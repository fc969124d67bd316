package com.garvevik.booing;

import android.content.Context;
import android.content.res.Resources;

/**
 * Titles of the activities named in R.array.activity_000_classes.
 */
final class ActivityTitles {

  private ActivityTitles() {
  }

  /**
   * Returns the string "NAME_activity_title" of the activity at the index, or the app name when
   * the index names no activity or the activity has no title.
   */
  static String getTitle(Context context, int activityIndex) {
    Resources resources = context.getResources();
    String[] classes = resources.getStringArray(R.array.activity_000_classes);
    if (activityIndex >= 0 && activityIndex < classes.length) {
      int id = resources.getIdentifier(classes[activityIndex] + "_activity_title", "string",
        context.getPackageName());
      if (id != 0) {
        return resources.getString(id);
      }
    }
    return context.getString(R.string.app_name);
  }
}
