/*
 * Actions arrive through onStartCommand, and every change of state goes through setState, which
 * broadcasts STATE_CHANGED with playerType. A PLAY that names a playlist other than the loaded one
 * is stored as a waiting request, and its load PendingIntent is sent. The static onPlaylistLoaded
 * and onPlaylistExpanded then post to each running service's main-thread handler, which resumes
 * the request. play releases the old player and picks a source: an asset under the playlist
 * folder, a kept download from the "audio_cache.dat" cache map, or the address itself. It then
 * prepares asynchronously; onPrepared starts playback, and onCompletion advances the playlist.
 */
package com.garvevik.booing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plays the tracks of a playlist with a MediaPlayer: assets, files, cached downloads and
 * addresses, which it streams. It takes its PLAY, PAUSE, STOP, PREVIOUS and NEXT actions, follows
 * the playlist's repeat mode at a track's end, and reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
  MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  /**
   * Each extra and broadcast action is one of these prefixes plus a suffix, so a receiver must
   * match the full name, such as "com.garvevik.booing.broadcast.STATE_CHANGED".
   */
  private static final String EXTRA = "com.garvevik.booing.extra.";
  private static final String BROADCAST = "com.garvevik.booing.broadcast.";

  /**
   * PREPARING lasts from prepareAsync until onPrepared, and isPlaying counts it as playing.
   */
  private enum State { STOPPED, PREPARING, PLAYING, PAUSED }

  /** Running services, told of loaded playlists. */
  private static final Set<AudioService> services = new CopyOnWriteArraySet<>();

  /**
   * Only copied into each STATE_CHANGED broadcast, so receivers can tell which player sent it.
   */
  public int playerType;
  MediaPlayer player;
  private State state = State.STOPPED;
  private Playlist playlist;
  private boolean autoPlay;
  private AudioItem currentItem;
  /**
   * Stays -1 until the first successful play; a PLAY resumes a paused track only when its index
   * equals this.
   */
  private int currentIndex = -1;
  private boolean streaming;
  /** A PLAY request waiting for its playlist to be loaded. */
  private String waitingPlaylistId;
  /**
   * The track index to play once the waiting playlist is loaded.
   */
  private int waitingTrack = -1;
  /**
   * Sent to request the waiting playlist, and sent again when that playlist is expanded anew.
   */
  private PendingIntent waitingLoadIntent;
  /**
   * The static callbacks may be called from any thread; posting here runs their checks and play on
   * the main thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private LocalBroadcastManager broadcastManager;

  /** Hands a loaded playlist to the services that wait for it, and plays their track. */
  static void onPlaylistLoaded(final Playlist playlist) {
    for (final AudioService service : services) {
      service.handler.post(new Runnable() {
        @Override
        public void run() {
          // Only a service still waiting for this playlist's id takes it, and clearing the id
          // first makes a second load of the same playlist do nothing.
          if (playlist.id != null && playlist.id.equals(service.waitingPlaylistId)) {
            service.waitingPlaylistId = null;
            service.setPlaylist(playlist);
            service.play(service.waitingTrack);
          }
        }
      });
    }
  }

  /** A playlist was expanded anew: the services that wait for it ask for it to be loaded again. */
  static void onPlaylistExpanded(final Playlist playlist) {
    for (final AudioService service : services) {
      service.handler.post(new Runnable() {
        @Override
        public void run() {
          if (playlist.id != null && playlist.id.equals(service.waitingPlaylistId)) {
            service.sendLoadIntent();
          }
        }
      });
    }
  }

  protected String getActionPrefix() {
    return "com.garvevik.booing.audio.action.";
  }

  public String getPlayAction() {
    return getActionPrefix() + "PLAY";
  }

  public String getPauseAction() {
    return getActionPrefix() + "PAUSE";
  }

  public String getStopAction() {
    return getActionPrefix() + "STOP";
  }

  public String getPreviousAction() {
    return getActionPrefix() + "PREVIOUS";
  }

  public String getNextAction() {
    return getActionPrefix() + "NEXT";
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    services.add(this);
  }

  @Override
  public void onDestroy() {
    services.remove(this);
    releasePlayer();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent != null ? intent.getAction() : null;
    if (getPlayAction().equals(action)) {
      // With no TRACK_INDEX, the loaded playlist's current index is used, or 0 without a playlist.
      int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
      String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
      // For example, a PLAY naming "b" while "a" is loaded stores "b" and the index, and the track
      // starts later from onPlaylistLoaded.
      if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
        waitingPlaylistId = playlistId;
        waitingTrack = index;
        waitingLoadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        sendLoadIntent();
      }
      else if (state == State.PAUSED && index == currentIndex) {
        player.start();
        setState(State.PLAYING);
      }
      else {
        play(index);
      }
    }
    else if (getPauseAction().equals(action)) {
      if (state == State.PLAYING) {
        player.pause();
        setState(State.PAUSED);
      }
    }
    else if (getStopAction().equals(action)) {
      stopPlayback();
    }
    else if (getPreviousAction().equals(action) || getNextAction().equals(action)) {
      // Next advances with MANUAL as the reason, and the playlist decides whether it can move;
      // with no playlist nothing moves.
      boolean moved = playlist != null && (getNextAction().equals(action)
        ? playlist.next(Playlist.AdvanceReason.MANUAL) : playlist.previous());
      // A stopped player only moves the current track, and tells the list so.
      if (moved && state != State.STOPPED) {
        play(playlist.getCurrentIndex());
      }
      else if (moved) {
        setState(State.STOPPED);
      }
    }
    // The service is not restarted after being killed, so a waiting request or the current track
    // is lost with it.
    return START_NOT_STICKY;
  }

  private void sendLoadIntent() {
    if (waitingLoadIntent != null) {
      try {
        waitingLoadIntent.send();
      }
      catch (PendingIntent.CanceledException e) {
        // A cancelled load intent clears the waiting id, so a playlist loaded later under that id
        // is not played.
        waitingPlaylistId = null;
      }
    }
  }

  /** Plays the playlist's track at the index from its start. */
  void play(int index) {
    // Releasing first keeps one MediaPlayer at a time, and callbacks from a released player then
    // fail the mp == player checks.
    releasePlayer();
    AudioItem item = playlist != null ? playlist.getItem(index) : null;
    if (item == null) {
      setState(State.STOPPED);
      broadcastError(getString(R.string.error_could_not_get_selected_item));
      return;
    }
    // The playlist's current and playing indexes are set before preparing, so listeners reading it
    // see the new track.
    playlist.setCurrentIndex(index);
    playlist.playingIndex = index;
    currentIndex = index;
    currentItem = item;
    streaming = false;
    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      String cachedPath = getCachedPath(item);
      if (item.isAsset()) {
        String folder = playlist.folder;
        // For example, folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null or empty folder
        // uses the uri alone.
        String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
        // The descriptor is closed as soon as setDataSource returns.
        try (AssetFileDescriptor afd = getAssets().openFd(path)) {
          player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
      }
      else if (cachedPath != null) {
        player.setDataSource(cachedPath);
      }
      else {
        // True only for URL and LIVE_STREAM items that had no cached file, and isStreaming also
        // needs a state other than STOPPED.
        streaming = item.isUrl();
        player.setDataSource(item.uri);
      }
      broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
      broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "TEXT", getNowPlayingText()));
      setState(State.PREPARING);
      player.prepareAsync();
    }
    catch (IOException | RuntimeException e) {
      releasePlayer();
      setState(State.STOPPED);
      broadcastError(getString(R.string.unable_to_play, item.title != null && item.title.length() > 0 ? item.title : item.uri));
    }
  }

  /** The downloaded file of the item in the app's audio cache, if it is there. */
  private static String getCachedPath(AudioItem item) {
    // Returns null when that map is not registered, and for every type but URL, because only those
    // can be downloaded.
    AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
    if (cache == null || !item.isDownloadable()) {
      return null;
    }
    CacheItem cached = cache.getItem(item.uri);
    // The item must be marked kept and its file must still exist; otherwise the track is streamed
    // from its address.
    return cached.available && new File(cached.path).exists() ? cached.path : null;
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    if (mp == player && state == State.PREPARING) {
      mp.start();
      setState(State.PLAYING);
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    if (mp == player) {
      // TRACK_ENDED lets the playlist apply its repeat mode; when it cannot advance, playback
      // stops and the position is reset to 0.
      if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
        play(playlist.getCurrentIndex());
      }
      else {
        stopPlayback();
      }
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    // Returning true marks the error handled, so MediaPlayer does not also call onCompletion,
    // which would advance to the next track.
    releasePlayer();
    setState(State.STOPPED);
    broadcastError(getString(R.string.unable_to_play, currentItem != null ? currentItem.title : ""));
    return true;
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  public void stopPlayback() {
    releasePlayer();
    setState(State.STOPPED);
    // Tells listeners the position went back to 0 milliseconds.
    broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", 0));
  }

  private void setState(State newState) {
    state = newState;
    Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
    intent.putExtra(EXTRA + "STATE", newState.name());
    intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
    broadcast(intent);
  }

  private void broadcastError(String message) {
    broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
  }

  private void broadcast(Intent intent) {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.sendBroadcast(intent);
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  /** Takes the playlist; with auto-play set, a stopped service starts its current track. */
  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // A track already playing or paused goes on; only a stopped service with auto-play starts, at
    // index 0 when the current index is negative.
    if (autoPlay && state == State.STOPPED && playlist != null) {
      play(Math.max(playlist.getCurrentIndex(), 0));
    }
  }

  public void setAutoPlay(boolean autoPlay) {
    this.autoPlay = autoPlay;
  }

  /** Preparing counts as playing. */
  public boolean isPlaying() {
    return state == State.PLAYING || state == State.PREPARING;
  }

  public boolean isPaused() {
    return state == State.PAUSED;
  }

  public boolean isStopped() {
    return state == State.STOPPED;
  }

  public boolean isStreaming() {
    return streaming && state != State.STOPPED;
  }

  /** The playing position in milliseconds, or -1 when nothing plays. */
  public int getPosition() {
    // Outside PLAYING and PAUSED the player is absent or unprepared, so its position is not read.
    return player != null && (state == State.PLAYING || state == State.PAUSED) ? player.getCurrentPosition() : -1;
  }

  /** The length of the playing track in milliseconds, or 0 when unknown. */
  public int getDuration() {
    // A negative duration reported by the player becomes 0.
    return player != null && (state == State.PLAYING || state == State.PAUSED) ? Math.max(player.getDuration(), 0) : 0;
  }

  public Playlist.RepeatMode getRepeatMode() {
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public void setRepeatMode(Playlist.RepeatMode mode) {
    // With no playlist, the mode is dropped, and getRepeatMode then reports OFF.
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public boolean hasTrack() {
    return currentItem != null;
  }

  /** The title of the current track, its address when it has none, or R.string.no_track. */
  public String getNowPlayingText() {
    if (currentItem == null) {
      return getString(R.string.no_track);
    }
    return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
  }
}
