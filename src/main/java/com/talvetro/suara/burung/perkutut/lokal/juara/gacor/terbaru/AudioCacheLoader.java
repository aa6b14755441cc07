/*
 * Reads a saved cache map on the worker thread and registers it with AudioCacheService under its
 * file name, answering with one result broadcast.
 */
package com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map of the file EXTRA_FILENAME and registers it under that name: LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends AudioCacheWorker {
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent request) {
    if (request == null) {
      return;
    }
    String name = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    try {
      AudioCacheMap map = readMap(name);
      // readMap returns null only when the worker was stopped while reading, so a half-read map is
      // never registered.
      if (map == null) {
        broadcast("CANCELLED", request);
      } else {
        AudioCacheService.putCacheMap(name, map);
        broadcast("LOADED", request);
      }
    } catch (FileNotFoundException e) {
      broadcast("FILE_NOT_FOUND", request);
    } catch (IOException e) {
      broadcast("ERROR", request);
    }
  }
}
