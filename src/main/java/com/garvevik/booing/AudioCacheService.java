/*
 * Keeps one audio cache map as the current one, downloads items into it and stores its state on
 * disk by handing work to other services and reacting to the local broadcasts they send back.
 * Loading goes through AudioCacheLoader, saving through AudioCacheSaver and each download through
 * FileDownloader. Finished downloads stamped with a file name other than the current one are also
 * handed to AudioCacheUpdater. The four inner receivers turn those broadcasts into status changes,
 * counter updates and the service's own AudioCache broadcasts. Maps are shared by file name
 * through the static caches registry, and a count of active downloads keeps the service in the
 * foreground until it drops to zero, when the current map is saved if changed.
 */
package com.garvevik.booing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Item accessors for PlayerHolder delegate to the current map and fall back to empty results when
 * there is none.
 */
public class AudioCacheService extends Service implements PlayerHolder {
    /**
     * Size in MB given to each map this service creates itself: in the field initializer, in
     * switchCache and in onCreate.
     */
    private final static int DEFAULT_CACHE_SIZE_MB = 1024;

    /**
     * Registry from cache file name to map, created on first registerCache. It is static, so it
     * outlives any one service instance and is reachable through the static getCache; the
     * concurrent map allows reads and writes from more than one thread without outside locking.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Name of the file the current map belongs to; "" means none, and startSaving and loadCache
     * ignore an empty name. The receivers compare it with the AUDIO_CACHE_FILENAME extra to tell
     * whether a download belongs to the current map.
     */
    String currentFileName = "";
    /**
     * Name of the load in progress; loadCache refuses a second load of the same name until a
     * loader broadcast for it clears this. onCreate and onDestroy reset it to "".
     */
    private String loadingFileName;
    /**
     * Name of the save in progress; startSaving refuses the same name again until a saver
     * broadcast for it resets this to "".
     */
    private String savingFileName;
    /**
     * Name whose load starts once the running save ends; each saver result loads it and clears it,
     * and loadCache or a matching LOADED also clears it.
     */
    private String pendingFileName = "";
    /**
     * Given to each map this service creates or adopts; turns a map's delete result into DELETED
     * or an ERROR with the unable_to_delete_file text. It sits above cache because field
     * initializers run in textual order, so it is already set when that map is built.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if(success) {
                broadcastDeleted(key, path);
            } else {
                // report unable to delete error
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    // current cache
    AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSizeMB(), deleteListener);

    /**
     * Set in onCreate; every broadcast and receiver registration of this service goes through it,
     * so they stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is registered once in onCreate and unregistered and nulled in onDestroy; the
     * null checks keep a repeated onCreate from registering twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so content text set by one progress
     * update stays until a caller sets it again.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads started by download() that have not ended. Only startForegroundNotification raises
     * it; the receivers lower it and clamp it at zero, where the service leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Created as an ArraySet on first add and set back to null whenever it empties, so null and
     * empty mean the same and isPendingDownload checks for null.
     */
    private Set<String> pendingDownloads; // urls whose downloads are still pending
    /**
     * Both times start at 0 and isModifiedSinceSave compares them. Every status change of the
     * current map and each merge raises lastUpdateTime; only a SAVED result for the save in
     * progress raises lastSavedTime.
     */
    private long lastUpdateTime;
    private long lastSavedTime;

    /**
     * Outside listener that receives each status change after the broadcast; may be null.
     */
    private PlayerHolder.StatusListener listener;
    /**
     * Attached to the current map as its status listener by onCreate, switchCache and the merge
     * branch of the loader receiver.
     */
    private PlayerHolder.StatusListener cacheStatusListener = new PlayerHolder.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
            // Stamping the time here is what makes saveCurrentIfChanged and ONLY_IF_CHANGED saves
            // see the map as modified.
            lastUpdateTime = System.currentTimeMillis();

