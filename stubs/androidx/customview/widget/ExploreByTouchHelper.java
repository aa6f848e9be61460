package androidx.customview.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AndroidX customview's ExploreByTouchHelper (an AAR that Maven Central does not serve): the members
 * this app calls, over android.view.accessibility. Set as a view's accessibility delegate, it shows the subclass's
 * virtual children to accessibility services through an AccessibilityNodeProvider (View.NO_ID is the host view
 * itself), turns hover events into hover enter/exit events of the child under the pointer while touch exploration
 * is on, and keeps which child holds accessibility focus.
 */
public abstract class ExploreByTouchHelper extends View.AccessibilityDelegate
{
    private static final int HOST = View.NO_ID;

    private final View mHost;
    private final AccessibilityManager mManager;
    /**
     * "None hovered or focused" is stored as HOST, so getAccessibilityFocusedVirtualViewId then
     * gives View.NO_ID; the library keeps a separate Integer.MIN_VALUE marker for that.
     */
    private int mHoveredId = HOST;
    private int mFocusedId = HOST;

    private final AccessibilityNodeProvider mProvider = new AccessibilityNodeProvider() {
        @Override
        public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId)
        {
            return createNode(virtualViewId);
        }

        @Override
        public boolean performAction(int virtualViewId, int action, Bundle arguments)
        {
            return performActionFor(virtualViewId, action, arguments);
        }
    };

    public ExploreByTouchHelper(View host)
    {
        mHost = host;
        mManager = (AccessibilityManager) host.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    protected abstract int getVirtualViewAt(float x, float y);

    protected abstract void getVisibleVirtualViews(List<Integer> virtualViewIds);

    protected abstract boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle arguments);

    protected abstract void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeInfoCompat node);

    @Override
    public AccessibilityNodeProvider getAccessibilityNodeProvider(View host)
    {
        return mProvider;
    }

    public final int getAccessibilityFocusedVirtualViewId()
    {
        return mFocusedId;
    }

    public final boolean dispatchHoverEvent(MotionEvent event)
    {
        if (!mManager.isEnabled() || !mManager.isTouchExplorationEnabled())
            return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_HOVER_ENTER:
            case MotionEvent.ACTION_HOVER_MOVE:
                int id = getVirtualViewAt(event.getX(), event.getY());
                setHovered(id);
                // Returns false when the pointer is over the host itself; the library returns true
                // for any hit, the host included.
                return id != HOST;
            case MotionEvent.ACTION_HOVER_EXIT:
                boolean wasHovered = mHoveredId != HOST;
                setHovered(HOST);
                return wasHovered;
        }
        return false;
    }

    private void setHovered(int id)
    {
        if (id == mHoveredId)
            return;
        int previous = mHoveredId;
        mHoveredId = id;
        sendEventForVirtualView(id, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
        sendEventForVirtualView(previous, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT);
    }

    @SuppressWarnings("deprecation")
    public final boolean sendEventForVirtualView(int virtualViewId, int eventType)
    {
        ViewParent parent = mHost.getParent();
        // Events for HOST are dropped here; the library sends them as events of the host view.
        if (virtualViewId == HOST || !mManager.isEnabled() || parent == null)
            return false;
        AccessibilityNodeInfo node = createNode(virtualViewId);
        AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
        if (node.getText() != null)
            event.getText().add(node.getText());
        event.setContentDescription(node.getContentDescription());
        event.setClassName(node.getClassName());
        event.setPackageName(node.getPackageName());
        event.setSource(mHost, virtualViewId);
        return parent.requestSendAccessibilityEvent(mHost, event);
    }

    @SuppressWarnings("deprecation")
    private AccessibilityNodeInfo createNode(int virtualViewId)
    {
        if (virtualViewId == HOST) {
            AccessibilityNodeInfo host = AccessibilityNodeInfo.obtain(mHost);
            mHost.onInitializeAccessibilityNodeInfo(host);
            List<Integer> children = new ArrayList<Integer>();
            getVisibleVirtualViews(children);
            for (int child : children)
                host.addChild(mHost, child);
            return host;
        }
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setEnabled(true);
        node.setVisibleToUser(true);
        node.setSource(mHost, virtualViewId);
        node.setParent(mHost);
        boolean focused = virtualViewId == mFocusedId;
        node.setAccessibilityFocused(focused);
        node.addAction(focused ? AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS
                : AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS);
        // Nothing checks what the subclass set, and every child is marked visible. The library
        // throws when text or parent bounds are missing, and derives visibility from bounds.
        onPopulateNodeForVirtualView(virtualViewId, AccessibilityNodeInfoCompat.wrap(node));
        return node;
    }

    private boolean performActionFor(int virtualViewId, int action, Bundle arguments)
    {
        if (virtualViewId == HOST)
            return mHost.performAccessibilityAction(action, arguments);
        // Only accessibility focus is handled here; the library also takes the keyboard focus
        // actions.
        switch (action) {
            case AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS:
                if (mFocusedId == virtualViewId)
                    return false;
                int previous = mFocusedId;
                mFocusedId = virtualViewId;
                sendEventForVirtualView(previous, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                return true;
            case AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS:
                if (mFocusedId != virtualViewId)
                    return false;
                mFocusedId = HOST;
                sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                return true;
        }
        return onPerformActionForVirtualView(virtualViewId, action, arguments);
    }
}
