package com.garvevik.booing;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * State of the device's active network, read through the running application.
 */
final class Connectivity {

  private Connectivity() {
  }

  private static NetworkInfo activeNetwork() {
    Application application = ActivityThread.currentApplication();
    if (application == null) {
      return null;
    }
    ConnectivityManager manager =
      (ConnectivityManager)application.getSystemService(Context.CONNECTIVITY_SERVICE);
    return manager != null ? manager.getActiveNetworkInfo() : null;
  }

  /** Returns true if a network is connected. */
  static boolean isConnected() {
    NetworkInfo info = activeNetwork();
    return info != null && info.isConnected();
  }

  /** Returns true if a network is available, connected or about to connect. */
  static boolean isAvailable() {
    NetworkInfo info = activeNetwork();
    return info != null && info.isAvailable();
  }
}
