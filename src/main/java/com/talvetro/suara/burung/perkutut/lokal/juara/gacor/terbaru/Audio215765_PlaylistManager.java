/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A LOAD request reads a file through
 * PlaylistLoader, drops it as stale when it is older than the max age, and otherwise makes it the
 * static current playlist. An EXPAND request rebuilds the current playlist from four resource
 * string arrays with PlaylistBuilder and can then save it; a SAVE request writes the current
 * playlist to a file. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so the static helpers can read progress without the service instance. A
 * CANCEL request is handled in onStartCommand on the main thread, where it marks the live loader
 * and builder cancelled; the worker checks those marks after each long step.
 */
package com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.Playlist.PlaylistBuilder;
import com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.Playlist.PlaylistBuilder.BuilderState;
import com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.Playlist.PlaylistLoader;
import com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio215765_PlaylistManager extends IntentService {
  /**
   * Written by the worker and read when broadcasting; setStatus mirrors every change into
   * SharedPreferences so other components see the same value.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Volatile because the worker creates and replaces these objects while onStartCommand and
   * onDestroy on the main thread set their cancel state. The loader is reused for saving, and the
   * builder object outlives its expand request.
   */
  private volatile PlaylistLoader loader;
  private volatile PlaylistBuilder builder;
  private volatile boolean cancelled;
  /**
   * Shared by every instance and by callers of the static accessors. LOAD and EXPAND replace it,
   * and SAVE and EXPAND read it.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;

  public Audio215765_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audio215765_PlaylistManager");
  }

  static void setCurrentPlaylist(Playlist currentPlaylist) { Audio215765_PlaylistManager.currentPlaylist = currentPlaylist; }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader holds the playlist being written, so its state is left alone. A
    // pending or running builder is cancelled in every status.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null &&
          (loader.state == LoaderState.PENDING || loader.state == LoaderState.RUNNING)) {
        loader.state = LoaderState.CANCELLED;
      }
    }
    if (builder != null &&
        (builder.state == BuilderState.PENDING || builder.state == BuilderState.RUNNING)) {
      builder.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // This check runs here and not in onHandleIntent because intents wait in a queue for the
      // single worker. A CANCEL handled there would only run after the load or expand it is meant
      // to stop. Once set, the cancelled flag stays set for the rest of this instance.
      if ("com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.Audio215765.PlaylistManager.action.CANCEL"
          .equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = LoaderState.CANCELLED;
        }
        if (builder != null) {
          builder.cancel();
        }
        stopSelf();
      }
    }
    // The CANCEL intent is still passed on and queued, which is why onHandleIntent has an empty
    // branch for it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.Audio215765.PlaylistManager.action.LOAD"
          .equals(action)) {
        // Playlist load request
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent
            .getStringExtra("com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.PlaylistManager.extra.FILENAME");
        // Defaults to one day
        final long maxAge = intent
            .getLongExtra("com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                86400000L);
        // A null or empty filename skips loading and reports ERROR_LOADING, with that same
        // filename in the error broadcast.
        if (filename != null && !"".equals(filename)) {
          final Playlist playlist = loadPlaylist(filename, maxAge);
          // This check runs even when a playlist came back, so a cancel that arrives during
          // loading wins over success. The builder test can match a builder left over from an
          // earlier expand request.
          if (cancelled || loader != null && loader.isCancelled() ||
              builder != null && builder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }

          if (playlist != null) {
            Intent bcast = new Intent();
            bcast.setAction(
                "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.Audio215765.PlaylistManager.broadcast.PLAYLIST_LOADED");
            bcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The loaded playlist becomes current before the broadcast goes out, so receivers
            // reading getCurrentPlaylist see it.
            setCurrentPlaylist(playlist);
            bcast.putExtra(
                "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.PlaylistManager.extra.FILENAME",
                filename);
            bcast.putExtra("com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.PlaylistManager.extra.PLAYLIST_ID",
                playlist.id);
            broadcastManager.sendBroadcast(bcast);
            return;
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        // Reached when loadPlaylist returned null. The status sent then holds the reason, such as
        // STALE, NOT_FOUND or ERROR_LOADING.
        Intent bcast = new Intent();
        bcast.setAction(
            "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.Audio215765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.PlaylistManager.extra.STATUS",
            status.name());
        bcast.putExtra(
            "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(bcast);
      } else if ("com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.Audio215765.PlaylistManager.action.EXPAND"
          .equals(action)) {
        // Playlist expand request
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist std = currentPlaylist;
        String stdPlaylistId = "";
        boolean saveAfterExpanding = false;
        Playlist expanded = null;

        // Get and parse parameters
        int filesResId = intent.getIntExtra(
            "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra(
            "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra(
            "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra(
            "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String saveAfterExpandingFilename = intent
            .getStringExtra("com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.PlaylistManager.extra.FILENAME");
        // A missing filename extra (null) also passes this test. The save flag is then read, and
        // savePlaylist reports ERROR_SAVING for the null name.
        if (!"".equals(saveAfterExpandingFilename)) {
          saveAfterExpanding = intent.getBooleanExtra(
              "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        }
        if (std == null) {
          // No playlist to expand
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        } else {
          stdPlaylistId = std.id;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, std.id);
            return;
          } else {
            // Expand
            Resources resources = getResources();
            if (resources != null) {
              // The builder is stored in the field before the long addTracks and build calls, so a
              // CANCEL can reach it while it runs.
              builder = new PlaylistBuilder(std.id, std.title);
              final String[] files = resources
                  .getStringArray(filesResId);
              final String[] titles = resources
                  .getStringArray(titlesResId);
              final String[] descriptions = resources
                  .getStringArray(descriptionsResId);
              final String[] trackTypes = resources
                  .getStringArray(trackTypesResId);
              builder.type = std.type;
              builder.category = std.category;
              builder.description = std.description;
              builder.version = std.version;
              expanded = builder.addTracks(files, titles,
                  descriptions, trackTypes).build();
            }
          }
          // Check the expansion result
          if (builder != null && builder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, stdPlaylistId);
            return;
          } else if (expanded == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, stdPlaylistId);
            return;
          }
        }
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is told about std, the playlist before expansion, while the expanded one is
        // broadcast below.
        AudioService.onPlaylistExpanded(std);
        if (expanded != null) {
          // Expanded, broadcast the new playlist
          Intent bcast = new Intent();
          bcast.setAction(
              "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.Audio215765.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          bcast.addCategory(Intent.CATEGORY_DEFAULT);
          // Replacing the current playlist means a later SAVE request writes the expanded version.
          setCurrentPlaylist(expanded);
          bcast.putExtra(
              "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.PlaylistManager.extra.PLAYLIST_ID",
              expanded.id);
          broadcastManager.sendBroadcast(bcast);
        }
        // Save after expanding?
        if (saveAfterExpanding) {
          savePlaylist(expanded, saveAfterExpandingFilename);
        }
      } else if ("com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.Audio215765.PlaylistManager.action.SAVE"
          .equals(action)) {
        // Playlist save request
        setStatus(PlaylistStatus.SAVING);
        final Playlist std = currentPlaylist;
        String filename = intent
            .getStringExtra("com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.PlaylistManager.extra.FILENAME");
        // std may be null when nothing was loaded or expanded; savePlaylist then reports
        // ERROR_SAVING.
        savePlaylist(std, filename);

      } else if ("com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.Audio215765.PlaylistManager.action.CANCEL"
          .equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Returns null on cancellation, loader failure, staleness or a missing file. The status records
   * which case occurred, except for cancellation.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    long now;
    loader = new PlaylistLoader();
    try {
      // The time is taken before loading, so age is measured from the start of the request rather
      // than from the end of a slow read.
      now = System.currentTimeMillis();
      loader.load(this, filename);
      // When cancelled, the status stays LOADING here, and onHandleIntent then sets
      // CANCELLED_LOADING.
      if (loader.isCancelled() ||
          loader.state == LoaderState.FAILED) {
        if (loader.state == LoaderState.FAILED) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      long ageMillis = now - loader.timestamp;
      // A max age of zero or less turns the check off. Example: with maxAge 86400000 and a file
      // stamped 90000000 ms before now, ageMillis 90000000 exceeds the limit, so the status
      // becomes STALE and null is returned. A timestamp later than now gives a negative age and is
      // also treated as stale.
      if (maxAgeMillis > 0
          && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
        setStatus(PlaylistStatus.STALE);
      } else {
        playlist = new Playlist(loader, this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null
        && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // This replaces the field, so a later cancel or onDestroy acts on this save loader, not on
      // any earlier load.
      loader = new PlaylistLoader(playlist);
      try {
        loader.save(this, filename);
        // Success returns early. Every other path, whether bad arguments or an IOException, falls
        // through to ERROR_SAVING and an error broadcast.
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // Writes happen on the worker thread, so the blocking commit below is acceptable. It also
    // ensures readStatus sees the new value as soon as setStatus returns.
    putStatusPref("STATUS", status);
  }

  private void putStatusPref(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(
        "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.Audio215765.PlaylistManager",
        Context.MODE_PRIVATE
    );
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  static PlaylistStatus readStatus(ContextWrapper receiver) {
    // Returns UNKNOWN when no status has been stored. A stored value always comes from name(), so
    // valueOf can parse it back.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = receiver.getSharedPreferences(
        "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.Audio215765.PlaylistManager",
        Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(
          prefs.getString("STATUS",
              PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper receiver) {
    // These helpers read the stored status, not the field, so they work from any context without
    // binding to the service.
    return readStatus(receiver) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(
      ContextWrapper receiver) {
    PlaylistStatus status = readStatus(receiver);
    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(
      ContextWrapper receiver) {
    PlaylistStatus status = readStatus(receiver);
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
  }

  static Intent createLoadIntent(Context context,
      String filename) {
    Intent loadIntent = new Intent(
        "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.Audio215765.PlaylistManager.action.LOAD",
        null,
        context,
        Audio215765_PlaylistManager.class
    );
    loadIntent
        .putExtra(
            "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.PlaylistManager.extra.FILENAME",
            filename);
    // A max age of 0 disables the staleness check in loadPlaylist, so this intent loads the file
    // however old it is. A LOAD intent without this extra gets the one-day default.
    loadIntent.putExtra("com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return loadIntent;
  }

  private void broadcastSaved(String filename) {
    Intent bcast = new Intent();
    bcast.setAction(
        "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.Audio215765.PlaylistManager.broadcast.PLAYLIST_SAVED");
    bcast.addCategory(Intent.CATEGORY_DEFAULT);
    bcast.putExtra(
        "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(bcast);
  }

  private void broadcastError(String filename,
      String playlistId) {
    Intent bcast = new Intent();
    bcast.setAction(
        "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.Audio215765.PlaylistManager.broadcast.ERROR");
    bcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The status at send time tells receivers why the error happened, for example NOT_FOUND or
    // ERROR_SAVING.
    bcast.putExtra("com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.PlaylistManager.extra.STATUS",
        status.name());
    // The filename and playlist id extras are added only when known. Expand errors send only the
    // id, and load and save errors send only the filename.
    if (filename != null) {
      bcast.putExtra("com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.PlaylistManager.extra.FILENAME",
          filename);
    }
    if (playlistId != null) {
      bcast.putExtra("com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.PlaylistManager.extra.PLAYLIST_ID",
          playlistId);
    }
    broadcastManager.sendBroadcast(bcast);
  }

  public static String getActionPrefix() {
    // Action and broadcast names begin with this prefix. Extra keys use a different prefix without
    // the Audio215765 part, so this prefix does not build them.
    return "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.Audio215765.PlaylistManager.";
  }
}
