package com.garvevik.booing;

/**
 * Tags of a track.
 */
final class TrackInfo {
  String artist;
  String album;
  String year;
}
