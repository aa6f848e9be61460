/*
 * Wraps one Google Play Games GoogleApiClient for sign-in and achievements, keeping its state in
 * static fields so static lifecycle hooks and instance methods share it.
 * initializeGooglePlayServices builds the client with this object as both listeners. Login stores
 * a native handle and connects. The outcome arrives through onConnected or onConnectionFailed,
 * possibly after a sign-in activity whose result comes back through handleActivityResult, and ends
 * in LoginCallback. LoginCallback either calls native code with the handle or sets mLoginChanged
 * for GetSessionChanged to report. mLoginSilent decides whether a failed connect shows any UI.
 */
package com.ea.gp.simsmobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;

import com.ea.ironmonkey.GameActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

public class GooglePlayServicesWrapper
implements  GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener
{

    static public final String TAG = "GooglePlayServicesWrapper";

    // Request code to use when launching the resolution activity
    private static final int REQUEST_CODE_RESOLVE_GOOGLE_PLUS_ERROR = 468720;
    /**
     * These request codes are passed when launching an activity and matched again in
     * handleActivityResult.
     */
    private static final int REQUEST_CODE_SIGN_IN = 468721;
    private static final int REQUEST_CODE_SHOW_ACHIEVEMENTS = 468724;
    private static final int INVALID_REQUEST_CODE = -1;


    /**
     * The static hooks reach instance methods through this field, so an instance must exist before
     * activity results arrive.
     */
    private static GooglePlayServicesWrapper mSelf;
    /**
     * Stays null until initializeGooglePlayServices succeeds; every method checks for null before
     * using it.
     */
    public static GoogleApiClient mGoogleApiClient = null;
    /**
     * Holds the native handle of a Login that is waiting for its result; 0 means none is pending.
     * Guarded by lock.
     */
    private static long mLoginCallBackObject = 0;
    /**
     * Set when a connection outcome arrives with no pending handle, for example after the silent
     * connect in onStart. Cleared when GetSessionChanged reads it.
     */
    private static boolean mLoginChanged = false;
    /**
     * True from Login's connect until LoginCallback runs, so onStart will not start a silent
     * connect in the middle of an interactive sign-in.
     */
    private static boolean mSignInFlow = false;
    /**
     * While true, onConnectionFailed reports failure without showing a resolution activity or an
     * error dialog.
     */
    private static boolean mLoginSilent = true;


    /**
     * Native handle returned with the achievements screen's result code.
     */
    private static long mShowAchievementsCallBackObject = 0;

    /**
     * Serializes access to the login handle and the change flag between the UI thread and other
     * callers.
     */
    private static final Object lock = new Object();

    public GooglePlayServicesWrapper()
    {
        mSelf=this;
    }


    // NATIVE Callbacks    
    private native void NativeLoginCallback(boolean cancelled, boolean startedService, long LoginCallback);
    private native void NativeShowAchievementsResultCallback(int result, long showAchievementsCallBackObject);

    public static void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (mGoogleApiClient!=null)
        {
            try {

                // After a successful sign-in activity the client connects again, and the outcome
                // reaches LoginCallback through onConnected or onConnectionFailed.
                if (requestCode ==REQUEST_CODE_SIGN_IN && resultCode==Activity.RESULT_OK)
                {                
                    Log.d(TAG, "mGoogleApiClient.connect()");
                    mGoogleApiClient.connect();
                }
                else if (requestCode ==REQUEST_CODE_SIGN_IN && resultCode==Activity.RESULT_CANCELED) // login was cancelled
                {
                    // A cancelled sign-in reports cancelled=true and startedService=false.
                    mSelf.LoginCallback(true, false);
                }
                else if (requestCode ==REQUEST_CODE_SIGN_IN) // error logging in, not OK, not CANCELED
                {
                    Log.d(TAG, "Error logging in, result:"+resultCode);
                    mSelf.LoginCallback(false, false);
                }
                else if (requestCode ==REQUEST_CODE_SHOW_ACHIEVEMENTS) // return from the show achievements dialog
                {
                    Log.d(TAG, "Show acheivments result code:"+resultCode);
                    // Any result code from the achievements screen is passed to native code
                    // unchanged, with the stored handle.
                    mSelf.NativeShowAchievementsResultCallback(resultCode, mShowAchievementsCallBackObject);
                }
            }
            catch(Exception e)
            {
                Log.e(TAG, "GooglePlayServicesWrapper: handleActivityResult() crashed");
            }       
        }
    }

    public static void onStart()
    {
        Log.d(TAG, "GooglePlayServicesWrapper: onStart");
        if (mGoogleApiClient!=null)
        {
            try
            { 
                // Auto-connects silently only outside a sign-in flow; a failure here reaches
                // LoginCallback without showing any dialog.
                if (mSignInFlow==false)
                {
                    mLoginSilent = true;
                    Log.d(TAG, "mGoogleApiClient.connect()");
                    mGoogleApiClient.connect();
                }
            }
            catch(Exception e)
            {
                Log.e(TAG, "GooglePlayServicesWrapper: onStart() crashed");
            }       
        }
    }

    public static void onStop()
    {
        Log.d(TAG, "GooglePlayServicesWrapper: onStop");
        if (mGoogleApiClient!=null)
        {
            try
            {
                Log.d(TAG, "mGoogleApiClient.disconnect()");
                // Disconnects on every stop; onStart connects again.
                mGoogleApiClient.disconnect();
            }
            catch(Exception e)
            {
                Log.e(TAG, "GooglePlayServicesWrapper: onStop() crashed");
            }
        }
    }



    public void DoUnlockAchievement(final String sAchievementId)
    {      
        Log.d(TAG, "DoUnlockAchievement: " +sAchievementId);
        // The connection check runs on the caller's thread, while the unlock request is posted to
        // the UI thread; its result is only logged.
        if (mGoogleApiClient !=null && mGoogleApiClient.isConnected())
        { 
            Log.d(TAG, "Game Client unlockAchievement() called. AchievementId:"+sAchievementId);  
            GameActivity.GetActivity().runOnUiThread(new Runnable() {                              
                public void run() {

                    try {
                        Games.Achievements.unlockImmediate(mGoogleApiClient, sAchievementId).setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {

                            @Override
                            public void onResult(Achievements.UpdateAchievementResult result) {
                                Log.d(TAG, "Game Client unlockAchievement() returned. AchievementId:"+sAchievementId+ " result:"+result.getStatus().getStatusCode() );   
                            }
                        });
                    }
                    catch(Exception e)
                    {
                        Log.e(TAG, "Games.Achievements.unlockImmediate() crashed");
                    }
                } // end run
            }); // end runonUIThread
        }
        else
        {
            Log.d(TAG, "DoUnlockAchievement():  not logged in, skipping");   
        }



    }



    public boolean GetLoginInProgress()
    {
        Log.d(TAG, "GetLoginInProgress() - mGoogleApiClient.isConnecting: "+(mGoogleApiClient!=null && mGoogleApiClient.isConnecting())); 
        try {
            // Returns true only while connecting; a client that is already connected gives false.
            if (mGoogleApiClient!=null && mGoogleApiClient.isConnecting())
            {
                return true; 
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "GooglePlayServicesWrapper: GetLoginInProgress() crashed");
        }
        return false;
    }

    public boolean GetSessionChanged()
    {
        synchronized (lock)
        {

            // Read and clear happen under the lock, so each change is reported only once.
            boolean changed = mLoginChanged;
            mLoginChanged = false;  // reset
            return changed;
        }
    }

    public boolean GetSessionValid()
    {
        if (mGoogleApiClient!=null && mGoogleApiClient.isConnected())
        {
            return true; 
        }
        return false;
    }


    public void Login(final long loginCallBackObject, final boolean bSilent) {

        if (mGoogleApiClient==null)
        {
            // Without a client the failure is reported at once (not cancelled, not started), and
            // no handle is stored.
            NativeLoginCallback(false, false, loginCallBackObject); // error
            return;
        }

        GameActivity.GetActivity().runOnUiThread(new Runnable() {                              
            public void run() {

                Log.d(TAG, "LOGIN isConnecting:"+mGoogleApiClient.isConnecting()+" isConnected:"+mGoogleApiClient.isConnected());  
                // Starts a connect only when the client is idle. In the other branch the handle is
                // never stored and native code gets startedService=true right away.
                if ( mGoogleApiClient.isConnecting()==false && mGoogleApiClient.isConnected()==false)
                {
                    try
                    {
                        // Set the loginObject
                        synchronized (lock)
                        {
                            // The handle is stored under the lock before connect, so the
                            // connection callbacks find it.
                            mLoginCallBackObject=loginCallBackObject;
                        }

                        // These two flags are written outside the lock.
                        mLoginSilent = bSilent;
                        mSignInFlow = true;

                        Log.d(TAG, "LOGIN connect()");
                        mGoogleApiClient.connect();
                    }
                    catch(Exception e)
                    {
                        Log.e(TAG, "GooglePlayServicesWrapper: Login() crashed");
                    }
                }
                else // Already connected or connecting: report back right away
                {
                    Log.d(TAG, "Already logged in Calling NativeLoginCallback");
                    NativeLoginCallback(false, true, loginCallBackObject);
                }
            }
        });
    }

    // when login happens, both False and True, this will get called.
    protected void LoginCallback(boolean cancelled, boolean startedService)
    {
        synchronized (lock)
        {
            Log.d( TAG, "LoginCallback ");        
            // With a handle pending, native code is called with it; otherwise only the change flag
            // is set. Both paths then clear the handle and end the sign-in flow.
            if (mLoginCallBackObject!=0)
            {
                Log.d( TAG, "Login callback received: Calling NativeLoginCallback ");    
                NativeLoginCallback(cancelled, startedService, mLoginCallBackObject);
            }
            else
                mLoginChanged = true;
            mLoginCallBackObject=0; // Reset the login object here
            mSignInFlow = false;
        }
    }

    public void Logout()
    {
        if (mGoogleApiClient!=null)
        {
            Log.d(TAG," Logout isConnecting:"+(mGoogleApiClient.isConnecting()? "true" : "false")+" isConnected:"+(mGoogleApiClient.isConnected()? "true" : "false"));

            // Disconnects only when connecting or connected; Logout itself neither calls
            // LoginCallback nor sets mLoginChanged.
            if (mGoogleApiClient.isConnecting() || mGoogleApiClient.isConnected()) {
                Log.d(TAG, "LOGOUT disconnect()");
                try
                {
                    mGoogleApiClient.disconnect();
                }
                catch(Exception e)
                {
                    Log.e(TAG, "GooglePlayServicesWrapper: Logout() crashed");
                }
            }
        }
    }

    public void ShowAchievements(long showAchievementsCallBackObject) 
    {
        if (mGoogleApiClient == null || mGoogleApiClient.isConnected() == false) 
        {
            Log.d(TAG, "ShowAchievements():  not logged in, skipping");                 
            return;
        }

        final Activity activity = GameActivity.GetActivity();

        // The handle is stored before launching, and the screen's result arrives through
        // handleActivityResult. If the launch throws, native code is never called back.
        mShowAchievementsCallBackObject = showAchievementsCallBackObject;
        activity.runOnUiThread(new Runnable() {                              
            public void run() 
            {   
                try {
                    Log.d(TAG, "ShowAchievements():  starting achievements screen");  
                    Intent achievementIntent = Games.Achievements.getAchievementsIntent(mGoogleApiClient);
                    activity.startActivityForResult(achievementIntent, REQUEST_CODE_SHOW_ACHIEVEMENTS);
                }
                catch(Exception e){
                    Log.d(TAG, "ShowAchievements exception.");
                    e.printStackTrace();
                }
            }
        });
    }



    // Loads the achievements first and only unlocks the one that isn't unlocked yet
    public void UnlockAchievement(final String sAchievementId)  {

        Log.d(TAG, "Attempting to unlock Achievement:" + sAchievementId); 

        if (mGoogleApiClient == null || mGoogleApiClient.isConnected() == false) 
        {       
            Log.d(TAG, "UnlockAchievement():  not logged in, skipping");
        }
        else
        {     
            Log.d(TAG, "Game Client loadAchievements() called");                 
            try {
                // Passing false lets the load use locally cached data instead of forcing a reload.
                PendingResult<Achievements.LoadAchievementsResult> pendingResult = Games.Achievements.load( mGoogleApiClient, false );
                pendingResult.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
                    @Override
                    public void onResult(Achievements.LoadAchievementsResult result) {

                        try {
                            AchievementBuffer buffer = result.getAchievements();
                            Log.d(TAG, "Game Client onAchievementsLoaded returned. NumAchievements:" + buffer.getCount());  
                            // Searches linearly by id; if the id is not found, nothing is
                            // unlocked.
                            for(int i=0 ; i < buffer.getCount(); i++)
                            {
                                Achievement currentAchievement = buffer.get(i);
                                if (currentAchievement.getAchievementId().equals(sAchievementId)) { 
                                    Log.d(TAG, "Found Achievement:" +sAchievementId + " State:"+ currentAchievement.getState());  
                                    // Any state but unlocked triggers the unlock.
                                    if (currentAchievement.getState() != Achievement.STATE_UNLOCKED)
                                        DoUnlockAchievement(sAchievementId);
                                    else
                                        Log.d(TAG, "Achievement " +sAchievementId + " already unlocked.  Skipping");   
                                    break;
                                }
                            }
                            buffer.close();          
                        }
                        catch(Exception e)
                        {
                            Log.e(TAG, "Games.Achievements.onResult() crashed");
                        }
                    }
                });
            }
            catch(Exception e)
            {
                Log.d(TAG, "Load Achievements exception: " + e);
                e.printStackTrace();
            }


        }
    }

    public void initializeGooglePlayServices()
    {
        // Builds the client only once, so later calls do nothing. If building throws, the client
        // stays null and the other methods treat the service as unavailable.
        if (mGoogleApiClient==null)
        {
            try {
                Log.d(TAG, "InitializeGooglePlayServices()");
                Activity mainActivity = GameActivity.GetActivity();
                Context mainContext = mainActivity.getApplicationContext();

                // Uses the application context, and this instance serves as both the connection
                // and the failure listener.
                GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mainContext, this, this);
                builder.addApi(Games.API);
                builder.addScope(Games.SCOPE_GAMES);
                builder.setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                // Sign-in popups are drawn at the top centre of the game's surface view.
                builder.setViewForPopups(GameActivity.GetInstance().getSurfaceView());
                mGoogleApiClient = builder.build();
            }
            catch(Exception e)
            {
                Log.e(TAG, "InitializeGooglePlayServices() crashed");
            }
        }
    }

    // When we connect to a Google Service
    public void onConnected(Bundle connectionHint) {
        Log.d(TAG, "onConnected start");
        Log.d(TAG, "onConnected");


        // A successful connect reports not cancelled and started, whether or not Login began it.
        LoginCallback(false, true);
        Log.d(TAG, "onConnected end");
    }

    // Reconnect when the connection is suspended.
    public void onConnectionSuspended(int cause) {

        Log.d(TAG, "onConnectionSuspended(" + cause + ")");
        if (mGoogleApiClient!=null)
        {
            try
            {
                // Reconnects after a suspension; the new outcome reaches LoginCallback again.
                mGoogleApiClient.connect();
            }
            catch(Exception e)
            {
                Log.e(TAG, "GooglePlayServicesWrapper: onConnectionSuspended() crashed");
            }
        }
    }

    // This is called in response to a connection failure.
    public void onConnectionFailed(ConnectionResult result) {
        Log.d(TAG, "onConnectionFailed result:"+result.getErrorCode());

        if (mLoginSilent==false)
        {
            // Based on status code, prompt login dialog.
            Log.d(TAG, "onConnectionFailed hasResolution:"+result.hasResolution());
            if (result.hasResolution())
            {
                // Let the user resolve the failure, e.g. by signing in.
                try {
                    Log.d(TAG, "onConnectionFailed startResolutionForResult()");
                    // Returning here defers LoginCallback until handleActivityResult delivers the
                    // sign-in outcome.
                    result.startResolutionForResult(GameActivity.GetActivity(), REQUEST_CODE_SIGN_IN);
                    return;
                }
                catch (IntentSender.SendIntentException e)
                {
                    Log.d(TAG, "onConnectionFailed Exception!");
                    e.printStackTrace();
                }
            }

            // No resolution could be started, show the error dialog instead.
            Log.d(TAG, "GooglePlayServicesUtil.getErrorDialog() errorCode:"+result.getErrorCode());
            // The error dialog reuses the sign-in request code. getErrorDialog can return null,
            // which this code checks before showing it.
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), GameActivity.GetActivity(), REQUEST_CODE_SIGN_IN);
            if (errorDialog!=null)
            {
                Log.d(TAG, "Dialog.show()");
                errorDialog.show();
            }   
        }
        // Reached for silent failures, for resolutions that could not start, and after the error
        // dialog is shown, so failure is reported without waiting for the user.
        LoginCallback(false, false);
    }

}
