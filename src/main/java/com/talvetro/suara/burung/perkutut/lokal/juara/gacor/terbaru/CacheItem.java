/*
 * A mutable entry whose defaults are no file name, READY, unpinned, and zero progress2 and time.
 * AudioCacheMap guards it with its own lock.
 */
package com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru;

/**
 * One URL's entry in an AudioCacheMap: its local file name, status, pin and progress.
 */
final class CacheItem {
  enum Status { QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY }

  String fileName = "";
  Status status = Status.READY;
  boolean pinned;
  int progress2;
  /** When the download finished, in milliseconds since the epoch; the oldest goes first. */
  long downloadTime;

  static CacheItem empty() {
    return new CacheItem();
  }
}
