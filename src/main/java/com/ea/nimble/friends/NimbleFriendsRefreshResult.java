package com.ea.nimble.friends;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides output information on the refresh operations.
 * 
 *
 */
public class NimbleFriendsRefreshResult {
	
	/**
	  * If non-null, this means an error occurred during refresh
	  */
	protected com.ea.nimble.Error m_error;
	
	/**
	 * This is the list of NimbleUser's that have been updated.
	 */
	protected ArrayList<NimbleUser> m_userList;

	/**
	 * Whether the refresh succeeded.
	 */
	protected boolean m_success;
	
	/**
	 * Construtor for the NimbleFriendsRefreshResult class
	 */
	public NimbleFriendsRefreshResult() {
		// The list starts empty and is never null, so callers can iterate it without checks.
		// m_success stays false unless set.
		m_userList = new ArrayList<NimbleUser>();
	}
	
	/**
	 * Returns success flag
	 * 
	 * @return true if the refresh call is successful
	 */
	public boolean isSuccess() {
		return m_success;
	}
	
	/**
	 * Returns an instance of NimbleError if any error occured
	 * 
	 * @return error, null if there have been no error
	 */
	public com.ea.nimble.Error getError() {
		return this.m_error;
	}
	
	/**
	 * Returns update friends as a NimbleUser list
	 * 
	 * @return the updated friends
	 */
	public List<NimbleUser> getUpdatedFriends() {
		// Returns the internal list itself, so changes made by the caller affect this result.
		return this.m_userList;
	}
}
