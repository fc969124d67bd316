package com.garvevik.booing;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of sounds with a current track and the modes that advance it.
 */
public class Playlist {

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum CreationMode { MANUAL }

  /** Why the current track moves on: the user asked, or the track came to its end. */
  public enum AdvanceReason { MANUAL, TRACK_ENDED }

  /** Picks the next track in shuffle mode; made by ensureInitialized. */
  private static Random random;

  /** Identifies the list across copies, files and services; taken from its name. */
  public String id;
  public String name;
  public String title;
  /** Asset folder of the items, the folder part of the name. */
  public String folder;
  public String className;
  public CreationMode creationMode;
  public Builder.SourceType sourceType;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public String format;
  public String options;
  public String source;
  public String extras;
  public List<AudioItem> items = new ArrayList<>();
  /** Index of the track the service plays, or -1. */
  public int playingIndex = -1;
  private int currentIndex = -1;

  Playlist() {
  }

  /** Makes the playlist a loaded file holds. */
  Playlist(PlaylistFile file, Context context) {
    this();
    Playlist loaded = file.playlist;
    id = loaded.id;
    name = loaded.name;
    title = loaded.title;
    folder = loaded.folder;
    className = loaded.className;
    creationMode = loaded.creationMode;
    sourceType = loaded.sourceType;
    format = loaded.format;
    options = loaded.options;
    source = loaded.source;
    extras = loaded.extras;
    items = loaded.items;
    currentIndex = loaded.currentIndex;
  }

  static synchronized void ensureInitialized() {
    if (random == null) {
      random = new Random();
    }
  }

  /**
   * Returns true if the app keeps its list in a playlist file that is expanded from the track
   * resources and can be refreshed: the "expandable_playlists" setting, on unless turned off.
   */
  static boolean isExpandable(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("expandable_playlists", true);
  }

  private static String folderOf(String name) {
    int slash = name != null ? name.lastIndexOf('/') : -1;
    return slash > 0 ? name.substring(0, slash) : null;
  }

