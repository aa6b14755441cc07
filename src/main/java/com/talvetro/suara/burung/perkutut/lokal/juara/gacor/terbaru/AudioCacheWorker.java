/*
 * Base of the cache's background workers. Each runs its intents one at a time on the IntentService
 * thread and reports through a local broadcast. onDestroy sets cancelled, which the read and write
 * loops check between lines, so a stopped worker returns without a partial result. readMap and
 * writeMap move an AudioCacheMap's tab-separated lines to and from the app's private files in
 * UTF-8.
 */
package com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * A worker of the audio cache. It answers with local broadcasts named after its class, e.g.
 * "...FileDownloader.broadcast.DOWNLOADED", carrying the request's extras. Stopped midway, it
 * ends its job as cancelled.
 */
abstract class AudioCacheWorker extends IntentService {
  /** Apart from the service's R.id.audio_download_notification. */
  private static final int WORK_NOTIFICATION_ID = 1;

  /**
   * Volatile because onDestroy sets it on the main thread while the worker thread reads it.
   */
  volatile boolean cancelled;

  AudioCacheWorker(String name) {
    super(name);
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }

  /** Required of a service started with startForegroundService. */
  final void startForegroundWork() {
    startForeground(WORK_NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
        .setContentTitle(getString(R.string.audio_manager_notification_channel))
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .build());
  }

  final void broadcast(String result, Intent request) {
    // The copy keeps every extra of the request. Clearing the component lets it match by action,
    // so AudioCacheSaver answers with its full class name followed by ".broadcast.SAVED".
    Intent broadcast = new Intent(request)
        .setComponent(null)
        .setAction(getClass().getName() + ".broadcast." + result)
        .addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  /** Reads the named file of the app's private files; null once cancelled. */
  final AudioCacheMap readMap(String name) throws IOException {
    AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
    try (BufferedReader in = new BufferedReader(
        new InputStreamReader(openFileInput(name), StandardCharsets.UTF_8))) {
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        if (cancelled) {
          return null;
        }
        map.addLine(line);
      }
    } catch (IllegalArgumentException e) {
      throw new IOException("Unreadable cache file " + name, e);
    }
    return map;
  }

  /** Writes the map to the named file; false, and the file left as it was, once cancelled. */
  final boolean writeMap(AudioCacheMap map, String name) throws IOException {
    File target = new File(getFilesDir(), name);
    // Writing to a .part file and then renaming means the target is only ever replaced by a
    // complete file. The finally block removes any leftover part; after a rename there is none
    // left.
    File part = new File(target.getPath() + ".part");
    try {
      try (Writer out = new OutputStreamWriter(new FileOutputStream(part),
          StandardCharsets.UTF_8)) {
        for (String line : map.toLines()) {
          if (cancelled) {
            return false;
          }
          out.write(line);
          out.write('\n');
        }
      }
      if (!part.renameTo(target)) {
        throw new IOException("Unable to write " + target);
      }
      return true;
    } finally {
      part.delete();
    }
  }
}
