/*
 * Declares the callback through which an AudioCacheMap reports each change of a URL's cache
 * status.
 */
package com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru;

/**
 * Listeners of the audio cache.
 */
interface AudioCacheListener {
  /** Told each time a URL's status changes. */
  interface StatusListener {
    void onStatusChanged(String url, CacheItem.Status status);
  }
}
