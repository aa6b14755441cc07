/*
 * Writes a registered cache map back to its file on the worker thread, running as a foreground
 * service while it works, and broadcasts the outcome.
 */
package com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME to that file: SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends AudioCacheWorker {
  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  protected void onHandleIntent(Intent request) {
    if (request == null) {
      return;
    }
    startForegroundWork();
    String name = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    AudioCacheMap map = AudioCacheService.getCacheMap(name);
    try {
      if (map == null) {
        // A name with no registered map is reported as ERROR, the same as a failed write.
        throw new IOException("No cache map named " + name);
      }
      broadcast(writeMap(map, name) ? "SAVED" : "CANCELLED", request);
    } catch (IOException e) {
      broadcast("ERROR", request);
    }
  }
}
