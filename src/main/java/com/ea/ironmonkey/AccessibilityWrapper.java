/*
 * Exposes natively drawn UI elements to Android accessibility services as virtual views of one
 * View, through ExploreByTouchHelper. Native code creates an OsirisAccessibilityInfo per element
 * via CreateAccessibilityInfo, keeps its label and frame current through UpdateContentDesc and
 * UpdateFrame, and drops it with RemoveAccessiblityInfoObj. The helper's callbacks look elements
 * up in m_Nodes by node ID: hit testing asks native code for the element at a point, and node
 * population copies that element's description and frame into the accessibility node. The node
 * list is guarded by the wrapper's own lock, and view changes and events are posted to the UI
 * thread.
 */
package com.ea.ironmonkey;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.customview.widget.ExploreByTouchHelper;

import java.util.ArrayList;
import java.util.List;

public class AccessibilityWrapper extends ExploreByTouchHelper {
  private static final String TAG = "osiris-android";

  private final AccessibilityManager m_AccessibilityManager;
  private final View m_View;
  /**
   * Registered elements, read and changed only under this object's lock.
   */
  private final List<OsirisAccessibilityInfo> m_Nodes =
      new ArrayList<OsirisAccessibilityInfo>();
      
  /**
   * Element last hit by getVirtualViewAt, or null; FindInfoByID checks it first, and removal
   * clears it.
   */
  protected OsirisAccessibilityInfo m_LastHoveredChild = null;
  
  /**
   * Native code is told of the wrapper before the first status update, which posts setWillNotDraw
   * for the current touch exploration state.
   */
  public AccessibilityWrapper(View view) {
    super(view);

    android.util.Log.v(TAG, "AccessibilityWrapper::AccessibilityWrapper");
    m_View = view;
    m_AccessibilityManager = (AccessibilityManager) m_View.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);

