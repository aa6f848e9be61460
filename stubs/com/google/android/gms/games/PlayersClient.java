package com.google.android.gms.games;

import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for Play Games' PlayersClient: the player of the account it was made for, its id drawn from the account
 * and its name the account's local part, with no icon or title. Loading fails with SIGN_IN_REQUIRED (4) once that
 * account is no longer signed in on the device.
 */
public class PlayersClient
{
    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account)
    {
        this.account = account;
    }

    public Task<Player> getCurrentPlayer()
    {
        final String email = account.getEmail();
        if (!email.equals(GoogleApiClient.s_account))
            return Tasks.forException(new ApiException(new Status(4)));
        return Tasks.forResult((Player) new Player() {
            public String getPlayerId() { return UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString(); }
            public String getDisplayName() { return email.substring(0, email.indexOf('@')); }
            public Uri getIconImageUri() { return null; }
            public String getTitle() { return null; }
        });
    }
}
