package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Play Games' AchievementBuffer: a list of achievements. */
public class AchievementBuffer
{
    private final List<Achievement> achievements;

    public AchievementBuffer(List<Achievement> achievements)
    {
        this.achievements = new ArrayList<Achievement>(achievements);
    }

    public int getCount()
    {
        return achievements.size();
    }

    public Achievement get(int index)
    {
        return achievements.get(index);
    }

    /**
     * Does nothing here; Play Services' buffer frees its data on close.
     */
    public void close()
    {
    }
}
