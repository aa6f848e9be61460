package com.google.android.gms.games.achievement;

/** Stand-in for Play Games' Achievement. */
public interface Achievement
{
    int STATE_UNLOCKED = 0;
    int STATE_REVEALED = 1;

    String getAchievementId();

    int getState();
}
