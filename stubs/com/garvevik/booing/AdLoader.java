// Stand-in for the ad service, which is not part of this app: it shows no ad.
package com.garvevik.booing;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in ad loader: the ad layout stays empty and hidden.
 */
final class AdLoader {

  private AdLoader() {
  }

  static void loadContentAd(Activity activity, LinearLayout layout) {
    if (layout != null) {
      layout.removeAllViews();
      layout.setVisibility(android.view.View.GONE);
    }
  }

  static void clear() {
  }
}
