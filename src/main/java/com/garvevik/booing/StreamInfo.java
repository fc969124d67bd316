package com.garvevik.booing;

/**
 * Status of a Shoutcast stream, as its server's /7.html page gives it: current listeners, stream
 * status, peak listeners, max listeners, unique listeners, bitrate and song title.
 */
public final class StreamInfo {

  private static final StreamInfo NONE = new StreamInfo();

  public int currentListeners;
  public int streamStatus;
  public int peakListeners;
  public int maxListeners;
  public int uniqueListeners;
  public int bitrate;
  private String songTitle = "";

  /** The one instance that stands for no stream data. */
  public static StreamInfo none() {
    return NONE;
  }

  /**
   * Parses the body of a 7.html page, the seven values separated by commas (the song title may
   * hold commas itself). Returns none() for a body that does not hold them.
   */
  static StreamInfo parse(String html) {
    String body = html.replaceAll("(?s)<[^>]*>", "").trim();
    String[] values = body.split(",", 7);
    if (values.length < 7) {
      return none();
    }
    StreamInfo info = new StreamInfo();
    try {
      info.currentListeners = Integer.parseInt(values[0].trim());
      info.streamStatus = Integer.parseInt(values[1].trim());
      info.peakListeners = Integer.parseInt(values[2].trim());
      info.maxListeners = Integer.parseInt(values[3].trim());
      info.uniqueListeners = Integer.parseInt(values[4].trim());
      info.bitrate = Integer.parseInt(values[5].trim());
    }
    catch (NumberFormatException e) {
      return none();
    }
    info.songTitle = values[6].trim();
    return info;
  }

  public String getSongTitle() {
    return songTitle;
  }
}
