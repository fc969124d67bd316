package com.garvevik.booing;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists in the background
 * rather than block the UI. Typical usage is to (a) call one of the static intent generation
 * methods, (b) start the intent via Activity.startService(), and (c) listen for broadcasted
 * events, which are also intents.
 */
public class Audio74469_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it is shared by every instance of this service and by callers of
	 * getCurrentPlaylist. Load, expand and setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Extra names use a different prefix from action names. Senders and receivers must use these
	 * constants, not retyped strings.
	 */
	private static final String
		ACTION_NAME_PREFIX = "com.garvevik.booing.Audio74469.PlaylistManager",
		ACTION_CANCEL = Audio74469_PlaylistManager.ACTION_NAME_PREFIX + ".action.CANCEL",
		ACTION_EXPAND = Audio74469_PlaylistManager.ACTION_NAME_PREFIX + ".action.EXPAND",
		ACTION_LOAD = Audio74469_PlaylistManager.ACTION_NAME_PREFIX + ".action.LOAD",
		ACTION_SAVE = Audio74469_PlaylistManager.ACTION_NAME_PREFIX + ".action.SAVE",
		
		 ACTION_BROADCAST_PREFIX = Audio74469_PlaylistManager.ACTION_NAME_PREFIX + ".broadcast",
		
		ACTION_BROADCAST_ERROR = Audio74469_PlaylistManager.ACTION_BROADCAST_PREFIX + ".ERROR",
		ACTION_BROADCAST_PLAYLIST_EXPANDED = Audio74469_PlaylistManager.ACTION_BROADCAST_PREFIX + ".PLAYLIST_EXPANDED",
		ACTION_BROADCAST_PLAYLIST_LOADED = Audio74469_PlaylistManager.ACTION_BROADCAST_PREFIX + ".PLAYLIST_LOADED",
		ACTION_BROADCAST_PLAYLIST_NOT_LOADED = Audio74469_PlaylistManager.ACTION_BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED",
		ACTION_BROADCAST_PLAYLIST_SAVED = Audio74469_PlaylistManager.ACTION_BROADCAST_PREFIX + ".PLAYLIST_SAVED",
		
		EXTRA_NAME_PREFIX = "com.garvevik.booing.PlaylistManager",
		EXTRA_DESCRIPTIONS_RES_ID = Audio74469_PlaylistManager.EXTRA_NAME_PREFIX + ".extra.DESCRIPTIONS_RES_ID",
		EXTRA_FILENAME = Audio74469_PlaylistManager.EXTRA_NAME_PREFIX + ".extra.FILENAME",
		EXTRA_FILES_RES_ID = Audio74469_PlaylistManager.EXTRA_NAME_PREFIX + ".extra.FILES_RES_ID",
		EXTRA_MAX_AGE_MILLISECS = Audio74469_PlaylistManager.EXTRA_NAME_PREFIX + ".extra.MAX_AGE_MILLISECS",
		EXTRA_PLAYLIST_ID = Audio74469_PlaylistManager.EXTRA_NAME_PREFIX + ".extra.PLAYLIST_ID",
		EXTRA_SAVE_AFTER_EXPANDING = Audio74469_PlaylistManager.EXTRA_NAME_PREFIX + ".extra.SAVE_AFTER_EXPANDING",
		EXTRA_STATUS = Audio74469_PlaylistManager.EXTRA_NAME_PREFIX + ".extra.STATUS",
		EXTRA_TITLES_RES_ID = Audio74469_PlaylistManager.EXTRA_NAME_PREFIX + ".extra.TITLES_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = Audio74469_PlaylistManager.EXTRA_NAME_PREFIX + ".extra.TRACK_TYPES_RES_ID",
		
		STATUS_PREFS_NAME = Audio74469_PlaylistManager.ACTION_NAME_PREFIX,
		STATUS_PREFS_KEY = "STATUS";
	
	public Audio74469_PlaylistManager() {
		super("Audio74469_PlaylistManager");
	}
	
	
	/**
	 * Create an intent to load a playlist of any age.
	 * <p>
	 * This doesn't start the intent. Clients should call Context.startService().
	 * 
	 * @param context Used to access the application's Context, to create the request Intent.
	 * @param label Name of file to load.
	 * @return Request Intent. Pass to Context.startService().
	 */
	static Intent createLoadIntent(Context context, String label) {
		Intent intent = new Intent(Audio74469_PlaylistManager.ACTION_LOAD, null, context, Audio74469_PlaylistManager.class);
		intent.putExtra(Audio74469_PlaylistManager.EXTRA_FILENAME, label);
		// 0 turns off the age check. Without this extra, onHandleIntent uses 86400000 ms (24 h).
		intent.putExtra(Audio74469_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	
	/**
	 * Loads playlist from persistent storage, checking its timestamp and
	 * preparing it for use.
	 * 
	 * @param label Pathname of file to read.
	 * @param maxAge Maximum age in milliseconds: if 0, accept playlist of any age.
	 * @return The initialized playlist loaded from storage, or null.
	 */
	private Playlist loadPlaylist(String label, long maxAge) {
		Playlist p = null;
		// Kept in a field so onStartCommand and onDestroy can cancel it mid-load.
		playlistFile = new Playlist.PlaylistFile();
		
		try {
			// The time is taken before loading, so time spent reading does not count toward
			// the age.
			long now = System.currentTimeMillis();
			playlistFile.load(this, label);
			
			// A cancelled or failed load returns null without changing the status.
			if (playlistFile.isCancelled() || (playlistFile.state == Playlist.PlaylistFile.State.FAILED)) {
				// loading was cancelled or failed
			}
			else {
				long age = now - playlistFile.timestamp;
				
				// With a positive maxAge, a future timestamp (negative age) is also stale.
				// With maxAge 86400000, a file stamped 25 h ago is STALE.
				if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					// The only path that returns a non-null playlist.
					p = new Playlist(playlistFile, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(p);	// p is never null
				}
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return p;
	}
	
	
	/**
	 * Reads the status from the application's shared preferences.
	 * 
	 * @param c Used to open the shared preferences.
	 * @return Current PlaylistManager status.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(
			Audio74469_PlaylistManager.STATUS_PREFS_NAME,
			Context.MODE_PRIVATE);
		
		// A missing key reads as UNKNOWN. A stored name must match a current constant, or valueOf
		// throws.
		if ((prefs != null) && prefs.contains(Audio74469_PlaylistManager.STATUS_PREFS_KEY)) {
			String strStatus = prefs.getString(
				Audio74469_PlaylistManager.STATUS_PREFS_KEY,
				PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(strStatus);
		}
		
		return status;
	}
	
	
	/**
	 * @return Prefix of this service's action names, ending with a dot.
	 */
	public static String getActionPrefix() {
		return Audio74469_PlaylistManager.ACTION_NAME_PREFIX + ".";
	}
	
	
	/**
	 * Replaces the current playlist.
	 * 
	 * @param playlist The new current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio74469_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Stores a copy of the playlist in persistent storage.
	 * 
	 * @param p The Playlist data to copy to persistent storage.
	 * @param fname The name of the file to write.
	 */
	private void savePlaylist(Playlist p, String fname) {
		// A null playlist or a null or empty name writes nothing; it sets ERROR_SAVING and
		// broadcasts an error.
		if ((p == null) || (fname == null) || "".equals(fname)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fname, null);
			return;
		}
		
		// SAVING keeps onDestroy from cancelling the file operation.
		setStatus(PlaylistStatus.SAVING); 
		
		playlistFile = new Playlist.PlaylistFile(p);
		
		try {
			playlistFile.save(this, fname);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fname, null);
			return;
		}
		
		// Status is persisted before the broadcast, so receivers calling readStatus see SAVED.
		setStatus(PlaylistStatus.SAVED);
		broadcastSaved(fname);
	}
	
	
	/**
	 * Records the status and writes it to the application's preferences store.
	 * 
	 * @param status New status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field serves this instance's broadcasts and onDestroy; the preference serves
		// readStatus in other components.
		persistStatus(Audio74469_PlaylistManager.STATUS_PREFS_KEY, status);
	}
	
	
	/**
	 * Announces that the file has been saved.
	 * 
	 * @param filename Pathname of the saved file.
	 */
	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(Audio74469_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Audio74469_PlaylistManager.EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(i);
	}
	
	
	/**
	 * Persist the status to the application's shared preferences.
	 * 
	 * @param key Preference key.
	 * @param status Status to persist.
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
			Audio74469_PlaylistManager.STATUS_PREFS_NAME,
			Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Broadcasts an error condition along with the current status.
	 * 
	 * @param filename Filename related to the status code.
	 * @param playlistId The ID of the affected playlist.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(Audio74469_PlaylistManager.ACTION_BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status first, because the broadcast carries its current name.
		i.putExtra(Audio74469_PlaylistManager.EXTRA_STATUS, status.name());
		
		if (filename != null) {
			i.putExtra(Audio74469_PlaylistManager.EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			i.putExtra(Audio74469_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		
		this.broadcastManager.sendBroadcast(i);
	}

	
	/**
	 * @return The previously loaded playlist, or null.
	 */
	static Playlist getCurrentPlaylist() {
		return Audio74469_PlaylistManager.currentPlaylist;
	}
	
	
	/**
	 * @param c The calling context.
	 * @return true iff the PlaylistManager is current expanding.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return Audio74469_PlaylistManager.readStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * @param c The calling context.
	 * @return true iff the PlaylistManager is current loading or expanding.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = Audio74469_PlaylistManager.readStatus(c);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * @param c The calling context.
	 * @return true iff the PlaylistManager is current saving or expanding.
	 */
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = Audio74469_PlaylistManager.readStatus(c);
		// EXPANDING counts as saving because an expansion may end with a save.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	

	/**
	 * Initializes this instance.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every result broadcast goes through this manager, so it must be set before any intent is
		// handled.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	
	/**
	 * Cancels unfinished work before the service goes away.
	 */
	@Override
	public void onDestroy() {
		// cancel a pending or running file operation unless saving
		if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) &&
			((this.playlistFile.state == Playlist.PlaylistFile.State.PENDING) ||
			(this.playlistFile.state == Playlist.PlaylistFile.State.RUNNING))) {
			// A save is left to finish; only a pending or running load is marked cancelled.
			this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		
		if (this.expandTask != null) {
			if ((this.expandTask.state == Playlist.Expander.State.PENDING) ||
				(this.expandTask.state == Playlist.Expander.State.RUNNING)) {
				this.expandTask.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	
	/**
	 * Handles load, expand and save requests on the service's worker thread.
	 * The intent argument must contain values for the named extras.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();

		if (Audio74469_PlaylistManager.ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);	// initially set status, but may set it again on return below
			
			final String label = intent.getStringExtra(Audio74469_PlaylistManager.EXTRA_FILENAME);
			// A missing extra means a 24 h limit; createLoadIntent sends 0 to accept any age.
			final long maxAge = intent.getLongExtra(Audio74469_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			if ((label == null) || "".equals(label)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(label, null);
				return;
			}
			
			final Playlist playlist = this.loadPlaylist(label, maxAge);
			
			// This overrides whatever status loadPlaylist set. && binds tighter than ||, so each
			// null check guards only its own test.
			if (this.cancelled || (this.playlistFile != null) && this.playlistFile.isCancelled() || 
				(this.expandTask != null) && this.expandTask.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(label, null);
				return;
			}
			
			// don't set status here, as loadPlaylist() does it
			if (playlist == null) {
				// EXTRA_STATUS tells receivers why: the status as loadPlaylist left it.
				final Intent i = new Intent();
				i.setAction(Audio74469_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(Audio74469_PlaylistManager.EXTRA_STATUS, status.name());
				i.putExtra(Audio74469_PlaylistManager.EXTRA_FILENAME, label);
				this.broadcastManager.sendBroadcast(i);
			}
			else {
				Intent i = new Intent();
				i.setAction(Audio74469_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced before the broadcast, so receivers can fetch it with
				// getCurrentPlaylist.
				Audio74469_PlaylistManager.currentPlaylist = playlist;
				i.putExtra(Audio74469_PlaylistManager.EXTRA_FILENAME, label);
				i.putExtra(Audio74469_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
				this.broadcastManager.sendBroadcast(i);
			}
			
			return;
		}
		
		if (Audio74469_PlaylistManager.ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist p = Audio74469_PlaylistManager.currentPlaylist;
			
			if (p == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			Playlist result = null;
			// All four array ids are needed; the default 0 names no resource.
			final int resFiles = intent.getIntExtra(Audio74469_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			final int resTitles = intent.getIntExtra(Audio74469_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			final int resDescriptions = intent.getIntExtra(Audio74469_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int resTrackTypes = intent.getIntExtra(Audio74469_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
			final String hintFilename = intent.getStringExtra(Audio74469_PlaylistManager.EXTRA_FILENAME);
			// An empty filename turns off saving after expansion. A null one does not, and
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveAfter = "".equals(hintFilename) ? false :
				intent.getBooleanExtra(Audio74469_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
			
			// cancelled?
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, p.id);
				return;
			}
			else if (p != null) {
				Resources res = this.getResources();
				
				if (res != null) {
					// expand the playlist with the track resources
					this.expandTask = new Playlist.Expander(p.id, p.name);
					
					final String[] files = res.getStringArray(resFiles);
					final String[] titles = res.getStringArray(resTitles);
					final String[] descriptions = res.getStringArray(resDescriptions);
					final String[] trackTypes = res.getStringArray(resTrackTypes);
					this.expandTask.format = p.format;
					this.expandTask.options = p.options;
					this.expandTask.source = p.source;
					this.expandTask.extras = p.extras;
					result = this.expandTask.expand(files, titles, descriptions, trackTypes).getPlaylist();
				}
			}
			else {
				result = null;
			}
			
			// cancelled while expanding
			if ((this.expandTask != null) && this.expandTask.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, p.id);
				return;
			}
			
			// expanding playlist failed
			if (result == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, p.id);
				return;
			}
			
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(result);
			
			if (result != null) {
				Intent i = new Intent();
				i.setAction(Audio74469_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced before the broadcast, so receivers see the expanded playlist.
				Audio74469_PlaylistManager.currentPlaylist = result;
				i.putExtra(Audio74469_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
				this.broadcastManager.sendBroadcast(i);
			}
			
			// save the expanded playlist if asked to
			if (saveAfter) {
				// Status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING, and a
				// second broadcast follows.
				this.savePlaylist(result, hintFilename);
			}
			
			return;
		}
		
		if (Audio74469_PlaylistManager.ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever is current; a null playlist or name ends in ERROR_SAVING.
			final String fname = intent.getStringExtra(Audio74469_PlaylistManager.EXTRA_FILENAME);
			final Playlist p = Audio74469_PlaylistManager.currentPlaylist;
			savePlaylist(p, fname);
			return;
		}
		
		if (Audio74469_PlaylistManager.ACTION_CANCEL.equals(action)) {
			// Cancel work is done in onStartCommand, so nothing is left for the worker thread.
			return;
		}
	}
	
	
	/**
	 * Handles a cancel request at once, cancelling any load, save or expansion.
	 * 
	 * @param intent Request intent.
	 * @param flags Flags.
	 * @param startID Service invocation ID.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		// Runs on the main thread while the worker may be busy, so a cancel takes effect at once
		// instead of waiting in the queue.
		if ((intent != null) &&
			Audio74469_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			
			if (this.playlistFile != null) {
				this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			}
			
			if (this.expandTask != null) {
				this.expandTask.cancel();
			}
			
			this.stopSelf();
		}
		
		// The cancel intent is still queued and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startID);
	}
	
	
	/**
	 * The file processed by this instance, or null.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	
	
	/**
	 * The latest playlist expansion, or null.
	 */
	private volatile Playlist.Expander expandTask;
	
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Written on the main thread and read on the worker, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Starts as UNKNOWN, matching readStatus when nothing is stored.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
}
