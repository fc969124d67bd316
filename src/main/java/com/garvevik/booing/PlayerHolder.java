package com.garvevik.booing;

/**
 * Holder of the cache items' player states.
 */
public interface PlayerHolder {

  /** Told of each cache item status change. */
  interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheItemStatus status);
  }
}
