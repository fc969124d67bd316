/*
 * Tests the app's audio cache end to end under Robolectric. Each test writes a playlist of URL
 * items that point at a local HTTP server and launches the app. It then picks context menu groups
 * on rows and waits for the cache service's item status. The server streams a fixed 20000-byte
 * sound, slowly for paths that start with /slow. It answers /broken paths with HTTP 500 and labels
 * /page paths as HTML. Error broadcasts are collected as "file message" strings so the tests can
 * match their exact text.
 */
package com.garvevik.booing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

  /**
   * A pattern is written into it in the constructor, so a truncated or zero-filled file fails the
   * byte comparison.
   */
  private static final byte[] SOUND = new byte[20000];

  private final Host host = new Host();
  private final HttpServer server;
  private final List<String> errors = new ArrayList<>();

  public CacheTest() throws IOException {
    for (int i = 0; i < SOUND.length; i++) {
      SOUND[i] = (byte)(i * 7);
    }
    server = Fixtures.serve((HttpExchange exchange) -> {
      String path = exchange.getRequestURI().getPath();
      if (path.startsWith("/broken")) {
        exchange.sendResponseHeaders(500, -1);
      }
      else {
        exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html" : "audio/wav");
        // A length of 0 sends a chunked body of unknown size, so the client reads until the stream
        // ends; the -1 above sends no body at all.
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
          // A /slow path sends the sound 100 times with a 50 ms pause after each, about five
          // seconds in all. That leaves time to see DOWNLOADING and to cancel. Other paths send
          // the sound once.
          for (int i = 0; i < (path.startsWith("/slow") ? 100 : 1); i++) {
            out.write(SOUND);
            out.flush();
            Thread.sleep(path.startsWith("/slow") ? 50 : 0);
          }
        }
        catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
      exchange.close();
    });
    // The action and category must match the cache's error broadcast, or nothing is recorded and
    // the error assertions fail.
    IntentFilter filter = new IntentFilter("com.garvevik.booing.AudioCache.broadcast.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        errors.add(intent.getStringExtra("com.garvevik.booing.extra.FILE") + " "
          + intent.getStringExtra("com.garvevik.booing.extra.ERROR_MESSAGE"));
      }
    }, filter);
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  private String uri(String name) {
    return Fixtures.address(server, "/" + name);
  }

  private Audio74469 launchWith(String... names) throws IOException {
    AudioItem[] items = new AudioItem[names.length];
    for (int i = 0; i < names.length; i++) {
      // Each name is both the URL path and the title, so rows follow the order of the names.
      items[i] = new AudioItem(uri(names[i]), names[i], "", AudioItem.Type.URL);
    }
    Fixtures.writePlaylist(host.app, items);
    return host.launch();
  }

  private AudioCacheService cache() {
    return host.service(AudioCacheService.class);
  }

  private CacheItem item(String name) {
    return cache().getItem(uri(name));
  }

  private File cachedFile(String name) {
    return new File(cache().getCacheDirectory(), name);
  }

  private void download(Audio74469 activity, int row, String name) {
    // Group 12 starts a download, and the wait ends only when the item reaches DOWNLOADED.
    Fixtures.contextMenu(activity, row, 12);
    host.await(() -> item(name).status == CacheItem.CacheItemStatus.DOWNLOADED);
  }

  @Test
  public void downloadSavesTheFileAndTheCache() throws Exception {
    Audio74469 activity = launchWith("sound.wav");
    download(activity, 0, "sound.wav");
    assertArrayEquals(SOUND, Files.readAllBytes(cachedFile("sound.wav").toPath()));
    assertTrue(item("sound.wav").available);
    assertTrue(shadowOf(cache()).isForegroundStopped());
    // This is awaited rather than checked at once, since the file may appear after the status
    // change.
    host.await(() -> host.app.getFileStreamPath("audio_cache.dat").exists());
    AudioCacheMap saved = AudioCacheMap.read(host.app.getFileStreamPath("audio_cache.dat"), 1);
    assertEquals(cachedFile("sound.wav").getPath(), saved.getItemPath(uri("sound.wav")));
  }

  @Test
  public void downloadAndPlayPlaysTheCachedFile() throws Exception {
    Audio74469 activity = launchWith("sound.wav");
    // Group 11 downloads and then plays, and the player's source must be the cached file's path,
    // not the URL.
    Fixtures.contextMenu(activity, 0, 11);
    AudioService player = host.service(AudioService.class);
    host.await(player::isPlaying);
    assertEquals(DataSource.toDataSource(cachedFile("sound.wav").getPath()), shadowOf(player.player).getDataSource());
  }

  @Test
  public void cancelStopsADownloadAndLeavesNoFile() throws Exception {
    Audio74469 activity = launchWith("slow.wav");
    Fixtures.contextMenu(activity, 0, 12);
    // Only the slow path stays in DOWNLOADING long enough to be seen here.
    host.await(() -> item("slow.wav").status == CacheItem.CacheItemStatus.DOWNLOADING);
    assertNotNull(shadowOf(cache()).getLastForegroundNotification());
    assertEquals(1, shadowOf((NotificationManager)host.app.getSystemService(Context.NOTIFICATION_SERVICE))
      .getAllNotifications().size());
    // Group 13 cancels, and afterwards neither the file nor its .part companion may remain.
    Fixtures.contextMenu(activity, 0, 13);
    host.await(() -> item("slow.wav").status == CacheItem.CacheItemStatus.CANCELLED);
    assertFalse(cachedFile("slow.wav").exists());
    assertFalse(new File(cachedFile("slow.wav").getPath() + ".part").exists());
  }

  @Test
  public void deleteAndRemoveTakeTheFileAwayAndStopItsPlayback() throws Exception {
    Audio74469 activity = launchWith("sound.wav", "other.wav");
    download(activity, 0, "sound.wav");
    // Group 19 deletes the file, and the item goes back to READY and is no longer available.
    Fixtures.contextMenu(activity, 0, 19);
    host.await(() -> item("sound.wav").status == CacheItem.CacheItemStatus.READY);
    assertFalse(item("sound.wav").available);
    assertFalse(cachedFile("sound.wav").exists());

    download(activity, 1, "other.wav");
    RecyclerView list = activity.findViewById(R.id.recycler);
    list.getChildAt(1).performClick();
    SoundboardService player = host.service(SoundboardService.class);
    host.await(player::isPlaying);
    // Group 18 removes the item while the soundboard plays it, and the player is expected to stop
    // as well.
    Fixtures.contextMenu(activity, 1, 18);
    host.await(() -> item("other.wav").status == CacheItem.CacheItemStatus.READY);
    assertTrue(player.isStopped());
    assertFalse(cachedFile("other.wav").exists());

    // The service may go away before the deleter reports back.
    download(activity, 0, "sound.wav");
    // The delete starts and the service is destroyed before any looper work runs, yet the file
    // must still be gone afterwards.
    cache().deleteItem(uri("sound.wav"));
    host.services.get(AudioCacheService.class).destroy();
    host.settle();
    assertFalse(cachedFile("sound.wav").exists());
  }

  @Test
  public void cacheIsLoadedAtStartAndTheOldFileMergedOnce() throws Exception {
    // Stored state is set up before launch: audio_cache.dat holds a kept entry for a real file,
    // and the older Audio74469_cache.dat holds a second URL for the same file.
    AudioCacheMap current = new AudioCacheMap(1, null);
    File kept = new File(current.getCacheDirectory(), "kept.wav");
    kept.getParentFile().mkdirs();
    Files.write(kept.toPath(), SOUND);
    current.setItemPath(uri("kept.wav"), kept.getPath());
    current.setItemKept(uri("kept.wav"), true);
    current.write(host.app.getFileStreamPath("audio_cache.dat"));
    AudioCacheMap old = new AudioCacheMap(1, null);
    old.setItemPath(uri("old.wav"), kept.getPath());
    old.write(host.app.getFileStreamPath("Audio74469_cache.dat"));

    launchWith("kept.wav");
    // Both the current entry and the merged old one must appear. The old file must then be gone
    // and marked not found, so a later launch cannot merge it again.
    host.await(() -> item("kept.wav").available && item("old.wav").path.length() > 0);
    assertFalse(host.app.getFileStreamPath("Audio74469_cache.dat").exists());
    assertTrue(AudioCacheService.isMarkedNotFound(host.app, "Audio74469_cache.dat"));
  }

  @Test
  public void failedDownloadsAreErrorsAndNoNetworkRefusesThem() throws Exception {
    Audio74469 activity = launchWith("broken.wav", "page.wav", "sound.wav");
    Fixtures.contextMenu(activity, 0, 12);
    host.await(() -> item("broken.wav").status == CacheItem.CacheItemStatus.ERROR);
    Fixtures.contextMenu(activity, 1, 12);
    host.await(() -> item("page.wav").status == CacheItem.CacheItemStatus.ERROR);
    // The messages must match word for word, including the HTTP status and the refused content
    // type.
    assertTrue(errors.contains(uri("broken.wav") + " Unable to download " + uri("broken.wav") + ": HTTP 500"));
    assertTrue(errors.contains(uri("page.wav") + " Unable to download " + uri("page.wav") + ": Refused content type text/html"));
    assertFalse(cachedFile("page.wav").exists());

    // With a null active network the download is refused, so the item stays NONE and the service
    // stays out of the foreground.
    shadowOf((ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    Fixtures.contextMenu(activity, 2, 12);
    host.settle();
    assertEquals(CacheItem.CacheItemStatus.NONE, item("sound.wav").status);
    assertTrue(shadowOf(cache()).isForegroundStopped());
  }

  @Test
  public void syncResetsMissingFilesAndMarksThePlayingTrack() throws Exception {
    AudioCacheMap stored = new AudioCacheMap(1, null);
    // This path is never created, so the loaded entry keeps its path but is not available.
    stored.setItemPath(uri("gone.wav"), new File(host.app.getFilesDir(), "gone.wav").getPath());
    stored.setItemKept(uri("gone.wav"), true);
    stored.write(host.app.getFileStreamPath("audio_cache.dat"));
    Audio74469 activity = launchWith("gone.wav", "sound.wav");
    host.await(() -> item("gone.wav").path.length() > 0 && !item("gone.wav").available);

    RecyclerView list = activity.findViewById(R.id.recycler);
    list.getChildAt(1).performClick();
    host.settle();
    WindowManager windows = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
    // The recreated activity is expected to mark the track tapped at row 1, which is not cached,
    // as STREAMING.
    shadowOf(windows.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
    host.activity.recreate();
    host.await(() -> item("sound.wav").status == CacheItem.CacheItemStatus.STREAMING);
  }
}
