package com.ea.nimble.friends;

import java.util.ArrayList;

/**
 * This class is used to tell the refresh operation to return information about the provided identities.
 * This is a subclass of NimbleFriendsRefreshScope.
 * 
 *
 */
public class NimbleFriendsRefreshIdentityInfo extends NimbleFriendsRefreshScope{
	/** userIds - List of user ids */
	private ArrayList<String> userIds;

	/**
	 * Creates a NimbleFriendsRefreshIdentityInfo instance.
	 * 
	 * @param userIds
	 *            user ids used in the request
	 */
	public NimbleFriendsRefreshIdentityInfo(ArrayList<String> userIds) {
		// The list is stored by reference, so later changes to the caller's list change this
		// request. The getter returns the same list.
		this.userIds = userIds;
	}

	/**
	 * This method returns the targeted user ids
	 * 
	 * @return the user ids
	 */
	public ArrayList<String> getTargetedFriendIds() {
		return this.userIds;
	}
}
