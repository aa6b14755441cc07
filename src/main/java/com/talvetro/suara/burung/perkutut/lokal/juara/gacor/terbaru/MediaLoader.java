/*
 * Starts the asynchronous work behind playing and tag reading, answering on the main thread. load
 * sets the data source at once, so a bad URI fails before any listener is set, then prepares the
 * player asynchronously. readTrackInfo runs a retriever on a new thread and posts either the tags
 * or the failure runnable through a main-looper handler.
 */
package com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Prepares a track's audio with MediaPlayer and reads its tags with MediaMetadataRetriever, both
 * off the main thread, answering on the main thread.
 */
final class MediaLoader {
  /** The source could not be opened. */
  static final int ERROR_SOURCE = -1;
  /** The player reported an error while preparing. */
  static final int ERROR_PLAYER = -3;

  interface LoadCallback {
    void onLoaded(LoadResult result);

    void onError(String errorMessage, int type);
  }

  private MediaLoader() {
  }

  /** Prepares the item's audio asynchronously; call on the main thread. */
  static void load(Context context, AudioItem item, final LoadCallback callback) {
    final MediaPlayer player = new MediaPlayer();
    try {
      player.setDataSource(context, Uri.parse(item.file));
    } catch (IOException | RuntimeException e) {
      // No callback will receive this player, so it is released here.
      player.release();
      callback.onError("Unable to open " + item.file + ": " + e.getMessage(), ERROR_SOURCE);
      return;
    }
    // MediaPlayer calls its listeners on the looper of the thread that created it, hence the rule
    // to call load on the main thread.
    player.setOnPreparedListener(mp -> callback.onLoaded(new LoadResult(mp)));
    player.setOnErrorListener((mp, what, extra) -> {
      // Returning true marks the error as handled, so the player does not go on to call a
      // completion listener.
      mp.release();
      callback.onError("Player error " + what + " (" + extra + ") on " + item.file, ERROR_PLAYER);
      return true;
    });
    player.prepareAsync();
  }

  /**
   * Reads the item's tags on a worker thread; hands them to the callback, or runs onFailure, on
   * the main thread.
   */
  static void readTrackInfo(final Context context, final AudioItem item,
      final TrackInfoCallback callback, final Runnable onFailure) {
    final Handler main = new Handler(Looper.getMainLooper());
    new Thread(() -> {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
        retriever.setDataSource(context, Uri.parse(item.file));
        // Each tag may be null when the file lacks it.
        final TrackInfo info = new TrackInfo(
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        main.post(() -> callback.onTrackInfo(info));
      } catch (RuntimeException e) {
        main.post(onFailure);
      } finally {
        // release runs on both paths, and any exception it throws is caught.
        try {
          retriever.release();
        } catch (IOException | RuntimeException ignored) {
          // nothing left to free
        }
      }
    }, "TrackInfoReader").start();
  }
}
