package com.ea.nimble.friends;

/**
 * Adds paging details to a refresh result. There are no setters here, so these fields stay false
 * and 0 unless a subclass or package code assigns them.
 */
public class NimbleFriendsRangeRefreshResult extends NimbleFriendsRefreshResult {
	
	/**
     * This property stores the fact that the end of the whole list has been reached
     */
	protected boolean m_friendListEndInRefresh;
        /**
         *  This property stores the requested offset 
         */
	protected int m_startIndex;
	
	/**
     * This property stores the requested limit for this request 
     */
	protected int m_size;
	
	/**
     * This property stores the total size of the list.
     */
	protected int m_totalFriendCount;

	/**
	 * Returns a total friend count currently known.
	 * 
	 * @return total friend count
	 */
	public int getTotalFriendCount() {
		return m_totalFriendCount;
	}
	
	/**
	 * Provides information on if end of friend list is in refresh
	 * 
	 * @return true if end of friend list is in refresh
	 */
	public boolean isFriendListEndInRefresh() {
		return m_friendListEndInRefresh;
	}
	
	/**
	 * Provides information on friend list offset of this refresh
	 * 
	 * @return offset of this refresh
	 */
	public int getRefreshStartIndex() {
		return m_startIndex;
	}
	
	/**
	 * Provides information on friend list size of this refresh
	 * 
	 * @return requested size for this refresh
	 */
	public int getRefreshSize() {
		return m_size;
	}

}
