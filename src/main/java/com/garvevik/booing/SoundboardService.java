package com.garvevik.booing;

/**
 * The soundboard's player: an AudioService with actions of its own.
 */
public class SoundboardService extends AudioService {

  @Override
  protected String getActionPrefix() {
    return "com.garvevik.booing.soundboard.action.";
  }
}
