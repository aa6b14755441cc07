/*
 * Exercises AudioCacheService's download, delete, save and load paths against a local HTTP server
 * on a free loopback port. The server gives every path the same bytes and counts each request. It
 * labels .html paths text/html and answers 404 for paths starting with /gone. use installs a fresh
 * AudioCacheMap under a cache-file name and makes it current. Requests go through AppHost;
 * download and send also run the services the request starts, while requestDownload leaves them
 * queued so a test can change state first. Outcomes are read from caught local broadcasts, the
 * cache directory, and the map files in the app's files directory.
 */
package com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru;

import static com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.AudioCacheService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * The fixed body served for every request, compared byte for byte with the cached file.
   */
  private static final byte[] AUDIO = "ID3 tone".getBytes(StandardCharsets.UTF_8);
  private final AppHost host = new AppHost().catching(BROADCAST_DOWNLOADED,
      BROADCAST_ALREADY_IN_CACHE, BROADCAST_ERROR, BROADCAST_DELETED, BROADCAST_SAVED,
      BROADCAST_LOADED, BROADCAST_STATUS_CHANGE);
  /**
   * Counts the server's requests, so a cache hit can be shown to fetch nothing.
   */
  private final AtomicInteger requests = new AtomicInteger();
  private HttpServer server;
  private AudioCacheService service;

  @Before
  public void setUp() throws IOException {
    // With the state MEDIA_MOUNTED, StorageAvailability.isAvailable returns true and the cache
    // directory can be used.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Port 0 lets the system pick a free port; url reads it back from the server's address.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requests.incrementAndGet();
      String path = exchange.getRequestURI().getPath();
      exchange.getResponseHeaders().set("Content-Type",
          path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
      // The header gives a fixed Content-Length of AUDIO.length for both the 200 and the 404
      // answer.
      exchange.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, AUDIO.length);
      exchange.getResponseBody().write(AUDIO);
      exchange.close();
    });
    server.start();
    service = host.cacheService();
  }

  @After
  public void tearDown() {
    server.stop(0);
    // Destroying the shared instance keeps the service from outliving the test.
    host.cache.destroy();
  }

  private String url(String name) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
  }

  /** Registers a fresh map of the size limit under the name and makes it the current one. */
  private void use(String name, int maxSizeMb) {
    AudioCacheService.putCacheMap(name, new AudioCacheMap(maxSizeMb, null));
    service.setCurrentFile(name, false);
  }

  private Intent request(String action) {
    return new Intent(action, null, host.app, AudioCacheService.class);
  }

  private Intent send(Intent request, String result) {
    // Clearing first means last only finds broadcasts caused by this request.
    host.broadcasts.clear();
    host.run(request);
    host.runStartedServices();
    return host.last(result);
  }

  /** Asks for the URL with autoplay; the download's services are left to the caller to run. */
  private void requestDownload(String url) {
    // The "play" broadcast goes out through the app's global broadcasts, not the local ones
    // AppHost catches; plays counts how many times it was sent.
    PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"),
        PendingIntent.FLAG_IMMUTABLE);
    host.broadcasts.clear();
    // Only the cache service's command runs here; the services it starts stay queued until the
    // caller runs them.
    host.run(request(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, url)
        .putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, play));
  }

  private Intent download(String url, String result) {
    requestDownload(url);
    host.runStartedServices();
    return host.last(result);
  }

  private int plays() {
    int plays = 0;
    for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
      plays += "play".equals(sent.getAction()) ? 1 : 0;
    }
    return plays;
  }

  @Test
  public void downloadFetchesPinsAndSavesThenFindsTheFileCached() throws IOException {
    use("dl", 1024);
    String url = url("dove.mp3");
    // A first download gives a file in the cache directory holding exactly the served bytes,
    // marked downloaded and pinned. It also sends one autoplay, writes the file's name into the
    // "dl" map file, and ends with a status change of "<url> DOWNLOADED".
    Intent done = download(url, BROADCAST_DOWNLOADED);
    assertNotNull(done);
    File file = new File(service.getFilePath(url));
    assertEquals(file.getPath(), done.getStringExtra(EXTRA_TO_PATH));
    assertEquals(service.getCacheDirPath(), file.getParent());
    assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
    assertTrue(service.isDownloaded(url));
    assertTrue(service.getItem(url).pinned);
    assertEquals(1, plays());
    assertTrue(read("dl").contains(file.getName()));
    Intent change = host.last(BROADCAST_STATUS_CHANGE);
    assertEquals(url + " DOWNLOADED",
        change.getStringExtra(EXTRA_FILE) + " " + change.getStringExtra(EXTRA_STATUS));

    // The second download of the same URL answers ALREADY_IN_CACHE with the same path, sends no
    // DOWNLOADED, and leaves the server's request count at 1.
    Intent again = download(url, BROADCAST_ALREADY_IN_CACHE);
    assertEquals(file.getPath(), again.getStringExtra(EXTRA_TO_PATH));
    assertNull(host.last(BROADCAST_DOWNLOADED));
    assertEquals(1, requests.get());
    // the cache hit held no download open: the next one to end saves the map again
    assertNotNull(download(url("second.mp3"), BROADCAST_SAVED));
  }

  @Test
  public void refusedTypeAndHttpFailureGiveErrorAndLeaveNoFile() {
    use("err", 1024);
    // page.html is answered as text/html and gone.mp3 with 404; both must end with status ERROR,
    // no file, and no play.
    for (String url : new String[] {url("page.html"), url("gone.mp3")}) {
      Intent error = download(url, BROADCAST_ERROR);
      assertNotNull(url, error);
      assertTrue(error.getStringExtra(EXTRA_FILE).contains(url));
      assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
      assertFalse(new File(service.getFilePath(url)).exists());
    }
    // An empty cache directory shows that no partial file of either failed download is left
    // behind.
    assertEquals(0, new File(service.getCacheDirPath()).list().length);
    assertEquals(0, plays());
  }

  @Test
  public void downloadFailingAfterTheFileSwitchedEndsTheForeground() {
    use("was", 1024);
    // The download is asked for while "was" is current, and the current file is switched to "now"
    // before the downloader runs; the failed download must still stop the foreground.
    requestDownload(url("gone.mp3"));
    use("now", 1024);
    host.runStartedServices();
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void downloadStoppedMidwayIsCancelledAndLeavesNoFile() throws InterruptedException {
    CountDownLatch underWay = new CountDownLatch(1);
    CountDownLatch stopped = new CountDownLatch(1);
    // The header promises twice AUDIO's length but only half is sent before the handler blocks on
    // stopped, so the download is caught midway.
    server.createContext("/slow", exchange -> {
      exchange.sendResponseHeaders(200, 2 * AUDIO.length);
      exchange.getResponseBody().write(AUDIO);
      exchange.getResponseBody().flush();
      underWay.countDown();
      try {
        stopped.await(5, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      exchange.getResponseBody().write(AUDIO);
      exchange.close();
    });
    use("stop", 1024);
    String url = url("slow/dove.mp3");
    requestDownload(url);
    // Built by hand from the next started service, so the test holds the controller and can
    // destroy the downloader while its job runs.
    ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
        shadowOf(host.app).getNextStartedService()).create().startCommand(0, 1);
    assertTrue(underWay.await(5, TimeUnit.SECONDS));
    // Taken before destroy, so the worker thread can be joined once the job returns.
    Looper worker = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
    downloader.destroy();
    // Releases the server's handler only after destroy, so the rest of the body arrives after the
    // downloader has been told to stop.
    stopped.countDown();
    // Joining the worker thread waits for the interrupted job to finish, and idling the main
    // looper then delivers what it posted.
    worker.getThread().join();
    AppHost.idleMain();
    assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
    assertEquals(0, new File(service.getCacheDirPath()).list().length);
  }

  @Test
  public void deleteRemovesTheCachedFile() {
    // AsyncTask work now runs inline, so the delete finishes within send.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    use("del", 1024);
    String url = url("dove.mp3");
    download(url, BROADCAST_DOWNLOADED);
    File file = new File(service.getFilePath(url));
    Intent deleted = send(request(ACTION_DELETE).putExtra(EXTRA_FROM_URI, url), BROADCAST_DELETED);
    assertNotNull(deleted);
    assertEquals(url, deleted.getStringExtra(EXTRA_FROM_URI));
    assertEquals(file.getPath(), deleted.getStringExtra(EXTRA_TO_PATH));
    assertFalse(file.exists());
    // After the delete the URL is neither pinned nor downloaded, and the broadcast carries both
    // the URL and the old path.
    assertFalse(service.getItem(url).pinned);
    assertFalse(service.isDownloaded(url));
  }

  @Test
  public void deleteEndingAfterTheServiceIsDestroyedStillDeletes() {
    List<Runnable> tasks = new ArrayList<>();
    // Background tasks are collected, not run, so the delete can only finish after the service has
    // been destroyed.
    ShadowPausedAsyncTask.overrideExecutor(tasks::add);
    use("del", 1024);
    String url = url("dove.mp3");
    download(url, BROADCAST_DOWNLOADED);
    File file = new File(service.getFilePath(url));
    host.run(request(ACTION_DELETE).putExtra(EXTRA_FROM_URI, url));
    host.cache.destroy();
    // Running the collected tasks after destroy must still remove the file and send DELETED.
    tasks.forEach(Runnable::run);
    AppHost.idleMain();
    assertFalse(file.exists());
    assertNotNull(host.last(BROADCAST_DELETED));
  }

  @Test
  public void saveThenLoadBringsTheEntriesBack() {
    use("kept", 1024);
    String url = url("dove.mp3");
    download(url, BROADCAST_DOWNLOADED);
    String name = service.getFileName(url);
    assertNotNull(send(request(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "kept"),
        BROADCAST_SAVED));

    // use replaces "kept"'s map with an empty one, so the entry can only come back from the saved
    // file.
    use("kept", 1024);
    assertFalse(service.isCached(url));
    // An entry added between save and load must survive the load, showing that loading merges into
    // the current map rather than replacing it.
    service.setStatus(url("meanwhile.mp3"), CacheItem.Status.QUEUED);
    Intent loaded = send(request(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "kept"),
        BROADCAST_LOADED);
    assertEquals("kept", loaded.getStringExtra(EXTRA_FILENAME));
    // The loaded entry keeps the same file name it had before saving, along with its downloaded
    // and pinned state.
    assertEquals(name, service.getFileName(url));
    assertTrue(service.isDownloaded(url));
    assertTrue(service.getItem(url).pinned);
    assertEquals(CacheItem.Status.QUEUED, service.getItem(url("meanwhile.mp3")).status);

    // Loading a name with no saved file gives ERROR and no LOADED.
    assertNotNull(send(request(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "none"),
        BROADCAST_ERROR));
    assertNull(host.last(BROADCAST_LOADED));
  }

  @Test
  public void changeMadeWhileASaveRunsIsSavedByTheNextSaveIfChanged() throws IOException {
    use("busy", 1024);
    service.setStatus(url("first.mp3"), CacheItem.Status.QUEUED);
    host.run(request(ACTION_SAVE_CACHE));
    // The saver is built by hand so that its looper can be idled while the main looper is not.
    AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class,
        shadowOf(host.app).getNextStartedService()).create().startCommand(0, 1).get();
    shadowOf((Looper) ReflectionHelpers.getField(saver, "mServiceLooper")).idle();
    // the map is written; its SAVED waits on the main looper. The change comes a tick later.
    for (long written = System.currentTimeMillis(); System.currentTimeMillis() == written; ) { }
    service.setStatus(url("later.mp3"), CacheItem.Status.QUEUED);
    AppHost.idleMain();
    // With EXTRA_ONLY_IF_CHANGED the save still runs, because the change came after the last
    // write; the map file must then hold later.mp3.
    assertNotNull(send(request(ACTION_SAVE_CACHE).putExtra(EXTRA_ONLY_IF_CHANGED, true),
        BROADCAST_SAVED));
    assertTrue(read("busy").contains(url("later.mp3")));
  }

  @Test
  public void loadWithMergeAbsorbsAnotherFilesMapAndDeletesThatFile() {
    // AsyncTask work runs inline, so whatever the load hands to AsyncTask finishes before send
    // returns.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    use("old", 1024);
    service.setStatus(url("old.mp3"), CacheItem.Status.DOWNLOADED);
    assertNotNull(send(request(ACTION_SAVE_CACHE), BROADCAST_SAVED));
    use("new", 1024);
    service.setStatus(url("new.mp3"), CacheItem.Status.QUEUED);

    // With EXTRA_MERGE_AND_DELETE, the "old" file's entries are absorbed into the current "new"
    // map, its QUEUED entry is kept, and the "old" file is deleted.
    Intent loaded = send(request(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "old")
        .putExtra(EXTRA_MERGE_AND_DELETE, true), BROADCAST_LOADED);
    assertEquals("old", loaded.getStringExtra(EXTRA_FILENAME));
    assertTrue(service.isDownloaded(url("old.mp3")));
    assertEquals(CacheItem.Status.QUEUED, service.getItem(url("new.mp3")).status);
    assertFalse(new File(host.app.getFilesDir(), "old").exists());
  }

  @Test
  public void downloadForAnotherCacheFileGoesIntoThatFilesMap() throws IOException {
    use("other", 1024);
    String url = url("dove.mp3");
    // The download is asked for while "other" is current; by the time it runs, "now" is current
    // and "other" has no map in memory.
    requestDownload(url);
    use("now", 1024);
    // That file's map is no longer loaded: the updater reads it from its file.
    AudioCacheService.putCacheMap("other", null);
    host.runStartedServices();

    Intent done = host.last(BROADCAST_DOWNLOADED);
    assertNotNull(done);
    File file = new File(done.getStringExtra(EXTRA_TO_PATH));
    assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
    // The result lands in "other"'s map, reloaded and saved with the file's name, and not in the
    // current map; autoplay is still sent once.
    assertFalse(service.isCached(url));
    AudioCacheMap other = AudioCacheService.getCacheMap("other");
    assertTrue(other.isDownloaded(url));
    assertTrue(other.getItem(url).pinned);
    assertEquals(file.getPath(), other.getFilePath(url));
    assertTrue(read("other").contains(file.getName()));
    assertEquals(1, plays());
  }

  @Test
  public void sizeLimitDeletesAnUnpinnedFile() {
    // A size limit of 0 MB: the pinned download survives it, but once it is unpinned the file
    // exceeds the limit and is deleted.
    use("small", 0);
    String url = url("dove.mp3");
    download(url, BROADCAST_DOWNLOADED);
    File file = new File(service.getFilePath(url));
    assertTrue(file.exists());

    service.setPinned(url, false);
    // Idling the main looper delivers the DELETED broadcast that the unpinning caused.
    AppHost.idleMain();
    Intent deleted = host.last(BROADCAST_DELETED);
    assertNotNull(deleted);
    assertEquals(url, deleted.getStringExtra(EXTRA_FROM_URI));
    assertEquals(file.getPath(), deleted.getStringExtra(EXTRA_TO_PATH));
    assertFalse(file.exists());
  }

  /**
   * Reads a cache map file from the app's files directory as UTF-8 text.
   */
  private String read(String cacheFile) throws IOException {
    return new String(Files.readAllBytes(new File(host.app.getFilesDir(), cacheFile).toPath()),
        StandardCharsets.UTF_8);
  }
}
