package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Play Games sign-in screen (a sign-in service is not rebuilt here): the user signs in with the
 * stand-in's player account, and the screen answers RESULT_OK, giving back its request with the account.
 */
public class SignInActivity extends Activity
{
    public static final String EXTRA_ACCOUNT = "account";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        GoogleApiClient.s_account = GoogleApiClient.PLAYER_ACCOUNT;
        setResult(RESULT_OK, new Intent(getIntent()).putExtra(EXTRA_ACCOUNT, GoogleApiClient.PLAYER_ACCOUNT));
        finish();
    }
}