    OnCreateAccessibilityWrapper();
    OnVoiceOverStatusChanged(IsVoiceOverActive());
  }

  /**
   * The returned element must be passed back for updates and removal; until it is removed, lookups
   * and getVisibleVirtualViews can see it.
   */
  public synchronized OsirisAccessibilityInfo CreateAccessibilityInfo() {
    android.util.Log.v(TAG, "AccessibilityWrapper::CreateAccessibilityInfo");
    final OsirisAccessibilityInfo node = new OsirisAccessibilityInfo(m_View);
    m_Nodes.add(node);
    return node;
  }
  
  protected synchronized OsirisAccessibilityInfo FindInfoByID(int virtualViewId) {
    // Fast path for the element just hovered, under the lock RemoveAccessiblityInfoObj clears it under.
    if ((m_LastHoveredChild != null) && (virtualViewId == m_LastHoveredChild.GetNodeID())) 
    {
      return m_LastHoveredChild;
    }
    
    synchronized(this) {
      final int count = m_Nodes.size();
      for (int ii = 0; ii < count; ++ii) {
        final OsirisAccessibilityInfo entry = m_Nodes.get(ii);
        if (entry.GetNodeID() == virtualViewId) {
          return entry;
        }
      }
    }
    
    // it's not in the list
    return null;
  }

  /**
   * True only when accessibility and touch exploration are both enabled.
   */
  public boolean IsVoiceOverActive() {
    return m_AccessibilityManager.isEnabled() && m_AccessibilityManager.isTouchExplorationEnabled();
  }

  public void OnVoiceOverStatusChanged(final boolean active) {
    final boolean isOff = !active;
    // ensure we're running on the UI thread
    RunOnUiThread(
        new Runnable() {
          @Override
    		public void run() {
    	        m_View.setWillNotDraw(isOff);
    	    }
        });
  }

  /**
   * If the removed element holds accessibility focus, a focus-cleared event for its ID is sent on
   * the UI thread; the ID is copied into viewID because the runnable runs later.
   */
  public boolean RemoveAccessiblityInfoObj(OsirisAccessibilityInfo info) {
    final int viewID;

    synchronized(this) {
      m_Nodes.remove(info);
      if (info == m_LastHoveredChild) {
      	m_LastHoveredChild = null;
      }
    }

 	if (info.GetNodeID() == this.getAccessibilityFocusedVirtualViewId()) {
        viewID = info.GetNodeID();
        RunOnUiThread(
            new Runnable() {
				 @Override
				 public void run() {
				        sendEventForVirtualView(viewID, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
				    }
		});
	}

    return false;
  }

  protected final void RunOnUiThread(Runnable r) {
    GameActivity.GetInstance().runOnUiThread(r);
  }

  public void UpdateContentDesc(OsirisAccessibilityInfo info, String description) {
    android.util.Log.v(TAG, "AccessibilityWrapper::UpdateContentDesc: " + description);

    info.UpdateContentDesc(description);
  }

  public void UpdateFrame(OsirisAccessibilityInfo info, int x, int y, int width, int height) {
    info.UpdateFrame(x, y, width, height);
  }

  /**
   * Coordinates are truncated, so (10.7, 3.2) is tested as (10, 3); with no element there it
   * returns -1.
   */
  @Override
  protected int getVirtualViewAt(float x, float y) {
	OsirisAccessibilityInfo info = GetAccessibilityElementAt((int) x, (int) y);
    m_LastHoveredChild = info;
    if(info != null)
    	return info.GetNodeID();
    else
    	return -1;
  }

  @Override
  protected synchronized void getVisibleVirtualViews(List<Integer> virtualViewIds) {
    final int count = m_Nodes.size();
    for (int ii = 0; ii < count; ++ii) {
      final OsirisAccessibilityInfo entry = m_Nodes.get(ii);
      virtualViewIds.add(entry.GetNodeID());
    }
  }

  /**
   * Only click is handled, by sending a clicked event for that virtual view; every other action
   * reports false.
   */
  @Override
  protected boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle arguments) {
    switch (action) {
      case AccessibilityNodeInfoCompat.ACTION_CLICK: {
        sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_CLICKED);
        return true;
      }
    }

    return false;
  }

  /**
   * A missing element gets "Default label" and the whole view as bounds from 0,0; a found element
   * with a null or empty description gets the same label but keeps its own frame; otherwise its
   * description is used. The same rectangle serves as both screen and parent bounds.
   */
  @Override
  protected void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeInfoCompat node) {
   final OsirisAccessibilityInfo info = FindInfoByID(virtualViewId);

    node.setPackageName(m_View.getContext().getPackageName());
    node.setClassName(info == null ? "OsirisAccessibilityInfo" : info.getClass().getName());
    
    if (info == null)
    {

        android.util.Log.v(TAG, "AccessibilityWrapper::onPopulateNodeForVirtualView: Couldn't find virtualViewId " + virtualViewId);
        
        final String defaultLabel = "Default label";
        node.setText(defaultLabel);
        final Rect frameInScreen = new Rect(0, 0, m_View.getWidth(), m_View.getHeight());
        node.setBoundsInScreen(frameInScreen);
        node.setBoundsInParent(frameInScreen);
    }
    else
    {
        final String contentDescription = info.GetContentDesc();
        final Rect frameInScreen = info.GetFrame();
        
        if(contentDescription == null || contentDescription.isEmpty())
        {

            android.util.Log.v(TAG, "AccessibilityWrapper::onPopulateNodeForVirtualView: the label is empty for virtualViewId " + virtualViewId);
            
            final String defaultLabel = "Default label";
            node.setText(defaultLabel);
            node.setBoundsInScreen(frameInScreen);
            node.setBoundsInParent(frameInScreen);
        }
        else
        {
            node.setContentDescription(contentDescription);
            node.setBoundsInScreen(frameInScreen);
            node.setBoundsInParent(frameInScreen);
        }
    }
  }

  private native OsirisAccessibilityInfo GetAccessibilityElementAt(int x, int y);
  private native int GetRendererFrameID();
  private native void OnCreateAccessibilityWrapper();
}
