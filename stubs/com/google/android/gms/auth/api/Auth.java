package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

/** Stand-in for Play Services' Auth: the sign-in API that reads the sign-in screen's result. */
public final class Auth
{
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
}
