package com.ea.nimble.friends;

/**
 * A list of friends, handed to native as it is.
 */
public class NimbleFriendsList
{
}
