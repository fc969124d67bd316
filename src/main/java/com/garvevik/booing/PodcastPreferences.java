package com.garvevik.booing;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings.
 */
final class PodcastPreferences {

  private PodcastPreferences() {
  }

  /**
   * Reads the "player_type" setting; streaming unless it names another PlayerType.
   */
  static PlayerType getPlayerType(Context context) {
    String name = PreferenceManager.getDefaultSharedPreferences(context)
      .getString("player_type", PlayerType.STREAM.name());
    for (PlayerType type : PlayerType.values()) {
      if (type.name().equals(name)) {
        return type;
      }
    }
    return PlayerType.STREAM;
  }
}
