package com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru;

import android.widget.Toast;

final class Audio215765$19 implements Runnable {
  final  Audio215765  audio;

  Audio215765$19(Audio215765 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
