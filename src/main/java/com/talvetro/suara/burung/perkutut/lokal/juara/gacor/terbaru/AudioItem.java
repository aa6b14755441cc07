/*
 * Holds the four fixed fields of a playlist track, as read from resource arrays or a saved
 * playlist file.
 */
package com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru;

/**
 * One track of a playlist: its audio file (a URI), title, description and track type.
 */
final class AudioItem {
  /**
   * A URI string, passed to Uri.parse before playing or reading tags.
   */
  final String file;
  final String title;
  final String description;
  /** The file's format, e.g. "mp3"; a "wav" track carries no tags to read. */
  final String type;

  AudioItem(String file, String title, String description, String type) {
    this.file = file;
    this.title = title;
    this.description = description;
    this.type = type;
  }
}