  private static List<AudioItem> itemsOf(String[] files, String[] titles, String[] descriptions, String[] types) {
    List<AudioItem> list = new ArrayList<>();
    for (int i = 0; i < files.length; i++) {
      list.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i),
        AudioItem.Type.of(valueAt(types, i))));
    }
    return list;
  }

  private static String valueAt(String[] values, int index) {
    return values != null && index < values.length ? values[index] : "";
  }

  public int size() {
    return items != null ? items.size() : 0;
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < size();
  }

  /** Returns the item at the index, or null for an invalid index. */
  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  /** The cache key of the item at the index: its address. */
  public String getCacheKey(int index) {
    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int index) {
    currentIndex = index;
  }

  public boolean isCurrentIndex(int index) {
    return index != -1 && index == currentIndex;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  /** Returns true if the other playlist is a copy of this one. */
  public boolean isSameAs(Playlist other) {
    return other != null && id != null && id.equals(other.id);
  }

  /**
   * Makes the next track current. At the end of a track ONE_TRACK keeps it; past the last track
   * ALL_TRACKS wraps to the first, otherwise the list ends. Returns false when it ended.
   */
  public boolean next(AdvanceReason reason) {
    if (size() == 0) {
      return false;
    }
    if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
      return isValidIndex(currentIndex);
    }
    if (shuffleMode == ShuffleMode.SHUFFLE) {
      ensureInitialized();
      currentIndex = random.nextInt(size());
      return true;
    }
    if (currentIndex + 1 < size()) {
      currentIndex++;
      return true;
    }
    if (repeatMode == RepeatMode.ALL_TRACKS) {
      currentIndex = 0;
      return true;
    }
    return false;
  }

  /** Makes the previous track current; before the first, ALL_TRACKS wraps to the last. */
  public boolean previous() {
    if (currentIndex > 0) {
      currentIndex = Math.min(currentIndex, size()) - 1;
      return true;
    }
    if (repeatMode == RepeatMode.ALL_TRACKS && size() > 0) {
      currentIndex = size() - 1;
      return true;
    }
    return false;
  }

  /**
   * Builds a playlist from the track resources.
   */
  public static class Builder {

    public enum SourceType { RESOURCES }

    public String name;
    public String className;
    public SourceType sourceType;
    public CreationMode creationMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    private final Context context;
    private List<AudioItem> items = new ArrayList<>();

    public Builder(Context context) {
      this.context = context;
    }

    /** Sets one track per file; the other arrays may be shorter, or null. */
    public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
      items = itemsOf(files, titles, descriptions, types);
    }

    public Playlist build() {
      Playlist playlist = new Playlist();
      playlist.id = name;
      playlist.name = name;
      playlist.title = context.getString(R.string.app_name);
      playlist.folder = folderOf(name);
      playlist.className = className;
      playlist.sourceType = sourceType;
      playlist.creationMode = creationMode;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      playlist.items = items;
      return playlist;
    }
  }

  /**
   * Makes the playlist of an id and name from the track arrays, unless cancelled meanwhile.
   */
  public static class Expander {

    public enum State { PENDING, RUNNING, DONE, CANCELLED }

    public volatile State state = State.PENDING;
    public String format;
    public String options;
    public String source;
    public String extras;
    private final String id;
    private final String name;
    private Playlist playlist;

    public Expander(String id, String name) {
      this.id = id;
      this.name = name;
    }

    public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
      if (state == State.CANCELLED) {
        return this;
      }
      state = State.RUNNING;
      Playlist result = new Playlist();
      result.id = id;
      result.name = name;
      result.folder = folderOf(name);
      result.sourceType = Builder.SourceType.RESOURCES;
      result.format = format;
      result.options = options;
      result.source = source;
      result.extras = extras;
      result.items = itemsOf(files, titles, descriptions, types);
      if (state == State.RUNNING) {
        playlist = result;
        state = State.DONE;
      }
      return this;
    }

    /** The expanded playlist, or null when cancelled. */
    public Playlist getPlaylist() {
      return playlist;
    }

    public void cancel() {
      state = State.CANCELLED;
    }

    public boolean isCancelled() {
      return state == State.CANCELLED;
    }
  }

  /**
   * A playlist kept as a JSON file in the app's files folder, with the time it was saved.
   */
  public static class PlaylistFile {

    public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    public volatile State state = State.PENDING;
    /** When the file was saved, in milliseconds since the epoch. */
    public long timestamp;
    Playlist playlist;

    public PlaylistFile() {
    }

    public PlaylistFile(Playlist playlist) {
      this.playlist = playlist;
    }

    public boolean isCancelled() {
      return state == State.CANCELLED;
    }

    /**
     * Reads the named file. Throws FileNotFoundException when there is none, and IOException when
     * it cannot be read or parsed.
     */
    public void load(Context context, String fileName) throws IOException {
      state = State.RUNNING;
      StringBuilder text = new StringBuilder();
      try (FileInputStream in = context.openFileInput(fileName);
           Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
        char[] buffer = new char[4096];
        for (int n; (n = reader.read(buffer)) > 0; ) {
          text.append(buffer, 0, n);
        }
      }
      catch (IOException e) {
        state = State.FAILED;
        throw e;
      }
      if (isCancelled()) {
        return;
      }
      try {
        JSONObject json = new JSONObject(text.toString());
        Playlist p = new Playlist();
        p.id = json.optString("id", null);
        p.name = json.optString("name", null);
        p.title = json.optString("title", null);
        p.folder = json.optString("folder", null);
        p.className = json.optString("className", null);
        p.format = json.optString("format", null);
        p.options = json.optString("options", null);
        p.source = json.optString("source", null);
        p.extras = json.optString("extras", null);
        if (json.has("creationMode")) {
          p.creationMode = CreationMode.valueOf(json.getString("creationMode"));
        }
        if (json.has("sourceType")) {
          p.sourceType = Builder.SourceType.valueOf(json.getString("sourceType"));
        }
        p.currentIndex = json.optInt("currentIndex", -1);
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
          JSONObject o = array.getJSONObject(i);
          AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", ""),
            o.optString("description", ""), AudioItem.Type.valueOf(o.getString("type")));
          item.author = o.optString("author", null);
          item.authorUrl = o.optString("authorUrl", null);
          item.authorDescription = o.optString("authorDescription", null);
          p.items.add(item);
        }
        timestamp = json.getLong("timestamp");
        playlist = p;
        state = State.DONE;
      }
      catch (JSONException | IllegalArgumentException e) {
        state = State.FAILED;
        throw new IOException("Bad playlist file " + fileName, e);
      }
    }

    /** Writes the playlist with the current time to the named file. */
    public void save(Context context, String fileName) throws IOException {
      state = State.RUNNING;
      try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
           Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
        timestamp = System.currentTimeMillis();
        JSONObject json = new JSONObject();
        json.put("timestamp", timestamp);
        json.put("id", playlist.id);
        json.put("name", playlist.name);
        json.put("title", playlist.title);
        json.put("folder", playlist.folder);
        json.put("className", playlist.className);
        json.put("format", playlist.format);
        json.put("options", playlist.options);
        json.put("source", playlist.source);
        json.put("extras", playlist.extras);
        if (playlist.creationMode != null) {
          json.put("creationMode", playlist.creationMode.name());
        }
        if (playlist.sourceType != null) {
          json.put("sourceType", playlist.sourceType.name());
        }
        json.put("currentIndex", playlist.currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : playlist.items) {
          JSONObject o = new JSONObject();
          o.put("uri", item.uri);
          o.put("title", item.title);
          o.put("description", item.description);
          o.put("type", item.type.name());
          o.put("author", item.author);
          o.put("authorUrl", item.authorUrl);
          o.put("authorDescription", item.authorDescription);
          array.put(o);
        }
        json.put("items", array);
        writer.write(json.toString());
        state = State.DONE;
      }
      catch (JSONException e) {
        state = State.FAILED;
        throw new IOException("Cannot write playlist " + fileName, e);
      }
    }
  }
}
