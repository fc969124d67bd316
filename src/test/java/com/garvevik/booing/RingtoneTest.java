/*
 * Robolectric tests of making a sound the device's ringtone, notification or alarm sound from a
 * row's context menu. The constructor turns the device into a GSM phone and records the ringtone
 * service's local broadcasts as short action names. Each test then grants or withholds the
 * external storage permission and the write-settings app op, and drives the dialogs and activity
 * results the activity raises. A success is checked by following the default-sound setting's URI
 * to a row of the media-store provider and comparing the file at that row's path byte for byte
 * with the asset.
 */
package com.garvevik.booing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

  private final Host host = new Host();
  /**
   * Registered under the "media" authority so the app's media-store inserts land here; assertSet
   * looks up its rows by id.
   */
  private final MediaStoreProvider mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
  /**
   * Short action names of the service's broadcasts, in arrival order, filled by the receiver
   * registered below.
   */
  private final List<String> broadcasts = new ArrayList<>();

  public RingtoneTest() {
    TelephonyManager telephony = (TelephonyManager)host.app.getSystemService(Context.TELEPHONY_SERVICE);
    // A GSM phone type makes the ringtone item available; the last test switches to
    // PHONE_TYPE_NONE to make it disappear.
    shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
    // One receiver listens for both the success and the error action.
    IntentFilter filter = new IntentFilter("com.garvevik.booing.SetRingtoneService.RINGTONE_SET");
    filter.addAction("com.garvevik.booing.SetRingtoneService.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Stripping the common prefix leaves "RINGTONE_SET" or "ERROR", which the tests compare as
        // plain lists.
        broadcasts.add(intent.getAction().replace("com.garvevik.booing.SetRingtoneService.", ""));
      }
    }, filter);
  }

  private void grant(String... permissions) {
    shadowOf(host.app).grantPermissions(permissions);
  }

  private void allowWriteSettings(boolean allowed) {
    // Sets the OP_WRITE_SETTINGS mode for this app's uid and package: MODE_ALLOWED when allowed,
    // MODE_ERRORED otherwise.
    shadowOf((AppOpsManager)host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
      Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  /** Answers the storage permission request as the system's permission screen does. */
  private void answerStorageRequest(Audio74469 activity, int result) {
    // Only the first requested permission is checked, and it must be WRITE_EXTERNAL_STORAGE.
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
    // The answer is fed back as the result of the activity started for the request, carrying the
    // names and results extras, with result holding PERMISSION_GRANTED or PERMISSION_DENIED for
    // the single permission.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
      new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    host.settle();
  }

  private String defaultSound(String setting) {
    // Returns null for a setting that was never written, which the tests use to show that nothing
    // was set.
    return Settings.System.getString(host.app.getContentResolver(), setting);
  }

  private void assertSet(String setting, String asset) throws Exception {
    String uri = defaultSound(setting);
    // The URI's last path segment is the media row id, for example ".../3" gives row 3, whose
    // "_data" column holds the path of the copied file.
    String path = mediaStore.rows.get(Integer.parseInt(uri.substring(uri.lastIndexOf('/') + 1))).getAsString("_data");
    // Assets sit under the "Audio74469/" folder, and the copy must match them exactly.
    try (InputStream in = host.app.getAssets().open("Audio74469/" + asset)) {
      assertArrayEquals(in.readAllBytes(), Files.readAllBytes(Paths.get(path)));
    }
  }

  @Test
  public void eachItemMakesTheSoundTheDefaultOfItsType() throws Exception {
    grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    Audio74469 activity = host.launch();
    // Item 1 on row 0, item 2 on row 1 and item 3 on row 2 set the ringtone, notification and
    // alarm sound, as the three assertions below show.
    Fixtures.contextMenu(activity, 0, 1);
    Fixtures.contextMenu(activity, 1, 2);
    Fixtures.contextMenu(activity, 2, 3);
    host.settle();
    assertSet(Settings.System.RINGTONE, "boo.wav");
    assertSet(Settings.System.NOTIFICATION_SOUND, "hiss.wav");
    assertSet(Settings.System.ALARM_ALERT, "cheer.wav");
    // One RINGTONE_SET broadcast arrives for each of the three requests, and no ERROR.
    assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), broadcasts);
  }

  @Test
  public void withoutWriteSettingsTheSystemScreenIsAskedFirst() throws Exception {
    grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // With write-settings refused, choosing the item first shows a dialog asking for that
    // permission instead of setting anything.
    allowWriteSettings(false);
    Audio74469 activity = host.launch();
    Fixtures.contextMenu(activity, 1, 2);
    host.settle();
    AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
    assertEquals(activity.getString(R.string.write_settings_permission_request),
      ((TextView)dialog.findViewById(android.R.id.message)).getText().toString());
    // Accepting opens the system's write-settings screen for this package with request code 50,
    // checked below.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    host.settle();
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
    assertEquals("package:com.garvevik.booing", request.intent.getDataString());
    assertEquals(50, request.requestCode);

    allowWriteSettings(true);
    // Once the grant is in place, a result under code 50 finishes the notification sound that was
    // waiting; the null data is never needed.
    activity.onActivityResult(50, Activity.RESULT_OK, null);
    host.settle();
    assertSet(Settings.System.NOTIFICATION_SOUND, "hiss.wav");
  }

  @Test
  public void cancellingOrReturningWithoutTheGrantSetsNothing() {
    grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    allowWriteSettings(false);
    Audio74469 activity = host.launch();
    Fixtures.contextMenu(activity, 1, 2);
    host.settle();
    ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    host.settle();
    allowWriteSettings(true);
    activity.onActivityResult(50, Activity.RESULT_OK, null);
    host.settle();
    assertNull(defaultSound(Settings.System.NOTIFICATION_SOUND));

    allowWriteSettings(false);
    Fixtures.contextMenu(activity, 1, 2);
    host.settle();
    ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    host.settle();
    // A cancelled result also drops the request, so the OK result that follows finds nothing to
    // set.
    activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
    allowWriteSettings(true);
    activity.onActivityResult(50, Activity.RESULT_OK, null);
    host.settle();
    assertNull(defaultSound(Settings.System.NOTIFICATION_SOUND));
  }

  @Test
  public void storagePermissionIsRequestedWithItsRationale() throws Exception {
    // No storage permission is granted here, so choosing the alarm item starts a permission
    // request, and a denial leaves the alarm sound unset.
    Audio74469 activity = host.launch();
    Fixtures.contextMenu(activity, 2, 3);
    answerStorageRequest(activity, PackageManager.PERMISSION_DENIED);
    assertNull(defaultSound(Settings.System.ALARM_ALERT));

    // Once the rationale is due, the rationale dialog comes before the request, and accepting it
    // leads to the request that is then granted.
    shadowOf(host.app.getPackageManager())
      .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
    Fixtures.contextMenu(activity, 2, 3);
    host.settle();
    AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
    assertEquals(activity.getString(R.string.file_save_permission_request),
      ((TextView)dialog.findViewById(android.R.id.message)).getText().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    host.settle();
    answerStorageRequest(activity, PackageManager.PERMISSION_GRANTED);
    assertSet(Settings.System.ALARM_ALERT, "cheer.wav");
  }

  @Test
  public void refusalsAreToldAndAFailingCopyIsAnError() throws Exception {
    grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Row 0 is an asset with no file behind it and row 1 is a live stream, so both rows fail in
    // different ways.
    Fixtures.writePlaylist(host.app,
      new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET),
      new AudioItem("http://radio.invalid/live", "Radio", "", AudioItem.Type.LIVE_STREAM));
    Audio74469 activity = host.launch();

    Fixtures.contextMenu(activity, 1, 2);
    // A live stream is refused at once with a toast, without going through the service.
    assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());
    Fixtures.contextMenu(activity, 0, 3);
    host.settle();
    // The missing asset reaches the service and fails with one ERROR broadcast.
    assertEquals(List.of("ERROR"), broadcasts);
    // A granted result under request code 2 is answered with the could-not-get-selected-item
    // toast.
    activity.onRequestPermissionsResult(2, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
    assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());

    // With external storage unmounted, the alarm item is refused by toast before any copy.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    Fixtures.contextMenu(activity, 0, 3);
    assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The ringtone item is taken while the phone is still GSM; after the switch to no phone type
    // the menu no longer offers it, yet selecting the old item gives the no-phone toast.
    MenuItem ringtone = Fixtures.menuItem(activity, 0, 1);
    TelephonyManager telephony = (TelephonyManager)host.app.getSystemService(Context.TELEPHONY_SERVICE);
    shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    assertNull(Fixtures.menuItem(activity, 0, 1));
    activity.onContextItemSelected(ringtone);
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This device has no phone"));
  }
}
