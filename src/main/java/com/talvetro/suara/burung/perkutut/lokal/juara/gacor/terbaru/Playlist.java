/*
 * Holds an immutable playlist, with a builder that assembles tracks from parallel resource arrays
 * and a loader that reads and writes the JSON file. The builder and the loader each keep a
 * volatile state that another thread can set while their loops run, and the loops check it between
 * tracks. A finished load becomes a Playlist through the constructor that takes a loader, and
 * saving goes the other way through the loader constructor that takes a Playlist. The track list
 * is copied into an unmodifiable list, so later changes to a builder or loader never reach a built
 * playlist.
 */
package com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. It is built from resources by a PlaylistBuilder, and saved to and
 * loaded from a JSON file in the app's private files by a PlaylistLoader.
 */
final class Playlist {
  final String id;
  final String title;
  final String type;
  final String category;
  final String description;
  final int version;
  final List<AudioItem> tracks;

  /** The playlist that a finished load read. */
  Playlist(PlaylistLoader loader, Context context) {
    // Call this only after load ends DONE. Otherwise the loader holds defaults or a partial track
    // list.
    this(loader.id, loader.title, loader.type, loader.category, loader.description,
        loader.version, loader.tracks);
  }

  private Playlist(String id, String title, String type, String category, String description,
      int version, List<AudioItem> tracks) {
    this.id = id;
    this.title = title;
    this.type = type;
    this.category = category;
    this.description = description;
    this.version = version;
    this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
  }

  static final class PlaylistBuilder {
    /**
     * PENDING until addTracks, RUNNING while it runs, BUILT after build and CANCELLED after
     * cancel.
     */
    enum BuilderState { PENDING, RUNNING, BUILT, CANCELLED }

    final String id;
    final String title;
    String type = "";
    String category = "";
    String description = "";
    int version;
    volatile BuilderState state = BuilderState.PENDING;
    private volatile boolean cancelled;
    private final List<AudioItem> tracks = new ArrayList<>();

    PlaylistBuilder(String id, String title) {
      this.id = id;
      this.title = title;
    }

    /** Adds one track per index of the four arrays; a cancel stops it at the next track. */
    PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
        String[] trackTypes) {
      state = BuilderState.RUNNING;
      // Uses the shortest of the four arrays: 10 files, 10 titles, 9 descriptions and 10 types
      // give 9 tracks, and the extras are ignored.
      int count = Math.min(Math.min(files.length, titles.length),
          Math.min(descriptions.length, trackTypes.length));
      for (int i = 0; i < count && !cancelled; i++) {
        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
      }
      return this;
    }

    /** Returns null once cancelled. */
    Playlist build() {
      // Once cancelled, build returns null even if every track was added, so callers must handle
      // null.
      if (cancelled) {
        return null;
      }
      state = BuilderState.BUILT;
      // Type, category and description are empty and version is 0 unless set before build.
      return new Playlist(id, title, type, category, description, version, tracks);
    }

    void cancel() {
      cancelled = true;
      state = BuilderState.CANCELLED;
    }

    boolean isCancelled() {
      return cancelled;
    }
  }

  static final class PlaylistLoader {
    enum LoaderState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

    /**
     * Set by load and save. isCancelled reads it.
     */
    volatile LoaderState state = LoaderState.PENDING;
    /** When the file was saved, in milliseconds since the epoch. */
    long timestamp;
    private String id = "";
    private String title = "";
    private String type = "";
    private String category = "";
    private String description = "";
    private int version;
    private final List<AudioItem> tracks = new ArrayList<>();

    PlaylistLoader() {
    }

    /**
     * Copies a playlist's fields so that save can write them.
     */
    PlaylistLoader(Playlist playlist) {
      id = playlist.id;
      title = playlist.title;
      type = playlist.type;
      category = playlist.category;
      description = playlist.description;
      version = playlist.version;
      tracks.addAll(playlist.tracks);
    }

    /**
     * Reads the named file; ends FAILED when its content can't be read, or CANCELLED at the next
     * track once cancelled.
     */
    void load(Context context, String name) throws IOException {
      // A missing file makes openFileInput throw FileNotFoundException, and read errors throw
      // IOException. Both leave state at RUNNING.
      state = LoaderState.RUNNING;
      StringBuilder text = new StringBuilder();
      try (BufferedReader reader = new BufferedReader(
          new InputStreamReader(context.openFileInput(name), StandardCharsets.UTF_8))) {
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
          text.append(line).append('\n');
        }
      }
      try {
        // Any missing key or wrong type throws JSONException and ends FAILED. Tracks read before
        // the bad one stay in the list.
        JSONObject json = new JSONObject(text.toString());
        timestamp = json.getLong("timestamp");
        id = json.getString("id");
        title = json.getString("title");
        type = json.getString("type");
        category = json.getString("category");
        description = json.getString("description");
        version = json.getInt("version");
        JSONArray items = json.getJSONArray("tracks");
        for (int i = 0; i < items.length(); i++) {
          if (isCancelled()) {
            // A cancel returns here with state CANCELLED and the tracks read so far.
            return;
          }
          JSONObject item = items.getJSONObject(i);
          tracks.add(new AudioItem(item.getString("file"), item.getString("title"),
              item.getString("description"), item.getString("type")));
        }
        // DONE is set only after every track has been read.
        state = LoaderState.DONE;
      } catch (JSONException e) {
        state = LoaderState.FAILED;
      }
    }

    /** Writes the playlist with the save time; a cancel stops it before the file is written. */
    void save(Context context, String name) throws IOException {
      state = LoaderState.RUNNING;
      try {
        JSONArray items = new JSONArray();
        for (AudioItem track : tracks) {
          if (isCancelled()) {
            // InterruptedIOException is an IOException, and it is thrown before the file is
            // opened, so the old file stays as it was.
            throw new InterruptedIOException("Saving " + name + " was cancelled");
          }
          items.put(new JSONObject().put("file", track.file).put("title", track.title)
              .put("description", track.description).put("type", track.type));
        }
        // The save time goes both into the field and into the file.
        timestamp = System.currentTimeMillis();
        JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", id)
            .put("title", title).put("type", type).put("category", category)
            .put("description", description).put("version", version).put("tracks", items);
        // MODE_PRIVATE replaces any earlier content of the file.
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
          out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        state = LoaderState.DONE;
      } catch (JSONException e) {
        // A JSONException is wrapped so that callers catch only IOException.
        throw new IOException(e);
      }
    }

    /**
     * True only once another thread has set state to CANCELLED. load and save set RUNNING when
     * they start, so a cancel must come after that to be seen.
     */
    boolean isCancelled() {
      return state == LoaderState.CANCELLED;
    }
  }
}
