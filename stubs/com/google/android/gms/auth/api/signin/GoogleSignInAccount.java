package com.google.android.gms.auth.api.signin;

import java.util.Arrays;
import java.util.List;

/** Stand-in for Play Services' GoogleSignInAccount: the signed-in account, its granted scopes and its auth code. */
public class GoogleSignInAccount
{
    private final String email;
    final List<String> grantedScopes;
    private final String serverAuthCode;

    GoogleSignInAccount(String email, String[] grantedScopes, String serverAuthCode)
    {
        this.email = email;
        this.grantedScopes = Arrays.asList(grantedScopes);
        this.serverAuthCode = serverAuthCode;
    }

    public String getEmail()
    {
        return email;
    }

    /** A one-time code for the server client id the sign-in asked for, or null if it asked for none. */
    public String getServerAuthCode()
    {
        return serverAuthCode;
    }
}
