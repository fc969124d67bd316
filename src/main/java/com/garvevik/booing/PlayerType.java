package com.garvevik.booing;

/**
 * How the player gets its audio: streamed from its address, or played from the download cache.
 */
public enum PlayerType {
  STREAM,
  CACHE
}
