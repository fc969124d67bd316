/*
 * Cancellation works through a static map of cancel times that both paths share. onStartCommand
 * writes to it on the calling thread as soon as a CANCEL arrives. onHandleIntent reads it on the
 * single worker thread, once before a download starts and again before each buffer is written.
 * Each download is written to TO_PATH plus ".part" and renamed only when complete, so TO_PATH
 * never holds a partial file.
 */
package com.garvevik.booing;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after the other, and broadcasts
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. The CANCEL action cancels the
 * downloads of its address requested before its TIMESTAMP, queued or running.
 */
public class FileDownloader extends IntentService {

  private static final String ACTION_CANCEL = "com.garvevik.booing.FileDownloader.action.CANCEL";
  private static final String EXTRA = "com.garvevik.booing.extra.";

  /** Cancel times by address. */
  private static final Map<String, Long> cancelled = new ConcurrentHashMap<>();

  /**
   * IntentService gives its worker thread this name.
   */
  public FileDownloader() {
    super("FileDownloader");
  }

  /**
   * A cancel applies when its time is the same as or later than the request time. With a cancel at
   * 2000, a request at 1500 is cancelled and one at 2500 is not.
   */
  private static boolean isCancelled(String uri, long requested) {
    Long cancelTime = cancelled.get(uri);
    return cancelTime != null && cancelTime >= requested;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Taken at once, not after the downloads queued before it.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      // When TIMESTAMP is missing, the current time is used, which cancels every earlier request
      // for this address.
      cancelled.put(intent.getStringExtra(EXTRA + "FROM_URI"),
        intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
    }
    // The cancel intent is still queued; onHandleIntent then drops it without work.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
      return;
    }
    String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
    String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
    // A missing TIMESTAMP counts as 0, so any cancel ever recorded for the address stops this
    // request.
    long requested = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
    if (isCancelled(fromUri, requested)) {
      broadcast("CANCELLED", intent, null);
      return;
    }
    broadcast("DOWNLOADING", intent, null);
    File part = new File(toPath + ".part");
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection)new URL(fromUri).openConnection();
      String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      // This call sends the request and waits for the status, within the 15-second timeouts set
      // above.
      int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + code);
      }
      String type = connection.getContentType();
      ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
      // The parameters and case are removed before the lookup, so "Audio/MPEG; x=1" is checked as
      // "audio/mpeg". The refused list must therefore be lowercase.
      if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
        throw new IOException("Refused content type " + type);
      }
      // This is -1 when the server sends no length, and that value goes out as TOTAL_BYTES.
      long total = connection.getContentLengthLong();
      long progress = 0;
      long lastReport = 0;
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
          // This check runs once per buffer, so a running download stops within one read of a
          // cancel.
          if (isCancelled(fromUri, requested)) {
            // The stream is closed before the delete so the file handle is released.
            out.close();
            part.delete();
            broadcast("CANCELLED", intent, null);
            return;
          }
          out.write(buffer, 0, n);
          progress += n;
          // lastReport starts at 0 and elapsedRealtime counts from boot, so the first chunk is
          // always reported.
          if (SystemClock.elapsedRealtime() - lastReport >= 500) {
            lastReport = SystemClock.elapsedRealtime();
            Intent report = new Intent();
            report.putExtra(EXTRA + "PROGRESS_BYTES", progress);
            report.putExtra(EXTRA + "TOTAL_BYTES", total);
            broadcast("PROGRESS", intent, report);
          }
        }
      }
      File target = new File(toPath);
      if (!part.renameTo(target)) {
        throw new IOException("Cannot write " + toPath);
      }
      broadcast("DOWNLOADED", intent, null);
    }
    catch (IOException e) {
      // This also runs after a failed rename, so no partial file is left behind.
      part.delete();
      Intent error = new Intent();
      error.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_download, fromUri) + ": " + e.getMessage());
      broadcast("ERROR", intent, error);
    }
    finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /** Broadcasts the result with the request's extras and the given ones. */
  private void broadcast(String result, Intent request, Intent extras) {
    Intent intent = new Intent("com.garvevik.booing.FileDownloader.broadcast." + result);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Every broadcast carries the request's extras, such as FROM_URI and TO_PATH. Extras added
    // after them override the same keys.
    intent.putExtras(request);
    if (extras != null) {
      intent.putExtras(extras);
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
