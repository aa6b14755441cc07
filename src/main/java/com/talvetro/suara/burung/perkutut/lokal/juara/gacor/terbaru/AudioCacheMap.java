/*
 * Keeps each URL's cache entry in insertion order, with the files in one folder under generated
 * names. The setters create a missing entry. Marking DOWNLOADED stamps the download time, and both
 * that and unpinning run trim, which deletes unpinned files oldest first until the total fits the
 * limit, telling the map listener each time. toLines and addLine turn the entries into
 * tab-separated lines and back, which the cache workers write and read, and mergeFrom goes through
 * the same lines. Entries are guarded by the map's own lock.
 */
package com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's entries by URL, their files in one folder on external storage. Past its size
 * limit it deletes the files of unpinned entries, oldest first. It is written to and read from a
 * file a line an entry: URL, file name, status, pinned and download time, tab-separated.
 */
final class AudioCacheMap {
  /**
   * Told of each file trim tries to delete, with whether the delete succeeded.
   */
  interface MapListener {
    void onFileDeleted(String url, String path, boolean success);
  }

  /**
   * This map has a limit of 0 bytes and no listener, so a trim on it deletes every unpinned file
   * it finds.
   */
  static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
  private static final String CACHE_DIR =
      "Android/data/com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru/files/audio_cache";

  volatile MapListener mapListener;
  volatile AudioCacheListener.StatusListener statusListener;
  private final long maxSizeBytes;
  private final Map<String, CacheItem> items = new LinkedHashMap<>();

  AudioCacheMap(int maxSizeMb, MapListener mapListener) {
    // Converts megabytes to bytes in long arithmetic: 100 gives 104857600, and the 1024L keeps
    // large values from overflowing int.
    this.maxSizeBytes = maxSizeMb * 1024L * 1024L;
    this.mapListener = mapListener;
  }

  synchronized boolean isCached(String url) {
    CacheItem item = items.get(url);
    // An entry counts as cached once it has a file name, whatever its status. The file itself is
    // not checked.
    return item != null && item.fileName.length() > 0;
  }

  synchronized boolean isDownloaded(String url) {
    CacheItem item = items.get(url);
    return item != null && item.status == CacheItem.Status.DOWNLOADED;
  }

  synchronized CacheItem getItem(String url) {
    CacheItem item = items.get(url);
    // An unknown URL gets a new empty item that is not stored, so changes made to it are lost.
    return item != null ? item : CacheItem.empty();
  }

  String getFilePath(String url) {
    String name = getFileName(url);
    // An entry without a name gives "" rather than the folder's own path.
    return name.length() > 0 ? new File(getCacheDir(), name).getPath() : "";
  }

  synchronized String getFileName(String url) {
    CacheItem item = items.get(url);
    return item != null ? item.fileName : "";
  }

  synchronized void setFileName(String url, String fileName) {
    item(url).fileName = fileName;
  }

  /** A new name on each call, keeping the URL's file extension. */
  String generateFileName(String url) {
    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
    // For a URL ending in ".mp3" this gives a random UUID followed by ".mp3". With no extension,
    // no dot is added.
    return UUID.randomUUID() + (extension.length() > 0 ? "." + extension : "");
  }

  String getCacheDir() {
    return new File(Environment.getExternalStorageDirectory(), CACHE_DIR).getPath();
  }

  void setPinned(String url, boolean pinned) {
    synchronized (this) {
      item(url).pinned = pinned;
    }
    // Unpinning can make a file deletable at once. Pinning can't raise the total, so it needs no
    // trim.
    if (!pinned) {
      trim();
    }
  }

  /** Creates a missing entry and tells the status listener when the status changes. */
  void setStatus(String url, CacheItem.Status status) {
    boolean changed;
    synchronized (this) {
      CacheItem item = item(url);
      // changed is worked out under the lock. The volatile listener is read once into a local and
      // told only of a real change.
      changed = item.status != status;
      item.status = status;
      if (status == CacheItem.Status.DOWNLOADED) {
        // downloadTime is what trim sorts by, so a re-download moves the entry to the back of the
        // deletion order.
        item.downloadTime = System.currentTimeMillis();
      }
    }
    AudioCacheListener.StatusListener listener = statusListener;
    if (changed && listener != null) {
      listener.onStatusChanged(url, status);
    }
    if (status == CacheItem.Status.DOWNLOADED) {
      trim();
    }
  }

  synchronized void setProgress2(String url, int progress2) {
    item(url).progress2 = progress2;
  }

  void setProgressStatus(String url, int progress2, CacheItem.Status status) {
    setProgress2(url, progress2);
    setStatus(url, status);
  }

  /** Adds the other map's entries that this one lacks. */
  void mergeFrom(AudioCacheMap other) {
    // other.toLines takes a snapshot under the other map's lock. addLine keeps existing entries,
    // so where both maps have a URL this map wins, and progress2 is not carried over.
    for (String line : other.toLines()) {
      addLine(line);
    }
  }

  synchronized List<String> toLines() {
    List<String> lines = new ArrayList<>();
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      lines.add(entry.getKey() + '\t' + item.fileName + '\t' + item.status.name() + '\t'
          + item.pinned + '\t' + item.downloadTime);
    }
    return lines;
  }

  /** Adds the entry that a line of toLines gives, unless its URL has one already. */
  synchronized void addLine(String line) {
    // The limit of -1 keeps trailing empty fields, so "u\t\tREADY\tfalse\t0" with no file name
    // still splits into five.
    String[] fields = line.split("\t", -1);
    if (fields.length != 5) {
      // A bad status or number also throws IllegalArgumentException from valueOf or parseLong.
      // readMap turns all of these into IOException.
      throw new IllegalArgumentException("Not a cache entry: " + line);
    }
    CacheItem item = new CacheItem();
    item.fileName = fields[1];
    item.status = CacheItem.Status.valueOf(fields[2]);
    item.pinned = Boolean.parseBoolean(fields[3]);
    item.downloadTime = Long.parseLong(fields[4]);
    if (!items.containsKey(fields[0])) {
      items.put(fields[0], item);
    }
  }

  /**
   * The caller must hold the map's lock.
   */
  private CacheItem item(String url) {
    CacheItem item = items.get(url);
    if (item == null) {
      item = new CacheItem();
      items.put(url, item);
    }
    return item;
  }

  /** Deletes unpinned files, oldest first, while the files together are past the size limit. */
  private synchronized void trim() {
    long total = 0;
    List<Map.Entry<String, CacheItem>> unpinned = new ArrayList<>();
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      File file = new File(getCacheDir(), entry.getValue().fileName);
      if (entry.getValue().fileName.length() > 0 && file.isFile()) {
        total += file.length();
        if (!entry.getValue().pinned) {
          unpinned.add(entry);
        }
      }
    }
    Collections.sort(unpinned,
        (a, b) -> Long.compare(a.getValue().downloadTime, b.getValue().downloadTime));
    for (int i = 0; i < unpinned.size() && total > maxSizeBytes; i++) {
      File file = new File(getCacheDir(), unpinned.get(i).getValue().fileName);
      long length = file.length();
      // A failed delete keeps its length in the total, so the loop goes on to the next oldest. The
      // entry and its file name stay in the map either way.
      boolean deleted = file.delete();
      if (deleted) {
        total -= length;
      }
      MapListener listener = mapListener;
      if (listener != null) {
        listener.onFileDeleted(unpinned.get(i).getKey(), file.getPath(), deleted);
      }
    }
  }
}
