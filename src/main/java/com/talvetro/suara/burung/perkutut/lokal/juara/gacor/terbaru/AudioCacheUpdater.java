/*
 * Records a finished download in a cache map and saves the map, on the worker thread. It uses the
 * map registered under the name, else reads it from its file, else starts an empty one, and
 * registers whichever it used.
 */
package com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download, EXTRA_KEY at EXTRA_PATH, in the map of the cache file
 * EXTRA_AUDIO_CACHE_FILENAME and saves that file: SAVED, CANCELLED or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  protected void onHandleIntent(Intent request) {
    if (request == null) {
      return;
    }
    startForegroundWork();
    String name = request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
    String key = request.getStringExtra(AudioCacheService.EXTRA_KEY);
    String path = request.getStringExtra(AudioCacheService.EXTRA_PATH);
    try {
      AudioCacheMap map = AudioCacheService.getCacheMap(name);
      if (map == null) {
        try {
          map = readMap(name);
        } catch (FileNotFoundException e) {
          // No file yet means there is nothing to read, so an empty map is created, registered and
          // then saved.
          map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        }
        if (map == null) {
          broadcast("CANCELLED", request);
          return;
        }
        AudioCacheService.putCacheMap(name, map);
      }
      map.setFileName(key, new File(path).getName());
      // The entry is pinned before it is marked DOWNLOADED, so the trim that setStatus runs can't
      // delete this new file.
      map.setPinned(key, true);
      map.setStatus(key, CacheItem.Status.DOWNLOADED);
      broadcast(writeMap(map, name) ? "SAVED" : "CANCELLED", request);
    } catch (IOException e) {
      broadcast("ERROR", request);
    }
  }
}
