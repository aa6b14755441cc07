/*
 * Drives Audio215765_PlaylistManager one intent at a time through AppHost and checks three results
 * of each job: the status it stores (read back with readStatus), the local broadcast it sends, and
 * the static current playlist. Intents combine the manager's action prefix with an action name,
 * and carry extras under the X prefix; B prefixes the broadcast actions. save sets the current
 * playlist only around the SAVE job, so later loads must rebuild it from the file. text flattens a
 * playlist's fields and tracks into one string, so two playlists are compared in a single
 * assertion.
 */
package com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * The prefix for the manager's extra names, such as X + "FILENAME".
   */
  private static final String X =
      "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.PlaylistManager.extra.";
  private static final String B = Audio215765_PlaylistManager.getActionPrefix() + "broadcast.";
  private final AppHost host = new AppHost().catching(B + "PLAYLIST_LOADED",
      B + "PLAYLIST_NOT_LOADED", B + "PLAYLIST_EXPANDED", B + "PLAYLIST_SAVED", B + "ERROR");

  private Intent intent(String action, String filename) {
    Intent intent = new Intent(Audio215765_PlaylistManager.getActionPrefix() + "action." + action,
        null, host.app, Audio215765_PlaylistManager.class);
    // A null filename leaves the extra out entirely, which differs from passing an empty name.
    return filename == null ? intent : intent.putExtra(X + "FILENAME", filename);
  }

  private PlaylistStatus status() {
    return Audio215765_PlaylistManager.readStatus(host.app);
  }

  private String extra(String broadcast, String name) {
    return host.last(broadcast).getStringExtra(X + name);
  }

  private static Playlist twoTracks() {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("doves", "Doves");
    builder.type = "audio";
    builder.category = "birds";
    // The quotes and the newline check that saving escapes them and loading restores them
    // unchanged.
    builder.description = "Two \"doves\"\nsinging";
    builder.version = 3;
    // The four arrays run in parallel, one entry per track; the second track's description is
    // empty.
    return builder.addTracks(new String[] {"file:///a.mp3", "file:///b.wav"},
        new String[] {"Lokal", "Juara"}, new String[] {"high", ""},
        new String[] {"mp3", "wav"}).build();
  }

  private static String text(Playlist p) {
    StringBuilder s = new StringBuilder(String.join("|", p.id, p.title, p.type, p.category,
        p.description, String.valueOf(p.version)));
    for (AudioItem t : p.tracks) {
      s.append(" [").append(String.join("|", t.file, t.title, t.description, t.type)).append(']');
    }
    return s.toString();
  }

  private void save(Playlist playlist, String filename) {
    Audio215765_PlaylistManager.setCurrentPlaylist(playlist);
    // The current playlist is cleared again right after the job, so nothing later can read it by
    // accident.
    host.run(intent("SAVE", filename));
    Audio215765_PlaylistManager.setCurrentPlaylist(null);
  }

  @Test
  public void saveThenLoadGivesTheSamePlaylist() {
    Playlist saved = twoTracks();
    save(saved, "doves.json");
    assertEquals(PlaylistStatus.SAVED, status());
    assertEquals("doves.json", extra("PLAYLIST_SAVED", "FILENAME"));

    // A LOAD of the same name must report FRESH, broadcast the playlist's id, and rebuild a
    // playlist equal field by field to the saved one.
    host.run(intent("LOAD", "doves.json"));
    assertEquals(PlaylistStatus.FRESH, status());
    assertEquals("doves", extra("PLAYLIST_LOADED", "PLAYLIST_ID"));
    assertEquals(text(saved), text(Audio215765_PlaylistManager.getCurrentPlaylist()));
  }

  @Test
  public void expandBuildsTheAppsArraysAndSavesWhenAsked() {
    Audio215765_PlaylistManager.setCurrentPlaylist(twoTracks());
    Intent expand = intent("EXPAND", "base.json")
        .putExtra(X + "FILES_RES_ID", R.array.playlist_files)
        .putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
        .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
        .putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    // Without SAVE_AFTER_EXPANDING the status is EXPANDED and no SAVED is sent. The two tracks are
    // replaced by the three from the resource arrays, while fields like category are kept.
    host.run(expand);
    assertEquals(PlaylistStatus.EXPANDED, status());
    assertNull(host.last("PLAYLIST_SAVED"));
    assertEquals("doves", extra("PLAYLIST_EXPANDED", "PLAYLIST_ID"));
    Playlist expanded = Audio215765_PlaylistManager.getCurrentPlaylist();
    assertEquals("birds", expanded.category);
    Resources res = host.app.getResources();
    String[] files = res.getStringArray(R.array.playlist_files);
    String[] titles = res.getStringArray(R.array.playlist_titles);
    String[] descriptions = res.getStringArray(R.array.playlist_descriptions);
    String[] types = res.getStringArray(R.array.playlist_track_types);
    assertEquals(3, expanded.tracks.size());
    for (int i = 0; i < files.length; i++) {
      AudioItem t = expanded.tracks.get(i);
      assertEquals(String.join("|", files[i], titles[i], descriptions[i], types[i]),
          String.join("|", t.file, t.title, t.description, t.type));
    }

    // putExtra changes the same intent, so this repeats the expansion with the save flag set; the
    // file written under base.json must load back equal to the expanded playlist.
    host.run(expand.putExtra(X + "SAVE_AFTER_EXPANDING", true));
    assertEquals(PlaylistStatus.SAVED, status());
    assertEquals("base.json", extra("PLAYLIST_SAVED", "FILENAME"));
    Audio215765_PlaylistManager.setCurrentPlaylist(null);
    host.run(intent("LOAD", "base.json"));
    assertEquals(text(expanded), text(Audio215765_PlaylistManager.getCurrentPlaylist()));
  }

  @Test
  public void loadOfAMissingStaleOrUnreadableFileSendsNotLoaded() throws Exception {
    // A missing file gives NOT_FOUND, sent as PLAYLIST_NOT_LOADED with STATUS set rather than as
    // ERROR.
    host.run(intent("LOAD", "missing.json"));
    assertEquals(PlaylistStatus.NOT_FOUND, status());
    assertEquals("NOT_FOUND", extra("PLAYLIST_NOT_LOADED", "STATUS"));

    save(twoTracks(), "old.json");
    Path old = new File(host.app.getFilesDir(), "old.json").toPath();
    String json = new String(Files.readAllBytes(old), UTF_8);
    long twoHoursAgo = System.currentTimeMillis() - 7_200_000L;
    // Rewrites the first "timestamp":<digits> in the saved JSON to two hours ago, 7,200,000 ms.
    // With a maximum age of one hour, 3,600,000 ms, the load is refused as STALE.
    Files.write(old, json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + twoHoursAgo)
        .getBytes(UTF_8));
    host.run(intent("LOAD", "old.json").putExtra(X + "MAX_AGE_MILLISECS", 3_600_000L));
    assertEquals(PlaylistStatus.STALE, status());
    assertEquals("STALE", extra("PLAYLIST_NOT_LOADED", "STATUS"));

    try (OutputStream out = host.app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
      out.write("not a playlist".getBytes(UTF_8));
    }
    // A file that does not parse as a playlist gives ERROR_LOADING, still sent as
    // PLAYLIST_NOT_LOADED with its file name, and no PLAYLIST_LOADED.
    host.run(Audio215765_PlaylistManager.createLoadIntent(host.app, "bad.json"));
    assertEquals("bad.json", extra("PLAYLIST_NOT_LOADED", "FILENAME"));
    assertEquals(PlaylistStatus.ERROR_LOADING, status());
    assertEquals("ERROR_LOADING", extra("PLAYLIST_NOT_LOADED", "STATUS"));
    assertNull(host.last("PLAYLIST_LOADED"));
  }

  @Test
  public void emptyNameOrNoPlaylistSendsError() {
    // An empty name on LOAD is an ERROR broadcast with ERROR_LOADING, unlike a missing file.
    host.run(intent("LOAD", ""));
    assertEquals(PlaylistStatus.ERROR_LOADING, status());
    assertEquals("ERROR_LOADING", extra("ERROR", "STATUS"));

    // AppHost cleared the current playlist, so EXPAND has nothing to work on.
    host.run(intent("EXPAND", null));
    assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    assertEquals("ERROR_EXPANDING", extra("ERROR", "STATUS"));

    // SAVE with no current playlist gives ERROR_SAVING, and the broadcast names the file it would
    // have written.
    host.run(intent("SAVE", "none.json"));
    assertEquals(PlaylistStatus.ERROR_SAVING, status());
    assertEquals("none.json", extra("ERROR", "FILENAME"));

    // A current playlist saved under an empty name also gives ERROR_SAVING and no SAVED.
    save(twoTracks(), "");
    assertEquals(PlaylistStatus.ERROR_SAVING, status());
    assertNull(host.last("PLAYLIST_SAVED"));
  }

  @Test
  public void cancelBeforeTheQueuedLoadRunsGivesCancelledLoading() {
    save(twoTracks(), "doves.json");
    Audio215765_PlaylistManager manager =
        Robolectric.buildService(Audio215765_PlaylistManager.class).create().get();
    Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
    // With the worker looper paused, LOAD and CANCEL are both delivered before either is handled.
    shadowOf(worker).pause();
    manager.onStartCommand(intent("LOAD", "doves.json"), 0, 1);
    manager.onStartCommand(intent("CANCEL", null), 0, 2);
    shadowOf(worker).idle();
    shadowOf(worker).unPause();
    AppHost.idleMain();
    // The queued LOAD ends as CANCELLED_LOADING: an ERROR broadcast carries its file name, and no
    // playlist is loaded.
    assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    assertEquals("doves.json", extra("ERROR", "FILENAME"));
    assertNull(host.last("PLAYLIST_LOADED"));
    assertNull(Audio215765_PlaylistManager.getCurrentPlaylist());

    Audio215765_PlaylistManager.setCurrentPlaylist(twoTracks());
    host.broadcasts.clear();
    // A CANCEL sent with no job waiting still cancels the EXPAND that follows it, and exactly one
    // broadcast, the ERROR with CANCELLED_EXPANDING, is sent.
    manager.onStartCommand(intent("CANCEL", null), 0, 3);
    manager.onStartCommand(intent("EXPAND", null), 0, 4);
    shadowOf(worker).idle();
    AppHost.idleMain();
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    assertEquals(1, host.broadcasts.size());
    assertEquals("CANCELLED_EXPANDING", extra("ERROR", "STATUS"));
  }
}
