package androidx.core.view.accessibility;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Stand-in for AndroidX core's AccessibilityNodeInfoCompat (an AAR that Maven Central does not serve): the members
 * this app calls, over the android.view.accessibility.AccessibilityNodeInfo it wraps.
 */
public class AccessibilityNodeInfoCompat
{
    public static final int ACTION_CLICK = AccessibilityNodeInfo.ACTION_CLICK;

    private final AccessibilityNodeInfo info;

    private AccessibilityNodeInfoCompat(AccessibilityNodeInfo info)
    {
        this.info = info;
    }

    /**
     * Only these setters are forwarded; the library's wrapper has many more members, unwrap among
     * them.
     */
    public static AccessibilityNodeInfoCompat wrap(AccessibilityNodeInfo info) { return new AccessibilityNodeInfoCompat(info); }

    public void setPackageName(CharSequence name) { info.setPackageName(name); }
    public void setClassName(CharSequence name) { info.setClassName(name); }
    public void setText(CharSequence text) { info.setText(text); }
    public void setContentDescription(CharSequence description) { info.setContentDescription(description); }
    public void setBoundsInScreen(Rect bounds) { info.setBoundsInScreen(bounds); }
    @SuppressWarnings("deprecation")
    public void setBoundsInParent(Rect bounds) { info.setBoundsInParent(bounds); }
}
