/*
 * Pairs a prepared MediaPlayer with its duration, read once in the constructor, so a LoadResult
 * must be made only after preparation.
 */
package com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru;

import android.media.MediaPlayer;

/**
 * A prepared player, ready to start.
 */
final class LoadResult {
  final MediaPlayer player;
  final int durationMs;

  LoadResult(MediaPlayer player) {
    this.player = player;
    this.durationMs = player.getDuration();
  }
}
