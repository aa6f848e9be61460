/*
 * Implements four authenticator callback interfaces on one object tied to a numeric id. Each
 * callback forwards the id and all its arguments, in order, to
 * BaseNativeCallback.sendNativeCallback. Finalization releases the id through nativeFinalize.
 */
package com.ea.nimble.bridge;

import com.ea.nimble.identity.INimbleIdentityAuthenticator;

import org.json.JSONObject;

public class IdentityNativeCallback implements
        INimbleIdentityAuthenticator.NimbleIdentityAuthenticatorCallback,
        INimbleIdentityAuthenticator.NimbleIdentityServerAuthCodeCallback,
        INimbleIdentityAuthenticator.NimbleIdentityFriendsIdentityInfoCallback,
        INimbleIdentityAuthenticator.NimbleAuthenticatorAccessTokenCallback
{
    /**
     * One id serves all four callback kinds, so a single instance can be handed out for any of
     * them.
     */
    private int m_id;
    public IdentityNativeCallback(int id) {
        m_id = id;
    }

    @Override
    public void finalize()
    {
        BaseNativeCallback.nativeFinalize(m_id);
    }

    @Override
    public void AccessTokenCallback(INimbleIdentityAuthenticator authenticator, String accessToken, String tokenType, com.ea.nimble.Error error) {
        BaseNativeCallback.sendNativeCallback(m_id, authenticator, accessToken, tokenType, error);
    }

    /**
     * Overloads are chosen by parameter types. After the id, this one sends two values, the
     * auth-code one five, the identity-info one three and the access-token one four.
     */
    @Override
    public void onCallback(INimbleIdentityAuthenticator authenticator, com.ea.nimble.Error error) {
        BaseNativeCallback.sendNativeCallback(m_id, authenticator, error);
    }

    @Override
    public void onCallback(INimbleIdentityAuthenticator authenticator, String userId, String authCode, String clientId, com.ea.nimble.Error error) {
        BaseNativeCallback.sendNativeCallback(m_id, authenticator, userId, authCode, clientId, error);
    }

    @Override
    public void onCallback(INimbleIdentityAuthenticator authenticator, JSONObject identityInfo, com.ea.nimble.Error error) {
        BaseNativeCallback.sendNativeCallback(m_id, authenticator, identityInfo, error);
    }
}
