/*
 * Plays the app's starting playlist under Robolectric through its own controls: row taps,
 * transport buttons, the repeat indicator, menus and lifecycle changes. Each test checks the
 * SoundboardService state, the now-playing text or toasts. The Host makes every source one second
 * long, so endTrack advances the main looper 1100 ms to finish a track. The assertions place Boo
 * at row 0, Hiss at row 1, Cheer at row 2 and Gong at row 3, the last row.
 */
package com.garvevik.booing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

  private final Host host = new Host();
  /**
   * Fields initialise in order, so the Host resets app state before launch, and the player is the
   * one instance the Host hands to binds.
   */
  private final Audio74469 activity = host.launch();
  private final SoundboardService player = host.service(SoundboardService.class);

  private void tapRow(int row) {
    RecyclerView list = activity.findViewById(R.id.recycler);
    list.getChildAt(row).performClick();
    host.settle();
  }

  private void click(int id) {
    activity.findViewById(id).performClick();
    host.settle();
  }

  private void endTrack() {
    // Advancing 1100 ms passes the one-second end with some margin before settling.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    host.settle();
  }

  @Test
  public void tappingARowPlaysItsSoundAndMarksIt() {
    tapRow(2);
    assertTrue(player.isPlaying());
    assertEquals("Cheer", player.getCurrentItem().title);
    assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.player).getState());
    RecyclerView list = activity.findViewById(R.id.recycler);
    assertTrue(list.getChildAt(2).isActivated());
    assertFalse(list.getChildAt(0).isActivated());
  }

  @Test
  public void transportButtonsControlPlayback() {
    // Two presses of next with nothing playing move the current track from row 0 to row 1 and
    // leave the player stopped.
    click(R.id.next);
    click(R.id.next);
    assertTrue(player.isStopped());
    RecyclerView list = activity.findViewById(R.id.recycler);
    assertTrue(list.getChildAt(1).isActivated());
    click(R.id.play);
    assertEquals("Hiss", player.getNowPlayingText());
    assertTrue(player.isPlaying());
    click(R.id.pause);
    assertTrue(player.isPaused());
    click(R.id.play);
    assertTrue(player.isPlaying());
    click(R.id.next);
    assertEquals("Cheer", player.getNowPlayingText());
    click(R.id.prev);
    assertEquals("Hiss", player.getNowPlayingText());
    click(R.id.stop);
    assertTrue(player.isStopped());
  }

  @Test
  public void repeatCyclesIsKeptAndHonoured() {
    // Each press moves repeat to the next mode: one, then all, then off, each announced by a
    // toast.
    click(R.id.indicator_repeat);
    assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
    tapRow(3);
    endTrack();
    assertEquals("Gong", player.getNowPlayingText());
    assertTrue(player.isPlaying());

    click(R.id.indicator_repeat);
    assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    endTrack();
    assertEquals("Boo", player.getNowPlayingText());

    click(R.id.indicator_repeat);
    assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    // Row 3 is the last track, so with repeat off its end stops playback.
    tapRow(3);
    endTrack();
    assertTrue(player.isStopped());

    Menu menu = shadowOf(activity).getOptionsMenu();
    shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
    activity.onPrepareOptionsMenu(menu);
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    host.activity.pause().stop().destroy();
    host.settle();
    // A fresh Host relaunches the app as a new process, so the checked menu item shows that the
    // repeat mode was stored.
    Audio74469 restarted = new Host().launch();
    Menu restartedMenu = shadowOf(restarted).getOptionsMenu();
    restarted.onPrepareOptionsMenu(restartedMenu);
    assertTrue(restartedMenu.findItem(R.id.repeat_mode_all).isChecked());
  }

  @Test
  public void repeatOffPlaysOnUntilTheLastTrack() {
    tapRow(2);
    endTrack();
    assertEquals("Gong", player.getNowPlayingText());
    endTrack();
    assertTrue(player.isStopped());
  }

  @Test
  public void contextMenuPlaysPausesAndStopsOnlyThePlayingTrack() {
    // Group 14 plays the row's track. Groups 16 and 17 pause and stop, but only for the playing
    // row, so pausing row 0 leaves playback running.
    Fixtures.contextMenu(activity, 1, 14);
    host.settle();
    assertEquals("Hiss", player.getNowPlayingText());
    Fixtures.contextMenu(activity, 0, 16);
    host.settle();
    assertTrue(player.isPlaying());
    Fixtures.contextMenu(activity, 1, 16);
    host.settle();
    assertTrue(player.isPaused());
    Fixtures.contextMenu(activity, 1, 17);
    host.settle();
    assertTrue(player.isStopped());
  }

  @Test
  public void optionsMenuStopsAndTellsOfTheCurrentTrack() {
    tapRow(0);
    shadowOf(activity).clickMenuItem(R.id.stop);
    host.settle();
    assertTrue(player.isStopped());
    // Once playback stops there is no current track, so this only shows a toast.
    shadowOf(activity).clickMenuItem(R.id.goto_current_track);
    assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void leavingTheScreenStopsPlaybackButRotatingDoesNot() {
    tapRow(0);
    WindowManager windows = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
    shadowOf(windows.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
    // A recreate after rotation keeps playback going, but userLeaving stops it, and destroying the
    // activity after a fresh tap stops it too.
    host.activity.recreate();
    host.settle();
    assertTrue(player.isPlaying());

    Audio74469 rotated = (Audio74469)host.activity.get();
    host.activity.userLeaving();
    host.settle();
    assertTrue(player.isStopped());

    RecyclerView list = rotated.findViewById(R.id.recycler);
    list.getChildAt(1).performClick();
    host.settle();
    host.activity.pause().stop().destroy();
    host.settle();
    assertTrue(player.isStopped());
  }

  @Test
  public void timeAdvancesWhilePlayingAndErrorsShowInTheTitle() throws Exception {
    // A five-second source is still playing after 2100 ms, so the time field reads 0:02.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    tapRow(0);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    assertEquals("0:02", ((TextView)activity.findViewById(R.id.time_current)).getText().toString());

    host.activity.pause().stop().destroy();
    host.settle();
    // An ASSET item with no such file makes playback fail, and the failure shows in the track
    // title.
    Fixtures.writePlaylist(host.app, new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET));
    Audio74469 second = host.launch();
    RecyclerView list = second.findViewById(R.id.recycler);
    list.getChildAt(0).performClick();
    host.settle();
    assertEquals("Unable to play Missing", ((TextView)second.findViewById(R.id.track_title)).getText().toString());
  }
}
