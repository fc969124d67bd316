/*
 * The service handles one intent at a time on its worker thread. It builds the chosen source
 * stream, copies it into a public folder, replaces any media-store row for that path and makes the
 * new row the default. Any IOException or RuntimeException along the way leaves the result at
 * ERROR. A broadcast that carries the type is sent in every case.
 */
package com.garvevik.booing;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a sound the device's ringtone (type 1), notification sound (2) or alarm sound (4): copies
 * it to the matching public folder, registers the copy with the media store as that kind of
 * sound and makes it the default. Broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

  /**
   * This prefix is used for both the extra keys and the result actions.
   */
  private static final String PREFIX = "com.garvevik.booing.SetRingtoneService.";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    // When the type is missing, the sound is set as the ringtone.
    int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    // The result becomes RINGTONE_SET only after the media store returns a row.
    String result = "ERROR";
    try {
      // Any type other than notification or alarm goes to the Ringtones folder.
      String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
        : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
      File dir = Environment.getExternalStoragePublicDirectory(directory);
      dir.mkdirs();
      // The name comes from the item's address, so setting the same sound twice overwrites the
      // earlier copy.
      File file = new File(dir, AudioItem.fileNameOf(item.uri));
      try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
          out.write(buffer, 0, n);
        }
      }
      String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
      String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      // When the item has no title, the file name is used.
      values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
      values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
      values.put(MediaStore.MediaColumns.SIZE, file.length());
      // For types 1, 2 and 4 exactly one of these flags is true.
      values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
      Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
      // An earlier copy of the same file is replaced.
      getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
        new String[]{file.getAbsolutePath()});
      // A null row leaves the result at ERROR, and the default is not changed.
      Uri uri = getContentResolver().insert(contentUri, values);
      if (uri != null) {
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        result = "RINGTONE_SET";
      }
    }
    catch (IOException | RuntimeException e) {
      // Reported as ERROR.
    }
    Intent broadcast = new Intent(PREFIX + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The type is echoed so that receivers know which default was changed.
    broadcast.putExtra(PREFIX + "RINGTONE_TYPE", type);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  /** Opens the sound: an asset under the folder, a file, or an address. */
  private InputStream open(AudioItem item, String folder) throws IOException {
    if (item.isAsset()) {
      // An asset is read from under the folder when one is given. For example, folder "sounds" and
      // address "boo.mp3" open "sounds/boo.mp3".
      return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
    }
    if (item.isUrl()) {
      return new URL(item.uri).openStream();
    }
    // Anything that is neither an asset nor an address is read as a local file path.
    return new FileInputStream(item.uri);
  }
}
