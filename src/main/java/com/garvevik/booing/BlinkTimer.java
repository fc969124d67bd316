package com.garvevik.booing;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start and stop.
 */
final class BlinkTimer {

  private static final long INTERVAL_MS = 500L;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;
  private boolean running;

  BlinkTimer(final Runnable task) {
    tick = new Runnable() {
      @Override
      public void run() {
        task.run();
        handler.postDelayed(this, INTERVAL_MS);
      }
    };
  }

  void start() {
    if (!running) {
      running = true;
      handler.post(tick);
    }
  }

  void stop() {
    running = false;
    handler.removeCallbacks(tick);
  }
}
