package com.garvevik.booing;

/**
 * What the audio cache knows of one address: the state of its download or playback, the file it
 * was saved to, whether the user keeps it, and its priority.
 */
public class CacheItem {

  public enum CacheItemStatus {
    NONE,
    READY,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR,
    PLAYING,
    STREAMING,
    PAUSED,
    STOPPED
  }

  public CacheItemStatus status = CacheItemStatus.NONE;
  /** Full path of the cached file, or "". */
  public String path = "";
  /** Name of the cached file inside the cache directory, or "". */
  public String fileName = "";
  /** True while the file is kept as a download of the user's, and so never trimmed. */
  public boolean available;
  public int priority;

  /** An item that the cache does not hold. */
  public static CacheItem empty() {
    return new CacheItem();
  }
}
