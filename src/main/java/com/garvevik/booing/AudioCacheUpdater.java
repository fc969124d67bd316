package com.garvevik.booing;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the item of KEY
 * gets the file PATH, is kept and DOWNLOADED, and the file is written. Broadcasts SAVED or ERROR
 * with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    AudioCacheSaver.startForeground(this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String key = intent.getStringExtra("com.garvevik.booing.extra.KEY");
    String fileName = intent.getStringExtra("com.garvevik.booing.extra.AUDIO_CACHE_FILENAME");
    String result = "ERROR";
    if ("com.garvevik.booing.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
      File file = getFileStreamPath(fileName);
      try {
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        if (cache == null) {
          cache = file.exists() ? AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSizeMB())
            : new AudioCacheMap(AudioCacheService.getDefaultCacheSizeMB(), null);
        }
        cache.setItemPath(key, intent.getStringExtra("com.garvevik.booing.extra.PATH"));
        cache.setItemKept(key, true);
        cache.setItemStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
        cache.write(file);
        result = "SAVED";
      }
      catch (IOException e) {
        // Reported as ERROR.
      }
    }
    Intent broadcast = new Intent("com.garvevik.booing.AudioCacheUpdater.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
