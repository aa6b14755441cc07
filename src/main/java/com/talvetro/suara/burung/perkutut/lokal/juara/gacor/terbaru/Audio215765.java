/*
 * Shows the current playlist's track titles and a now-playing line, plays a tapped track and shows
 * a held track's tags in a dialog. On create it starts and binds the cache service, listens for
 * the playlist manager's local broadcasts and asks the manager to load the saved playlist. Every
 * broadcast redraws the list from the manager's current playlist; a not-loaded broadcast first
 * installs an empty base playlist and asks for it to be expanded from resource arrays and saved.
 * Playing goes through MediaLoader to AudioService, and tag reading fills the info fields before
 * dialog 2 is rebuilt from them.
 */
package com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: the picture, a now-playing line and the current playlist's tracks. A tap plays
 * a track, a long press shows its tags.
 */
public class Audio215765 extends Activity {
  static final String PLAYLIST_FILENAME = "playlist.json";
  static final String CACHE_FILENAME = "audio_cache.txt";
  /**
   * Prefix of the extra keys put on the expand request built by expandBasePlaylist.
   */
  private static final String EXTRA_PREFIX =
      "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.PlaylistManager.extra.";

  String lastErrorMessage;
  /**
   * Fields of the track info dialog. The info callbacks fill them, and resetTrackInfo empties them
   * again.
   */
  String infoTitle = "";
  String infoArtist = "";
  String infoAlbum = "";
  String infoGenre = "";
  String infoComment = "";
  String infoDescription = "";
  /**
   * True once the info dialog has been filled for a track; resetTrackInfo sets it back to false.
   */
  boolean trackInfoShown;
  /** The text of the track info dialog, made by updateTrackInfo. */
  private String trackInfoText = "";

  private TextView nowPlaying;
  /**
   * The adapter and tracks are refilled together by refreshViews, so a list position indexes both
   * the same way.
   */
  private ArrayAdapter<String> trackTitles;
  private final List<AudioItem> tracks = new ArrayList<>();
  private AudioCacheService cacheService;

