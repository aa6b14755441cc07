package com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio215765Test {
  private final AppHost host = new AppHost();

  private Audio215765 launch() {
    host.cacheService();
    Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
    ActivityController<Audio215765> controller =
        Robolectric.buildActivity(Audio215765.class, launcher).setup();
    host.runStartedServices();
    return controller.get();
  }

  @Test
  public void startShowsTheSavedPlaylist() {
    Audio215765 first = launch();
    ListView tracks = first.findViewById(R.id.tracks);
    assertEquals(3, tracks.getCount());
    assertEquals(PlaylistStatus.SAVED, Audio215765_PlaylistManager.readStatus(first));
    assertEquals(Audio215765.CACHE_FILENAME, host.cacheService().currentFileName);
    for (int i = 0; i < tracks.getCount(); i++) {
      System.out.println("track " + i + ": " + tracks.getItemAtPosition(i));
    }
  }
}
