/*
 * Device probes: the core count from the runtime, the screen size from the WindowManager, and GPU
 * strings read through EGL14 and GLES20. getGlesData keeps its single attempt in static fields
 * under the class lock, and runs the EGL work on a helper thread that it waits for. readGlesData
 * creates a config, a pbuffer surface and a context, reads the strings, and then tears down what
 * it created.
 */
package csdk.glucentralservices.devicetiers;

import android.content.Context;
import android.graphics.Point;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.WindowManager;

public class DeviceUtil {
  /** GL strings of the device's GPU. */
  public static class GlesData {
    /** "ETC2" when the GPU takes ETC2 textures (OpenGL ES 3 or the ETC2 extension), else "". */
    public String supportedTextureFormat;
    public String gpuRenderer;
    public String gpuVendor;
  }

  /**
   * Written by the helper thread and read by callers after join.
   */
  private static volatile GlesData sGlesData;
  /**
   * Set before the attempt, so a failed or interrupted read is never retried and later calls
   * return whatever sGlesData holds.
   */
  private static boolean sGlesRead;

  public static int getCpuCount() {
    // Counts the processors available to the VM at this moment, which can be fewer than the
    // device's cores.
    return Runtime.getRuntime().availableProcessors();
  }

  /**
   * Read once from a 1x1 offscreen OpenGL ES 2 context; null when the platform gives no such
   * context or no GL strings. The context lives on a thread of its own, so a context the caller's
   * thread may have (the game's) is left as it is.
   */
  public static synchronized GlesData getGlesData() {
    // The class lock makes concurrent first callers wait for one read instead of starting several
    // threads.
    if (!sGlesRead) {
      sGlesRead = true;
      Thread reader = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            sGlesData = readGlesData();
          } catch (Throwable e) {
            sGlesData = null;
          }
        }
      }, "GluCentralServices-GlesData");
      reader.start();
      try {
        // Blocks the caller until the helper finishes. If the wait is interrupted, the interrupt
        // flag is restored and null may be returned while the helper keeps running and may fill
        // sGlesData later.
        reader.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    return sGlesData;
  }

  private static GlesData readGlesData() {
    EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
    // eglInitialize writes the major version into index 0 and the minor version into index 1.
    int[] version = new int[2];
    // Either failure returns null before the try, so the cleanup in finally is not reached;
    // nothing has been created yet.
    if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
      return null;
    }
    // Both start as the NO values, so finally destroys only what was actually created.
    EGLSurface surface = EGL14.EGL_NO_SURFACE;
    EGLContext context = EGL14.EGL_NO_CONTEXT;
    try {
      // Asks for a config that can render OpenGL ES 2 into a pbuffer, which needs no window.
      int[] configAttributes = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
          EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
      EGLConfig[] configs = new EGLConfig[1];
      int[] count = new int[1];
      // Only one config is requested; a count of 0 means no config matched.
      if (!EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, count, 0)
          || count[0] == 0) {
        return null;
      }
      // A 1x1 pbuffer is enough to make the context current, since nothing is drawn.
      surface = EGL14.eglCreatePbufferSurface(display, configs[0],
          new int[] {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
      // Client version 2 matches the ES2 renderable bit requested above.
      context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
          new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
      if (context == EGL14.EGL_NO_CONTEXT
          || !EGL14.eglMakeCurrent(display, surface, surface, context)) {
        return null;
      }
      // These strings come from the context made current just above.
      String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
      String vendor = GLES20.glGetString(GLES20.GL_VENDOR);
      String glVersion = GLES20.glGetString(GLES20.GL_VERSION);
      String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
      if (renderer == null || vendor == null) {
        return null;
      }
      GlesData data = new GlesData();
      data.gpuRenderer = renderer;
      data.gpuVendor = vendor;
      // For example, "OpenGL ES 3.2 ..." matches the version pattern, while "OpenGL ES 2.0" needs
      // an extension name containing ETC2.
      boolean etc2 = (glVersion != null && glVersion.matches("OpenGL ES [3-9].*"))
          || (extensions != null && extensions.contains("ETC2"));
      data.supportedTextureFormat = etc2 ? "ETC2" : "";
      return data;
    } finally {
      // Unbinding first lets the destroy calls take effect at once rather than being deferred
      // while the context is still current; this runs on every path that entered the try.
      EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
      if (context != EGL14.EGL_NO_CONTEXT) {
        EGL14.eglDestroyContext(display, context);
      }
      if (surface != EGL14.EGL_NO_SURFACE) {
        EGL14.eglDestroySurface(display, surface);
      }
      // The display is left initialized: terminating it would end the game's contexts too.
    }
  }

  /** Full size of the default display in pixels, system bars included. */
  public static Point getScreenSize(Context context) {
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Point size = new Point();
    // getRealSize fills the Point in place, with x as the width and y as the height in the current
    // orientation.
    windowManager.getDefaultDisplay().getRealSize(size);
    return size;
  }
}
