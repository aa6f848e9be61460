/*
 * A static, process-wide key/value store backed by a Properties file in the app's files directory.
 * init sets the file and loads it, get reads from memory, and set updates memory and then rewrites
 * the whole file. All three take the class lock.
 */
package csdk.glucentralservices.kvstore;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Strings kept in a private file of the app. init(Context) (from AndroidPlatform) loads the file;
 * before it, get answers null and set is dropped. A null value removes the key.
 */
public class StringStore {
  private static File sFile;
  private static final Properties sValues = new Properties();

  public static synchronized void init(Context context) {
    sFile = new File(context.getFilesDir(), "kvstore.properties");
    // Clearing first makes a repeated init drop the previous values before loading.
    sValues.clear();
    if (sFile.exists()) {
      try (InputStream in = new FileInputStream(sFile)) {
        sValues.load(in);
      } catch (IOException e) {
        // A read error leaves the store empty rather than half-loaded.
        sValues.clear();
      }
    }
  }

  public static synchronized String get(String key) {
    return sValues.getProperty(key);
  }

  public static synchronized void set(String key, String value) {
    // A null file means init has not run; the change is dropped and not kept in memory either.
    if (sFile == null) {
      return;
    }
    if (value == null) {
      // Removing a key that is absent changes nothing, but the file is still rewritten.
      sValues.remove(key);
    } else {
      sValues.setProperty(key, value);
    }
    // Every set truncates the file and writes all keys. A failed write is only printed, and the
    // in-memory change stays in place.
    try (OutputStream out = new FileOutputStream(sFile)) {
      sValues.store(out, null);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
