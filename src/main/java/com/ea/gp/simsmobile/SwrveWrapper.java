/*
 * Bridges native game code to the Swrve SDK. Native code calls Init through JNI to create the SDK
 * instance. GetResources reads that instance's resource map, serializes it to JSON with Gson and
 * hands it back through the native onReturnResources. StartListener has the SDK call
 * GetResources(true) whenever resources update, so native code gets pushed refreshes as well as
 * pulled ones. Every step logs and swallows its exceptions.
 */
package com.ea.gp.simsmobile;

import android.util.Log;

import com.google.gson.Gson;
import com.swrve.sdk.ISwrveResourcesListener;
import com.swrve.sdk.SwrveResource;
import com.swrve.sdk.SwrveResourceManager;
import com.swrve.sdk.SwrveSDK;
import com.swrve.sdk.config.SwrveConfig;

import java.util.Map;

public class SwrveWrapper 
{
	public native void onReturnResources(String resourceJson, boolean refresh);

	// Called via JNI directly
	private void Init(final int gameId, final String apiKey, final String stage, final String userId, String playerId)
	{
	    Log.d("Swrve", "Init" + "(gameId (" + gameId + "), apiKey (" + apiKey + "), playerId (" + playerId + ")");

		TSMActivity activity = (TSMActivity)TSMActivity.GetInstance();

		try 
		{
			SwrveConfig config = new SwrveConfig();
			config.setUserId(playerId);
			SwrveSDK.createInstance(activity, gameId, apiKey, config);
			SwrveSDK.onCreate(activity);
			// Set only after both SDK calls succeed; if either throws, the flag keeps whatever
			// value it had before.
			activity.mSwrvActive = true;
			Log.d("Swrve", "CreateInstance is done");

		} 
		catch (Exception exp) 
		{
			Log.e("Swrve", "Could not initialize the Swrve SDK", exp);
		}
	}
	
	// Try and get a resources refresh
	// Serializes the current resources to JSON and passes them to onReturnResources()
    public void GetResources(boolean refresh)
	{
    	String resourceItemsJson = null;

		try 
		{
			SwrveResourceManager resourceManager = SwrveSDK.getResourceManager();
    		Log.d("Swrve","Trying to getResources..." + resourceManager);

		    Map<String, SwrveResource> resourceItems = resourceManager.getResources();
		    Gson gson = new Gson();
		    resourceItemsJson = gson.toJson(resourceItems);
            Log.d("Swrve","Trying to return GetResources ...");
		    // If any earlier step throws, this call is skipped and native code receives nothing
		    // for this request.
		    onReturnResources(resourceItemsJson, refresh);
            Log.d("Swrve",resourceItemsJson);

		} catch (Exception exp) {
	    	Log.d("Swrve","GetResources:Threw an exception... " + exp);
		}
	}
	
    public void StartListener()
   	{
		try
   		{			
			SwrveSDK.setResourcesListener(new ISwrveResourcesListener()  
			{
				@Override
				public void onResourcesUpdated() 
				{
					GetResources(true);  // Fire a refresh event to the game.
				}
			});
   		} 
   		catch (Exception exp) 
   		{
	    	Log.d("Swrve","StartListener:Threw an exception... " + exp);
   		}
   	}

}
