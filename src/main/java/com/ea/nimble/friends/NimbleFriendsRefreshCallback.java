/*
 * One-method listener that receives the list, the requested scope and the result together.
 */
package com.ea.nimble.friends;

/**
 * Hears the result of a friends refresh.
 */
public interface NimbleFriendsRefreshCallback
{
    void onCallback(NimbleFriendsList list, NimbleFriendsRefreshScope scope, NimbleFriendsRefreshResult result);
}
