package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.SignInActivity;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Play Services' GoogleSignInApi (a sign-in service is not rebuilt here): reads the result the
 * stand-in's sign-in screen (SignInActivity) gives back.
 */
public class GoogleSignInApi
{
    /** Null without result data; else the account that signed in, or status 12501 (cancelled) if none did. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data)
    {
        if (data == null)
            return null;
        String email = data.getStringExtra(SignInActivity.EXTRA_ACCOUNT);
        if (email == null)
            return new GoogleSignInResult(null, new Status(12501));
        GoogleSignInAccount account = GoogleSignInClient.signedIn(email, data.getStringArrayExtra(GoogleSignInClient.EXTRA_SCOPES),
                data.getStringExtra(GoogleSignInClient.EXTRA_SERVER_CLIENT_ID));
        return new GoogleSignInResult(account, new Status(0));
    }
}
