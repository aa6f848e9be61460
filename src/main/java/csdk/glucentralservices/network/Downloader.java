/*
 * Runs each download as a task on one background thread, so downloads happen strictly one after
 * another. download() wraps the request in a DownloadInfo, makes sure the destination folder
 * exists, and streams the reply through NetworkUtils.downloadIntoFile. It then reports success
 * only for a 2xx status. init() creates the executor that both download() and destroy() use, so
 * init() must be called first.
 */
package csdk.glucentralservices.network;

import android.content.Context;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files one after another on its own background thread, between init() and destroy().
 * Each download reports once to its listener, on that thread.
 */
public class Downloader {
  public interface DownloadListener {
    void onDownloadComplete(boolean success, DownloadInfo info);
  }

  private ExecutorService mExecutor;

  public Downloader(Context context) {
  }

  public void init() {
    mExecutor = Executors.newSingleThreadExecutor();
  }

  /** Downloads still queued are dropped; one under way finishes without reporting. */
  public void destroy() {
    mExecutor.shutdownNow();
  }

  public void download(final String url, final String destinationPath, final DownloadListener listener) {
    final DownloadInfo info = new DownloadInfo(url, destinationPath);
    mExecutor.execute(new Runnable() {
      @Override
      public void run() {
        boolean success = false;
        try {
          final File file = new File(destinationPath);
          // getAbsoluteFile comes first so that a bare relative name such as "a.bin" still has a
          // parent folder; getParentFile on the relative file would return null.
          final File folder = file.getAbsoluteFile().getParentFile();
          if (folder.exists() || folder.mkdirs()) {
            // A timeout of 0 leaves the platform's connect and read timeouts in place.
            final int code = NetworkUtils.downloadIntoFile(new URL(url), file, 0).code;
            // For example, 200 or 206 succeed, while 304, 404 and the code 0 given for a
            // connection or file error all fail.
            success = code >= HttpURLConnection.HTTP_OK && code < HttpURLConnection.HTTP_MULT_CHOICE;
          }
        } catch (Exception e) {
          // A malformed URL or an unusable path is reported as a failed download.
        }
        if (!mExecutor.isShutdown()) {
          listener.onDownloadComplete(success, info);
        }
      }
    });
  }
}
