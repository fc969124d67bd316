package com.garvevik.booing;

import android.app.ActivityThread;
import android.app.Application;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items by key (the audio address), with the directory of their files and a size
 * limit: files that are not kept are deleted once the cached files pass it.
 */
public class AudioCacheMap {

  public interface DeleteListener {
    void onDeleted(String key, String path, boolean success);
  }

  /** A map that holds nothing, for no cache at all. */
  static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

  DeleteListener deleteListener;
  PlayerHolder.StatusListener statusListener;
  private final long maxBytes;
  private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

  AudioCacheMap(int maxSizeMB, DeleteListener deleteListener) {
    this.maxBytes = maxSizeMB * 1024L * 1024L;
    this.deleteListener = deleteListener;
  }

  /** Reads a map written by write. */
  static AudioCacheMap read(File file, int maxSizeMB) throws IOException {
    byte[] data = new byte[(int)file.length()];
    try (InputStream in = new FileInputStream(file)) {
      int read = 0;
      for (int n; read < data.length && (n = in.read(data, read, data.length - read)) > 0; ) {
        read += n;
      }
    }
    AudioCacheMap map = new AudioCacheMap(maxSizeMB, null);
    try {
      JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
      for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
        String key = keys.next();
        JSONObject o = json.getJSONObject(key);
        CacheItem item = new CacheItem();
        item.status = CacheItem.CacheItemStatus.valueOf(o.getString("status"));
        item.path = o.getString("path");
        item.fileName = new File(item.path).getName();
        item.available = o.getBoolean("available");
        item.priority = o.getInt("priority");
        map.items.put(key, item);
      }
    }
    catch (JSONException | IllegalArgumentException e) {
      throw new IOException("Bad cache file " + file, e);
    }
    return map;
  }

  /** Writes the items to the file, through a temporary file so a failed write keeps the old. */
  void write(File file) throws IOException {
    JSONObject json = new JSONObject();
    try {
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
        CacheItem item = entry.getValue();
        json.put(entry.getKey(), new JSONObject()
          .put("status", item.status.name())
          .put("path", item.path)
          .put("available", item.available)
          .put("priority", item.priority));
      }
    }
    catch (JSONException e) {
      throw new IOException(e);
    }
    File temp = new File(file.getPath() + ".tmp");
    try (OutputStream out = new FileOutputStream(temp)) {
      out.write(json.toString().getBytes(StandardCharsets.UTF_8));
    }
    if (!temp.renameTo(file)) {
      throw new IOException("Cannot write " + file);
    }
  }

  /** The folder of the downloaded files, in the app's external cache when there is one. */
  String getCacheDirectory() {
    Application application = ActivityThread.currentApplication();
    File base = application.getExternalCacheDir();
    if (base == null) {
      base = application.getCacheDir();
    }
    return new File(base, "audio").getPath();
  }

  /** The path a download of the address is saved to. */
  String getDownloadPath(String uri) {
    return new File(getCacheDirectory(), AudioItem.fileNameOf(uri)).getPath();
  }

  private CacheItem itemFor(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  /** Returns the item of the key, or an empty one. */
  CacheItem getItem(String key) {
    CacheItem item = key != null ? items.get(key) : null;
    return item != null ? item : CacheItem.empty();
  }

  String getItemPath(String key) {
    return getItem(key).path;
  }

  String getItemFileName(String key) {
    return getItem(key).fileName;
  }

  /** Returns true if a file was recorded for the key. */
  boolean isItemCached(String key) {
    return getItem(key).path.length() > 0;
  }

  /** Returns true if the key is downloaded, or queued or downloading. */
  boolean isItemDownloaded(String key) {
    CacheItem item = getItem(key);
    return item.available || item.status == CacheItem.CacheItemStatus.QUEUED
      || item.status == CacheItem.CacheItemStatus.DOWNLOADING
      || item.status == CacheItem.CacheItemStatus.DOWNLOADED;
  }

  void setItemPath(String key, String path) {
    CacheItem item = itemFor(key);
    item.path = path != null ? path : "";
    item.fileName = new File(item.path).getName();
  }

  void setItemKept(String key, boolean kept) {
    itemFor(key).available = kept;
  }

  void setItemPriority(String key, int priority) {
    itemFor(key).priority = priority;
  }

  /** Sets the status and tells the status listener of a change; a download may trim the cache. */
  void setItemStatus(String key, CacheItem.CacheItemStatus status) {
    CacheItem item = itemFor(key);
    if (item.status != status) {
      item.status = status;
      if (statusListener != null) {
        statusListener.onStatusChanged(key, status);
      }
      if (status == CacheItem.CacheItemStatus.DOWNLOADED) {
        trim(key);
      }
    }
  }

  /** Sets the status only if the item's priority is not above the given one. */
  void setItemStatusWithPriority(String key, int fromPriority, CacheItem.CacheItemStatus status) {
    if (itemFor(key).priority <= fromPriority) {
      setItemStatus(key, status);
    }
  }

  /** Adds the other map's items that this one does not hold. */
  void mergeFrom(AudioCacheMap other) {
    for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
      if (!items.containsKey(entry.getKey())) {
        items.put(entry.getKey(), entry.getValue());
      }
    }
  }

  /**
   * Deletes the files of items that are not kept, lowest priority first, until the cached
   * files fit the size limit. The item of the key, just downloaded, stays.
   */
  private void trim(String keep) {
    long total = 0;
    for (CacheItem item : items.values()) {
      total += new File(item.path).length();
    }
    while (total > maxBytes) {
      String victim = null;
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
        CacheItem item = entry.getValue();
        if (!item.available && item.path.length() > 0 && !entry.getKey().equals(keep)
          && (victim == null || item.priority < items.get(victim).priority)) {
          victim = entry.getKey();
        }
      }
      if (victim == null) {
        return;
      }
      CacheItem item = items.get(victim);
      File file = new File(item.path);
      long length = file.length();
      boolean deleted = file.delete();
      if (deleteListener != null) {
        deleteListener.onDeleted(victim, item.path, deleted);
      }
      total -= length;
      item.path = "";
      item.fileName = "";
      item.status = CacheItem.CacheItemStatus.NONE;
    }
  }
}
