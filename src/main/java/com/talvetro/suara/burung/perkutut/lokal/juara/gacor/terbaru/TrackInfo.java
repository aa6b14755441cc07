/*
 * Holds three unchangeable tag strings and turns each null argument into "", so readers never need
 * a null check.
 */
package com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru;

/**
 * The tags read from a track's file; a missing tag is "".
 */
final class TrackInfo {
  final String artist;
  final String album;
  final String genre;

  TrackInfo(String artist, String album, String genre) {
    this.artist = artist == null ? "" : artist;
    this.album = album == null ? "" : album;
    this.genre = genre == null ? "" : genre;
  }
}
