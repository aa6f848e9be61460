package csdk.glucentralservices.util;

import android.os.Handler;
import android.os.Looper;

public class Common {
  private static Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Never returns. The return type lets callers write "throw Common.propagate(e)" so the compiler
   * sees the path end. Only checked throwables are wrapped.
   */
  public static RuntimeException propagate(final Throwable t) {
    if (t instanceof Error) {
      throw (Error) t;
    } else if (t instanceof RuntimeException) {
      throw (RuntimeException) t;
    } else {
      throw new RuntimeException(t);
    }
  }

  public static void require(boolean value, String message) {
    if (!value) {
      throw message != null ? new IllegalArgumentException(message) : new IllegalArgumentException();
    }
  }

  public static void runOnUIThread(final Runnable runnable) {
    require(runnable != null, "runnable == null");

    // post returns false when the main looper is exiting, and that is raised as
    // IllegalStateException.
    final boolean success = Common.mainHandler.post(runnable);

    if (!success) {
      throw new IllegalStateException("Failed to post runnable");
    }
  }
}
