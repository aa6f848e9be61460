package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;

import java.util.LinkedHashSet;
import java.util.Set;

/** Stand-in for Play Services' GoogleSignInOptions: the scopes a sign-in asks for, and the server client id of an auth code. */
public class GoogleSignInOptions
{
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new Builder().requestScopes(Games.SCOPE_GAMES).build();

    final Set<String> scopes;
    final String serverClientId;

    private GoogleSignInOptions(Set<String> scopes, String serverClientId)
    {
        this.scopes = scopes;
        this.serverClientId = serverClientId;
    }

    public Scope[] getScopeArray()
    {
        Scope[] array = new Scope[scopes.size()];
        int i = 0;
        for (String scope : scopes)
            array[i++] = new Scope(scope);
        return array;
    }

    public static final class Builder
    {
        private final Set<String> scopes = new LinkedHashSet<String>();
        private String serverClientId;

        /**
         * Private in this stub, so a Builder can only start from existing options, unlike Play
         * Services, whose no-argument Builder is public.
         */
        private Builder()
        {
        }

        public Builder(GoogleSignInOptions options)
        {
            scopes.addAll(options.scopes);
            serverClientId = options.serverClientId;
        }

        public Builder requestScopes(Scope scope)
        {
            scopes.add(scope.toString());
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId)
        {
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build()
        {
            return new GoogleSignInOptions(new LinkedHashSet<String>(scopes), serverClientId);
        }
    }
}
