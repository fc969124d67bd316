package com.garvevik.booing;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file of the app's files folder and registers its map with AudioCacheService
 * under the file's name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the name and the
 * MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra("com.garvevik.booing.extra.FILENAME");
    boolean merge = intent.getBooleanExtra("com.garvevik.booing.extra.MERGE_AND_DELETE", false);
    String result;
    File file = getFileStreamPath(fileName);
    if (!file.exists()) {
      result = "FILE_NOT_FOUND";
    }
    else {
      try {
        AudioCacheService.registerCache(fileName,
          AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSizeMB()));
        result = "LOADED";
      }
      catch (IOException e) {
        result = "ERROR";
      }
    }
    Intent broadcast = new Intent("com.garvevik.booing.AudioCacheLoader.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.garvevik.booing.extra.FILENAME", fileName);
    broadcast.putExtra("com.garvevik.booing.extra.MERGE_AND_DELETE", merge);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
