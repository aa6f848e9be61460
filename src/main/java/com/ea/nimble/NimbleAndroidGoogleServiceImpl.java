/*
 * Signs the player in to Google Play Games and reports the login state and current player to
 * native code. restore and resume read a persisted auto-login flag and try a silent sign-in. login
 * first tries a silent sign-in and falls back to the interactive sign-in activity, whose result
 * comes back through onActivityResult. Each sign-in outcome is handled by handleSignInResult,
 * which persists the flag and scopes on success, moves the state through updateState and fires and
 * clears the pending login and server-auth-code callbacks. mState, mPlayer, mScopes and both
 * pending callbacks are shared by all of these paths.
 */
package com.ea.nimble;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers itself for activity events so that the result of the interactive sign-in activity
 * reaches onActivityResult.
 */
public class NimbleAndroidGoogleServiceImpl
        extends Component
        implements INimbleAndroidGoogleService, LogSource,
                   IApplicationLifecycle.ActivityEventCallbacks
{
    /**
     * Implemented natively. It is called from sendStateChange, on a worker thread, and at once for
     * the logout step of an account switch.
     */
    private native void notifyStateChange();

    /**
     * autoLogin is set to TRUE after a successful login and set to null by logout; restore and
     * resume try a silent sign-in only when the key exists and holds true.
     */
    private static final String PERSISTENCE_KEY_ENABLE_AUTO_LOGIN = "autoLogin";
    private static final String PERSISTENCE_KEY_LOGIN_SCOPES      = "loginScopes";
    /**
     * Request code passed to startActivityForResult; onActivityResult ignores results that carry
     * any other code.
     */
    private static final int    RC_SIGN_IN = 43214;

    /**
     * Player from the last successful sign-in, or null when logged out. requestUserInfo reads it,
     * and updateState compares its id to detect an account switch.
     */
    private Player                      				   mPlayer          = null;
	/**
	 * Scopes of the current or pending login. They are persisted on success, reloaded by restore,
	 * reused by requestServerAuthCode and compared by login to decide whether a new sign-in is
	 * needed.
	 */
	private ArrayList<String>       					   mScopes          = null;
    /**
     * Each pending callback is fired at most once, by handleSignInResult, and then cleared; a
     * later request replaces it before it fires.
     */
    private INimbleAndroidGoogleService.RequestCallback    mLoginCallback          = null;
    private INimbleAndroidGoogleService.RequestCallback    mServerAuthCodeCallback = null;
    private INimbleAndroidGoogleService.State              mState; // defaults to INITIALIZING

    /**
     * Instances are made only by initialize, which registers one under the same id that
     * getComponentId returns and getComponent looks up.
     */
    private NimbleAndroidGoogleServiceImpl()
    {
        mState = State.INITIALIZING;
    }

    private static void initialize() 
    {
        NimbleAndroidGoogleServiceImpl impl = new NimbleAndroidGoogleServiceImpl();
        Base.registerComponent(impl, "com.ea.nimble.android.google");
    }

    private void sendStateChange() 
    { 
        // The native notification runs later on a worker thread, so listeners read whatever state
        // is current when it runs, which may already differ from the state set here.
        Utility.runOnWorkerThread(() -> {notifyStateChange();});
    }

    /**
     * A failure carries neither an account nor a player, so handleSignInResult takes the
     * logged-out branch and gives any server-auth-code callback a null map.
     */
    private void handleSignInError(com.ea.nimble.Error error)
    {
        this.handleSignInResult(null,null, error);
    }
    
    /**
     * Success needs a non-null player with a valid id. If the player lookup succeeded but the id
     * is empty and no error was passed, an ACCOUNT_LOGIN_FAILED error is built so that callers
     * never get a null map and a null error on a failed login.
     */
    private void handleSignInResult(GoogleSignInAccount acct, Player player, com.ea.nimble.Error error)
    {
        Log.Helper.LOGFUNC(this);
        if (player != null && Utility.validString(player.getPlayerId())) {
            Log.Helper.LOGV(this, "Login successful");
            // Storing the flag and scopes lets restore and resume attempt a silent auto-login on
            // the next launch; synchronize commits the write.
            Persistence persistence = PersistenceService.getPersistenceForNimbleComponent(getComponentId(), Persistence.Storage.DOCUMENT);
            persistence.setValue(PERSISTENCE_KEY_ENABLE_AUTO_LOGIN, Boolean.TRUE);
            persistence.setValue(PERSISTENCE_KEY_LOGIN_SCOPES, mScopes);
            persistence.synchronize();
            
            updateState(State.LOGGED_IN, player);
        }
        else {
            if(error == null) {
                Log.Helper.LOGV(this, "Login succeeded without valid player data");
                error = new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_LOGIN_FAILED, "Login succeeded without valid player data");
            }
            Log.Helper.LOGW(this, "Login Error: " + error.toString());
            updateState(State.LOGGED_OUT, null);
        }

        // Callbacks run after updateState, so a callback that calls getState already sees
        // LOGGED_IN or LOGGED_OUT. The login callback never gets a data map, only the error, which
        // is null on success.
        if (mLoginCallback != null) {
            mLoginCallback.callback(null, error);
            mLoginCallback = null;
        }

        // The map holds serverAuthCode only when an account came back with a code. A sign-in made
        // without a client id yields a null map even on success.
        if(mServerAuthCodeCallback != null) {
            Map<String, Object> mapParam = null;
            String serverAuthCode = null;
            if(acct != null) {
                serverAuthCode = acct.getServerAuthCode();
                if(serverAuthCode != null) {
                    mapParam = new HashMap<String, Object>();
                    mapParam.put("serverAuthCode", serverAuthCode);
                }
            }
            mServerAuthCodeCallback.callback(mapParam, error);
            mServerAuthCodeCallback = null;
        }
    }


    /**
     * Fetches the current Player for the account asynchronously; handleSignInResult is reached
     * from the listener or from the null-check branches. When the player task fails, logout runs
     * first, clearing the persisted keys and mScopes and setting LOGGED_OUT, so the following
     * error path finds the state already LOGGED_OUT and updateState makes no further change.
     */
    private void handleSignInSuccess(final GoogleSignInAccount googleSignInAccount)
    {
        if(googleSignInAccount != null) {
            PlayersClient playersClient = Games.getPlayersClient(ApplicationEnvironment.getCurrentActivity(), googleSignInAccount);
            if(playersClient != null) {
                Task<Player> playerTask = playersClient.getCurrentPlayer();
                playerTask.addOnCompleteListener(new OnCompleteListener<Player>() {
                    @Override
                    public void onComplete(@NonNull Task<Player> task) {
                        if(task.isSuccessful()) {
                            handleSignInResult(googleSignInAccount, task.getResult(), null);
                        } else {
                            logout();
                            handleSignInError(new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_LOGIN_FAILED, "Failed to load Player object"));
                        }
                    }
                });
            } else {
                handleSignInError(new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_LOGIN_FAILED, "PlayersClient is null"));
            }
        } else {
            handleSignInError(new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_LOGIN_FAILED, "GoogleSignInAccount is null"));
        }
    }


    /**
     * Builds options from the default games sign-in and adds each requested scope except one equal
     * to the games scope string. With a non-null requestServerAuthToken, that client id is passed
     * to requestServerAuthCode. restore and resume pass null scopes, so auto-login asks only for
     * the default games options.
     */
    private void signIn(final boolean allowInteractiveSignIn, final ArrayList<String> scopes, final String requestServerAuthToken) {
        GoogleSignInOptions.Builder googleSignInOptionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        if(scopes != null) {
            String gameScope = Games.SCOPE_GAMES.toString();
            for (String scope : scopes) {
                if (!scope.equals(gameScope)) {
                    googleSignInOptionsBuilder.requestScopes(new Scope(scope));
                }
            }
        }
        if(requestServerAuthToken != null) {
            googleSignInOptionsBuilder.requestServerAuthCode(requestServerAuthToken);
        }


        final GoogleSignInOptions googleSignInOptions = googleSignInOptionsBuilder.build();
        final GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(ApplicationEnvironment.getCurrentActivity());

        // A cached account is reused without a network call only when no server auth code is
        // wanted and it already holds every requested scope. A server-auth-code request therefore
        // always goes through silentSignIn.
        if (requestServerAuthToken == null && lastSignedInAccount != null && GoogleSignIn.hasPermissions(lastSignedInAccount, googleSignInOptions.getScopeArray())) {
            Log.Helper.LOGV(this, "Account is already been signed-in before, handling the last signed in account details");
            handleSignInSuccess(lastSignedInAccount);
        } else {
            final GoogleSignInClient signInClient = GoogleSignIn.getClient(ApplicationEnvironment.getCurrentActivity(), googleSignInOptions);
            Task<GoogleSignInAccount> silentSignInTask = signInClient.silentSignIn();

            silentSignInTask.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                    if(task.isSuccessful()) {
                        Log.Helper.LOGV(this, "silent sign-in is successful, handling the sign in result");
                        GoogleSignInAccount signedInAccount = task.getResult();
                        handleSignInSuccess(signedInAccount);
                    } else {
                        if(allowInteractiveSignIn) {
                            Log.Helper.LOGV(this, "Cannot perform silent sign-in, performing interactive sign-in");
                            signInClient.getSignInIntent();

                            // The interactive result is delivered to onActivityResult under
                            // RC_SIGN_IN, which depends on the callback registration made in
                            // restore.
                            ApplicationEnvironment.getCurrentActivity().startActivityForResult(signInClient.getSignInIntent(), RC_SIGN_IN);
                        } else {
                            Log.Helper.LOGV(this, "Cannot perform silent sign-in, interactive sign-in disabled");
                            // Auto-login and requestServerAuthCode pass allowInteractiveSignIn as
                            // false, so when silent sign-in fails they end here instead of opening
                            // the sign-in activity.
                            handleSignInError(new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_LOGIN_FAILED, "Unable to perform silent sign-in"));
                        }

                    }
                }
            });
        }
    }
    
    /**
     * If the state changes, the player is replaced and one notification is posted. If the state
     * stays LOGGED_IN but the id changes, for example from "A" to "B", listeners see LOGGED_OUT
     * and then LOGGED_IN. The same state with the same id does nothing. A missing player counts as
     * the id "".
     */
    private void updateState(INimbleAndroidGoogleService.State state, Player player)
    {
        Log.Helper.LOGFUNC(this);

        String prevPid = "";
        if (mPlayer != null) {
            prevPid = mPlayer.getPlayerId();
        }
        String currPid = "";
        if (player != null) {
            currPid = player.getPlayerId();
        }
        if (mState != state) {
            Log.Helper.LOGV(this, "Internal state changed.");
            mPlayer = player;
            mState = state;
            sendStateChange();
        }  
        else if (mState == State.LOGGED_IN && !prevPid.equals(currPid)) {
            Log.Helper.LOGV(this, "Account switch from %s to %s, logout first before login", prevPid, currPid);
            mPlayer = null;
            mState = State.LOGGED_OUT;
            // Told at once: a posted notification would only run once the state is back to
            // LOGGED_IN, and listeners would never see the logout.
            notifyStateChange();

            Log.Helper.LOGV(this, "Account switch login");
            mPlayer = player;
            mState = State.LOGGED_IN;
            sendStateChange();
        }
    }

    // ---------------------
    // Public Static Methods
    // ---------------------

    public static NimbleAndroidGoogleServiceImpl getComponent()
    {
        // Returns the instance registered by initialize, cast to this class.
        return (NimbleAndroidGoogleServiceImpl) Base.getComponent("com.ea.nimble.android.google");
    }

    // ----------------------
    // Interface: Component
    // ----------------------

    @Override
    public void restore() 
    {
        Log.Helper.LOGPUBLICFUNC(this);

        // The APP_ID meta-data check runs only while the state is still INITIALIZING. Once
        // DISABLED, restore and resume return at once and register nothing.
        if (mState == State.INITIALIZING) {
            if (!NimbleApplicationConfiguration.configValueExists("com.google.android.gms.games.APP_ID")) {
                Log.Helper.LOGV(this, "Feature disabled as Google Games APP_ID not found in the manifest.");
                updateState(State.DISABLED, null);
            }
        }

        if (mState == State.DISABLED) {
            return;
        }
        
        ApplicationLifecycle appLifecycle = ApplicationLifecycle.getComponent();
        appLifecycle.registerActivityEventCallbacks(this);
        
        Persistence persistence = PersistenceService.getPersistenceForNimbleComponent(getComponentId(), Persistence.Storage.DOCUMENT);
        // The unchecked cast returns whatever list was stored at the last successful login, or
        // null if none was stored or logout cleared it.
        mScopes = (ArrayList<String>) persistence.getValue(PERSISTENCE_KEY_LOGIN_SCOPES);
        if (persistence.hasKey(PERSISTENCE_KEY_ENABLE_AUTO_LOGIN) &&
            persistence.getBoolValue(PERSISTENCE_KEY_ENABLE_AUTO_LOGIN)) {
            Log.Helper.LOGV(this, "Attempting silent auto-login at launch");
            this.signIn(false, null, null);
        }
        else {
            Log.Helper.LOGV(this, "Silent auto-login disabled, Updating state as LOGGED_OUT at launch");
            updateState(State.LOGGED_OUT, null);
        }
    }
    
    /**
     * The auto-login check is repeated on every resume. Without the flag the state is forced to
     * LOGGED_OUT, even if it was already LOGGED_OUT.
     */
    @Override
    public void resume() 
    {
        Log.Helper.LOGPUBLICFUNC(this);

        if (mState == State.DISABLED) {
            return;
        }
        
        Persistence persistence = PersistenceService.getPersistenceForNimbleComponent(getComponentId(), Persistence.Storage.DOCUMENT);
        if (persistence.hasKey(PERSISTENCE_KEY_ENABLE_AUTO_LOGIN) &&
            persistence.getBoolValue(PERSISTENCE_KEY_ENABLE_AUTO_LOGIN)) {
            Log.Helper.LOGV(this, "Attempting silent auto-login at resume");
            signIn(false, null, null);
        }
        else {
            Log.Helper.LOGV(this, "Silent auto-login disabled, Updating state as LOGGED_OUT at resume");
            updateState(State.LOGGED_OUT, null);
        }
    }

    @Override
    public String getComponentId()
    {
        return "com.ea.nimble.android.google";
    }

    // -------------------------
    // Interface: INimbleAndroidGoogleService
    // -------------------------

    @Override
    public INimbleAndroidGoogleService.State getState()
    {        
        Log.Helper.LOGPUBLICFUNC(this);
        return mState;
    }

    @Override
    public void login(ArrayList<String> scopes, INimbleAndroidGoogleService.RequestCallback callback)
    {
        Log.Helper.LOGPUBLICFUNC(this);

        // When already logged in, scopes are compared by membership and size, so [a, b] and [b, a]
        // count as equal. login([a, b]) then fails with ACCOUNT_ALREADY_LOGGED_IN, while
        // login([a]) logs out and signs in again. A null scopes list is always treated as the
        // same.
        if (mState == State.LOGGED_IN) {
            if(scopes != null && (mScopes == null || !mScopes.containsAll(scopes) || mScopes.size() != scopes.size())) {
                Log.Helper.LOGV(this, "Login with new scopes, we logout the previous authentication explicitly to ensure the consistent expectation");
                updateState(State.LOGGED_OUT,null);
            } else {
                Log.Helper.LOGW(this, "Already logged-in with the same scopes, return with no operation.");
                callback.callback(null,new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_ALREADY_LOGGED_IN, "Already logged-in with the same scopes, return with no operation."));
                return;
            }
        }

        // mScopes is set before signing in so that handleSignInResult persists the scopes that
        // were actually requested.
        mScopes = scopes;
        mLoginCallback = callback;
        this.signIn(true, mScopes, null);
    }

    @Override
    public void requestServerAuthCode(String serverClientId, INimbleAndroidGoogleService.RequestCallback callback)
    {
        Log.Helper.LOGPUBLICFUNC(this);

        // A code is requested only for a logged-in user, through a silent sign-in with the current
        // scopes. The result also passes through handleSignInResult, so a failure there sets the
        // state to LOGGED_OUT.
        if(mState == State.LOGGED_IN) {
            mServerAuthCodeCallback = callback;
            Log.Helper.LOGV(this, "requestServerAuthCode, attempting silent sign-in");
            this.signIn(false, mScopes, serverClientId);
        } else {
            Log.Helper.LOGV(this, "requestServerAuthCode, User is not logged in");
            callback.callback(null, new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_LOGIN_REQUIRED, "User is not logged in"));
        }
    }

    @Override
    public void logout()
    {        
        Log.Helper.LOGPUBLICFUNC(this);

        // The sign-out task is started but not awaited. The local state, persisted keys and scopes
        // are cleared at once, so later restores and resumes do not auto-login.
        GoogleSignInClient signInClient = GoogleSignIn.getClient(ApplicationEnvironment.getCurrentActivity(),GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        signInClient.signOut();

        Persistence persistence = PersistenceService.getPersistenceForNimbleComponent(getComponentId(), Persistence.Storage.DOCUMENT);
        persistence.setValue(PERSISTENCE_KEY_ENABLE_AUTO_LOGIN, null);
    	persistence.setValue(PERSISTENCE_KEY_LOGIN_SCOPES, null);
        persistence.synchronize();

        mScopes = null;
        updateState(State.LOGGED_OUT, null);
    }

    @Override
    public void requestUserInfo(RequestCallback callback)
    {
        Log.Helper.LOGPUBLICFUNC(this);
        
        // The callback runs synchronously. displayName always appears, passed through safeString;
        // iconImageUri and title appear only when present.
        if (mPlayer != null) 
        {
            Map<String, Object> mapParam = new HashMap<String, Object>();
            String playerId = mPlayer.getPlayerId();
            
            if(Utility.validString(playerId)) 
            {
                mapParam.put("playerId", playerId);
                mapParam.put("displayName", Utility.safeString(mPlayer.getDisplayName()));
                
                Uri iconImageUri = mPlayer.getIconImageUri();
                if (iconImageUri != null)
                {
                    mapParam.put("iconImageUri", iconImageUri.toString());
                }

                String title = mPlayer.getTitle();
                if (Utility.validString(title)) 
                {
                    mapParam.put("title", title);
                }
                
                callback.callback(mapParam, null);
            }
            else 
            {
                callback.callback(null, new NimbleGoogleError(NimbleGoogleError.Code.INVALID_PLAYER_ID_FROM_GOOGLE, "PlayerId from google is invalid."));
            }
        }
        else 
        {
            callback.callback(null, new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_LOGIN_REQUIRED, "User info not available."));
        }
    }
    
    // -------------------------------------
    // Interface: IApplicationLifecycle.ActivityEventCallbacks
    // -------------------------------------

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) 
    {
        Log.Helper.LOGPUBLICFUNC(this);

        // The status inside the returned intent is preferred. The activity result code is used
        // only when the intent yields no sign-in result.
        if (requestCode == NimbleAndroidGoogleServiceImpl.RC_SIGN_IN) {
            Log.Helper.LOGV(this, "onActivityResult(): resultCode=%d", resultCode);
            GoogleSignInResult signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            if(signInResult != null) {
                if(signInResult.isSuccess()) {
                    GoogleSignInAccount signedInAccount = signInResult.getSignInAccount();
                    handleSignInSuccess(signedInAccount);
                } else {
                    // 12501: sign-in cancelled by the user
                    if(signInResult.getStatus().getStatusCode() == 12501) {
                        handleSignInError(new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_LOGIN_CANCELLED, "User canceled the activity with signinResult: " + signInResult.getStatus()));
                    } else {
                        handleSignInError(new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_LOGIN_FAILED, "Login failed with GoogleSignInResult " + signInResult.getStatus()));
                    }
                }
            } else {
                if(resultCode == Activity.RESULT_CANCELED) {
                    handleSignInError(new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_LOGIN_CANCELLED, "User canceled the activity with resultCode: " + resultCode));
                } else {
                    handleSignInError(new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_LOGIN_FAILED, "Login failed with activity resultCode " + resultCode));
                }
            }
        }
    }

    @Override
    public void onNewIntent(Activity activity, Intent newIntent)
    {
        // ignore...
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // ignore...
    }

    @Override
    public boolean onBackPressed()
    {
        return true;
    }


    // -------------------------------------
    // Interface: LogSource
    // -------------------------------------

    @Override
    public String getLogSourceTitle() 
    {
        return "GoogleService";
    }
}
