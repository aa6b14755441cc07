/*
 * Tests the app's main activity end to end through AppHost. launch starts it from the launcher
 * intent and runs the services it starts. The tests then tap or long-press list rows and check
 * playback, the tag dialog, error messages and toasts, and the picture's measured size. Playback
 * and tag reads are scripted through Robolectric's MediaPlayer and MediaMetadataRetriever shadows,
 * keyed by the DataSource that track builds from the playlist_files entry, so a test must register
 * that data before it launches or clicks.
 */
package com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio215765Test {
  private final AppHost host = new AppHost();

  /** Starts the app as the launcher does, and runs the services it starts. */
  private Audio215765 launch() {
    // The cache service exists before the activity starts, so the activity's bind reaches the
    // shared instance.
    host.cacheService();
    Intent launcher =
        host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
    Audio215765 activity = Robolectric.buildActivity(Audio215765.class, launcher).setup().get();
    host.runStartedServices();
    return activity;
  }

  private DataSource track(int index) {
    String file = host.app.getResources().getStringArray(R.array.playlist_files)[index];
    // Keys the shadows' entries by the same resource URI the playlist lists for that row.
    return DataSource.toDataSource(host.app, Uri.parse(file));
  }

  private static void click(Audio215765 activity, int position, boolean longPress)
      throws InterruptedException {
    ListView tracks = activity.findViewById(R.id.tracks);
    if (longPress) {
      // The long-click listener is called directly with a null view, since only the position
      // matters to it.
      tracks.getOnItemLongClickListener().onItemLongClick(tracks, null, position, position);
    } else {
      tracks.performItemClick(null, position, position);
    }
    // the tags are read on a thread of their own
    for (int i = 0; i < 500 && longPress && !activity.trackInfoShown
        && ShadowToast.shownToastCount() == 0; i++) {
      Thread.sleep(10);
      AppHost.idleMain();
    }
    AppHost.idleMain();
  }

  @Test
  public void startShowsTheSavedPlaylist() {
    // The first launch ends with the playlist written (SAVED) and the cache map named
    // CACHE_FILENAME current; the second launch reads the file back, which is why its status is
    // FRESH.
    Audio215765 first = launch();
    assertEquals(PlaylistStatus.SAVED, Audio215765_PlaylistManager.readStatus(first));
    assertEquals(Audio215765.CACHE_FILENAME, host.cacheService().currentFileName);

    Audio215765 second = launch();
    assertEquals(PlaylistStatus.FRESH, Audio215765_PlaylistManager.readStatus(second));
    ListView tracks = second.findViewById(R.id.tracks);
    assertEquals(3, tracks.getCount());
    for (int i = 0; i < tracks.getCount(); i++) {
      System.out.println("track " + i + ": " + tracks.getItemAtPosition(i));
    }
    assertEquals("Perkutut Juara", tracks.getItemAtPosition(2));
  }

  @Test
  public void tapPlaysTheTrackOrKeepsTheError() throws InterruptedException {
    // Only track 0 gets media info (500 ms long, no preparation delay), so tapping track 1 fails:
    // an error message is set while track 0 keeps playing.
    ShadowMediaPlayer.addMediaInfo(track(0), new ShadowMediaPlayer.MediaInfo(500, 0));
    Audio215765 activity = launch();
    click(activity, 0, false);
    assertEquals("Perkutut Lokal", AudioService.getPlaying().title);
    assertEquals("Now playing: Perkutut Lokal",
        ((TextView) activity.findViewById(R.id.now_playing)).getText().toString());
    assertNull(activity.lastErrorMessage);

    click(activity, 1, false);
    assertNotNull(activity.lastErrorMessage);
    assertEquals("Perkutut Lokal", AudioService.getPlaying().title);
  }

  @Test
  public void longPressShowsTheTrackInfo() throws InterruptedException {
    ShadowMediaMetadataRetriever.addMetadata(track(0),
        MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder tone");
    ShadowMediaMetadataRetriever.addMetadata(track(0),
        MediaMetadataRetriever.METADATA_KEY_GENRE, "Other");
    Audio215765 activity = launch();
    click(activity, 0, true);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals("Perkutut Lokal", shadowOf(dialog).getTitle().toString());
    // There is no album tag, so it shows as empty after "Album: ", as TrackInfo turns a missing
    // tag into "".
    assertEquals("Artist: Placeholder tone\nAlbum: \nGenre: Other\n\nA short placeholder tone.",
        shadowOf(dialog).getMessage().toString());

    click(activity, 2, true);
    assertEquals("Perkutut Juara", activity.infoTitle);
    assertEquals("", activity.infoArtist);
    dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals("Artist: \nAlbum: \nGenre: \n\nA lower placeholder tone, without tags.",
        shadowOf(dialog).getMessage().toString());

    // Clears trackInfoShown, so that the wait in click runs until the toast appears rather than
    // stopping at once.
    activity.resetTrackInfo();
    // The retriever throws for track 1, so the long press ends in a toast instead of a dialog.
    ShadowMediaMetadataRetriever.addException(track(1), new IllegalArgumentException("bad"));
    click(activity, 1, true);
    assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void pictureIsCappedByItsReferenceAndKeepsItsRatio() {
    Audio215765 activity = launch();
    View root = activity.findViewById(R.id.root);
    AspectRatioImageView picture = activity.findViewById(R.id.picture);
    // The width is exactly 2000 and the height at most 2000, so only the view's own ratios can
    // limit its size.
    picture.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
    // widthRatio 0.5 caps the width; heightRatio 0.4 leaves room for the 2:1 picture
    assertEquals(root.getMeasuredWidth() / 2, picture.getMeasuredWidth());
    assertEquals(picture.getMeasuredWidth() / 2, picture.getMeasuredHeight());
  }
}
