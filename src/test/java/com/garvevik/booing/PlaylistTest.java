/*
 * Robolectric tests of how the soundboard activity builds its list of sounds. The list comes
 * straight from resources when expanding is turned off. It is expanded and saved to the playlist
 * file when that file is missing, unreadable or older than a day, and loaded from the file
 * otherwise. It can also be refreshed on demand from the menu. Each test launches the activity
 * through its own Host and reads the rows through Fixtures, and checks on the manager's recorded
 * status follow a call to settle.
 */
package com.garvevik.booing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

  /**
   * The four titles, in row order, of the list built from the app's resources; matching it tells
   * an expanded list apart from a one-item list loaded from a saved file.
   */
  private static final List<String> TITLES = Arrays.asList("Boo", "Hiss", "Cheer", "Gong");

  /**
   * JUnit 4 makes a new test instance for each test method, so every test starts with a fresh
   * host.
   */
  private final Host host = new Host();

  /**
   * getFileStreamPath resolves the name against the app's private files directory, which is where
   * the saved playlist lives.
   */
  private File playlistFile() {
    return host.app.getFileStreamPath(Fixtures.PLAYLIST_FILE);
  }

  @Test
  public void startShowsTitleAndOneRowPerSound() {
    Audio74469 activity = host.launch();
    assertEquals("Booing Soundboard", activity.getSupportActionBar().getTitle());
    assertEquals(TITLES, Fixtures.rows(activity));
  }

  @Test
  public void withoutExpandingTheListComesStraightFromResources() {
    // commit() writes synchronously, so the preference is already off when the activity starts on
    // the next line.
    PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("expandable_playlists", false).commit();
    Audio74469 activity = host.launch();
    assertEquals(TITLES, Fixtures.rows(activity));
    // With expanding off, nothing is written, no status is recorded and the refresh item is not
    // even added to the menu.
    assertFalse(playlistFile().exists());
    assertEquals(PlaylistStatus.UNKNOWN, Audio74469_PlaylistManager.readStatus(activity));
    assertEquals(null, shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
  }

  @Test
  public void missingFileIsExpandedAndSavedThenLoadedOnTheNextStart() throws Exception {
    host.launch();
    assertEquals(PlaylistStatus.SAVED, Audio74469_PlaylistManager.readStatus(host.app));
    // The fourth saved item (index 3) is "Gong", matching the last of TITLES, so the whole
    // resource list was saved in order.
    JSONObject saved = new JSONObject(new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8));
    assertEquals("Gong", saved.getJSONArray("items").getJSONObject(3).getString("title"));

    // The first activity is torn down and the host settled before the file is replaced, so the
    // second launch starts from the one-item file written below.
    host.activity.pause().stop().destroy();
    host.settle();
    Fixtures.writePlaylist(host.app, new AudioItem("boo.wav", "Loaded boo", "", AudioItem.Type.ASSET));
    Audio74469 second = host.launch();
    assertEquals(Arrays.asList("Loaded boo"), Fixtures.rows(second));
  }

  @Test
  public void fileOlderThanADayIsStaleAndExpandedAgain() throws Exception {
    Fixtures.writePlaylist(host.app, new AudioItem("boo.wav", "Old boo", "", AudioItem.Type.ASSET));
    JSONObject json = new JSONObject(new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8));
    // 25 hours is 90,000,000 ms, one hour past a day's 86,400,000 ms, so the launch treats the
    // file as stale and shows TITLES instead of "Old boo".
    json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
    Files.write(playlistFile().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

    Audio74469 activity = host.launch();
    assertEquals(TITLES, Fixtures.rows(activity));
  }

  @Test
  public void emptyFileNameIsAnErrorLoading() {
    host.launch();
    // An empty FILENAME extra on the LOAD action must end in ERROR_LOADING rather than a load.
    host.app.startService(new Intent("com.garvevik.booing.Audio74469.PlaylistManager.action.LOAD", null, host.app,
      Audio74469_PlaylistManager.class).putExtra("com.garvevik.booing.PlaylistManager.extra.FILENAME", ""));
    host.settle();
    assertEquals(PlaylistStatus.ERROR_LOADING, Audio74469_PlaylistManager.readStatus(host.app));
  }

  @Test
  public void refreshShowsProgressUntilExpandedOrFailed() throws Exception {
    // A fresh one-item file makes the first launch load "Saved boo", so the later switch to TITLES
    // can only come from the refresh.
    Fixtures.writePlaylist(host.app, new AudioItem("boo.wav", "Saved boo", "", AudioItem.Type.ASSET));
    Audio74469 activity = host.launch();
    assertEquals(Arrays.asList("Saved boo"), Fixtures.rows(activity));
    MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);

    // While the refresh runs, its progress shows as the item's expanded action view; settling
    // collapses it again.
    activity.onOptionsItemSelected(refresh);
    assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
    host.settle();
    assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
    assertEquals(TITLES, Fixtures.rows(activity));

    // The current playlist is cleared after the refresh starts but before the host settles, so the
    // expansion step runs with nothing to work on.
    activity.onOptionsItemSelected(refresh);
    // The manager finds no playlist to expand.
    Audio74469_PlaylistManager.setCurrentPlaylist(null);
    host.settle();
    assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio74469_PlaylistManager.readStatus(activity));
    assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
  }
}
