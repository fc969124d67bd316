/*
 * Launches the app once, prints the screen, taps the first row and prints the screen again, then
 * prints the player's state. The test makes no assertions, so it passes unless a step throws, and
 * all of its output goes to standard output.
 */
package com.garvevik.booing;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host and prints what the screen shows. Run by the README's start
 * command; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() {
    Host host = new Host();
    Audio74469 activity = host.launch();
    print(activity);
    System.out.println("-- tapping the first sound --");
    RecyclerView list = activity.findViewById(R.id.recycler);
    // The host is settled after the tap so the second printout and the player state reflect what
    // the tap started.
    list.getChildAt(0).performClick();
    host.settle();
    print(activity);
    // The player is read from the running SoundboardService that the host holds.
    SoundboardService player = host.service(SoundboardService.class);
    System.out.println("Player: " + (player.isPlaying() ? "playing " : "not playing ") + player.getNowPlayingText());
  }

  private static void print(Audio74469 activity) {
    System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());
    RecyclerView list = activity.findViewById(R.id.recycler);
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      // Every row is a TextView, and the activated row is marked as the current one.
      System.out.println("  row " + i + ": " + ((TextView)row).getText() + (row.isActivated() ? "  <- current" : ""));
    }
    System.out.println("Status: " + ((TextView)activity.findViewById(R.id.track_title)).getText()
      + "  time: " + ((TextView)activity.findViewById(R.id.time_current)).getText());
    StringBuilder controls = new StringBuilder("Controls:");
    // The controls are found as all the siblings of the play button in its parent, and each one is
    // read as a Button.
    ViewGroup bar = (ViewGroup)activity.findViewById(R.id.play).getParent();
    for (int i = 0; i < bar.getChildCount(); i++) {
      controls.append(" [").append(((Button)bar.getChildAt(i)).getText()).append(']');
    }
    System.out.println(controls);
  }
}
