/*
 * Estimates the physical size of the device's default display in inches from its pixel counts and
 * dpi, and calls the device a tablet when the diagonal is at least 6.9 inches. Display metrics
 * come through a small getter interface with two implementations. The shared static getter always
 * uses the API 17 one, which reads the full real metrics through DisplayManager, while the API1
 * helpers read through WindowManager.
 */
package csdk.gluads.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PointF;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DeviceUtil {

    /**
     * Lets the metric source be swapped without changing the size and tablet calculations that
     * consume it.
     */
    private interface IDefaultDisplayMetricsGetter {
        public DisplayMetrics defaultDisplayMetrics(Context context);
    }

    private static class API1_DefaultDisplayMetricsGetter implements IDefaultDisplayMetricsGetter {
        @Override
        public DisplayMetrics defaultDisplayMetrics(Context context) {
            // Display.getMetrics can report a size that leaves out system decoration areas, so
            // results can differ from the API 17 path.
            return API1.realDisplayMetrics(API1.defaultDisplay(context));
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static class API17_DefaultDisplayMetricsGetter implements IDefaultDisplayMetricsGetter {
        @Override
        public DisplayMetrics defaultDisplayMetrics(Context context) {
            return API17.realDisplayMetrics(API17.defaultDisplay(context));
        }
    }

    private static IDefaultDisplayMetricsGetter defaultDisplayMetricsGetter() {
        // No platform version check is made here; the API 17 getter is always chosen.
        return new API17_DefaultDisplayMetricsGetter();
    }

    /**
     * Built once at class initialization and shared by every call.
     */
    private static final IDefaultDisplayMetricsGetter sDMGetter = defaultDisplayMetricsGetter();

    public static PointF defaultDisplayPhysicalSizeInInches(Context context) {
        DisplayMetrics displayMetrics = sDMGetter.defaultDisplayMetrics(context);
        return physicalSizeInInches(displayMetrics);
    }

    public static boolean isTablet(float physicalWidthInches, float physicalHeightInches) {
        // Example: 2.5 x 5.5 inches gives sqrt(36.5), about 6.04, so a phone; 4 x 6 gives
        // sqrt(52), about 7.21, so a tablet.
        double diagonalInches = Math.sqrt(
                physicalWidthInches * physicalWidthInches + physicalHeightInches * physicalHeightInches);
        return diagonalInches >= 6.9;
    }

    public static boolean isTablet(Context context) {
        PointF physicalSizeInches = defaultDisplayPhysicalSizeInInches(context);
        return isTablet(physicalSizeInches.x, physicalSizeInches.y);
    }

    public static PointF physicalSizeInInches(DisplayMetrics displayMetrics) {
        // An int divided by a float dpi gives a float: 1080 px at 420 dpi is about 2.57 inches.
        // Separate x and y dpi allow for non-square pixels.
        float x = displayMetrics.widthPixels  / displayMetrics.xdpi;
        float y = displayMetrics.heightPixels / displayMetrics.ydpi;
        return new PointF(x, y);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static class API17 {

        public static Display defaultDisplay(Context context) {
            DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            return manager.getDisplay(Display.DEFAULT_DISPLAY);
        }

        public static DisplayMetrics realDisplayMetrics(Display display) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // getRealMetrics fills in the full size of the display.
            display.getRealMetrics(displayMetrics);
            return displayMetrics;
        }

    }

    public static class API1 {

        public static Display defaultDisplay(Context context) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            return windowManager.getDefaultDisplay();
        }

        public static DisplayMetrics realDisplayMetrics(Display display) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            return displayMetrics;
        }
    }

}
