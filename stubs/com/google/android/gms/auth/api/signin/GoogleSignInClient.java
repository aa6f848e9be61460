package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.SignInActivity;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Play Services' GoogleSignInClient (a sign-in service is not rebuilt here). Silent sign-in succeeds
 * once the stand-in's player account has signed in on this device (on the sign-in screen SignInActivity, which
 * getSignInIntent opens), else fails with SIGN_IN_REQUIRED (4). Each sign-in grants the scopes asked for and, when
 * asked, a new random auth code. signOut signs the account out of the device.
 */
public class GoogleSignInClient
{
    static final String EXTRA_SCOPES = "scopes";
    static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    static GoogleSignInAccount s_lastAccount;

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options)
    {
        this.context = context;
        this.options = options;
    }

    static GoogleSignInAccount signedIn(String email, String[] scopes, String serverClientId)
    {
        s_lastAccount = new GoogleSignInAccount(email, scopes, serverClientId == null ? null : UUID.randomUUID().toString());
        return s_lastAccount;
    }

    public Task<GoogleSignInAccount> silentSignIn()
    {
        if (GoogleApiClient.s_account == null)
            return Tasks.forException(new ApiException(new Status(4)));
        // Returns a task that has already finished; in Play Services the silent sign-in task may
        // still be pending and completes once the service answers.
        return Tasks.forResult(signedIn(GoogleApiClient.s_account, options.scopes.toArray(new String[0]), options.serverClientId));
    }

    public Intent getSignInIntent()
    {
        return new Intent(context, SignInActivity.class)
                .putExtra(EXTRA_SCOPES, options.scopes.toArray(new String[0]))
                .putExtra(EXTRA_SERVER_CLIENT_ID, options.serverClientId);
    }

    public Task<Void> signOut()
    {
        GoogleApiClient.s_account = null;
        s_lastAccount = null;
        return Tasks.forResult(null);
    }
}
