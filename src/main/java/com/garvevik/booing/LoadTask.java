package com.garvevik.booing;

import android.os.AsyncTask;

/**
 * Loads the stream information of a track in the background and hands it to its listener,
 * unless cancelled.
 */
abstract class LoadTask<P> extends AsyncTask<P, Void, StreamInfo> {

  /** Receives the loaded information on the main thread. */
  interface Listener {
    void onLoaded(StreamInfo info);
  }

  private final Listener listener;

  LoadTask(Listener listener) {
    this.listener = listener;
  }

  @Override
  protected void onPostExecute(StreamInfo info) {
    listener.onLoaded(info);
  }
}
