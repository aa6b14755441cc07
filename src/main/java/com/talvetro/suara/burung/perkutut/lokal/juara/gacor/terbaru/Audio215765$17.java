package com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru;

final class Audio215765$17 implements TrackInfoCallback {
  final  AudioItem    item;
  final  Audio215765  audio;

  Audio215765$17(Audio215765 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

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
    audio.updateTrackInfo();
    audio.trackInfoShown = true;
    audio.refreshViews();
    audio.showDialog(2);
  }
}
