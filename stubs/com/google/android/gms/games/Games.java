package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Play Games (a sign-in and games service is not rebuilt here): the achievements of this
 * install are kept in memory, id to state; revealAchievement adds one. getPlayersClient gives the players of an account.
 */
public final class Games
{
    public static final Api API = new Api();
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    static final Map<String, Integer> s_achievements = new LinkedHashMap<String, Integer>();

    /** Makes an achievement known to the stand-in, locked. */
    public static void revealAchievement(String id)
    {
        s_achievements.put(id, Achievement.STATE_REVEALED);
    }

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account)
    {
        return new PlayersClient(account);
    }

    /**
     * Every method here ignores its client, so it works before connect; Play Services fails these
     * calls on a client that is not connected.
     */
    public static final Achievements Achievements = new Achievements() {
        public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id)
        {
            final int code = s_achievements.containsKey(id) ? 0 : 3001;
            if (code == 0)
                s_achievements.put(id, Achievement.STATE_UNLOCKED);
            return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult() {
                public Status getStatus() { return new Status(code); }
            });
        }

        public Intent getAchievementsIntent(GoogleApiClient client)
        {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }

        public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload)
        {
            final List<Achievement> list = new ArrayList<Achievement>();
            for (final Map.Entry<String, Integer> e : s_achievements.entrySet())
            {
                final int state = e.getValue();
                list.add(new Achievement() {
                    public String getAchievementId() { return e.getKey(); }
                    public int getState() { return state; }
                });
            }
            return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
                public Status getStatus() { return new Status(0); }
                public AchievementBuffer getAchievements() { return new AchievementBuffer(list); }
            });
        }
    };
}
