package com.ea.nimble.friends;

import java.util.Date;

import org.json.JSONObject;

/**
 * NimbleFacebookUser is a NimbleUser built from Facebook user data.
 */
class NimbleFacebookUser extends NimbleUser {
    /**
     * Constructor which takes a user info JSONObject and extracts id, name and
     * picture url from it.
     * 
     * Users are marked as having played the current game.
     * 
     * @param userInfo
     *            Facebook user data with "id", "name" and "picture" fields
     */
    NimbleFacebookUser(JSONObject userInfo) {
        this.authenticatorId = "facebook";
        this.userId = userInfo.optString("id");
        this.displayName = userInfo.optString("name");
        // userInfo must contain picture.data, or the chained lookup throws NullPointerException. A
        // missing id or name yields an empty string.
        final JSONObject pictureData = userInfo.optJSONObject("picture");
        this.imageUrl = pictureData.optJSONObject("data").optString("url");
        // Marks the user as refreshed at construction time.
        this.refreshTimestamp = new Date();
        this.setPlayedCurrentGame(PlayedCurrentGameFlag.PLAYED);
    }

}