            // broadcast status change
            Intent intent = new Intent();
            // STATUS carries the enum constant's name and FILE the item key, so a receiver can
            // rebuild the status with valueOf.
            intent.setAction("com.garvevik.booing.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.garvevik.booing.extra.STATUS", status.name());
            intent.putExtra("com.garvevik.booing.extra.FILE", key);

            localBroadcastManager.sendBroadcast(intent);

            if(listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    static int getDefaultCacheSizeMB() { return DEFAULT_CACHE_SIZE_MB; }
    /**
     * Each call counts one more active download. startForeground and the progress updates share
     * one notification id, so however many downloads run, one notification is shown.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Forwards a finished download of a map other than the current one to AudioCacheUpdater, and
     * does nothing unless key, cache file name and path are all non-empty. All extras of the
     * downloader broadcast are copied first, so AUTOPLAY and AUTOPLAY_INTENT reach the updater,
     * then KEY, PATH and AUDIO_CACHE_FILENAME are set, replacing any copied values.
     */
    static void broadcastDownloadedToUpdater(AudioCacheService service, String audioCacheFileName, String key, String path, Intent autoplayIntent) {
        if(key != null && !key.isEmpty() &&
            audioCacheFileName != null && !audioCacheFileName.isEmpty() &&
            path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.garvevik.booing.AudioCacheUpdater.action.SET_DOWNLOADED", null, service.getApplicationContext(), AudioCacheUpdater.class);
            if (autoplayIntent != null) {
                intent.putExtras(autoplayIntent.getExtras());
            }
            intent.putExtra("com.garvevik.booing.extra.KEY", key);
            intent.putExtra("com.garvevik.booing.extra.PATH", path);
            intent.putExtra("com.garvevik.booing.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);

            // start the updater as a foreground service
            ContextCompat.startForegroundService(service, intent);
        }
    }

    /**
     * Registers cache under fileName, or removes the entry when cache is null; a null or empty
     * name is ignored. Registering a name again replaces the earlier map, and getCache returns
     * null for every name until the first registration.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if(fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if(cache != null) {
                caches.put(fileName, cache);
            } else {
                caches.remove(fileName);
            }
        }
    }

    /**
     * Reads the flag that markNotFound stores under "notfound_" plus the name in the
     * "AudioCacheService" preferences. An empty name returns false, and so does a name that was
     * never marked.
     */
    static boolean isMarkedNotFound(Context context, String fileName) {
        if(fileName.length() <= 0) return false;
        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        return sharedPreferences != null && sharedPreferences.getBoolean("notfound_" + fileName, false);
    }

    /**
     * Starts AudioCacheSaver for fileName unless the name is empty, the map is null or a save of
     * that name is still running. The map is registered under fileName first, so
     * getCache(fileName) returns it once the saver starts. savingFileName is set before the start,
     * so another call for that name is refused until a saver broadcast resets it.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0
                && cache != null
                && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(fileName, cache);
            intent.putExtra("com.garvevik.booing.extra.FILENAME", fileName);
            savingFileName = fileName;

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * null for a null or empty name, before any registration, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        return fileName != null && fileName.length() > 0 && caches != null ? caches.get(fileName) : null;
    }

    /**
     * Sets the flag read by isMarkedNotFound; apply writes it in the background, and nothing here
     * clears it again.
     */
    private static void markNotFound(Context context, String fileName) {
        if(fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The system creates services through a no-argument constructor; setup happens in onCreate.
     */
    public AudioCacheService() {
    }

    /**
     * Handles the loader's four results. A merge-and-delete LOADED folds another cache file into
     * the current map, and a plain LOADED for the current name swaps in the loaded map. CANCELLED,
     * FILE_NOT_FOUND and ERROR only matter for the load this service is waiting on, and
     * merge-and-delete failures are mostly dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvevik.booing.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.garvevik.booing.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // MERGE_AND_DELETE marks a load whose map is to be absorbed into the current
                    // one rather than made current by name.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.garvevik.booing.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete) {
                        boolean success = false;
                        // A merge only takes a map loaded under a name other than the current one;
                        // with the same name the deletion below would remove the current map's own
                        // file.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap newCache = getCache(fileName);
                            if (newCache != null) {
                                // The loaded map takes over the service's listeners and then
                                // receives the current map's items through mergeFrom; the identity
                                // check keeps a map from merging into itself.
                                newCache.deleteListener = deleteListener;
                                newCache.statusListener = cacheStatusListener;
                                if (newCache != cache && cache != null) {
                                    newCache.mergeFrom(cache);
                                }
                                // The merged map becomes current but currentFileName stays, so it
                                // is registered again under that name and replaces the previous
                                // map in the registry.
                                cache = newCache;
                                AudioCacheService.registerCache(currentFileName, cache);

                                // getFileStreamPath resolves the name in the app's private files
                                // directory; FileDeleter removes the file in the background and
                                // its result is ignored.
                                File newCacheFile = getFileStreamPath(fileName);
                                String newCacheFileName = newCacheFile.getAbsolutePath();
                                if (newCacheFile.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultListener() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                            // nothing
                                        }
                                    });
                                    deleter.execute(newCacheFileName);
                                }

                                // The absorbed name is marked not found and dropped from the
                                // registry. Example: current "main" absorbing "old" ends with
                                // "main" mapped to the merged map, no "old" entry, and
                                // notfound_old set to true.
                                markNotFound(AudioCacheService.this, fileName);

                                if (fileName != null && fileName.length() > 0 && caches != null) {
                                    caches.remove(fileName);
                                }

                                success = true;
                            }
                        }
                        // Only a completed merge counts as a change, so a LOADED whose map is
                        // missing from the registry sends nothing.
                        if (success) {
                            lastUpdateTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                        }
                    }  else if (fileName.equals(currentFileName)) {
                        // switchCache with merge set picks up the map now registered under the
                        // name and folds the previous current map into it, keeping items added
                        // while the load ran.
                        switchCache(fileName, true);

                        if (fileName.equals(pendingFileName)) {
                            // reset pending filename
                            pendingFileName = "";
                        }

                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);

                        // reset filename
                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        // A map loaded under another name stays registered, and the name may be
                        // loaded again.
                        loadingFileName = "";
                    }
                }
            } else if ("com.garvevik.booing.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.garvevik.booing.extra.FILENAME");
                // Only the load this service started reports CANCELLED onward; results for other
                // names are dropped.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);

                    // reset filename
                    loadingFileName = "";
                }
            } else if ("com.garvevik.booing.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.garvevik.booing.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.garvevik.booing.extra.MERGE_AND_DELETE", false);
                // For merge-and-delete, a missing file is only recorded in preferences; no error
                // is broadcast and loadingFileName stays as it is.
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();

                        // reset filename
                        loadingFileName = "";
                    }
                }
            } else if ("com.garvevik.booing.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.garvevik.booing.extra.FILENAME");
                // Merge-and-delete errors are dropped without any broadcast.
                if(!intent.getBooleanExtra("com.garvevik.booing.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();

                        // reset filename
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver results only for the save in progress. SAVED, CANCELLED and ERROR each reset
     * savingFileName so the same name can be saved again, and then each one starts the load
     * waiting in pendingFileName, so that load never overlaps the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvevik.booing.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.garvevik.booing.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a successful save updates lastSavedTime; after CANCELLED or ERROR the
                    // map still counts as modified and is saved at the next chance.
                    lastSavedTime = System.currentTimeMillis();

                    // broadcast saved
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.garvevik.booing.AudioCache.broadcast.SAVED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.garvevik.booing.extra.FILENAME", fileName);

                    localBroadcastManager.sendBroadcast(newIntent);

                    // reset filename
                    savingFileName = "";

                    // loadCache clears pendingFileName itself when it starts that load, so the
                    // reset below covers a refused load, such as one for a name that is already
                    // loading.
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.garvevik.booing.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.garvevik.booing.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // broadcast cancelled
                    broadcastCancelled(fileName);

                    // reset filename
                    savingFileName = "";

                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.garvevik.booing.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.garvevik.booing.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();

                    // reset filename
                    savingFileName = "";

                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the updater's results for downloads handed to it. The pending set and counter
     * change only for keys still pending here, while SAVED is reported to listeners as DOWNLOADED
     * either way.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvevik.booing.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.garvevik.booing.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.garvevik.booing.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.garvevik.booing.extra.AUTOPLAY", false);
                    // Autoplay fires once the updater reports the item stored; a PendingIntent
                    // that was cancelled is skipped.
                    if(autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.garvevik.booing.extra.AUTOPLAY_INTENT");
                        if(pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // cancelled, ignore
                            }
                        }
                    }

                    // For a pending key the entry is removed, DOWNLOADED is broadcast and the
                    // counter lowered; at zero the current map is saved if modified and foreground
                    // ends.
                    if(isPendingDownload(key)) {
                        // remove pending download
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // broadcast downloaded to listeners
                        broadcastDownloaded(key, path);

                        // Example: two downloads running give activeDownloads 2; the first end
                        // leaves 1 and keeps the foreground, the second reaches 0, saves and stops
                        // it. The clamp keeps an extra end from driving the count below zero.
                        --activeDownloads;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrentIfChanged();

                            // Passing true also removes the notification.
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.garvevik.booing.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // CANCELLED and ERROR only undo the pending bookkeeping; nothing is broadcast to
                // listeners.
                String key = intent.getStringExtra("com.garvevik.booing.extra.KEY");
                if (key != null && key.length() > 0) {
                    if(isPendingDownload(key)) {
                        // remove pending download
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrentIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.garvevik.booing.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.garvevik.booing.extra.KEY");
                if (key != null && key.length() > 0) {
                    if(isPendingDownload(key)) {
                        // remove pending download
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrentIfChanged();

                            stopForeground(true);
                        }
                    }
                }

            }
        }
    }

    /**
     * Receives FileDownloader broadcasts. A download stamped with the current file name is handled
     * in full; one from another name is handled only while the current map reports the item
     * downloaded. Every DOWNLOADED from another name is also passed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.garvevik.booing.extra.AUDIO_CACHE_FILENAME");
            // download() stamps AUDIO_CACHE_FILENAME with currentFileName at start, so a switch of
            // maps while the file loads makes this false.
            boolean inCurrentCache = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);
            if ("com.garvevik.booing.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvevik.booing.extra.FROM_URI");
                // A download reported as started becomes pending here too, without raising
                // activeDownloads; only download() raises the count.
                if (fromUri != null && fromUri.length() > 0 && (inCurrentCache || cache.isItemDownloaded(fromUri))) {
                    String path = intent.getStringExtra("com.garvevik.booing.extra.TO_PATH");

                    cache.setItemStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);

                    // add pending download
                    addPendingDownload(fromUri);

                    // broadcast downloading status
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.garvevik.booing.AudioCache.broadcast.DOWNLOADING");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.garvevik.booing.extra.FROM_URI", fromUri);
                    newIntent.putExtra("com.garvevik.booing.extra.TO_PATH", path);

                    localBroadcastManager.sendBroadcast(newIntent);
                }
            }

            // Separate from the DOWNLOADING check above, but an action can match only one of the
            // two.
            if ("com.garvevik.booing.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvevik.booing.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(inCurrentCache || cache.isItemDownloaded(fromUri)) {
                        String path = intent.getStringExtra("com.garvevik.booing.extra.TO_PATH");

                        // The finished item is marked kept and DOWNLOADED before autoplay fires.
                        cache.setItemKept(fromUri, true);
                        cache.setItemStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.garvevik.booing.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.garvevik.booing.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // cancelled, ignore
                                }
                            }
                        }

                        // only downloads of the current cache or still pending ones count as active
                        boolean decrementActiveDownloads = inCurrentCache || isPendingDownload(fromUri);

                        // remove pending download
                        if (pendingDownloads != null) {
                            // The URI leaves the pending set before DOWNLOADED is sent, so
                            // isPendingDownload is already false for it then.
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // broadcast downloaded to listeners
                        broadcastDownloaded(fromUri, path);

                        if (decrementActiveDownloads) {
                            --activeDownloads;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrentIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads stamped with another cache name go to the updater even when
                    // handled above; AudioCacheUpdaterReceiver handles its SAVED, CANCELLED and
                    // ERROR broadcasts.
                    if(!inCurrentCache) {
                        String path = intent.getStringExtra("com.garvevik.booing.extra.TO_PATH");
                        broadcastDownloadedToUpdater(AudioCacheService.this, audioCacheFileName, fromUri, path, intent);
                    }
                }
            } else if ("com.garvevik.booing.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // PROGRESS only updates the shared notification.
                String fromUri = intent.getStringExtra("com.garvevik.booing.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (inCurrentCache || cache.isItemDownloaded(fromUri))) {
                    long progress = intent.getLongExtra("com.garvevik.booing.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.garvevik.booing.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.garvevik.booing.extra.TO_PATH");
                    // show only the file name, not the full path
                    String fileName = "";
                    if (path != null) {
                        fileName = path;
                        // Example: "/sdcard/audio/track.mp3" gives "track.mp3"; a path with only
                        // backslashes, such as "a\b.ogg", gives "b.ogg"; with neither separator
                        // the whole path is shown.
                        int index = fileName.lastIndexOf("/");
                        if (index < 0) {
                            index = fileName.lastIndexOf("\\");
                        }
                        if (index >= 0) {
                            fileName = fileName.substring(index + 1);
                        }
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)total, (int)progress, false)
                            .build();

                    // Posting under the foreground id replaces the foreground notification, so
                    // progress shows in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.garvevik.booing.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvevik.booing.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (inCurrentCache || cache.isItemDownloaded(fromUri))) {
                    // The status always changes in the map; the counter and pending set change
                    // only for current-cache or still-pending downloads, the same test DOWNLOADED
                    // uses.
                    cache.setItemStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);

                    if (inCurrentCache || isPendingDownload(fromUri)) {
                        // remove pending download
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrentIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.garvevik.booing.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvevik.booing.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (inCurrentCache || cache.isItemDownloaded(fromUri))) {
                    cache.setItemStatus(fromUri, CacheItem.CacheItemStatus.ERROR);

                    String errorMessage = intent.getStringExtra("com.garvevik.booing.extra.ERROR_MESSAGE");
                    // A non-empty downloader message goes out with the URI as FILE; otherwise the
                    // generic error with an empty FILE is sent.
                    if(errorMessage != null && errorMessage.length() > 0) {
                        Intent newIntent = new Intent();
                        newIntent.setAction("com.garvevik.booing.AudioCache.broadcast.ERROR");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra("com.garvevik.booing.extra.ERROR_MESSAGE", errorMessage);
                        newIntent.putExtra("com.garvevik.booing.extra.FILE", fromUri);

                        localBroadcastManager.sendBroadcast(newIntent);
                    } else {
                        broadcastError();
                    }

                    if (inCurrentCache || isPendingDownload(fromUri)) {
                        // remove pending download
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrentIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the current map under currentFileName when a status changed after the last save;
     * startSaving still ignores an empty name or a save of that name already running.
     */
    private void saveCurrentIfChanged() {
        if(isModifiedSinceSave()) {
            startSaving(currentFileName, cache);
        }
    }

    /**
     * Makes the map registered under fileName current. With none registered, an empty map is
     * created, registered under the name and a load started; the later LOADED for that name calls
     * back here with merge set. A registered map takes over the listeners and, when asked, the
     * previous map's items. currentFileName is updated in both paths.
     */
    final void switchCache(String fileName, boolean mergeWithPrevious) {
        AudioCacheMap switchToCache = AudioCacheService.getCache(fileName);
        if(switchToCache == null) {
            // switch to empty cache
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSizeMB(), deleteListener);
            cache.statusListener = cacheStatusListener;

            AudioCacheService.registerCache(fileName, cache);

            // load new cache
            loadCache(fileName);
        } else {
            switchToCache.deleteListener = deleteListener;
            switchToCache.statusListener = cacheStatusListener;

            if(mergeWithPrevious && cache != null && switchToCache != cache) {
                switchToCache.mergeFrom(cache);
            }

            cache = switchToCache;
        }
        currentFileName = fileName;
    }

    /**
     * Starts AudioCacheLoader for fileName unless the name is empty or already loading. It uses
     * plain startService, unlike saves and updater hand-offs, and clears pendingFileName when that
     * is the name starting.
     */
    final void loadCache(String fileName) {
        if(fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.garvevik.booing.extra.FILENAME", fileName);
            loadingFileName = fileName;

            startService(intent);

            if(fileName.equals(pendingFileName)) {
                // reset pending filename
                pendingFileName = "";
            }
        }
    }

    /**
     * Always saves the current map; the name only chooses the registry entry and the saver's
     * target.
     */
    final void saveCache(String fileName) {
        // start saving
        startSaving(fileName, cache);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present (status
     * READY and ALREADY_IN_CACHE sent), or a download was started; false with no map, an empty URI
     * or no connectivity. Pending is checked first, so a repeat call for a running download
     * returns true with no second start or count.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if(isPendingDownload(fromUri)) {
            return true;
        }

        if(cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // overwrite only skips this shortcut; a cached entry whose file is gone falls through to a
        // new download.
        if(!overwrite && cache.isItemCached(fromUri)) {
            String path = cache.getItemPath(fromUri);
            File file = new File(path);
            if(file.exists()) {
                cache.setItemStatus(fromUri, CacheItem.CacheItemStatus.READY);

                // broadcast already in cache to listeners
                broadcastAlreadyInCache(fromUri, path);

                return true;
            }
        }

        if(!Connectivity.isAvailable()) {
            return false;
        }

        // Past the connectivity check a download always starts; the map chooses the target path
        // and stores it on the item before the intent reads it back.
        cache.setItemStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);

        // ensure cache directory exists
        File directory = new File(cache.getCacheDirectory());
        // The result of mkdirs is not checked; a directory that already exists is left as it is.
        directory.mkdirs();

        String toPath = cache.getDownloadPath(fromUri);
        cache.setItemPath(fromUri, toPath);

        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);

        intent.putExtra("com.garvevik.booing.extra.FROM_URI", fromUri);
        intent.putExtra("com.garvevik.booing.extra.TO_PATH", cache.getItemPath(fromUri));
        intent.putExtra("com.garvevik.booing.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.garvevik.booing.extra.AUTOPLAY", autoplay);
        // Stamping the current file name lets the receivers tell later whether this download still
        // belongs to the current map.
        intent.putExtra("com.garvevik.booing.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.garvevik.booing.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.garvevik.booing.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The downloader is always told not to overwrite; overwrite here only decides whether the
        // cached-file shortcut is skipped.
        intent.putExtra("com.garvevik.booing.extra.OVERWRITE", false);

        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.garvevik.booing.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        // Foreground starts only for a download that is started here. Each call that reaches this
        // line raises activeDownloads by one, and the receivers lower it as pending downloads end.
        // The empty text clears a file name left on the shared builder by an earlier progress update.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());

        startService(intent);

        // add pending download
        addPendingDownload(fromUri);

        return true;
    }

    /**
     * Returns "" when there is no map, as after onDestroy.
     */
    public final String getCacheDirectory() {
        if(cache != null) {
            return cache.getCacheDirectory();
        }
        return "";
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // broadcast already in cache to listeners
        Intent intent = new Intent();
        intent.setAction("com.garvevik.booing.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.booing.extra.FROM_URI", fromUri);
        intent.putExtra("com.garvevik.booing.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for current-cache downloads from the downloader receiver and for every updater SAVED.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        // broadcast downloaded to listeners
        Intent intent = new Intent();
        intent.setAction("com.garvevik.booing.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.booing.extra.FROM_URI", fromUri);
        intent.putExtra("com.garvevik.booing.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both loader and saver cancellations, so FILENAME can name either kind of file.
     */
    final void broadcastCancelled(String fileName) {
        // broadcast cancelled
        Intent intent = new Intent();
        intent.setAction("com.garvevik.booing.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.booing.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        // broadcast loaded
        Intent intent = new Intent();
        intent.setAction("com.garvevik.booing.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.booing.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the maps' delete listener and the deleteItem callback.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        // broadcast deleted
        Intent intent = new Intent();
        intent.setAction("com.garvevik.booing.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.booing.extra.FROM_URI", fromUri);
        intent.putExtra("com.garvevik.booing.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers pass an item key as fileName, and it is sent as FILE.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.booing.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.booing.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.garvevik.booing.extra.FILE", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is empty, so listeners cannot tell which file or item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.booing.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.booing.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a status change at 5000 with the last save at 4000 gives true; a SAVED at 6000
     * makes it false until the next change. Both start at 0, so a new instance counts as
     * unmodified.
     */
    private boolean isModifiedSinceSave() {
        return lastUpdateTime > lastSavedTime;
    }

    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Built once for the "audio_cache" channel that onCreate creates on Android O and later, then
     * reused by each notification, so every caller sets the content text it needs.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String fromUri) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Shorthand with no overwrite and no autoplay.
     */
    public final boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns CacheItem.empty() when there is no map.
     */
    public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    /**
     * This and the following setters do nothing without a map, for example after onDestroy.
     */
    public final void setItemKept(String key, boolean kept) {
        if(cache != null) {
            cache.setItemKept(key, kept);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheItemStatus status) {
        if(cache != null) {
            cache.setItemStatus(key, status);
        }
    }

    public final void setItemStatusWithPriority(String key, int fromPriority, CacheItem.CacheItemStatus status) {
        if(cache != null) {
            cache.setItemStatusWithPriority(key, fromPriority, status);
        }
    }

    public final void setItemPriority(String key, int priority) {
        if(cache != null) {
            cache.setItemPriority(key, priority);
        }
    }

    public final boolean isItemDownloaded(String fromUri) {
        return cache != null ? cache.isItemDownloaded(fromUri) : false;
    }

    public final boolean isItemCached(String fromUri) {
        return cache != null ? cache.isItemCached(fromUri) : false;
    }

    public final String getItemPath(String fromUri) {
        return cache != null ? cache.getItemPath(fromUri) : "";
    }

    public final String getItemFileName(String fromUri) {
        return cache != null ? cache.getItemFileName(fromUri) : "";
    }

    /**
     * Removes an item's file and marks it not kept and READY. Returns false for no map, an empty
     * key, no connectivity or an item that is not cached. A cached item returns true even when its
     * path is empty and nothing changes. An existing file is deleted in the background with the
     * outcome broadcast from the callback, while a missing file only updates the map at once.
     */
    public final boolean deleteItem(String key) {
        if(cache == null || key == null || key.length() <= 0 || !Connectivity.isAvailable()) {
            return false;
        }

        if(cache.isItemCached(key)) {
            String filePath = cache.getItemPath(key);

            if(filePath != null && filePath.length() > 0 ) {
                File file = new File(filePath);
                if (file.exists()) {
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultListener() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (success) {
                                // Runs when the deleter reports back, and acts on whichever map is
                                // current at that moment; none once the service is destroyed.
                                setItemKept(key, false);
                                setItemStatus(key, CacheItem.CacheItemStatus.READY);

                                // broadcast deleted
                                broadcastDeleted(key, filePath);
                            } else {
                                // report unable to delete error
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    deleter.execute(filePath);
                } else {
                    // With no file on disk the item is reset directly and no DELETED broadcast is
                    // sent.
                    cache.setItemKept(key, false);
                    cache.setItemStatus(key, CacheItem.CacheItemStatus.READY);
                }
            }
            return true;
        }

        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all had
        // unbound.
        return true;
    }

    /**
     * Sets up broadcasting, the notification channel, the current map's status listener and the
     * four receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from Android O on and must exist before anything is posted
        // to "audio_cache"; this one is low importance, hidden on the lock screen, and has no
        // badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared emptyMap with a fresh one, then attaches the status
        // listener, which the field initializer could not.
        if(cache == null || cache == AudioCacheMap.emptyMap) {
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSizeMB(), deleteListener);
        }
        cache.statusListener = cacheStatusListener;

        // register broadcast receiver
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.booing.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garvevik.booing.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garvevik.booing.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garvevik.booing.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garvevik.booing.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.booing.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garvevik.booing.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garvevik.booing.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Resetting the name at registration means a new instance never waits on a save or
            // load from before.
            savingFileName = "";
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.booing.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garvevik.booing.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garvevik.booing.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garvevik.booing.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }

        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.booing.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garvevik.booing.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garvevik.booing.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // Dispatches commands by action. SAVE_CACHE and LOAD_CACHE fall back to currentFileName
        // when no name is given, and SAVE_CACHE with ONLY_IF_CHANGED saves only when modified.
        // START and SET_ITEM take no action here. START_NOT_STICKY tells the system not to
        // recreate the service after killing it unless start requests are still pending.
        String action = intent.getAction();
        if (action.equals(AudioCacheService.ACTION_START)) {
        } else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            boolean onlyIfChanged = intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false);
            if(!onlyIfChanged || isModifiedSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            loadCache(fileName);
        } else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
        } else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
            // The result of download is not used; failures show only through the absence of
            // broadcasts.
            download(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            deleteItem(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers go first so no more broadcasts reach this instance while it is torn down.
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFileName was reset just above, so this final save is not refused by an earlier
        // one; startSaving registers the map by name before cache is set to null below.
        saveCurrentIfChanged();

        if(cache != null) {
            // Detaching the listeners keeps the registered map from calling back into this
            // instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Actions handled in onStartCommand.
     */
    public final static String ACTION_START = "com.garvevik.booing.AudioCache.action.START";
    public final static String ACTION_SAVE_CACHE = "com.garvevik.booing.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_LOAD_CACHE = "com.garvevik.booing.AudioCache.action.LOAD_CACHE";
    public final static String ACTION_DOWNLOAD = "com.garvevik.booing.AudioCache.action.DOWNLOAD";
    public final static String ACTION_DELETE = "com.garvevik.booing.AudioCache.action.DELETE";
    public final static String ACTION_SET_ITEM = "com.garvevik.booing.AudioCache.action.SET_ITEM";

    /**
     * Keys for command extras; several share values with the literal keys used on this class's
     * broadcasts and service intents, such as FROM_URI and FILENAME, so changing one side alone
     * breaks the match.
     */
    public final static String EXTRA_ONLY_IF_CHANGED = "com.garvevik.booing.extra.ONLY_IF_CHANGED";
    public final static String EXTRA_FILENAME = "com.garvevik.booing.extra.FILENAME";
    public final static String EXTRA_FROM_URI = "com.garvevik.booing.extra.FROM_URI";
    public final static String EXTRA_TO_PATH = "com.garvevik.booing.extra.TO_PATH";
    public final static String EXTRA_AUDIO_CACHE_FILENAME = "com.garvevik.booing.extra.AUDIO_CACHE_FILENAME";
    public final static String EXTRA_AUTOPLAY = "com.garvevik.booing.extra.AUTOPLAY";
    public final static String EXTRA_AUTOPLAY_INTENT = "com.garvevik.booing.extra.AUTOPLAY_INTENT";
    public final static String EXTRA_OVERWRITE = "com.garvevik.booing.extra.OVERWRITE";
}
