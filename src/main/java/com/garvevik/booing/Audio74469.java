/*
 * Runs a soundboard screen: a scrolling list of audio tracks that plays through a bound playback
 * service and tracks downloads through a bound cache service. The playlist is either built at once
 * from four resource arrays, or loaded, expanded and saved by a separate playlist manager service
 * whose results return as local broadcasts. Each new playlist then goes through
 * updateServicePlaylist and refreshList, which rebinds the adapter, restores the scroll position
 * and restarts CacheSyncTask. onStart binds both services and registers three receivers, and
 * onStop saves, cancels the sync, unbinds and unregisters; serviceBound, serviceBinding and
 * cacheBound record what must be undone. Context-menu choices run playback, download and cache
 * actions, or a ringtone flow that parks its request in permissionRequestCode and
 * pendingTrackIndex while permissions are checked, and track info shows a progress dialog (3)
 * while a metadata task loads before showTrackInfo opens the info dialog (2).
 */
package com.garvevik.booing;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the playback controls and as both the selection and the
 * context-menu listener of the track list adapter; refreshList passes this activity for all three
 * roles when it creates the adapter.
 */
public class Audio74469 extends AndromoActivity implements
    View.OnClickListener,
    TrackListAdapter.TrackSelectListener,
    TrackListAdapter.TrackMenuListener {

  private static boolean enabledFlag = true;

  /**
   * Shared by every instance of this activity; isParentReachable asks it whether the parent screen
   * can be reached, passing this activity and the fixed "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  //----------------------------------------------------------------------------
  // Persistent state fields.
  //----------------------------------------------------------------------------

  private String statusText;

  //----------------------------------------------------------------------------
  // Media service fields.
  //----------------------------------------------------------------------------

  private AudioService audioService;
  /**
   * Non-null only between onStart and onStop. The null check in onStart keeps the receiver from
   * being registered twice, and onStop sets it back to null after unregistering.
   */
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set from bindService's return value in onStart, before the connection callback arrives, so
   * onStop unbinds even if the connection never came. Also set by the connection callback and
   * cleared on disconnect or in onStop.
   */
  private boolean cacheBound;
  /**
   * Taken from the binder in cacheConnection. While it is null, download and delete actions fall
   * back to starting AudioCacheService with intents, and CacheSyncTask does nothing.
   */
  private AudioCacheService audioCacheService;
  /**
   * Registered and cleared on the same onStart and onStop schedule as audioServiceReceiver.
   */
  private SetRingtoneReceiver setRingtoneReceiver;
  /**
   * Receives the playlist manager's load, expand, save and error broadcasts; registered only while
   * the activity is started, so a result that arrives while stopped is not seen here.
   */
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Obtained in onCreate. It must exist before onStart registers the receivers, and both onStart
   * and onStop use it.
   */
  private LocalBroadcastManager localBroadcast;

  /** Synchronizes the cache states of the displayed items. */
  private CacheSyncTask cacheSyncTask;

  /** Last stream address for which no metadata is loaded. */
  volatile String lastBadHtml;

  /** Item whose track info is being loaded. */
  AudioItem pendingItem;

  /** Task working on pending item. */
  LoadTask pendingTask;

  /**
   * Cache of track information dialog view.
   */
  private View trackInfoView;

  /**
   * Saved track info fields.
   */
  int trackInfoScrollY;
  /**
   * Filled by fillTrackInfo and saved in onSaveInstanceState, so the track info dialog can be
   * rebuilt after recreation. onPrepareDialog hides each section whose string is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Displayed playlist. It is replaced when the playlist manager broadcasts a loaded or expanded
   * list, or swapped for the service's own instance on connect when isSameAs matches, so both
   * sides then share one current index.
   */
  private Playlist playlist;
  /**
   * True when the playlist comes through the playlist manager rather than straight from resources.
   * It decides whether onStop saves the playlist and whether onRestart reloads or expands it.
   */
  private boolean playlistExpandable;
  /**
   * Asks for track 0 to be played once both the playlist and the service are ready. onCreate sets
   * it false, and whichever of the service connection or refreshList acts on it clears it.
   */
  private boolean pendingPlayback;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. While it is true,
   * onDestroy and onUserLeaveHint leave playback running.
   */
  private boolean retainingInstance;
  /**
   * Found in onCreate before any other use. playTrack, refreshList and the receivers read its
   * adapter without a null check on the view itself, except refreshList and
   * CacheSyncTask.onPostExecute.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu is built
   * without it; showRefreshAction and hideRefreshAction do nothing to the menu while it is null.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a refresh-progress request made before the menu item existed. onCreateOptionsMenu
   * replays it, and it survives recreation through the saved instance state.
   */
  private boolean startProgressPending;
  /**
   * Decides whether the options menu keeps the refresh item. It is set for expandable playlists in
   * onCreate and restored from the saved state.
   */
  private boolean needRefreshAction;
  /**
   * True from the moment showTrackInfo shows the dialog until its OK button or a cancel clears it.
   * It is saved across recreation, and while it is true the playlist load in onCreate ignores age.
   */
  boolean showingTrackInfo;
  private PlayerHolder connectionHelper;

  /**
   * Position of this class name in the activity_000_classes array, or -1 when it is not found. The
   * share actions pass it to ActivityTitles to get a fallback title.
   */
  int            activityIndex     = -1;
  /**
   * -1 means no sound-setting request is pending. It holds the context-menu group (1, 2 or 3),
   * which doubles as the permission request code.
   */
  private int    permissionRequestCode = -1;
  /**
   * Track for the pending sound request, or -1. It is always set and reset together with
   * permissionRequestCode.
   */
  private int    pendingTrackIndex = -1;
  private int    toolbarColor;

  /**
   * Overwritten in each onStart from the stored player type preference.
   */
  private PlayerType playerType = PlayerType.STREAM;

  private TextView titleView;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private Toast toast    = null;

  private int positionCache = 0xdfffffff;
  private int durationCache = 0xdfffffff;
  /**
   * serviceBound runs from the connection callback until disconnect or onStop. serviceBinding runs
   * from a bind request until onStop. onStart binds only when both are false, and onStop unbinds
   * if either is true.
   */
  private boolean serviceBound   = false;
  private boolean serviceBinding = false;

  /**
   * These flags gate the context menu entries. onContextItemSelected checks the same flag again
   * before acting, so an entry for a disabled action does nothing even if it is selected.
   */
  private boolean showRingtoneItem = true;
  private boolean showNotificationItem = true;
  private boolean showAlarmItem = true;
  private boolean showShareItem = false;
  private boolean showShareAction = false;

  /**
   * Flipped on each blinkTimer tick after the view is set to its value, so the time view
   * alternates between visible and invisible on successive ticks.
   */
  private boolean timeVisible = false;

  /**
   * Created on the activity's thread, so runnables posted to it run on the UI thread.
   * showTrackInfo uses it to move a metadata task's result back to the dialogs.
   */
  private final Handler handler = new Handler();

  /**
   * Display rotation recorded in onCreate, or -1 if no display was found. onPause compares the
   * current rotation with it to decide whether to stop playback.
   */
  private int initialRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of the service
   * connection or refreshList acts on it first resets it to -1 so it plays only once.
   */
  private int autoPlayTrack = -1;

  /*==============================================================================================
  Service connection.
  ==============================================================================================*/

  /** Connects to AudioService to handle audio playback. */
  private ServiceConnection audioConnection = new ServiceConnection() {
    // Runs on the main thread after bindService succeeds. Every branch here that hands over or
    // adopts a playlist also sets player type 1 and turns auto-play off.
    @Override
    public void onServiceConnected(ComponentName cn, IBinder service) {
      // The binder carries a reference to the service, and the checks that follow guard against
      // audioService being null before it is used.
      audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
      serviceBound = true;
      // If the service has no playlist, hand it the displayed one; if it plays the same
      // playlist, take over the service's copy.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // isSameAs decides whether both sides show the same playlist. When it matches, the
          // activity keeps the service's instance, so the current index set through either one is
          // seen by both.
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            // Update the displayed list as well.
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          // Reached when the service has no playlist or an empty one, so the displayed playlist
          // becomes the service's.
          audioService.setPlaylist(playlist);
          audioService.playerType = 1;
          audioService.setAutoPlay(false);
        }
        // An auto-play index from the launch intent wins over pendingPlayback. Both are cleared so
        // that refreshList does not start a second track. With no playlist yet, both stay set for
        // refreshList to act on later.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          // Don't simultaneously start playing the first track.
          pendingPlayback = false;
          return;
        }
        if (pendingPlayback) {
          playTrack(0);
          pendingPlayback = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName cn) {
      // Only serviceBound is cleared here. audioService keeps its reference until onDestroy, so
      // the null checks elsewhere still pass after a disconnect.
      serviceBound = false;
    }
  };

  /** Connects to AudioCacheService to handle AudioCache data. */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName cn, IBinder binder) {
      // The cache service reference comes from the binder the same way as for the playback
      // service. cacheBound is set again here because it may have been cleared by a disconnect.
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      cacheBound = true;

      // Switch the service to the shared cache file, saving the one it had open.
      AudioCacheService service = audioCacheService;
      // Name of the cache file shared by the app. The branches below only switch when the service
      // is not already on this file, so a second bind leaves its open cache alone.
      String cacheFileName = "audio_cache.dat";
      if (cacheFileName.length() > 0) {
        if (service.cache != null) {
          if (!cacheFileName.equals(service.currentFileName)) {
            // A service with no cache file name switches to the shared file with true. Otherwise the
            // old cache is saved before the service switches to the shared file with false, so its
            // data is written before it is dropped.
            if (service.currentFileName == null || service.currentFileName.length() <= 0) {
              service.switchCache(cacheFileName, true);
            }
            else {
              service.saveCache(service.currentFileName);
              service.switchCache(cacheFileName, false);
            }
          }
        }
        else {
          // The service has no cache loaded at all, so there is nothing to save before switching.
          service.switchCache(cacheFileName, false);
        }
      }

      // Merge this activity's own cache file into the shared one.
      String mergeFileName = "Audio74469_cache.dat";
      // The merge runs only once per file. It is skipped if that file was already merged or found
      // missing, if it is held by the service, or if it is the shared file itself.
      if (mergeFileName.length() > 0 && !AudioCacheService.isMarkedNotFound(service, mergeFileName)
        && AudioCacheService.getCache(mergeFileName) == null
        && !mergeFileName.equals(service.currentFileName)) {
        // The work is done by AudioCacheLoader as a separate started service. The extras name the
        // file and set the merge-and-delete flag, and nothing here waits for it to finish.
        Intent intent = new Intent(service, AudioCacheLoader.class);
        intent.putExtra("com.garvevik.booing.extra.FILENAME", mergeFileName);
        intent.putExtra("com.garvevik.booing.extra.MERGE_AND_DELETE", true);
        service.startService(intent);
      }
      // Cache sync needs audioCacheService, so it restarts here once the service is available. A
      // sync started earlier, for example by refreshList, found the service null and changed
      // nothing.
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName cn) {
      // connectionHelper is dropped with the binding. audioCacheService itself keeps its
      // reference, so code that checks it for null still calls the service.
      cacheBound = false;
      connectionHelper = null;
    }
  };

  /** Toggles the visibility of the current time view. */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // The view is looked up lazily by setCurrentTimeText. Until that happens, ticks do nothing,
      // and timeVisible does not flip either.
      if (currentTimeView != null) {
        if (timeVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        timeVisible = !timeVisible;
      }
    }
  });

  /** Updates the seek bar and time once a second while playing. */
  private Runnable progressUpdater = new Runnable() {
    // Reschedules itself only while the service reports that it is playing, so the loop ends by
    // itself on pause or stop. The STATE_CHANGED handler removes any pending copy before posting a
    // new one, so only one loop runs.
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 is shown as 0:00 instead of being passed to TimeFormat, while the
          // seek bar still receives -1.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormat.format(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /*==============================================================================================
  Methods.
  ==============================================================================================*/

  private String describeItem(AudioItem item) {
    // Builds the title, then an author part in parentheses, then the address for URL items, and
    // wraps the result in the listening_to string. For example, title "Song" with author "Ann" and
    // description "Live" but no author URL gives "Song (Ann, Live)". An item with only an author
    // URL gives "Song (" plus the URL plus ")". A null item fills the template with an empty
    // string.
    String text = "";
    // Append track description and author info if available.
    if (item != null) {
      String itemTitle = item.title;
      if (itemTitle != null && itemTitle.length() > 0) {
        String author = item.author;
        String authorUrl = item.authorUrl;
        String authorDescription = item.authorDescription;
        boolean hasAuthor = (author != null && author.length() > 0);
        boolean hasAuthorUrl = (authorUrl != null && authorUrl.length() > 0);
        boolean hasAuthorDescription = (authorDescription != null && authorDescription.length() > 0);
        if (hasAuthor || hasAuthorUrl || hasAuthorDescription) {
          itemTitle += " (";
          if (hasAuthor) {
            itemTitle += author;
            if (hasAuthorUrl) {
              itemTitle += ", " + authorUrl;
            }
            if (hasAuthorDescription) {
              itemTitle += ", " + authorDescription;
            }
          }
          else if (hasAuthorUrl) {
            itemTitle += authorUrl;
            if (hasAuthorDescription) {
              itemTitle += ", " + authorDescription;
            }
          }
          else if (hasAuthorDescription) {
            itemTitle += authorDescription;
          }
          itemTitle += ")";
        }
        // URL items get their address appended after a space, as in "Song (Ann)" followed by a
        // space and the uri. Non-URL items never show their address while they have a title.
        if (item.isUrl()) {
          if (itemTitle.length() > 0) {
            itemTitle += " ";
          }
          itemTitle += item.uri;
        }
        text = itemTitle;
      }
      else {
        // An untitled item is described by its uri alone, without any author details. With no uri
        // either, the text stays empty.
        if (item.uri != null && item.uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Sets the track as a sound once storage write permission is held, and otherwise asks for that
   * permission. The request code and track are stored first, so onRequestPermissionsResult or the
   * rationale dialog can finish or drop the request. This runs from onContextItemSelected once
   * write-settings access is allowed, and from onActivityResult after the settings screen.
   */
  private void saveWithPermission(int requestCode, int trackIndex) {

    // Save these settings for later
    this.permissionRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;

    // Check for file write permission
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) {

      // Haven't been granted permission yet to write external storage, request it
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        // Provide an additional rationale to the user if this permission was previously denied
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Cancel, and any button other than OK, drop the pending request. Only OK asks again,
            // using the stored request code so the answer arrives in onRequestPermissionsResult
            // under the same 1, 2 or 3.
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE: {
                // Cancel the operation and reset permission storage values
                Audio74469.this.permissionRequestCode = -1;
                Audio74469.this.pendingTrackIndex = -1;
                break;
              }

              case DialogInterface.BUTTON_POSITIVE: {
                // Prompt the user again to grant access to file storage
                ActivityCompat.requestPermissions(Audio74469.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  permissionRequestCode);
                break;
              }

              default: {
                Audio74469.this.permissionRequestCode = -1;
                Audio74469.this.pendingTrackIndex = -1;
                break;
              }
            }
          }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            Audio74469.this.permissionRequestCode = -1;
            Audio74469.this.pendingTrackIndex = -1;
          }
        };

        // Build the alert dialog, show it, and wait
        String message = getString(R.string.file_save_permission_request);
        showPermissionDialog(message,  clickListener, cancelListener);
      }
      else {
        // No explanation needed; request the permission.
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestCode);
      }
    }
    else {
      // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types of
      // RingtoneManager. These are the types getSoundTypeName accepts. Any other request code
      // sets nothing.
      switch (requestCode) {
        case 1:
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      // Reset on the path that already has permission, so a later activity result or permission
      // answer does not replay this request.
      this.permissionRequestCode = -1;
      this.pendingTrackIndex = -1;
    }
  }

  /**
   * maxAgeMs is passed through to the manager. Callers use 0 to load at any age and
   * DateUtils.DAY_IN_MILLIS, 24 hours, otherwise.
   */
  private void loadPlaylist(long maxAgeMs) {
    // Asks the manager service to load the playlist saved in the JSON file, subject to the age
    // limit. The outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, which replaces
    // the list, or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
    Intent intent = new Intent("com.garvevik.booing.Audio74469.PlaylistManager.action.LOAD", null, this,
      Audio74469_PlaylistManager.class);
    intent.putExtra("com.garvevik.booing.PlaylistManager.extra.FILENAME", "Audio74469_playlist.json");
    intent.putExtra("com.garvevik.booing.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
    startService(intent);
  }

  /**
   * Fills the track info fields.
   *
   * @param item the item with the track source information.
   * @param info the stream information, if the item's source is an Internet stream.
   */
  private void fillTrackInfo(AudioItem item, StreamInfo info) {
    // Only the title, the stream section and the description are filled. Artist, album and year
    // are set empty, so onPrepareDialog hides those sections. Stream details apply only when info
    // is a real result; it is compared by identity with the StreamInfo.none() instance.
    String shoutcast;
    // The stream section lists status, current and unique listeners, peak, maximum and bitrate,
    // one per line. A nonzero streamStatus selects the online text, and zero selects offline.
    if (info != null && info != StreamInfo.none()) {
      String newLine = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0) {
        // With a song title, the title becomes the item title, a blank line, then the song, e.g.
        // "Radio", two line separators, "Tune". Without one, only the item title is used.
        trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
      }
      else {
        trackInfoTitle = item.title;
      }

      // List the stream status and listener statistics.
      shoutcast =
        getString(info.streamStatus != 0 ?
          R.string.metadata_status_online : R.string.metadata_status_offline);
      shoutcast += newLine;
      shoutcast += getString(R.string.metadata_current_listeners,
        info.currentListeners, info.uniqueListeners);
      shoutcast += newLine;
      shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
      shoutcast += newLine;
      shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
      shoutcast += newLine;
      shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
    }
    else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum =  "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Displays track metadata.
   *
   * @param item the item with the track source information.
   * @param info the stream information, if the item's source is an Internet stream.
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo info) {

    // Called from a metadata task's listener. The pending task and item are cleared at once, and
    // the posted runnable does the dialog work on the main thread.
    pendingTask = null;
    pendingItem = null;

    // Display the result on the main thread.
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog is removed rather than dismissed, so the next showDialog(3) builds
          // a new one through onCreateDialog.
          removeDialog(3);
          fillTrackInfo(item, info);
          // Each new result opens scrolled to the top; only a dialog restored from saved state
          // uses a stored offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          // A live stream that gave no stream data is not queried again.
          if (item.type.isLiveStream() && info == StreamInfo.none() && isNewBadHtml(item.uri)) {
            // Records the address, so isNewBadHtml is false for it and onPrepareDialog shows empty
            // stream info next time without querying.
            lastBadHtml = item.uri;
          }
        }
      });
    }
  }

  /**
   * Applies the mode to the service and the displayed playlist, and stores it as REPEAT_MODE in
   * the SoundBoardActivity preferences, which getRepeatMode reads first. One Toast is reused, so
   * quick taps replace its text instead of queueing toasts. A null or empty message, as the
   * options menu passes, skips the toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences preferences = getSharedPreferences("com.garvevik.booing.SoundBoardActivity", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        // commit writes synchronously, so the next getRepeatMode call, e.g. the one
        // onPrepareOptionsMenu makes, already sees the new mode.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      toast.setText(message);
      toast.show();
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by its which argument.
   * Dismissing with back or an outside tap goes to the cancel listener instead.
   */
  private void showPermissionDialog(String msg,
                                    DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {

    android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);
    b.setMessage(msg);
    b.setPositiveButton(android.R.string.ok, clickListener);
    b.setNegativeButton(android.R.string.cancel, clickListener);
    b.setOnCancelListener(cancelListener);
    b.create().show();
  }

  /**
   * Returns <code>true</code> if the passed HTML is not <code>null</code> and does not equal {@code #lastBadHtml}.
   *
   * @param html an HTML string.
   * @return <code>true</code> if the passed HTML is not <code>null</code> and does not equal {@code #lastBadHtml}.
   */
  private boolean isNewBadHtml(String html) {
    // With lastBadHtml still null, any non-null address counts as new, so the first stream lookup
    // always queries.
    if (html != null && !html.equals(lastBadHtml)) {
      return true;
    }
    return false;
  }

  /**
   * Unlike saveWithPermission, this always shows the explanation dialog first, because
   * write-settings access is granted on a system settings screen rather than by a runtime prompt.
   * OK opens that screen for this package with request code 50, and onActivityResult resumes from
   * the stored request code and track.
   */
  private void requestWriteSettings(final int requestCode, int trackIndex) {

    // Save these settings for later
    this.permissionRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;

    // Have not been granted permission to write system settings yet, request it
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {

        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE: {
            // Cancel the operation and reset permission storage values
            Audio74469.this.permissionRequestCode = -1;
            Audio74469.this.pendingTrackIndex = -1;
            break;
          }

          case DialogInterface.BUTTON_POSITIVE: {

            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.garvevik.booing"));
            // 50 is the request code onActivityResult checks in order to resume the pending sound
            // request.
            startActivityForResult(intent, 50);
            break;
          }

          default: {
            Audio74469.this.permissionRequestCode = -1;
            Audio74469.this.pendingTrackIndex = -1;
            break;
          }
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(DialogInterface dialog) {
        Audio74469.this.permissionRequestCode = -1;
        Audio74469.this.pendingTrackIndex = -1;
      }
    };

    // Build the alert dialog, show it, and wait
    String message = getString(R.string.write_settings_permission_request);
    showPermissionDialog(message,  clickListener, cancelListener);
  }

  /**
   * Hands the new playlist to the audio service, keeping the service's current track selected.
   */
  private void updateServicePlaylist(Playlist newPlaylist) {
    // Does nothing without a service or a new playlist. If the service holds the displayed
    // playlist, whether the same object or equal field by field, only the playing index is copied
    // over. If it holds a different playlist that isSameAs the new one, the new list's current
    // index is moved to the service's current item. If it holds an unrelated list, the method
    // returns and the service keeps that list.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureInitialized();
        Playlist current = playlist;
        boolean same;
        // Identity short-cuts the check; otherwise all ten fields, items included, must be equal
        // for the lists to count as the same.
        if (current != servicePlaylist) {
          if (current != null) {
            same = EqualityUtils.areEqual(servicePlaylist.creationMode, current.creationMode)
              && EqualityUtils.areEqual(servicePlaylist.id, current.id)
              && EqualityUtils.areEqual(servicePlaylist.sourceType, current.sourceType)
              && EqualityUtils.areEqual(servicePlaylist.folder, current.folder)
              && EqualityUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
              && EqualityUtils.areEqual(servicePlaylist.name, current.name)
              && EqualityUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
              && EqualityUtils.areEqual(servicePlaylist.title, current.title)
              && EqualityUtils.areEqual(servicePlaylist.items, current.items)
              && EqualityUtils.areEqual(servicePlaylist.className, current.className);
          }
          else {
            same = false;
          }
        }
        else {
          same = true;
        }
        if (!same) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's own index is used only while it still points at the service's current
          // item; otherwise the item is searched for in the new list.
          if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            // Look up the service's current item in the new playlist, first as the same item,
            // then by its address.
            AudioItem item = audioService.getCurrentItem();
            index = -1;
            if (item != null) {
              if (newPlaylist.items != null) {
                int size = newPlaylist.items.size();
                for (int i = 0; i < size; i++) {
                  if (item.equals(newPlaylist.items.get(i))) {
                    index = i;
                    break;
                  }
                }
              }
              if (index == -1) {
                String uri = item.uri;
                if (newPlaylist.items != null && uri != null) {
                  int size = newPlaylist.items.size();
                  for (int i = 0; i < size; i++) {
                    // The address comparison ignores case, so "Track.MP3" matches "track.mp3" when
                    // the first search finds no equal item.
                    if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                      index = i;
                      break;
                    }
                  }
                }
              }
            }
          }
          // Only an index the new playlist accepts is applied, so a failed search does not move
          // its selection.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Reached on both paths, so the new list always records what the service is playing before
        // the service receives it.
        newPlaylist.playingIndex = audioService.getCurrentIndex();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 1;
    }
  }

  /**
   * Stores the text so onSaveInstanceState keeps it. The view is looked up lazily because onStop
   * and playTrack clear titleView, so it is found again on the next call.
   */
  private void setStatusText(String text) {
    statusText = text;
    if (titleView == null) {
      titleView = findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /*
  Plays the track at the given index of the playlist.
  ===============================================================================================*/
  private void playTrack(int trackIndex) {
    // The index is set on the playlist before the service receives it, so the service sees the
    // chosen track as current.
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    AudioItem item = null;
    // The item is read from the adapter, and only an index the adapter returns an item for is sent
    // to the service.
    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
    if (adapter != null) {
      item = (AudioItem)adapter.getItem(trackIndex);
    }
    if (item != null) {
      // Nothing is started while the service is not connected; in that case only the playlist's
      // current index has changed.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        audioService.setAutoPlay(false);
        // The request is sent with startService, so the service keeps running after unbinding. The
        // same intent is used for bindService when the activity is not yet bound.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.garvevik.booing.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Cleared so the next setStatusText looks the title view up again.
        titleView = null;
        if (!serviceBound) {
          serviceBinding = true;
          bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
      }
    }
  }

  /*
  Sets the track at the given index as ringtone, notification or alarm sound.
  ===============================================================================================*/
  private void setAsSound(int trackIndex, int type) {

    // Check for external storage access
    if (!isStorageMounted()) {
      // External storage must be mounted first. The message names the sound through
      // getSoundTypeName, so type must be one of the three RingtoneManager types here. The later
      // checks run in order: playlist, item, live stream, then telephony for ringtones.
      String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
    else {
      if (playlist == null) {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item == null) {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else {
          // A live stream cannot be set as a sound
          if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
          else {
            // Notify the user if no telephony is available that
            // we cannot set a ringtone
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
              // SetRingtoneService does the work from the item, the playlist folder and the type.
              // Its outcome arrives as RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.garvevik.booing.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.garvevik.booing.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.garvevik.booing.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
        }
      }
    }
  }

  /**
   * Accepts only the ringtone, notification and alarm types of RingtoneManager. Any other value
   * throws IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    int id;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(id);
  }

  private static String getEventName() {
    // Lowercases the analytics type name and adds a suffix, giving "soundboard_event".
    return "Soundboard".toLowerCase() + "_event";
  }

  private void expandPlaylist() {
    // Builds a manual playlist with no tracks and the current modes, makes it the manager's
    // current playlist, then asks the manager to fill it from the four track resource arrays and
    // save it to the JSON file. The answer arrives as PLAYLIST_EXPANDED, or as ERROR with
    // ERROR_EXPANDING; both hide the refresh progress shown here.
    Intent intent = new Intent("com.garvevik.booing.Audio74469.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio74469_PlaylistManager.class);
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.name = "Audio74469/playlist_0";
    builder.creationMode = Playlist.CreationMode.MANUAL;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.className = getClass().getName();
    // Set before the service starts, since the intent carries only resource ids and options, not
    // the playlist itself.
    Audio74469_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.garvevik.booing.PlaylistManager.extra.FILES_RES_ID", R.array.Audio74469_track_files);
    intent.putExtra("com.garvevik.booing.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio74469_track_titles);
    intent.putExtra("com.garvevik.booing.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio74469_track_descriptions);
    intent.putExtra("com.garvevik.booing.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio74469_track_types);
    intent.putExtra("com.garvevik.booing.PlaylistManager.extra.FILENAME", "Audio74469_playlist.json");
    intent.putExtra("com.garvevik.booing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshAction();
  }

  /** Runs a new CacheSyncTask in place of one still running. */
  private void startCacheSync() {
    // A cancelled AsyncTask ends in onCancelled instead of onPostExecute, so only the newest task
    // can refresh the list.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
    }
    cacheSyncTask = new CacheSyncTask();
    // The activity must be set before execute, since doInBackground reads every field through it.
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }

  /*
   Refreshes the track list.
   ===============================================================================================*/
  private void refreshList() {
    // Returns early without a list view. The adapter is created once with this activity in all
    // three listener roles, and later calls only swap in the playlist. The scroll position is
    // restored after the adapter has data, and the cache sync restarts for the new items.
    if (recyclerView == null) {
      return;
    }
    else {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
      }
      else {
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
    }

    restoreScrollPosition();
    startCacheSync();

    if (playlist != null) {
      if (audioService != null) {
        // Auto-play takes precedence over pending playback.
        if (autoPlayTrack >= 0) {
          boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
          // Playback starts only when the service is stopped, or paused on another playlist, so a
          // paused track of this playlist is not replaced. In every case the request is used up.
          if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          pendingPlayback = false;
        }
        else if (pendingPlayback) {
          boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
            playTrack(0);
          }
          pendingPlayback = false;
        }
      }
    }
  }

  /**
   * Prefers the saved preference. readSavedRepeatMode yields OFF when nothing was saved, so a
   * stored choice or OFF is used whenever preferences are available; the playlist and the service
   * are consulted only without preferences.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = readSavedRepeatMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else {
        if (audioService != null) {
          mode = audioService.getRepeatMode();
        }
        else {
          mode = Playlist.RepeatMode.OFF;
        }
      }
    }
    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else {
        if (audioService != null) {
          mode = audioService.getShuffleMode();
        }
        else {
          mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return mode;
  }

  private Playlist.RepeatMode readSavedRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences preferences = getSharedPreferences("com.garvevik.booing.SoundBoardActivity", MODE_PRIVATE);
    if (preferences != null) {
      // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode.
      // setRepeatMode stores only mode.name(), which always parses back.
      mode = Playlist.RepeatMode.valueOf(
        preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    return mode;
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void restoreScrollPosition() {
    // Reads the index saved by saveScrollPosition from this activity's own preferences, defaulting
    // to 0, the top of the list.
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int scrollToIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(scrollToIndex);
      }
    }
  }

  private void saveScrollPosition() {
    if (layoutManager != null) {
      // The first fully visible row is saved. NO_POSITION, as in an empty list or one with no row
      // fully shown, is stored as 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when the service holds a playlist that isSameAs the displayed one.
   * AudioServiceReceiver ignores everything else, and prev and next use it to choose between the
   * service and the local list.
   */
  private boolean isPlaylistPlaying() {
    return audioService != null && playlist != null &&
      playlist.isSameAs(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {

    // Writing system settings needs a separate grant from Android 6.0 on.
    boolean canWrite = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }

    return canWrite;
  }

  private boolean hasTelephony() {
    // A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE, e.g.
    // on a tablet without a radio, rules it out.
    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Returns <code>true</code> if external storage is mounted.
   *
   * @return <code>true</code> if external storage is mounted.
   */
  private static boolean isStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private void showRefreshAction() {
    // Expands the refresh item's action view as a progress indicator. Before the menu exists, the
    // request is stored in startProgressPending for onCreateOptionsMenu.
    boolean deferred = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      deferred = false;
    }
    startProgressPending = deferred;
  }

  private void hideRefreshAction() {
    // Also drops a deferred request, so a menu built later does not show progress for a finished
    // refresh.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressPending = false;
  }

  private void savePlaylist() {
    // Hands the displayed playlist to the manager through its static current-playlist slot, then
    // starts the save, which replies with PLAYLIST_SAVED.
    Intent intent = new Intent("com.garvevik.booing.Audio74469.PlaylistManager.action.SAVE", null, this,
      Audio74469_PlaylistManager.class);
    intent.putExtra("com.garvevik.booing.PlaylistManager.extra.FILENAME", "Audio74469_playlist.json");
    Audio74469_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  //----------------------------------------------------------------------------
  // TrackListAdapter methods: TrackSelectListener.
  //----------------------------------------------------------------------------

  @Override
  public void onTrackSelected(int trackIndex) {
    // Negative indexes are ignored; any other index goes straight to playTrack.
    if (trackIndex < 0) {
      return;
    }
    playTrack(trackIndex);
    getEventName();
    getActivityTitleForAnalytics();
  }

  //----------------------------------------------------------------------------
  // TrackListAdapter methods: TrackMenuListener.
  //----------------------------------------------------------------------------

  @Override
  public void onCreateTrackMenu(ContextMenu menu, final int trackIndex) {

    // Each entry uses its group id as the action code and the track index as its item id, and
    // onContextItemSelected reads both back. Group 6 is track info, 14 play, 16 pause and 17 stop.
    // Groups 11 to 13 and 18 to 19 are download and cache actions, and 1 to 4 are the optional
    // sound and share entries.
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        menu.setHeaderTitle(item.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry is offered only on devices with telephony. setAsSound checks this again
      // for the ringtone type.
      if (showRingtoneItem && hasTelephony()) {
        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
      }

      if (showNotificationItem) {
        menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }

      if (showAlarmItem) {
        menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (showShareItem) {
        menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
      }

      menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
      menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
      menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
      menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
      // Download items follow the state of the track's cache entry.
      if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
        // Queued or downloading entries offer cancel, available ones offer removal and deletion,
        // and anything else offers download or download-and-play.
        CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
        if (cacheItem.status == CacheItem.CacheItemStatus.QUEUED
          || cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADING) {
          menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
        }
        else if (cacheItem.available) {
          menu.add(18, trackIndex, 0, R.string.audio_context_menu_remove_from_cache);
          menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
        }
        else {
          menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
          menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
        }
      }

    }
  }

  //----------------------------------------------------------------------------
  // Class AndromoActivity methods.
  //----------------------------------------------------------------------------

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio74469_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Soundboard";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The same array onCreate searches to find activityIndex.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  //----------------------------------------------------------------------------
  // Activity methods.
  //----------------------------------------------------------------------------

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    // Returning from the system settings screen: continue the pending sound setting
    // if writing settings is now allowed.
    if (requestCode == 50) {

      // The grant is read again with canWriteSettings instead of being taken from resultCode.
      if (canWriteSettings()) {
        // Continues only if a request was stored before the settings screen opened.
        // saveWithPermission may then still ask for storage permission.
        if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
          // Permission granted, so proceed with settings changes
          saveWithPermission(permissionRequestCode, pendingTrackIndex);
        }
      }
      else {
        // Permission denied...cancel
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles all click events for audio playback controls.
   *
   * @param view a view clicked.
   */
  @Override
  public void onClick(View view) {
    // Each control acts by starting the playback service with an action intent, so nothing happens
    // until the service is connected. Prev and next move the service when it plays this playlist,
    // and otherwise only move the displayed selection and redraw the list.
    if (view != null) {
      int viewId = view.getId();
      if (viewId == R.id.play) {

        if (audioService != null) {
          // The displayed playlist is handed over first, so play starts from its current index, or
          // from 0 without a playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = 1;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.garvevik.booing.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.garvevik.booing.extra.PLAYER_TYPE", 1);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (viewId == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (viewId == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (viewId == R.id.prev) {
        if (isPlaylistPlaying()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (viewId == R.id.next) {
        if (isPlaylistPlaying()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (viewId == R.id.indicator_shuffle) {
        String message;
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          message = getString(R.string.audio_shuffle_is_on);
        }
        else {
          message = getString(R.string.audio_shuffle_is_off);
        }
      }
      else if (viewId == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = getRepeatMode();
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for the new mode.
        switch (mode) {
          case OFF:
            mode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(mode, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            mode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(mode, getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            mode = Playlist.RepeatMode.OFF;
            setRepeatMode(mode, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id carries the track index set in onCreateTrackMenu, and the group id carries the
    // action; an id of -1 goes to the superclass.
    int trackIndex = item.getItemId();
    if (trackIndex != -1) {
      int groupId = item.getGroupId();
      // Group 6 opens track info and is handled after the switch. The other groups run their
      // action and can log an analytics event.
      if (groupId != 6) {
        // Only starting playback or a download counts as an analytics event.
        boolean logEvent = false;
        switch (groupId) {
          // Groups 1 to 3 follow one pattern: with write-settings allowed it goes straight to
          // saveWithPermission, otherwise to the settings screen first. The group number doubles
          // as the request code that is later mapped to the sound type.
          case 1:
            if (showRingtoneItem) {
              if (canWriteSettings()) {
                saveWithPermission(1, trackIndex);
              } else {
                requestWriteSettings(1, trackIndex);
              }
            }
            break;
          case 2:
            if (showNotificationItem) {
              if (canWriteSettings()) {
                saveWithPermission(2, trackIndex);
              } else {
                requestWriteSettings(2, trackIndex);
              }
            }
            break;
          case 3:
            if (showAlarmItem) {
              if (canWriteSettings()) {
                saveWithPermission(3, trackIndex);
              } else {
                requestWriteSettings(3, trackIndex);
              }
            }
            break;
          case 4:
            if (showShareItem) {
              Intent intent = null;
              if (playlist != null) {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                  String text = describeItem(track);
                  if (text.length() == 0) {
                    text = ActivityTitles.getTitle(this, activityIndex);
                    text = getString(R.string.listening_to, text);
                  }
                  intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, text);
                } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if (intent != null) {
                startActivity(intent);
              }
            }
            break;
          case 11:
            // Download the track and play it when the download is done.
            if (playlist != null) {
              AudioItem track = playlist.getItem(trackIndex);
              if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                // A fresh request code per download matters because PendingIntents compare intents
                // without their extras, so play intents for different tracks would otherwise
                // resolve to one PendingIntent.
                int requestCode = RequestCodes.next();
                Playlist current = playlist;
                String title = track.title;
                Intent playIntent = new Intent("com.garvevik.booing.audio.action.PLAY", null, this,
                  AudioService.class);
                playIntent.putExtra("com.garvevik.booing.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.garvevik.booing.extra.PLAYER_TYPE", 1);
                if (current != null) {
                  playIntent.putExtra("com.garvevik.booing.extra.PLAYLIST_ID", current.id);
                }
                playIntent.putExtra("com.garvevik.booing.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio74469_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.garvevik.booing.extra.TITLE", title);
                }
                // The play intent also carries the playlist id, the manager's action prefix and a
                // PendingIntent that loads the saved playlist, so it holds what is needed to find
                // the playlist when it is sent.
                Intent loadIntent = Audio74469_PlaylistManager.createLoadIntent(this, "Audio74469_playlist.json");
                playIntent.putExtra("com.garvevik.booing.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingPlay != null) {
                  // When connected, the cache service is called directly; otherwise the same
                  // download, with autoplay and the play intent, is requested by intent.
                  if (audioCacheService != null) {
                    audioCacheService.download(track.uri, false, true, pendingPlay);
                  }
                  else {
                    Intent downloadIntent =
                      new Intent("com.garvevik.booing.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.garvevik.booing.extra.FROM_URI", track.uri);
                    downloadIntent.putExtra("com.garvevik.booing.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.garvevik.booing.extra.AUTOPLAY_INTENT", pendingPlay);
                    startService(downloadIntent);
                  }
                  logEvent = true;
                }
                else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
              }
            }
            break;
          case 12:
            if (playlist != null) {
              AudioItem track = playlist.getItem(trackIndex);
              if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                // A plain download without autoplay, with the same split between a connected
                // service call and an intent as group 11.
                if (audioCacheService == null) {
                  Intent intent =
                    new Intent("com.garvevik.booing.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.garvevik.booing.extra.FROM_URI", track.uri);
                  intent.putExtra("com.garvevik.booing.extra.AUTOPLAY", false);
                  startService(intent);
                }
                else {
                  audioCacheService.queueDownload(track.uri);
                }
              }
            }
            break;
          case 13:
            // Cancel a queued or running download.
            if (playlist != null && audioCacheService != null) {
              AudioItem track = playlist.getItem(trackIndex);
              if (track != null) {
                AudioCacheService service = audioCacheService;
                String uri = track.uri;
                // The status is checked again, so a cancel request, stamped with the current time
                // and the cache file name, goes out only for a download that is still queued or
                // running.
                if (service.cache != null && uri != null && uri.length() > 0) {
                  CacheItem.CacheItemStatus status = service.cache.getItem(uri).status;
                  if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                    Intent cancelIntent = new Intent("com.garvevik.booing.FileDownloader.action.CANCEL", null,
                      service.getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.garvevik.booing.extra.FROM_URI", uri);
                    cancelIntent.putExtra("com.garvevik.booing.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.garvevik.booing.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
                    service.startService(cancelIntent);
                  }
                }
              }
            }
            break;
          case 14:
          case 15:
            playTrack(trackIndex);
            logEvent = true;
            break;
          case 16:
            // Pause and stop apply only to the track the service is playing from this playlist;
            // for any other row they do nothing.
            if (audioService != null && playlist != null &&
              (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
              audioService.playerType = 1;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getPauseAction(), null,
                this, audioService.getClass());
              startService(intent);
            }
            break;
          case 17:
            if (audioService != null && playlist != null &&
              (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
              audioService.playerType = 1;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getStopAction(), null,
                this, audioService.getClass());
              startService(intent);
            }
            break;
          case 18:
            if (audioService != null && playlist != null) {
              boolean playlistChanged = false;
              boolean currentPlaylist = (playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(trackIndex));
              // A track that is playing is stopped before its cache entry is deleted. The list is
              // then redrawn even without the cache service, since playback state changed.
              if (currentPlaylist) {
                // Stop the track before removing it from the cache.
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                audioService.stopPlayback();
                if (audioCacheService != null) {
                  audioCacheService.deleteItem(playlist.getCacheKey(trackIndex));
                }
                playlistChanged = true;
              } else {
                if (audioCacheService != null) {
                  audioCacheService.deleteItem(playlist.getCacheKey(trackIndex));
                  playlistChanged = true;
                }
              }
              if (playlistChanged) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
            break;
          case 19:
            if (playlist != null) {
              AudioItem track = playlist.getItem(trackIndex);
              if (track != null) {
                // Deletes by the track's address, whereas group 18 deletes by the playlist's cache
                // key for the index.
                if (audioCacheService == null) {
                  Intent intent =
                    new Intent("com.garvevik.booing.AudioCache.action.DELETE", null,
                      getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.garvevik.booing.extra.FROM_URI", track.uri);
                  startService(intent);
                }
                else {
                  audioCacheService.deleteItem(track.uri);
                }
              }
            }
            break;
          default:
            return super.onContextItemSelected(item);
        }
        if (logEvent) {
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (playlist != null) {
        // Show the track info dialog.
        AudioItem track = playlist.getItem(trackIndex);
        if (track != null) {
          // pendingItem must be set before showDialog(3), since onPrepareDialog reads it to start
          // the metadata load.
          pendingItem = track;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Builds the list view, finds activityIndex, restores saved dialog and status state, then
    // either asks the manager for a playlist or builds one from resources at once. If the manager
    // is already loading, no new request is made and only the refresh progress is restored.
    super.onCreate(savedInstanceState);
    localBroadcast = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio74469_activity_title);

    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Initialize the activity index.
    if (activityIndex == -1) {
      // Entries are class names relative to the package, so an entry "Audio74469" matches
      // com.garvevik.booing.Audio74469. Without a match the index stays -1.
      String[] array = getResources().getStringArray(R.array.activity_000_classes);
      int index = -1;
      String className = getClass().getName();
      String prefix = getPackageName() + ".";
      int count = array.length;
      for (int i = 0; i < count; i++) {
        String newClassName = prefix + array[i];
        if (className.equals(newClassName)) {
          index = i;
          break;
        }
      }
      activityIndex = index;
    }
    // Becomes false when a metadata load was in progress when the state was saved, which makes the
    // playlist load below ignore age.
    boolean needPlaylist = true;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        needPlaylist = false;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setStatusText(statusText);
      }
      startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    pendingPlayback = false;
    // A new load starts only when none is running, so a recreated activity does not queue a second
    // one.
    if (!Audio74469_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this);
      if (playlistExpandable) {
        // Allow refresh only for an expandable playlist.
        needRefreshAction = true;
        // Load regardless of age when restoring track info.
        long maxAgeMs = DateUtils.DAY_IN_MILLIS;
        // A saved playlist up to a day old is loaded. Restoring track info, or a metadata load that
        // was in progress, loads the saved playlist whatever its age.
        if (showingTrackInfo || needPlaylist == false) {
          maxAgeMs = 0L;
        }
        loadPlaylist(maxAgeMs);
      }
      else {
        // Create a single non-expandable playlist.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio74469/playlist_0";
        builder.sourceType = Playlist.Builder.SourceType.RESOURCES;
        Resources resources = getResources();
        builder.setTracks(resources.getStringArray(R.array.Audio74469_track_files),
          resources.getStringArray(R.array.Audio74469_track_titles),
          resources.getStringArray(R.array.Audio74469_track_descriptions),
          resources.getStringArray(R.array.Audio74469_track_types));
        builder.creationMode = Playlist.CreationMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // The modes come from getRepeatMode and getShuffleMode before this playlist exists.
        // refreshList then plays autoPlayTrack only if the service is already connected; otherwise
        // the connection callback does it.
        this.playlist = builder.build();
        // Create the adapter and attach it to the list view.
        refreshList();
      }
    }
    else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this);
        needRefreshAction = playlistExpandable;
      }
      // A running expansion shows the refresh progress, deferred until the menu exists.
      if (Audio74469_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // Volume keys then adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      // Recorded for onPause's rotation test; left at -1 if no display is found.
      initialRotation = display.getRotation();
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Id 2 is the track info dialog and id 3 the indeterminate progress shown while metadata
    // loads. Each dialog is created once until removeDialog, and its contents are set in
    // onPrepareDialog on every show.
    Dialog result = null;
    switch (id) {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its text and
        // scroll views.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);
        b.setTitle(R.string.track_info_dialog_title);
        b.setView(trackInfoView);
        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        });
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        result = b.create();
        break;

      case 3:
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancel works only while a task is pending. The task is cancelled and the dialog
            // removed so the next request creates a fresh one.
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        };
        progressDialog.setOnCancelListener(cancelListener);
        result = progressDialog;
        break;

      default:
        result = super.onCreateDialog(id);
        break;
    }
    return result;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.soundboard_list_options_menu, menu);
    if(showShareAction) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // refreshMenuItem is set only here. A showRefreshAction call made before the menu existed is
    // replayed now that the item is available.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressPending) {
        showRefreshAction();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    // Playback stops when the activity is really going away, but not when it is being recreated
    // for a configuration change.
    if (audioService != null && !retainingInstance) {
      if (audioService.isPlaying()) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    // Dropped so nothing uses the service after destruction; unbinding already happened in onStop.
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    switch (item.getItemId()) {
      case R.id.refresh:
        // The scroll position is saved first, so refreshList returns to it when the expanded
        // playlist arrives.
        saveScrollPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        result = true;
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;

      case R.id.share:

        String pageTitle = "";
        // The text comes from the playing track first, then the displayed current track, then the
        // activity title, each wrapped in listening_to.
        if (audioService != null && audioService.hasTrack()) {
          String titleText = audioService.getNowPlayingText();
          // Exclude the generic string.
          if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
            pageTitle = getString(R.string.listening_to, titleText);
          }
          // Append the URL if it is shareable.
          AudioItem shareItem = audioService.getCurrentItem();
          if (shareItem != null) {
            if (shareItem.isUrl()) {
              if (pageTitle.length() > 0) {
                pageTitle += " ";
              }
              pageTitle += shareItem.uri;
            }
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem playItem = playlist.getCurrentItem();
          pageTitle = describeItem(playItem);
        }
        if (pageTitle.length() == 0) {
          pageTitle = ActivityTitles.getTitle(this, activityIndex);
          pageTitle = getString(R.string.listening_to, pageTitle);
        }

        // Share via the generic Android sharing dialog.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, pageTitle);
        startActivity(sendIntent);
        result = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        result = true;
        break;

      case R.id.shuffle_mode_off:
        result = false;
        break;

      case R.id.shuffle_mode_on:
        result = false;
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }
        else {
          result = false;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }
        else {
          result = false;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        else {
          result = false;
        }
        break;

      default:
        result = false;
        break;
    }
    return result || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    if (audioService != null && audioService.isPlaying()) {
      // Playback stops on pause unless the rotation differs from the one recorded in onCreate. For
      // example, created at ROTATION_0 and paused at ROTATION_90, it keeps playing.
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
        int rotationNow = display.getRotation();
        // Keep playing when paused by a screen rotation.
        if (initialRotation == rotationNow) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
    }
    saveScrollPosition();
    // Cleared after the rotation check. During a configuration change,
    // onRetainCustomNonConfigurationInstance runs after this and sets the flag again before
    // onDestroy.
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(final int id, Dialog d) {
    super.onPrepareDialog(id, d);
    // Runs on every showDialog, so the stored track info fields are applied afresh each time the
    // dialog appears.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null) {
          String titleString;
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleString = trackInfoTitle;
          }
          else {
            titleString = getString(R.string.track_has_no_title);
          }
          titleTextView.setText(titleString);
        }

        // The artist, album, year, stream and description sections follow one pattern: heading,
        // separator and text are shown together when the text is non-empty, and all three are set
        // GONE otherwise.
        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        View artistSeparatorView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.VISIBLE);
          }
          if (artistSeparatorView != null) {
            artistSeparatorView.setVisibility(View.VISIBLE);
          }
          if (artistTextView != null) {
            artistTextView.setText(trackInfoArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.GONE);
          }
          if (artistSeparatorView != null) {
            artistSeparatorView.setVisibility(View.GONE);
          }
          if (artistTextView != null) {
            artistTextView.setVisibility(View.GONE);
          }
        }

        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        View albumSeparatorView = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.VISIBLE);
          }
          if (albumSeparatorView != null) {
            albumSeparatorView.setVisibility(View.VISIBLE);
          }
          if (albumTextView != null) {
            albumTextView.setText(trackInfoAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.GONE);
          }
          if (albumSeparatorView != null) {
            albumSeparatorView.setVisibility(View.GONE);
          }
          if (albumTextView != null) {
            albumTextView.setVisibility(View.GONE);
          }
        }

        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        View yearSeparatorView = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(View.VISIBLE);
          }
          if (yearSeparatorView != null) {
            yearSeparatorView.setVisibility(View.VISIBLE);
          }
          if (yearTextView != null) {
            yearTextView.setText(trackInfoYear);
            yearTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(View.GONE);
          }
          if (yearSeparatorView != null) {
            yearSeparatorView.setVisibility(View.GONE);
          }
          if (yearTextView != null) {
            yearTextView.setVisibility(View.GONE);
          }
        }

        View headlineHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View headlineSeparatorView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView headlineTextView = trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (headlineHeadingView != null) {
            headlineHeadingView.setVisibility(View.VISIBLE);
          }
          if (headlineSeparatorView != null) {
            headlineSeparatorView.setVisibility(View.VISIBLE);
          }
          if (headlineTextView != null) {
            headlineTextView.setText(trackInfoShoutcast);
            headlineTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headlineHeadingView != null) {
            headlineHeadingView.setVisibility(View.GONE);
          }
          if (headlineSeparatorView != null) {
            headlineSeparatorView.setVisibility(View.GONE);
          }
          if (headlineTextView != null) {
            headlineTextView.setVisibility(View.GONE);
          }
        }

        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionSeparatorView = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(View.VISIBLE);
          }
          if (descriptionSeparatorView != null) {
            descriptionSeparatorView.setVisibility(View.VISIBLE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setText(trackInfoDescription);
            descriptionTextView.setVisibility(View.VISIBLE);
            // Scroll to last saved position.
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll runs after layout, once the scroll view has its content
              // height.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(View.GONE);
          }
          if (descriptionSeparatorView != null) {
            descriptionSeparatorView.setVisibility(View.GONE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3) {
      // Picks a loader by source: live streams query stream metadata, assets are read through an
      // asset file descriptor, and anything else is read as a file. Every path ends in
      // showTrackInfo or in removal of the progress dialog.
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // Query the stream metadata unless this address failed before.
          if (isNewBadHtml(item.uri)) {
            pendingItem = item;
            LoadTask.Listener listener = new LoadTask.Listener() {
              @Override
              public void onLoaded(StreamInfo info) {
                showTrackInfo(item, info);
              }
            };
            StreamMetadataTask task = new StreamMetadataTask(listener);
            pendingTask = task;
            task.execute(new String[]{item.uri});
            return;
          }
          // A known bad address opens the dialog with no stream details, without a new network
          // query.
          showTrackInfo(item, StreamInfo.none());
          return;
        }
        pendingItem = item;
        LoadTask.Listener listener = new LoadTask.Listener() {
          @Override
          public void onLoaded(StreamInfo info) {
            showTrackInfo(item, info);
          }
        };
        if (item.isAsset()) {
          AssetMetadataTask task = new AssetMetadataTask(listener);
          pendingTask = task;
          try {
            // Prefix the playlist folder if one is set for asset files.
            String fileName = item.uri;
            String folder = playlist.folder;
            // A folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null or empty folder leaves
            // the uri as it is.
            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            // openFd fails for a missing asset or one stored compressed. The progress dialog is
            // then removed without showing any info.
            e.printStackTrace();
            pendingTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(3);
                }
              });
            }
            return;
          }
        }
        FileMetadataTask task = new FileMetadataTask(listener);
        pendingTask = task;
        task.execute(new String[]{item.uri});
        return;
      }
      // Without a pending item, the progress dialog is removed. The removal is posted because the
      // dialog is being shown right now.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(3);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        // Checks the sub-menu entry for the current repeat mode; OFF and any other value check
        // repeat_mode_off.
        Playlist.RepeatMode mode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;

          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(id);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Request codes 1 to 3 are the ones saveWithPermission used. A grant sets the stored track as
    // that sound type, and a denial or an empty result only drops the request.
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Same mapping as in saveWithPermission: request code 3 becomes the alarm type.
          // pendingTrackIndex was stored before the permission request was made.
          setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    // Reinitialize permission settings to deal with case where the request
    // was cancelled (i.e. permission will be denied)
    this.permissionRequestCode =  -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // For expandable playlists, reads the manager's stored status: an expanded playlist is
    // expanded again, and a saved one is reloaded if it is at most a day old.
    if (playlistExpandable) {
      AdLoader.clear();
      PlaylistStatus status = Audio74469_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle data) {
    super.onRestoreInstanceState(data);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  //----------------------------------------------------------------------------
  // Activity methods: Retain non-configuration instance.
  //----------------------------------------------------------------------------

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration change, so onDestroy and onUserLeaveHint keep playback running.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle data) {
    super.onSaveInstanceState(data);
    // Saves what is needed to rebuild the track info dialog and any pending load. A restored
    // pendingItem makes onCreate load the playlist whatever its age.
    if (pendingItem != null) {
      data.putParcelable("GettingTrackInfo", pendingItem);
    }
    data.putString("LastBad7Html", lastBadHtml);
    data.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        // The offset is read only while the dialog is showing; otherwise nothing is written under
        // this key and a restore defaults to 0.
        trackInfoScrollY = scrollView.getScrollY();
        data.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    data.putString("TrackInfoTitle", trackInfoTitle);
    data.putString("TrackInfoAlbum", trackInfoAlbum);
    data.putString("TrackInfoArtist", trackInfoArtist);
    data.putString("TrackInfoYear", trackInfoYear);
    data.putString("TrackInfoShoutcast", trackInfoShoutcast);
    data.putString("TrackInfoDescription", trackInfoDescription);

    data.putBoolean("StartProgressWhenActionReady", startProgressPending);
    data.putBoolean("NeedRefreshAction", needRefreshAction);
    data.putBoolean("PlaylistIsExpandable", playlistExpandable);
    data.putString("StatusText", statusText);
  }

  /*
   * Binds the playback service and registers the broadcast receivers.
   */
  @Override
  public void onStart() {
    // Binding happens here and unbinding in onStop, so both services stay bound only while the
    // activity is visible.
    super.onStart();

    // Looked up on each start, since onStop clears it.
    seekBar = findViewById(R.id.seek_bar);
    // Marked bound from the request on, so a stop before the connection arrives still unbinds.
    if (!cacheBound) {
      cacheBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
        cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Bind the soundboard service when this activity starts.
    playerType = PodcastPreferences.getPlayerType(this);
    // Binds SoundboardService; audioConnection reads its binder as a ServiceBinder to get the
    // service.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.garvevik.booing.soundboard.action.START", null,
        this, SoundboardService.class);
      intent.putExtra("com.garvevik.booing.extra.PLAYER_TYPE", 1);
      bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Listen for playback status change broadcasts.

    if (audioServiceReceiver == null) {
      // The five actions AudioServiceReceiver handles; it ignores them all unless this playlist is
      // the one playing.
      IntentFilter filter = new IntentFilter("com.garvevik.booing.broadcast.STATE_CHANGED");
      filter.addAction("com.garvevik.booing.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.garvevik.booing.broadcast.POSITION_CHANGED");
      filter.addAction("com.garvevik.booing.broadcast.TRACK_CHANGED");
      filter.addAction("com.garvevik.booing.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      localBroadcast.registerReceiver(audioServiceReceiver, filter);
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.garvevik.booing.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.garvevik.booing.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      localBroadcast.registerReceiver(setRingtoneReceiver, filter);
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter =
        new IntentFilter("com.garvevik.booing.Audio74469.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.garvevik.booing.Audio74469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.garvevik.booing.Audio74469.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.garvevik.booing.Audio74469.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.garvevik.booing.Audio74469.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      localBroadcast.registerReceiver(playlistManagerReceiver, filter);
    }
  }

  @Override
  public void onStop() {
    super.onStop();

    // Only expandable playlists are saved, and only when no save is already running.
    if (playlistExpandable) {
      if (Audio74469_PlaylistManager.isSaving(this) == false) {
        savePlaylist();
      }
    }

    // The sync task reads audioCacheService, whose binding ends below, so the task is cancelled
    // first.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinds when a connection was established or a bind is still in progress. Both flags are
    // cleared so the next onStart binds again.
    if (serviceBound || serviceBinding) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    // Stopped so no blink ticks run while the activity is invisible; a later paused STATE_CHANGED
    // starts it again.
    blinkTimer.stop();
    if (audioServiceReceiver != null) {
      localBroadcast.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcast.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcast.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    titleView = null;
    seekBar = null;

    // Also clears any deferred progress request, since the menu may be rebuilt before the next
    // refresh.
    hideRefreshAction();
  }

  //----------------------------------------------------------------------------
  // Other overridden methods.
  //----------------------------------------------------------------------------

  @Override
  protected void onToolbarSwatchReady(final int bodyTextColor, int titleTextColor) {
    // -1 means no swatch colour, and the previous colour stays.
    if (bodyTextColor != -1) {
      this.toolbarColor = bodyTextColor;
    }
  }

  @Override
  protected void onUserLeaveHint() {
    // Leaving through Home or a similar action stops playback, unless a configuration change is in
    // progress.
    if (audioService != null) {
      if (!retainingInstance) {
        if (audioService.isPlaying()) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  //----------------------------------------------------------------------------
  // Nested classes.
  //----------------------------------------------------------------------------

  /**
   * SetRingtoneReceiver receives messages about setting ringtone.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    //--------------------------------------------------------------------------
    // BroadcastReceiver methods.
    //--------------------------------------------------------------------------

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.garvevik.booing.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.garvevik.booing.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * PlaylistManagerReceiver receives status messages from the playlist manager.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    //--------------------------------------------------------------------------
    // BroadcastReceiver methods.
    //--------------------------------------------------------------------------

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.garvevik.booing.Audio74469.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field changes: true when the service has no playlist or one
        // that isSameAs the old displayed list, so the service then moves to the new list as well.
        boolean playlistLoaded = (audioService != null &&
          (audioService.getPlaylist() == null ||
          audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist list = Audio74469_PlaylistManager.getCurrentPlaylist();
        if (list != null) {
          playlist = list;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          updateServicePlaylist(playlist);
          // Create the adapter and attach it to the list view.
          refreshList();
          // Saved right after loading. The EXPANDED branch below asked for saving in its request
          // through SAVE_AFTER_EXPANDING, so it does not save here.
          savePlaylist();
          if (playlistLoaded) {
            audioService.setPlaylist(Audio74469.this.playlist);
            audioService.playerType = 1;
          }
        }
      }
      else if ("com.garvevik.booing.Audio74469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When nothing could be loaded, the playlist is built by expansion instead.
        expandPlaylist();
      }
      else if ("com.garvevik.booing.Audio74469.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playlistLoaded = (audioService != null &&
          (audioService.getPlaylist() == null ||
          audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist list = Audio74469_PlaylistManager.getCurrentPlaylist();
        if (list != null) {
          playlist = list;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          updateServicePlaylist(playlist);
          // Create the adapter and attach it to the list view.
          refreshList();
          if (playlistLoaded) {
            audioService.setPlaylist(Audio74469.this.playlist);
            audioService.playerType = 1;
          }
        }
        hideRefreshAction();
      }
      else if ("com.garvevik.booing.Audio74469.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.garvevik.booing.Audio74469.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.garvevik.booing.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws for a status name that is not a PlaylistStatus.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              // Only a failed expansion ends the refresh progress; other errors leave it as it is.
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Receives broadcasts of the audio cache service.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Handles audio service broadcasts.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    //--------------------------------------------------------------------------
    // BroadcastReceiver methods.
    //--------------------------------------------------------------------------

    /*
    Receives messages about current playback state.
    ===============================================================================================*/
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Ignore all messages when this playlist is not the one playing.
      boolean currentPlaylist = (isPlaylistPlaying());
      if (!currentPlaylist) {
        return;
      }
      if ("com.garvevik.booing.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.garvevik.booing.extra.STATE");
        intent.getIntExtra("com.garvevik.booing.extra.PLAYER_TYPE", 0);

        // Rows are redrawn so each shows the new playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        // The time blinks while paused and advances while playing.
        if (audioService.isPaused()) {
          blinkTimer.start();
        }
        else {
          blinkTimer.stop();
          if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
          }
          // The maximum is set from the duration before progress starts, and removeCallbacks keeps
          // a single update loop.
          if (seekBar != null && audioService.isPlaying()) {
            seekBar.setMax(audioService.getDuration());
            seekBar.removeCallbacks(progressUpdater);
            seekBar.post(progressUpdater);
          }
        }
      }
      else if ("com.garvevik.booing.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position defaults to 0 when the extra is missing.
          int position = intent.getIntExtra("com.garvevik.booing.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormat.format(position));
        }
      }
      else if ("com.garvevik.booing.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      }
      else if ("com.garvevik.booing.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.garvevik.booing.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.garvevik.booing.extra.ERROR_MESSAGE");
        if (message != null) {
          // An error message replaces the title text, and onSaveInstanceState keeps it.
          setStatusText(message);
        }
      }
    }
  }

  /**
   * Returns <code>true</code> if the cached file with the given name exists.
   */
  private boolean cacheFileExists(String fileName) {
    // The file is looked for in the cache service's directory, so the result is false while the
    // service is unbound or the name is empty.
    return audioCacheService != null && fileName != null && fileName.length() > 0
      && new File(audioCacheService.getCacheDirectory(), fileName).exists();
  }

  /**
   * Synchronizes the cache states of the playlist items with the stored files
   * and the playback state of the audio service.
   */
  final class CacheSyncTask extends AsyncTask {

    /**
     * Set by startCacheSync before execute.
     */
    Audio74469 activity;

    //--------------------------------------------------------------------------
    // AsyncTask methods.
    //--------------------------------------------------------------------------

    @Override
    protected Object doInBackground(Object[] params) {
      // Runs on a worker thread and reads activity fields directly. Each loop checks isCancelled
      // per item, so a restart or onStop ends it quickly.
      Playlist list = this.activity.playlist;
      boolean changed = false;
      if (list != null && this.activity.audioCacheService != null) {
        // Compute state once.
        String mediaState = Environment.getExternalStorageState();
        // Read-only storage counts as mounted, since the files only need to be found.
        boolean externalMounted = (Environment.MEDIA_MOUNTED.equals(mediaState) ||
          Environment.MEDIA_MOUNTED_READ_ONLY.equals(mediaState));
        boolean hasNetwork = Connectivity.isConnected();
        // With the playback service, statuses are also matched to what is playing; without it,
        // only file availability is checked.
        if (this.activity.audioService != null) {
          boolean currentPlaylist = this.activity.playlist.isSameAs(
            this.activity.audioService.getPlaylist());
          AudioItem currentItem;
          if (currentPlaylist) {
            currentItem = this.activity.audioService.getCurrentItem();
          }
          else {
            // Used when another playlist is playing; currentPlaylist is then false, so the per-row
            // playback sync below is skipped.
            currentItem = AudioItem.empty();
          }

          int itemCount = this.activity.playlist.size();
          for (int i = 0; i < itemCount && !isCancelled(); i++) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              String uriString = item.uri;

              boolean itemMatchesCurrentItem;
              if (currentItem != null &&
                item.uri != null &&
                currentItem.uri != null) {
                // Rows match the current item by the result of AudioItem.fileNameOf on both
                // addresses, compared without regard to case.
                itemMatchesCurrentItem = AudioItem.fileNameOf(item.uri).equalsIgnoreCase(
                  AudioItem.fileNameOf(currentItem.uri));
              }
              else {
                itemMatchesCurrentItem = false;
              }
              if (this.activity.audioCacheService.isItemCached(uriString)) {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(uriString);
                // An available entry whose file is gone, or whose storage is unmounted, is marked
                // not kept.
                if (cacheItem.available) {
                  // Drop the availability if the file can no longer be found.
                  if (!(externalMounted && this.activity.cacheFileExists(cacheItem.fileName))) {
                    this.activity.audioCacheService.setItemKept(uriString, false);
                    changed = true;
                  }
                }
                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                  // A downloaded entry that is not available becomes kept if its file exists;
                  // otherwise its status goes back to NONE.
                  if (externalMounted && this.activity.cacheFileExists(cacheItem.fileName)) {
                    this.activity.audioCacheService.setItemKept(uriString, true);
                  } else {
                    this.activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheItemStatus.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheItemStatus cacheStatus = cacheItem.status;
                // Queued downloads are pushed again only while there is a network connection.
                if (hasNetwork && cacheStatus == CacheItem.CacheItemStatus.QUEUED) {
                  // Start a queued download.
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    this.activity.audioCacheService.queueDownload(item.uri);
                  }
                }
                else if ((cacheStatus == CacheItem.CacheItemStatus.PLAYING || cacheStatus == CacheItem.CacheItemStatus.STREAMING)
                  && (!currentPlaylist || !itemMatchesCurrentItem)) {
                  // A row still marked playing or streaming that is not the service's current item
                  // is set to STOPPED.
                  this.activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheItemStatus.STOPPED);
                  changed = true;
                }
              }
              // Synchronize the current item with the playback state.
              if (currentPlaylist && itemMatchesCurrentItem) {
                // Only playing and paused states are written; a stopped service leaves the row's
                // status as it was.
                if (this.activity.audioService.isPlaying()) {
                  if (this.activity.audioService.isStreaming()) {
                    this.activity.audioCacheService.setItemStatus(
                      uriString, CacheItem.CacheItemStatus.STREAMING);
                  }
                  else {
                    this.activity.audioCacheService.setItemStatus(
                      uriString, CacheItem.CacheItemStatus.PLAYING);
                  }
                  changed = true;
                }
                else if (this.activity.audioService.isPaused()) {
                  this.activity.audioCacheService.setItemStatus(
                    uriString, CacheItem.CacheItemStatus.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // Same availability pass without playback. continue skips unchanged entries, so changed
          // is set only after an update.
          int itemCount = this.activity.playlist.size();
          for (int i = 0; i < itemCount && !isCancelled(); i++) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              String uriString = item.uri;
              if (this.activity.audioCacheService.isItemCached(uriString)) {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(uriString);
                if (cacheItem.available) {
                  if (externalMounted && this.activity.cacheFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  this.activity.audioCacheService.setItemKept(uriString, false);
                } else {
                  if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                    continue;
                  }
                  if (externalMounted && this.activity.cacheFileExists(cacheItem.fileName)) {
                    this.activity.audioCacheService.setItemKept(uriString, true);
                  } else {
                    this.activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheItemStatus.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      // Boxed because the AsyncTask is used without type arguments; onPostExecute casts it back.
      return Boolean.valueOf(changed);
    }

    @Override
    protected void onCancelled() {
    }

    /*
     * Refreshes the list if any cache state changed.
     */
    @Override
    protected void onPostExecute(Object result) {
      Boolean resultValue = (Boolean) result;
      // The list is redrawn only when an entry changed and the list view still exists.
      if (!isCancelled() && resultValue.booleanValue() && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
