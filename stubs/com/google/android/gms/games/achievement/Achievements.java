package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/** Stand-in for Play Games' Achievements API. */
public interface Achievements
{
    interface UpdateAchievementResult extends Result
    {
    }

    interface LoadAchievementsResult extends Result
    {
        AchievementBuffer getAchievements();
    }

    /**
     * Lacks Play Games' unlock, increment, reveal and setSteps calls; only these three exist.
     */
    PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id);

    Intent getAchievementsIntent(GoogleApiClient client);

    PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload);
}
