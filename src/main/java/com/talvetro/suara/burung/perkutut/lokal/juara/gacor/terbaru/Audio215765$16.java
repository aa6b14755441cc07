package com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru;

/**
 * Load callback for one item. Only error types -3 and -1 keep the message, and all other errors
 * are dropped silently.
 */
final class Audio215765$16 implements MediaLoader.LoadCallback {
  final  AudioItem    item;
  final  Audio215765  audio;

  Audio215765$16(Audio215765 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadResult result) {
    audio.onPlayerPrepared(item, result);
  }

  @Override
  public final void onError(String errorMessage, int type) {
    if (type == -3 || type == -1) {
      audio.lastErrorMessage = errorMessage;
    }
  }
}
