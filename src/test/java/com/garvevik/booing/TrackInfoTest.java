/*
 * Robolectric tests of the track info dialog that item 6 of a row's context menu opens. They check
 * the title and description shown for assets and the Shoutcast status shown for live streams. The
 * streams are served by a local HttpServer that one test can slow down, so that the progress
 * dialog can be cancelled before the reply. They also check items that cannot be read, and that
 * the dialog survives the activity being recreated. radio() starts the server for a test and
 * stopServer closes it after each test.
 */
package com.garvevik.booing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

  private final Host host = new Host();
  private HttpServer server;
  /**
   * The delay is written on the test thread and read in the server's handler thread, and volatile
   * makes the write visible there.
   */
  private volatile long statusDelayMs;

  @After
  public void stopServer() {
    // The server is null in tests that never called radio().
    if (server != null) {
      server.stop(0);
    }
  }

  /** A Shoutcast server whose status page answers when it has one. */
  private String radio(boolean hasStatusPage) throws IOException {
    server = Fixtures.serve((HttpExchange exchange) -> {
      // The seventh value, "Great Song, Live", contains a comma itself;
      // liveStreamShowsItsServersStatus expects it shown whole.
      byte[] body = "<html><body>5,1,12,100,4,128,Great Song, Live</body></html>".getBytes(StandardCharsets.US_ASCII);
      try {
        // The delay lets a test see and cancel the progress dialog before any reply arrives.
        Thread.sleep(statusDelayMs);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      // Only "/7.html" is answered, and only when a status page is wanted; every other path gets a
      // 404, and a length of -1 sends no body.
      boolean found = hasStatusPage && exchange.getRequestURI().getPath().equals("/7.html");
      exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
      if (found) {
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    // The stream's URL is the same server's "/live" path, so the status page is asked for on that
    // server.
    return Fixtures.address(server, "/live");
  }

  private static String text(Dialog dialog, int id) {
    TextView view = dialog.findViewById(id);
    // Hidden fields read as null, so the tests can assert that a section is not shown.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  private Audio74469 relaunch() {
    host.activity.pause().stop().destroy();
    host.settle();
    return host.launch();
  }

  private Dialog showInfo(Audio74469 activity, int row) {
    Fixtures.contextMenu(activity, row, 6);
    // Waits until the activity reports the info dialog as showing, then takes the latest dialog.
    host.await(() -> activity.showingTrackInfo);
    return ShadowDialog.getLatestDialog();
  }

  @Test
  public void assetShowsTitleAndDescriptionWhereItHasThem() throws Exception {
    Fixtures.writePlaylist(host.app,
      new AudioItem("boo.wav", "Boo", "A long low boo.", AudioItem.Type.ASSET),
      new AudioItem("gong.wav", "Gong", "", AudioItem.Type.ASSET),
      new AudioItem("hiss.wav", "", "", AudioItem.Type.ASSET));
    Dialog dialog = showInfo(host.launch(), 0);
    assertEquals("Boo", text(dialog, R.id.title_text));
    assertEquals("A long low boo.", text(dialog, R.id.description_text));
    // An asset has neither an artist nor a Shoutcast section.
    assertEquals(null, text(dialog, R.id.artist_text));
    assertEquals(null, text(dialog, R.id.shoutcast_text));

    // Robolectric prepares a managed dialog only when it creates it: each track gets a new screen.
    dialog = showInfo(relaunch(), 1);
    assertEquals("Gong", text(dialog, R.id.title_text));
    // An empty description hides its heading as well as its text.
    assertEquals(View.GONE, dialog.findViewById(R.id.description_heading).getVisibility());

    // An empty title is replaced by a notice that the track has none.
    assertEquals("This track has no title.", text(showInfo(relaunch(), 2), R.id.title_text));
  }

  @Test
  public void liveStreamShowsItsServersStatus() throws Exception {
    Fixtures.writePlaylist(host.app, new AudioItem(radio(true), "Radio", "Talk all day.", AudioItem.Type.LIVE_STREAM));
    Dialog dialog = showInfo(host.launch(), 0);
    String newLine = System.getProperty("line.separator");
    // From "5,1,12,100,4,128,…" the dialog shows 5 listeners of which 4 are unique, a peak of 12,
    // a maximum of 100 and 128 kbps, and the song follows the stream name after a blank line.
    assertEquals("Radio" + newLine + newLine + "Great Song, Live", text(dialog, R.id.title_text));
    assertEquals("Stream is online" + newLine + "Listeners: 5 (4 unique)" + newLine + "Peak listeners: 12" + newLine
      + "Max listeners: 100" + newLine + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
    assertEquals("Talk all day.", text(dialog, R.id.description_text));
  }

  @Test
  public void streamWithoutStatusPageShowsTitleAndDescriptionOnly() throws Exception {
    Fixtures.writePlaylist(host.app, new AudioItem(radio(false), "Radio", "Talk all day.", AudioItem.Type.LIVE_STREAM));
    Dialog dialog = showInfo(host.launch(), 0);
    // With the status page answering 404, the Shoutcast section stays hidden and the title is the
    // stream name alone.
    assertEquals("Radio", text(dialog, R.id.title_text));
    assertEquals(null, text(dialog, R.id.shoutcast_text));
    assertEquals("Talk all day.", text(dialog, R.id.description_text));
  }

  @Test
  public void cancelledOrUnreadableInfoShowsNoDialog() throws Exception {
    // A one-second delay keeps the status request open while the progress dialog is cancelled; the
    // 1.5 s sleep below outlasts it.
    statusDelayMs = 1000;
    Fixtures.writePlaylist(host.app,
      new AudioItem(radio(true), "Radio", "", AudioItem.Type.LIVE_STREAM),
      new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET));
    Audio74469 activity = host.launch();
    Fixtures.contextMenu(activity, 0, 6);
    // Idling the main looper once brings up the progress dialog without waiting for the server.
    shadowOf(Looper.getMainLooper()).idle();
    Dialog progress = ShadowDialog.getLatestDialog();
    assertTrue(progress instanceof ProgressDialog && progress.isShowing());
    progress.cancel();
    Thread.sleep(1500);
    host.settle();
    // After the cancel, the late reply opens no info dialog, and the progress dialog remains the
    // latest dialog.
    assertFalse(activity.showingTrackInfo);
    assertEquals(progress, ShadowDialog.getLatestDialog());

    // Robolectric's removeDialog forgets a dialog without closing it, so no info dialog is the sign.
    Fixtures.contextMenu(activity, 1, 6);
    host.settle();
    assertFalse(activity.showingTrackInfo);
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    // The unreadable asset opens no info dialog and leaves no pending item behind.
    assertEquals(null, activity.pendingItem);
  }

  @Test
  public void rotatingKeepsTheInfoDialog() throws Exception {
    Audio74469 activity = host.launch();
    // Row 2 of the resource list is "Cheer", whose description is checked after the recreation.
    showInfo(activity, 2);
    host.activity.recreate();
    host.settle();
    Dialog dialog = ShadowDialog.getLatestDialog();
    // The recreated activity shows the same info dialog again, with the same title and
    // description.
    assertTrue(dialog.isShowing());
    assertEquals("Cheer", text(dialog, R.id.title_text));
    assertEquals("A rising cheer.", text(dialog, R.id.description_text));
  }
}
