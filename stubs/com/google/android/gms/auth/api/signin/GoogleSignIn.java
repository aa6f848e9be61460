package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.api.Scope;

/** Stand-in for Play Services' GoogleSignIn: the app's last signed-in account and its sign-in clients. */
public final class GoogleSignIn
{
    public static GoogleSignInAccount getLastSignedInAccount(Context context)
    {
        return GoogleSignInClient.s_lastAccount;
    }

    /** True when the account was granted every scope. */
    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes)
    {
        for (Scope scope : scopes)
            if (!account.grantedScopes.contains(scope.toString()))
                return false;
        return true;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options)
    {
        return new GoogleSignInClient(activity, options);
    }
}
