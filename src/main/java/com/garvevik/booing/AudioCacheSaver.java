package com.garvevik.booing;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a file name to that file of the app's files folder,
 * then broadcasts SAVED or ERROR with the name. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /** Runs the service in the foreground, in the audio cache's notification channel. */
  static void startForeground(Service service) {
    service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
      .setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(service.getString(R.string.app_name)).build());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    startForeground(this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra("com.garvevik.booing.extra.FILENAME");
    AudioCacheMap cache = AudioCacheService.getCache(fileName);
    String result = "ERROR";
    if (cache != null) {
      try {
        cache.write(getFileStreamPath(fileName));
        result = "SAVED";
      }
      catch (IOException e) {
        // Reported as ERROR.
      }
    }
    Intent broadcast = new Intent("com.garvevik.booing.AudioCacheSaver.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.garvevik.booing.extra.FILENAME", fileName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
