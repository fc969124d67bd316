package com.garvevik.booing;

import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the tests give the app: playlist files, a web server on this machine, and the steps of a
 * user on the screen.
 */
final class Fixtures {

  static final String PLAYLIST_FILE = "Audio74469_playlist.json";

  private Fixtures() {
  }

  /** Saves the app's playlist file with these items, as the app itself would. */
  static void writePlaylist(Context context, AudioItem... items) throws IOException {
    Playlist.Builder builder = new Playlist.Builder(context);
    builder.name = "Audio74469/playlist_0";
    builder.className = Audio74469.class.getName();
    Playlist playlist = builder.build();
    playlist.items = new ArrayList<>(Arrays.asList(items));
    new Playlist.PlaylistFile(playlist).save(context, PLAYLIST_FILE);
  }

  /** A web server on 127.0.0.1 at a free port, serving the handler at every path. */
  static HttpServer serve(HttpHandler handler) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", handler);
    server.start();
    return server;
  }

  static String address(HttpServer server, String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /** The titles of the list's rows. */
  static List<String> rows(Audio74469 activity) {
    RecyclerView list = activity.findViewById(R.id.recycler);
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      titles.add(((TextView)list.getChildAt(i)).getText().toString());
    }
    return titles;
  }

  /** Long-presses the row and picks the context menu item of the group, as Android does. */
  static void contextMenu(Audio74469 activity, int row, int group) {
    MenuItem item = menuItem(activity, row, group);
    assertNotNull("no context menu item of group " + group, item);
    activity.onContextItemSelected(item);
  }

  /** The item of the group in the row's context menu, or null. */
  static MenuItem menuItem(Audio74469 activity, int row, int group) {
    RecyclerView list = activity.findViewById(R.id.recycler);
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    list.getChildAt(row).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        return menu.getItem(i);
      }
    }
    return null;
  }
}
