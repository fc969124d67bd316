package com.garvevik.booing;

/**
 * Told of the tags found for a track, or null.
 */
interface TrackInfoListener {
  void onTrackInfo(TrackInfo trackInfo);
}
