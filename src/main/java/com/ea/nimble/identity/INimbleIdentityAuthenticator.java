/*
 * Callback contracts for an authenticator's requests. Each one passes back the authenticator it
 * came from along with an Error, so one listener can serve several authenticators.
 */
package com.ea.nimble.identity;

import org.json.JSONObject;

/**
 * An identity authenticator, and the answers of its requests.
 */
public interface INimbleIdentityAuthenticator
{
    interface NimbleIdentityAuthenticatorCallback
    {
        void onCallback(INimbleIdentityAuthenticator authenticator, com.ea.nimble.Error error);
    }

    interface NimbleIdentityServerAuthCodeCallback
    {
        void onCallback(INimbleIdentityAuthenticator authenticator, String userId, String authCode, String clientId, com.ea.nimble.Error error);
    }

    interface NimbleIdentityFriendsIdentityInfoCallback
    {
        void onCallback(INimbleIdentityAuthenticator authenticator, JSONObject identityInfo, com.ea.nimble.Error error);
    }

    interface NimbleAuthenticatorAccessTokenCallback
    {
        /**
         * Named AccessTokenCallback, unlike the onCallback of the others, so implementations must
         * use that name.
         */
        void AccessTokenCallback(INimbleIdentityAuthenticator authenticator, String accessToken, String tokenType, com.ea.nimble.Error error);
    }
}
