/*
 * Reports external storage as usable only while its state is exactly MEDIA_MOUNTED, so a read-only
 * mount counts as unavailable.
 */
package com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru;

import android.os.Environment;

/**
 * Whether the external storage that holds the audio cache can be used.
 */
final class StorageAvailability {
  private StorageAvailability() {
  }

  static boolean isAvailable() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
