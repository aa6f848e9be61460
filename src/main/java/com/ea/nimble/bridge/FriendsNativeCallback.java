/*
 * Adapts three friends-service callback interfaces to a single numeric id. Every callback method
 * forwards the id and its arguments unchanged to BaseNativeCallback.sendNativeCallback. When the
 * garbage collector finalizes the object, the id goes to BaseNativeCallback.nativeFinalize, so the
 * id's lifetime follows this Java object's.
 */
package com.ea.nimble.bridge;

import com.ea.nimble.friends.INimbleOriginFriendsService;
import com.ea.nimble.friends.NimbleFriendsList;
import com.ea.nimble.friends.NimbleFriendsRefreshCallback;
import com.ea.nimble.friends.NimbleFriendsRefreshResult;
import com.ea.nimble.friends.NimbleFriendsRefreshScope;
import com.ea.nimble.friends.NimbleUser;

import java.util.ArrayList;

public class FriendsNativeCallback implements
        NimbleFriendsRefreshCallback,
        INimbleOriginFriendsService.NimbleUserSearchCallback,
        INimbleOriginFriendsService.NimbleFriendInvitationCallback
{
    /**
     * Fixed at construction; it identifies this object in every forwarded call and in finalize.
     */
    private int m_id;
    public FriendsNativeCallback(int id) {
        m_id = id;
    }

    /**
     * Runs at an unpredictable time after the object becomes unreachable, and may never run.
     */
    @Override
    public void finalize()
    {
        BaseNativeCallback.nativeFinalize(m_id);
    }

    /**
     * The three onCallback overloads differ only in parameter types, so each sends a different
     * argument list with the id.
     */
    @Override
    public void onCallback(NimbleFriendsList list, NimbleFriendsRefreshScope scope, NimbleFriendsRefreshResult result) {
        BaseNativeCallback.sendNativeCallback(m_id, list, scope, result);
    }

    @Override
    public void onCallback(ArrayList<NimbleUser> users, com.ea.nimble.Error error) {
        BaseNativeCallback.sendNativeCallback(m_id, users, error);
    }

    @Override
    public void onCallback(boolean success, com.ea.nimble.Error error) {
        BaseNativeCallback.sendNativeCallback(m_id, success, error);
    }
}
