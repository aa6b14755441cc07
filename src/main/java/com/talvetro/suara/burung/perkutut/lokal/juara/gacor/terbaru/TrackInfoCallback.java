/*
 * A single-method callback through which a finished tag read hands over its TrackInfo.
 */
package com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru;

/**
 * Receives a track's tags on the main thread.
 */
interface TrackInfoCallback {
  void onTrackInfo(TrackInfo trackInfo);
}
