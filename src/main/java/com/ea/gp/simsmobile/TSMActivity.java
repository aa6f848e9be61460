package com.ea.gp.simsmobile;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.ViewConfiguration;

import com.android.unityengine.UnityPIayerNativeActivity;
import com.ea.game.TSM.PlatformDownloadServiceAndroid;
import com.ea.ironmonkey.EadpComponent;
import com.ea.ironmonkey.GameActivity;
import com.ea.ironmonkey.NimbleComponent;
import com.ea.ironmonkey.components.AudioComponent;
import com.ea.ironmonkey.components.ComponentManager;
import com.ea.ironmonkey.components.PushnoteComponent;
import com.ea.ironmonkey.components.ScreenOrientationComponent;
import com.ea.ironmonkey.components.SensorsComponent;
import com.ea.ironmonkey.components.SplashScreenComponent;
import com.renverel.android.tools.LocalNotification;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class TSMActivity extends GameActivity implements AudioManager.OnAudioFocusChangeListener
{
    public static final String TAG = "TSMActivity";

    @Override
    protected void setMainContentView()
    {
        setContentView(R.layout.main);
    }
    
    @Override
    protected SurfaceView findIsisSurfaceView()
    {
        return findViewById(R.id.surfaceview);
    }

    static
    {
        // Loads the native library before anything else in the class is used, so the native
        // methods declared here can resolve.
        System.loadLibrary("app");
        
        // Lock the screen rotation.
        ScreenOrientationComponent.setEnableRotationLock(true);
        
        // Set splash screen.
        SplashScreenComponent.SetSplashID(R.drawable.splash);
        
        // Add components
        ComponentManager.getInstance().add(AudioComponent.GetInstance());
        // Registration runs once per process, when the class is first loaded, not on each activity
        // creation.
        ComponentManager.getInstance().add(ScreenOrientationComponent.GetInstance());
        ComponentManager.getInstance().add(SensorsComponent.GetInstance());
        ComponentManager.getInstance().add(SplashScreenComponent.GetInstance());
        ComponentManager.getInstance().add(PushnoteComponent.GetInstance());
        // After PushnoteComponent: EadpComponent removes the "PushNotification" extra the others read.
        ComponentManager.getInstance().add(NimbleComponent.GetInstance());
        ComponentManager.getInstance().add(EadpComponent.GetInstance());
    }
	
	// Code for creating your own app notifications
	public static LocalNotification localNotif = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only a successful result for the URL request, with an intent, goes to nativeOnOpenURL with
        // the URL openURL opened; every other result goes to GooglePlayServicesWrapper.
        if (resultCode == RESULT_OK && intent != null && requestCode == kActivityResultOpenURL)
            nativeOnOpenURL(openedURL);
        else
            GooglePlayServicesWrapper.handleActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        GooglePlayServicesWrapper.onStart();
    }

    @Override
    protected void onStop()
    {
        GooglePlayServicesWrapper.onStop();
        super.onStop();
    }

    // The URL last opened by openURL; the viewer's result does not carry it back.
    private String openedURL;

    @Override
    public void openURL(String url) {
        // The URL is kept (and put as an extra) so onActivityResult can hand it back to nativeOnOpenURL.
        openedURL = url;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.putExtra("url", url);
        startActivityForResult(intent, kActivityResultOpenURL);
    }

    /**
     * Request code used by openURL and matched in onActivityResult to route the result.
     */
    public static final int kActivityResultOpenURL = 1000;
    
    public static boolean CanOpenURL(String url) {
        // True when at least one installed activity can handle a VIEW intent for this URL.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        @SuppressWarnings("rawtypes")
        List list = GetActivity().getPackageManager().queryIntentActivities(intent, 0);

        Log.d(TAG, "CanOpenURL " + url + " " + list.size());

        if (list.size() > 0)
            return true;
        else
            return false;
    }
    
    public static void CopyText(final String text)
    {
        // Posted to the UI thread, so callers may use any thread; the copy happens after this
        // method returns. Failures are logged, not thrown.
        GetActivity().runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "CopyText " + text);

                try
                {
                    ClipboardManager clipboard = (ClipboardManager)GetActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("text", text);
                    clipboard.setPrimaryClip(clip);
                }
                catch(Exception e)
                {
                    Log.d(TAG, "CopyText failed: " + e.getMessage());
                }
            }
        });
    }
    
    public static boolean IsLollipopOrHigher()
    {
        // Always reports true, whatever the device API level.
        return true;
    }
    
    public int GetIconID()
    {
        return R.drawable.icon_notification;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        UnityPIayerNativeActivity.Init(this);
        setNotificationName(getIntent());

        Log.i(TAG, "onCreate");
        // localNotif is set only after the base activity is created and initialised; each onCreate
        // replaces the static instance.
        super.onCreate(savedInstanceState);
        super.initalise();
		
		// Set up local notifications
		localNotif = new LocalNotification(this);

    }
	
    @Override
    protected void onDestroy()
    {
        PlatformDownloadServiceAndroid.unbind(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        setNotificationName(intent);
        super.onNewIntent(intent);
    }

    // Tells native which notification started the app, read before the components take the push
    // marker off the intent: a local notification's name, RemoteNotification for a push, else "".
    private static void setNotificationName(Intent intent)
    {
        if (intent.hasExtra(PushnoteComponent.PUSH_NOTIFICATION))
            LocalNotification.NotificationName = LocalNotification.RemoteNotification;
        else if (intent.hasExtra("LocalNotificationName"))
            LocalNotification.NotificationName = intent.getStringExtra("LocalNotificationName");
        else
            LocalNotification.NotificationName = "";
    }

	static public String getApplicationInstallerPackageName() {
	    Log.d(TAG, "Attempting to retrieve Installer package name ");

	    // Null when the installer is not known.
	    String installerName = GetActivity().getPackageManager().getInstallerPackageName(GetActivity().getPackageName());

	    Log.d(TAG, "Installer package name " + installerName);
	    
	    return installerName;
	}

    @Override
    public void onAudioFocusChange(int focusChange) {

        // 1 for permanent or transient loss; 0 for every other change, including gain and duckable
        // loss.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            NotifyAudioFocusChange(1);
        } else {
            NotifyAudioFocusChange(0);
        }
    }
    public native void NotifyAudioFocusChange(int focus_changed);
    
    // native handler for opening a URL
    private native void nativeOnOpenURL(String url);

    /**
     * Set when the activity object is constructed, so startup time counts from then.
     */
    private long start_time = System.nanoTime();

    // time spent in the Java code during the launch, in microseconds
    public long TimeSpentInStartup()
    {
        // Nanoseconds to microseconds, e.g. 2,500,000 ns gives 2500.
        return (System.nanoTime() - start_time) / 1000;
    }

    static public boolean hasPermanentMenuKey(ViewConfiguration config)
    {
        // If the method does not exist return true, do not show navigation bar
        Method method;
        boolean result = true;
        try
        {
            method = ViewConfiguration.class.getMethod("hasPermanentMenuKey");
        }
        catch (NoSuchMethodException e)
        {
            return true; 
        }
        
        if (method != null) 
        {
            try
            {
                // If the call fails, result stays true.
                result = (Boolean)method.invoke(config);
            }
            catch(InvocationTargetException e)
            {
            }
            catch(IllegalAccessException e)
            {
            }
        }

        return result;
    }

    @Override
    public boolean enableImmersive()
    {
        // Will default to false
        boolean showNavBar;

        // getIdentifier returns 0 when the resource does not exist, which leaves showNavBar false.
        int resourceId = getResources().getIdentifier("config_showNavigationBar", "bool", "android");

        if(resourceId > 0)
            showNavBar = getResources().getBoolean(resourceId);
        else
            showNavBar = false;

        // If API < 14 do not enable Immersive mode
        boolean enabled = isAtLeastAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH);

        // Immersive when the navigation bar is shown or there are no hardware menu and back keys
        enabled = enabled && (showNavBar || (!hasPermanentMenuKey(ViewConfiguration.get(this)) && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)));

        return enabled;
    }   
}
