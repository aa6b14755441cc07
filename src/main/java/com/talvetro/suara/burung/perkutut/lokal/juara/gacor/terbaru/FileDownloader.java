/*
 * Downloads one URL to a target file on the worker thread. The body streams into a .part file
 * beside the target, which is renamed onto the target only when complete, and the finally block
 * deletes the part in every case. An existing target is kept unless overwrite is asked for.
 * Non-2xx codes and refused types end as ERROR with the exception's message, and a stop during the
 * read ends as CANCELLED.
 */
package com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Fetches EXTRA_FROM_URI to EXTRA_TO_PATH over HTTP: DOWNLOADING, PROGRESS, then DOWNLOADED,
 * ERROR (with EXTRA_ERROR_MESSAGE) or CANCELLED. A partial file is not left behind.
 */
public class FileDownloader extends AudioCacheWorker {
  /**
   * PROGRESS goes out at most every half second. The first chunk always sends one, because
   * lastProgress starts at 0.
   */
  private static final long PROGRESS_INTERVAL_MILLIS = 500;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  protected void onHandleIntent(Intent request) {
    if (request == null) {
      return;
    }
    String url = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
    File target = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    // An existing target counts as done at once, with no request made.
    if (!request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && target.exists()) {
      broadcast("DOWNLOADED", request);
      return;
    }
    broadcast("DOWNLOADING", request);
    File part = new File(target.getPath() + ".part");
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      int code = connection.getResponseCode();
      // Accepts 200 through 299: 204 / 100 is 2, while 304 / 100 is 3.
      if (code / 100 != 2) {
        throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
      }
      String type = connection.getContentType();
      List<String> refused =
          request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
      if (type != null && refused != null
          && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
        throw new IOException("Refused type " + type + ": " + url);
      }
      // This is -1 when the server sends no length, and it is passed on as such in
      // EXTRA_TOTAL_BYTES.
      long total = connection.getContentLengthLong();
      long done = 0;
      long lastProgress = 0;
      try (InputStream in = connection.getInputStream();
          OutputStream out = new FileOutputStream(part)) {
        byte[] buffer = new byte[8192];
        // cancelled is checked once per chunk of up to 8 KB, so a stop ends the loop at the next
        // read.
        for (int n = in.read(buffer); n >= 0 && !cancelled; n = in.read(buffer)) {
          out.write(buffer, 0, n);
          done += n;
          long now = System.currentTimeMillis();
          if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
            lastProgress = now;
            broadcast("PROGRESS", new Intent(request)
                .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done)
                .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
          }
        }
      }
      // On a stop the partial .part file is not renamed, and the finally block deletes it.
      if (cancelled) {
        broadcast("CANCELLED", request);
      } else if (part.renameTo(target)) {
        broadcast("DOWNLOADED", request);
      } else {
        throw new IOException("Unable to write " + target);
      }
    } catch (IOException e) {
      broadcast("ERROR", new Intent(request)
          .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
    } finally {
      part.delete();
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
