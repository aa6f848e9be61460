package com.ea.nimble.friends;

/**
 * What a friends refresh is to return; its subclasses name it.
 */
public abstract class NimbleFriendsRefreshScope
{
}
