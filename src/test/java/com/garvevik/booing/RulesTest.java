/*
 * Robolectric tests, each standing alone, of the small rules below the app's jobs. They cover a
 * two-item playlist stepping under each repeat mode and a corrupt playlist file falling back to
 * the resource list. They also cover status page parsing, a cache over its limit deleting only
 * what it may, and elapsed-time formatting.
 */
package com.garvevik.booing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the jobs rest on: advancing a playlist, reading files and pages, the cache limit. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

  @Test
  public void playlistWrapsOnlyWhenRepeatingAll() {
    Playlist playlist = new Playlist();
    // Two empty items are enough to test stepping from the first index to the last.
    playlist.items = new ArrayList<>(Arrays.asList(AudioItem.empty(), AudioItem.empty()));
    playlist.setCurrentIndex(0);
    // Stepping back from index 0 fails with no repeat mode, but with ALL_TRACKS it wraps to the
    // last index, 1.
    assertFalse(playlist.previous());
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    assertTrue(playlist.previous());
    assertEquals(1, playlist.getCurrentIndex());
    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    // Under ONE_TRACK a manual step past the last item fails, while a track ending returns true
    // and keeps index 1, repeating that track.
    assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
    assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
    assertEquals(1, playlist.getCurrentIndex());
  }

  @Test
  public void unreadablePlaylistFileIsAnErrorAndTheListIsExpanded() throws Exception {
    Host host = new Host();
    // Invalid JSON in the playlist file does not stop the launch; the list is expanded from
    // resources instead.
    Files.write(host.app.getFileStreamPath(Fixtures.PLAYLIST_FILE).toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
    List<String> rows = Fixtures.rows(host.launch());
    assertEquals(Arrays.asList("Boo", "Hiss", "Cheer", "Gong"), rows);
  }

  @Test
  public void statusPageNeedsAllSevenValues() {
    // Three values are too few and a non-numeric first value is rejected, and both return the
    // shared none() instance.
    assertSame(StreamInfo.none(), StreamInfo.parse("<html><body>5,1,12</body></html>"));
    assertSame(StreamInfo.none(), StreamInfo.parse("<body>x,1,12,100,4,128,Song</body>"));
    // Without any HTML around it and with an empty seventh value, the line still parses, and the
    // sixth value, 128, is the bitrate.
    assertEquals(128, StreamInfo.parse("5,1,12,100,4,128,").bitrate);
  }

  @Test
  public void cacheLimitDeletesFilesThatAreNotKept() throws Exception {
    List<String> deleted = new ArrayList<>();
    // The listener records each deleted key and appends " failed" when a deletion did not succeed,
    // so the expected list shows both which files went and whether that worked.
    AudioCacheMap cache = new AudioCacheMap(1, (key, path, success) -> deleted.add(key + (success ? "" : " failed")));
    File directory = new File(cache.getCacheDirectory());
    directory.mkdirs();
    for (String name : new String[]{"streamed", "kept", "new"}) {
      File file = new File(directory, name);
      // Three files of 600 KiB each, 1,800 KiB in all, are more than the cache may hold.
      Files.write(file.toPath(), new byte[600 * 1024]);
      cache.setItemPath(name, file.getPath());
    }
    // With "kept" marked to be kept and "new" marked downloaded, "streamed" is the only file
    // deleted, and both of the others stay cached.
    cache.setItemKept("kept", true);
    cache.setItemStatus("new", CacheItem.CacheItemStatus.DOWNLOADED);
    assertEquals(Arrays.asList("streamed"), deleted);
    assertFalse(new File(directory, "streamed").exists());
    assertTrue(cache.isItemCached("kept") && cache.isItemCached("new"));
  }

  @Test
  public void timeShowsHoursFromAnHourOn() {
    // 3,599,999 ms is one millisecond short of an hour, so it prints minutes and seconds only,
    // 59:59; 3,665,000 ms is 1 h 1 min 5 s and gains the hour field, 1:01:05.
    assertEquals("59:59", TimeFormat.format(3599999));
    assertEquals("1:01:05", TimeFormat.format(3665000));
  }
}
