/*
 * Plain holder whose fields are protected, so only subclasses and classes of this package can fill
 * them. playedCurrentGame is the one field with a public setter.
 */
package com.ea.nimble.friends;

import java.util.Date;

/**
 * A user as a friends service knows them.
 */
public class NimbleUser
{
    /** Whether the user has played the current game. */
    public enum PlayedCurrentGameFlag
    {
        PLAYED,
        NOT_PLAYED
    }

    protected String authenticatorId;
    protected String userId;
    protected String displayName;
    protected String imageUrl;
    protected Date refreshTimestamp;
    protected PlayedCurrentGameFlag playedCurrentGame;

    public void setPlayedCurrentGame(PlayedCurrentGameFlag playedCurrentGame)
    {
        this.playedCurrentGame = playedCurrentGame;
    }
}
