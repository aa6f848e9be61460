/*
 * Holds one accessibility node's screen rectangle, its description, and an id drawn from a
 * class-wide counter.
 */
package com.ea.ironmonkey;

import android.graphics.Rect;
import android.view.View;

public class OsirisAccessibilityInfo 
{
	private static final String TAG = "osiris-android";
	
	public OsirisAccessibilityInfo(View parent)
	{
		m_NodeId = s_NodeCount++; 
		// View.NO_ID is -1. After the counter overflows through negative values, the id equal to
		// it is skipped.
		if (m_NodeId == View.NO_ID) // Check for wrap-around
		{
			m_NodeId = s_NodeCount++;
		}
	
		m_Frame = new Rect();
	}
	
	public void UpdateContentDesc(String contentDesc)
	{
		m_ContentDesc = contentDesc; 
	}
	
	public void UpdateFrame(int left, int top, int width, int height)
	{
		// Converts a size into edges. For example, (10, 20, 100, 50) becomes left 10, top 20,
		// right 110, bottom 70.
		m_Frame.set(left, top, (left + width), (top + height));
	}
	
	/**
	 * Returns the internal Rect itself, so callers see later UpdateFrame changes.
	 */
	public Rect GetFrame()
	{
		return m_Frame;
	}
	
	public String GetContentDesc()
	{
		return m_ContentDesc;
	}
	
	public int GetNodeID()
	{
		return m_NodeId;
	}
	
	protected Rect m_Frame;
	protected String m_ContentDesc;
	
	protected int m_NodeId;
	protected static int s_NodeCount = 0;
}
