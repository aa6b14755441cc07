/*
 * Plays Android's part for the app's services under Robolectric. The constructor clears static
 * state left over from earlier tests. catching records local broadcasts into a list, and last
 * searches that list newest first. cacheService builds one AudioCacheService and routes binds to
 * it, so the app and the test share a single instance. run and runStartedServices then work
 * through the queue of services the app started, idling worker and main loopers so that each job
 * and the replies it posts are finished before the call returns.
 */
package com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Runs the app's services as Android would, for the tests: the host's part. */
final class AppHost {
  final Application app = RuntimeEnvironment.getApplication();
  final List<Intent> broadcasts = new ArrayList<>();
  /**
   * Built once by cacheService and reused by run, so every command for the cache service reaches
   * the same instance; it stays null until cacheService is first called.
   */
  ServiceController<AudioCacheService> cache;

  AppHost() {
    // Robolectric keeps the app's statics from one test to the next
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheByName", null);
    Audio215765_PlaylistManager.setCurrentPlaylist(null);
    AudioService.stop();
  }

  /** Catches the app's local broadcasts whose action ends with one of the names. */
  AppHost catching(String... actions) {
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(action);
    }
    // A filter holding no categories rejects an intent that carries one, so this lets broadcasts
    // tagged CATEGORY_DEFAULT through as well.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
    return this;
  }

  /** Creates the cache service, and has a bind to it connect to this one. */
  AudioCacheService cacheService() {
    if (cache == null) {
      cache = Robolectric.buildService(AudioCacheService.class).create();
      Intent bind = new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class);
      // From now on, a bindService with this intent gets the existing instance's binder, so the
      // activity binds to the very object the test inspects.
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
          new ComponentName(app, AudioCacheService.class), cache.get().onBind(bind));
    }
    return cache.get();
  }

  /** Runs each service that the app has started, until none is left. */
  void runStartedServices() {
    // Idles the main looper first so that service starts still pending on it are queued; the loop
    // keeps going because running one service may start another.
    idleMain();
    for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
        intent = shadowOf(app).getNextStartedService()) {
      run(intent);
    }
  }

  @SuppressWarnings("unchecked")
  Service run(Intent intent) {
    Service service;
    if (intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
      service = cacheService();
      // Delivered through the shared controller rather than a fresh build, so state the test set
      // up on the cache service is still there.
      cache.withIntent(intent).startCommand(0, 1);
    } else {
      try {
        service = Robolectric.buildService((Class<? extends Service>) Class.forName(
            intent.getComponent().getClassName()), intent).create().startCommand(0, 1).get();
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
      if (service instanceof IntentService) {
        // IntentService does its work on its own looper, so idling that looper runs the queued job
        // before run returns.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
      }
    }
    // Replies the service posted to the main thread, such as local broadcasts, are delivered here.
    idleMain();
    return service;
  }

  static void idleMain() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The last broadcast caught whose action ends with the name. */
  Intent last(String name) {
    // Searching from the end gives the latest match when an action repeats; with no match the
    // result is null.
    for (int i = broadcasts.size() - 1; i >= 0; i--) {
      if (broadcasts.get(i).getAction().endsWith(name)) {
        return broadcasts.get(i);
      }
    }
    return null;
  }
}
