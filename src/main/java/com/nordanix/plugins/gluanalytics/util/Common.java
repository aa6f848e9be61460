/*
 * Small static helpers used across the plugin for exception wrapping, argument checks, posting to
 * the main thread, creating background loopers, null and empty-string handling, hex formatting and
 * package version lookup. The only shared state is one Handler bound to the main looper. It is
 * created when the class loads and is used by both UI-thread methods.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.net.UnknownHostException;
import java.util.concurrent.Callable;

public class Common {
  private static Handler mainHandler = new Handler(Looper.getMainLooper());

  // ------------------------------------------------------------
  // Public Static Methods
  // ------------------------------------------------------------
  public static <T> T call(final Callable<T> value) {
    try {
      // Checked exceptions from the callable come back unchecked through propagate.
      return value.call();
    } catch (final Exception e) {
      throw Common.propagate(e);
    }
  }

  public static Looper createLooper() {
    return Common.createLooper("looper");
  }

  public static Looper createLooper(final String threadName) {
    final HandlerThread thread = new HandlerThread(threadName);

    // The thread must be started before getLooper, which waits until the thread has prepared its
    // looper. The thread keeps running until that looper is quit.
    thread.start();

    return thread.getLooper();
  }

  public static String emptyToNull(final String value) {
    if ((value != null) && (value.length() <= 0)) {
      return null;
    } else {
      return value;
    }
  }

  public static <T> T or(final T a, final T b) {
    if (a != null) {
      return a;
    } else {
      return b;
    }
  }

  public static long packageVersionCode(final Context context) {
    try {
      PackageInfo packageInfo = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // From API 28 the long version code is read, which also carries the major version in its
        // upper bits; older devices use the int field.
        return packageInfo.getLongVersionCode();
      } else {
        return packageInfo.versionCode;
      }
    } catch (final PackageManager.NameNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  public static String printBytes(final byte[] value, final int start, final int end) {
    final StringBuilder result = new StringBuilder();

    for (int i = start; i < end; i++) {
      // Each byte from start up to but not including end becomes two lowercase hex digits, read as
      // unsigned: {0x0a, (byte) 0xff} gives "0aff".
      result.append(String.format("%02x", value[i]));
    }

    return result.toString();
  }

  public static RuntimeException propagate(final Throwable t) {
    // Never returns normally. The RuntimeException return type lets callers write throw
    // Common.propagate(e) so the compiler sees the path end. Errors and RuntimeExceptions are
    // rethrown as they are, and only checked exceptions are wrapped.
    if (t instanceof Error) {
      throw (Error) t;
    } else if (t instanceof RuntimeException) {
      throw (RuntimeException) t;
    } else {
      throw new RuntimeException(t);
    }
  }

  public static void require(boolean value) {
    if (!value) {
      throw new IllegalArgumentException();
    }
  }

  public static void require(boolean value, String message) {
    if (!value) {
      throw message != null ? new IllegalArgumentException(message) : new IllegalArgumentException();
    }
  }

  public static void runOnUIThread(final Runnable runnable) {
    require(runnable != null, "runnable == null");

    // post returns false when the main queue refuses the message, for example while its looper is
    // quitting, so that case throws instead of silently dropping the runnable.
    final boolean success = Common.mainHandler.post(runnable);

    if (!success) {
      throw new IllegalStateException("Failed to post runnable");
    }
  }

  public static void runOnUIThreadDelayed(final Runnable runnable, final long delayMillis) {
    require(runnable != null, "runnable == null");

    final boolean success = Common.mainHandler.postDelayed(runnable, delayMillis);

    if (!success) {
      throw new IllegalStateException("Failed to post runnable");
    }
  }

  public static UnknownHostException unknownHostCause(final Throwable error) {
    Throwable cause = error;

    // Walks the cause chain starting at the error itself and returns the first
    // UnknownHostException found, or null if there is none.
    while (cause != null) {
      if (cause instanceof UnknownHostException) {
        return (UnknownHostException) cause;
      }

      cause = cause.getCause();
    }

    return null;
  }
}
