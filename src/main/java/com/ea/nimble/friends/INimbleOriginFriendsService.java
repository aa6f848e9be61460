/*
 * Two callback contracts that each answer with a result and an Error; a search yields a list of
 * NimbleUser objects.
 */
package com.ea.nimble.friends;

import java.util.ArrayList;

/**
 * The friends service's answers: a user search and a friend invitation.
 */
public interface INimbleOriginFriendsService
{
    interface NimbleUserSearchCallback
    {
        void onCallback(ArrayList<NimbleUser> users, com.ea.nimble.Error error);
    }

    interface NimbleFriendInvitationCallback
    {
        void onCallback(boolean success, com.ea.nimble.Error error);
    }
}
