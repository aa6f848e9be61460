package com.google.android.gms.games;

import android.net.Uri;

/** Stand-in for Play Games' Player: the signed-in account's player. */
public interface Player
{
    String getPlayerId();

    String getDisplayName();

    Uri getIconImageUri();

    String getTitle();
}