  /**
   * Takes the service from the binder and makes CACHE_FILENAME its current file. cacheService is
   * null until the connection is made and again after a disconnect.
   */
  private final ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The cast is unchecked, so the binder must be a ServiceBinder of AudioCacheService.
      cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
      cacheService.setCurrentFile(CACHE_FILENAME, false);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheService = null;
    }
  };

  /**
   * All three playlist broadcasts redraw the views. Only NOT_LOADED, matched by the end of its
   * action, first builds the base playlist.
   */
  private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
        expandBasePlaylist();
      }
      refreshViews();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.audio_main);
    nowPlaying = findViewById(R.id.now_playing);
    trackTitles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
    ListView list = findViewById(R.id.tracks);
    list.setAdapter(trackTitles);
    // Position indexes tracks directly, which stays in step with the adapter.
    list.setOnItemClickListener((parent, view, position, id) -> play(tracks.get(position)));
    list.setOnItemLongClickListener((parent, view, position, id) -> {
      showTrackInfo(tracks.get(position));
      // Returning true consumes the long press, so no click follows it.
      return true;
    });

    Intent cacheIntent = new Intent(AudioCacheService.ACTION_START, null, this,
        AudioCacheService.class);
    // The service is started as well as bound, so it keeps running after onDestroy unbinds. The
    // bind is what sets cacheService.
    startService(cacheIntent);
    bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

    // The action names are built from the manager's prefix, so they match the broadcasts it sends.
    String prefix = Audio215765_PlaylistManager.getActionPrefix() + "broadcast.";
    IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
    filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
    filter.addAction(prefix + "PLAYLIST_EXPANDED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // The receiver is registered before the load is started, so the answer to that load can't
    // arrive unheard.
    LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
    startService(Audio215765_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    // The first draw shows whatever playlist is already current; with none, the list stays empty.
    refreshViews();
  }

  @Override
  protected void onDestroy() {
    // Undoes the register and the bind made in onCreate, in the same pairs.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
    unbindService(cacheConnection);
    super.onDestroy();
  }

  /** Nothing saved could be loaded: make the base playlist and expand it from the app's arrays. */
  private void expandBasePlaylist() {
    // The base playlist has no tracks. Because it becomes current at once, the refresh that
    // follows shows an empty list until the expansion arrives.
    Audio215765_PlaylistManager.setCurrentPlaylist(
        new Playlist.PlaylistBuilder("perkutut", getString(R.string.playlist_title)).build());
    Intent expand = new Intent(Audio215765_PlaylistManager.getActionPrefix() + "action.EXPAND",
        null, this, Audio215765_PlaylistManager.class);
    expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
    expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
    expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
    expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    expand.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
    // The expanded playlist is saved to PLAYLIST_FILENAME, so the next start's load can find it.
    expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
    startService(expand);
  }

  private void play(AudioItem item) {
    MediaLoader.load(this, item, new PlayCallback(this, item));
  }

  void onPlayerPrepared(AudioItem item, LoadResult result) {
    // Runs on the main thread from the prepared listener. AudioService stops and releases any
    // earlier player before starting this one.
    AudioService.play(Audio215765_PlaylistManager.getCurrentPlaylist(), item, result.player);
    refreshViews();
  }

  private void showTrackInfo(AudioItem item) {
    // Dialog 3 is the reading message. Every outcome removes it again: the tags, a wav track or a
    // failure.
    showDialog(3);
    // A wav track is handled through post, so it still runs after this call returns, as the
    // asynchronous branch does.
    if ("wav".equals(item.type)) {
      // A wav track carries no tags to read.
      nowPlaying.post(new UntaggedTrackInfoShower(this, item));
    } else {
      MediaLoader.readTrackInfo(this, item, new TrackInfoShower(this, item),
          new TrackInfoFailure(this));
    }
  }

  /**
   * Called at the start of each info shower and by the dialog's OK button.
   */
  void resetTrackInfo() {
    infoTitle = "";
    infoArtist = "";
    infoAlbum = "";
    infoGenre = "";
    infoComment = "";
    infoDescription = "";
    trackInfoText = "";
    trackInfoShown = false;
  }

  void updateTrackInfo() {
    // The track title is left out of the message because it becomes the dialog's title.
    trackInfoText = getString(R.string.track_info, infoArtist, infoAlbum, infoGenre,
        infoDescription);
    // the next showDialog(2) makes the dialog anew with this text
    removeDialog(2);
  }

  /** Shows the current playlist's tracks and the track playing. */
  void refreshViews() {
    // Both lists are rebuilt from scratch each time. A null playlist leaves them empty.
    Playlist playlist = Audio215765_PlaylistManager.getCurrentPlaylist();
    tracks.clear();
    trackTitles.clear();
    if (playlist != null) {
      tracks.addAll(playlist.tracks);
      for (AudioItem track : playlist.tracks) {
        trackTitles.add(track.title);
      }
    }
    AudioItem playing = AudioService.getPlaying();
    nowPlaying.setText(playing == null ? "" : getString(R.string.now_playing, playing.title));
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // The Activity keeps a managed dialog until removeDialog is called. That is why
    // updateTrackInfo removes dialog 2, so that the next showDialog builds it again from the new
    // fields.
    if (id == 2) {
      return new AlertDialog.Builder(this)
          .setTitle(infoTitle)
          .setMessage(trackInfoText)
          .setPositiveButton(android.R.string.ok, (dialog, which) -> resetTrackInfo())
          .create();
    }
    if (id == 3) {
      return new AlertDialog.Builder(this).setMessage(R.string.reading_track_info).create();
    }
    return super.onCreateDialog(id);
  }

  /**
   * Load callback for one item. Only error types ERROR_PLAYER and ERROR_SOURCE keep the message,
   * and all other errors are dropped silently.
   */
  static final class PlayCallback implements MediaLoader.LoadCallback {
    final  AudioItem    item;
    final  Audio215765  audio;

    PlayCallback(Audio215765 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
      audio.onPlayerPrepared(item, result);
    }

    @Override
    public final void onError(String errorMessage, int type) {
      if (type == MediaLoader.ERROR_PLAYER || type == MediaLoader.ERROR_SOURCE) {
        audio.lastErrorMessage = errorMessage;
      }
    }
  }

  static final class TrackInfoShower implements TrackInfoCallback {
    final  AudioItem    item;
    final  Audio215765  audio;

    TrackInfoShower(Audio215765 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
    }

    /**
     * The steps run in order: drop the reading dialog, clear the fields, fill them, build the
     * text, then show. A null trackInfo leaves the tags empty.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      audio.removeDialog(3);
      audio.resetTrackInfo();
      audio.infoTitle = item.title;
      if (trackInfo != null) {
        audio.infoArtist = trackInfo.artist;
        audio.infoAlbum = trackInfo.album;
        audio.infoGenre = trackInfo.genre;
      } else {
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
      }
      audio.infoComment = "";
      audio.infoDescription = item.description;
      // This must come after the fields are set and before showDialog(2), because the dialog is
      // made from trackInfoText.
      audio.updateTrackInfo();
      audio.trackInfoShown = true;
      audio.refreshViews();
      audio.showDialog(2);
    }
  }

  static final class UntaggedTrackInfoShower implements Runnable {
    final  AudioItem    item;
    final  Audio215765  audio;

    UntaggedTrackInfoShower(Audio215765 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
    }

    @Override
    public final void run() {
      // Takes the same steps as TrackInfoShower, for a track with no tags, so only title and
      // description are filled.
      audio.removeDialog(3);
      audio.resetTrackInfo();
      audio.refreshViews();
      audio.infoTitle = item.title;
      audio.infoArtist = "";
      audio.infoAlbum = "";
      audio.infoGenre = "";
      audio.infoComment = "";
      audio.infoDescription = item.description;
      audio.updateTrackInfo();
      audio.trackInfoShown = true;
      audio.showDialog(2);
    }
  }

  static final class TrackInfoFailure implements Runnable {
    final  Audio215765  audio;

    TrackInfoFailure(Audio215765 audio) {
      this.audio = audio;
    }

    @Override
    public final void run() {
      // A failure drops the reading dialog and shows a toast. The info fields are left unchanged.
      audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
}
