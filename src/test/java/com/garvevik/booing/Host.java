package com.garvevik.booing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running the app under Robolectric, as Android would do it: it launches the
 * manifest's launcher activity, takes each started intent to the one instance of the service it
 * names, answers binds with that instance's binder, and runs the loopers while the app's
 * background threads work. External storage is mounted, and media players know every source as a
 * one second sound.
 */
final class Host {

  final Application app = RuntimeEnvironment.getApplication();
  final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  ActivityController<? extends Activity> activity;
  private int startId;

  Host() {
    // Each test starts the app's process anew: what a process starts without is cleared.
    clear(LocalBroadcastManager.class, "mInstance");
    clear(AudioCacheService.class, "caches");
    clear(Audio74469_PlaylistManager.class, "currentPlaylist");
    ((Collection<?>)read(AudioService.class, "services")).clear();
    ((Map<?, ?>)read(FileDownloader.class, "cancelled")).clear();
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The binds the app makes; Android creates a bound service on the first bind.
    bindable(new Intent("com.garvevik.booing.soundboard.action.START", null, app, SoundboardService.class));
    bindable(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class));
  }

  private void bindable(Intent intent) {
    Service service = service(classOf(intent).asSubclass(Service.class));
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
  }

  private static Object read(Class<?> cls, String name) {
    try {
      Field field = cls.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(null);
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void clear(Class<?> cls, String name) {
    try {
      Field field = cls.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, null);
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Launches the launcher activity and lets the app settle. */
  Audio74469 launch() {
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    activity = Robolectric.buildActivity(classOf(launch).asSubclass(Activity.class), launch).setup();
    settle();
    return (Audio74469)activity.get();
  }

  /** The one instance of a service class, created on first use. */
  @SuppressWarnings("unchecked")
  <T extends Service> T service(Class<T> cls) {
    ServiceController<? extends Service> controller = services.get(cls);
    if (controller == null) {
      controller = Robolectric.buildService(cls).create();
      services.put(cls, controller);
    }
    return (T)controller.get();
  }

  /** Runs the main looper and hands on started intents until the app is idle for a while. */
  void settle() {
    long quietSince = System.currentTimeMillis();
    long end = quietSince + 20000;
    while (System.currentTimeMillis() - quietSince < 300 && System.currentTimeMillis() < end) {
      if (step()) {
        quietSince = System.currentTimeMillis();
      }
    }
  }

  /** Settles until the condition holds; fails after ten seconds. */
  void await(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("The app did not get there in time");
      }
      step();
    }
    settle();
  }

  private boolean step() {
    boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
    shadowOf(Looper.getMainLooper()).idle();
    Intent intent = shadowOf(app).getNextStartedService();
    if (intent != null) {
      deliver(intent);
      return true;
    }
    if (!busy) {
      try {
        Thread.sleep(10);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    return busy;
  }

  private void deliver(Intent intent) {
    Class<? extends Service> cls = classOf(intent).asSubclass(Service.class);
    service(cls);
    services.get(cls).withIntent(intent).startCommand(0, ++startId);
  }

  private static Class<?> classOf(Intent intent) {
    try {
      return Class.forName(intent.getComponent().getClassName());
    }
    catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }
}
