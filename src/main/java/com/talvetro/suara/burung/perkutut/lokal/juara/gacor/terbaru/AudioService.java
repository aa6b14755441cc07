/*
 * Keeps one player, its track and its playlist in static fields, so each new play stops and
 * releases the one before. The synchronized methods lock on the class, and stop clears all three
 * fields.
 */
package com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru;

import android.media.MediaPlayer;

/**
 * Holds the one player that is playing, and the playlist its track comes from. A playlist that
 * replaces that one stops and releases the player.
 */
final class AudioService {
  private static MediaPlayer player;
  private static Playlist playingFrom;
  private static AudioItem playing;

  private AudioService() {
  }

  /** Stops the track playing, if any, and plays the prepared player instead. */
  static synchronized void play(Playlist playlist, AudioItem item, MediaPlayer prepared) {
    stop();
    player = prepared;
    playingFrom = playlist;
    playing = item;
    // The player must already be prepared. It is started under the lock, right after the old one
    // is released.
    prepared.start();
  }

  static synchronized AudioItem getPlaying() {
    return playing;
  }

  static synchronized void stop() {
    if (player != null) {
      player.stop();
      player.release();
    }
    player = null;
    playingFrom = null;
    playing = null;
  }

  /** The loaded playlist becomes current, replacing the one any track is playing from. */
  static void onPlaylistLoaded(Playlist playlist) {
    stop();
  }

  /** Called with the playlist that its expansion replaces. */
  static synchronized void onPlaylistExpanded(Playlist replaced) {
    // Compares references, so only that same Playlist object stops playback.
    if (playingFrom == replaced) {
      stop();
    }
  }
}
