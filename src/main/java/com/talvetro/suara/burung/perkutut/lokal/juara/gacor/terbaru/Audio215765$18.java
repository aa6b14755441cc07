package com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru;

final class Audio215765$18 implements Runnable {
  final  AudioItem    item;
  final  Audio215765  audio;

  Audio215765$18(Audio215765 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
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
