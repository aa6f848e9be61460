/*
 * Registers an Android device with a push notification server and reports push events back to it.
 * startWithConfig is the entry point: it may start a Timer that polls getInAppNotifications,
 * fetches an FCM token on a worker thread unless the config is disabled, and sends every non-null
 * config on to registerDevice. registerDevice posts the config as JSON and caches the server
 * settings and device id in SharedPreferences. sendTrackingEvent reads that cached device id,
 * while persistTrackingEvent holds events in a second preferences file until
 * sendPendingTrackingRequests posts them and clears the file. Results and failures reach the
 * caller only through IPushListener callbacks, which may run on the Timer thread, worker threads
 * or HTTP callback threads.
 */
package com.ea.eadp.pushnotification.services;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.ea.eadp.deviceid.DeviceIdService;
import com.ea.eadp.http.models.HttpRequest;
import com.ea.eadp.http.models.HttpRequestListener;
import com.ea.eadp.http.models.HttpResponse;
import com.ea.eadp.http.services.HttpService;
import com.ea.eadp.pushnotification.lifecycles.PushLifecycleCallbacks;
import com.ea.eadp.pushnotification.listeners.IPushListener;
import com.ea.eadp.pushnotification.models.PushNotificationConfig;
import com.ea.nimble.Log;
import com.ea.nimble.pushtng.PushNotification;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Network work runs off the caller's thread. Fields such as currentConfig and pushListener are
 * read and written from those threads without synchronization.
 */
public final class AndroidPushService implements IPushService
{
    private final Context context;
    /**
     * May stay null: the caching constructor never sets it. Every callback site checks for null
     * first, so a missing listener only drops the notifications.
     */
    private IPushListener pushListener;

    private final HttpService httpService;
    private DeviceIdService deviceIdService;

    private final String pushNotificationServerUrl;
    private final String gameId;
    /**
     * Not final, unlike the other server settings. registerDevice copies it into each config
     * before posting.
     */
    private String appId;
    private final String apiKey;
    private final String apiSecret;

    private static final String LOG_TAG = "PushManager";
    /**
     * Header name used both for Basic auth on device and event posts and for the Bearer client
     * token on in-app polls.
     */
    public static final String AUTHORIZATION = "Authorization";

    /**
     * Holds the server settings and device id written by saveConfigData. TRACKING_PREFS_FILENAME
     * is a separate file, so clearing pending events never touches this data.
     */
    private static final String SHARED_PREFS_FILENAME = "PushManagerConfigurationData";
    private static final String TRACKING_PREFS_FILENAME = "PushManagerTrackingData";
    private static final String API_KEY_KEY = "apiKey";
    private static final String API_SECRET_KEY = "apiSecret";
    private static final String GAME_ID_KEY = "gameId";
    private static final String APP_ID_KEY = "appId";
    private static final String PUSH_SERVER_URL_KEY = "pushNotificationServerUrl";
    private static final String DEVICE_ID_KEY = "deviceId";
    private static final String EVENT_LIST_KEY = "eventListKey";
    private static final String TRACKING_STATE_KEY = "state";
    
    /**
     * The config last passed to registerDevice. updateToken reuses it to re-register with a
     * refreshed token.
     */
    private PushNotificationConfig currentConfig;
    /**
     * startClientToken and startConfig keep the arguments of the last polling start, so onRestart
     * can rebuild the Timer without them being passed again.
     */
    private String startClientToken;
    /**
     * Stored in milliseconds. Zero or less turns in-app polling off, which is always the case for
     * the caching constructor because it never sets this field.
     */
    private long inAppNotificationInterval;
    private Timer inAppTimer;
    private PushNotificationConfig startConfig;

    /**
     * Creates a push service with the full set of parameters; the in-app interval is given in seconds.
     */
    public AndroidPushService(HttpService httpService, DeviceIdService deviceIdService,
                              Context context, IPushListener pushListener,
                              String pushNotificationServerUrl, String gameId,
                              String appId, String apiKey, String apiSecret, int inAppNotificationInterval)
    {
        Log.Helper.LOGIS(LOG_TAG,"Instantiating new push mgr");
        this.httpService = httpService;
        this.deviceIdService = deviceIdService;
        this.context = context;
        this.pushListener = pushListener;

        this.pushNotificationServerUrl = pushNotificationServerUrl;
        this.gameId = gameId;
        this.appId = appId;

        this.apiKey = apiKey;
        this.apiSecret = apiSecret;

        // Seconds become milliseconds for Timer. The long literal keeps large values from
        // overflowing int: 30 gives 30000.
        this.inAppNotificationInterval = inAppNotificationInterval * 1000L;
    }

    /**
     * Constructor to allow loading cached values
     */
    public AndroidPushService(Context context, HttpService httpService)
    {
        // Fills the server settings from SharedPreferences written by an earlier registerDevice.
        // Any key never saved comes back null, and the listener and interval stay unset until set
        // otherwise.
        this.context = context;
        this.httpService = httpService;
        this.deviceIdService = new DeviceIdService();

        this.pushNotificationServerUrl = loadConfigData(PUSH_SERVER_URL_KEY);
        this.gameId                    = loadConfigData(GAME_ID_KEY);
        this.appId                     = loadConfigData(APP_ID_KEY);

        this.apiKey = loadConfigData(API_KEY_KEY);
        this.apiSecret = loadConfigData(API_SECRET_KEY);
    }

    @Override
    public void setPushListener(IPushListener listener)
    {
        this.pushListener = listener;
    }

    @Override
    public IPushListener getPushListener()
    {
        return this.pushListener;
    }

    /**
     * Only ConnectionResult.SUCCESS counts. Any other result, such as services missing, outdated
     * or disabled, makes FCM registration be skipped.
     */
    private boolean checkPlayServices()
    {
        GoogleApiAvailabilityLight googleApiAvailabilityLight = GoogleApiAvailabilityLight.getInstance();
        int resultCode = googleApiAvailabilityLight.isGooglePlayServicesAvailable(this.context);
        return resultCode == ConnectionResult.SUCCESS;
    }

    /**
     * Builds an HTTP Basic header from key and secret. For key "k" and secret "s", "k:s" encodes
     * to "azpz", giving "Basic azpz". NO_WRAP keeps the text on one line, and URL_SAFE uses - and
     * _ where the standard alphabet has + and /.
     */
    private String createAuthorizationHeader()
    {
        String combined = this.apiKey + ":" + this.apiSecret;
        String authString = Base64.encodeToString(combined.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE);
        return String.format("Basic %s", authString);
    }

    /**
     * Returns null when the key has never been saved. The application context reads the same file
     * whatever context was passed in.
     */
    private String loadConfigData(String key)
    {
        SharedPreferences storage = context.getApplicationContext().getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        return storage.getString(key, null);
    }

    /**
     * Writes only non-null, non-empty values, so a blank field never overwrites a value cached
     * earlier. apply() stores asynchronously and does not report failure.
     */
    private void saveConfigData(PushNotificationConfig config)
    {
        SharedPreferences storage = context.getApplicationContext().getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor updater = storage.edit();
        if (config.getDeviceIdentifier() != null && !config.getDeviceIdentifier().equals(""))
            updater.putString(DEVICE_ID_KEY, config.getDeviceIdentifier());
        if (pushNotificationServerUrl != null && !pushNotificationServerUrl.equals(""))
            updater.putString(PUSH_SERVER_URL_KEY, pushNotificationServerUrl);
        if (gameId != null && !gameId.equals(""))
            updater.putString(GAME_ID_KEY, gameId);
        if (appId != null && !appId.equals(""))
            updater.putString(APP_ID_KEY, appId);
        if (apiKey != null && !apiKey.equals(""))
            updater.putString(API_KEY_KEY, apiKey);
        if (apiSecret != null && !apiSecret.equals(""))
            updater.putString(API_SECRET_KEY, apiSecret);
        updater.apply();
    }

    @Override
    public void updateToken(String refreshedToken) {
        if(currentConfig != null){
            currentConfig.setRegistrationIdentifier(refreshedToken);
            registerDevice(currentConfig);
        }
    }

    @Override
    public void onStop() {
        // A cancelled Timer cannot schedule again, which is why onRestart builds a new one rather
        // than reusing this one.
        if(inAppTimer!=null){
            inAppTimer.cancel();
        }
    }

    @Override
    public void onRestart() {
        // A non-null timer means polling was started by startWithConfig at some point. Polling
        // resumes with the saved startConfig alias and startClientToken, first firing one interval
        // after the restart.
        if(inAppTimer!=null && inAppNotificationInterval > 0){
            // Start timer again
            inAppTimer = new Timer();
            inAppTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    getInAppNotifications(startConfig.getUserAlias(), startClientToken);
                }
            }, this.inAppNotificationInterval, this.inAppNotificationInterval);
        }
    }

    @Override
    public void startWithConfig(final PushNotificationConfig config, final String clientToken)
    {
        Log.Helper.LOGPUBLICFUNC(this);
        // A null config is reported with code 0 and stops here, before the service is set as the
        // token target or any timer starts.
        if (config == null)
        {
            Log.Helper.LOGES(LOG_TAG, "Error: Config data is null.");
            if (this.pushListener != null)
            {
                this.pushListener.onConnectionError(0, "Config data is null");
            }
            return;
        }
        // A new FCM token goes to the push service started last.
        PushNotification.getComponent().setPushService(this);
        // Polling starts before registration and does not wait for it. Its first call comes one
        // full interval later, then one comes each interval on the Timer's own thread.
        if(this.inAppNotificationInterval > 0){
            this.startClientToken = clientToken;
            this.startConfig = config;
            // A start again replaces the polling of the one before.
            if (this.inAppTimer != null)
                this.inAppTimer.cancel();
            this.inAppTimer = new Timer();
            this.inAppTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    getInAppNotifications(config.getUserAlias(), clientToken);
                }
            }, this.inAppNotificationInterval, this.inAppNotificationInterval);
        }
        // A config already marked disabled skips FCM and goes straight to the server, so the
        // server can record the disabled state.
        if (config.isDisabled())
        {
            registerDevice(config);
        }
        else
        {
            // Runs on a named worker thread so the Play services check and the FCM call stay off
            // the caller's thread. Each branch below ends in registerDevice.
            Thread registerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (checkPlayServices())
                    {

                        Log.Helper.LOGIS(LOG_TAG, "Attempt to register device with FCM");
                        try {
                            // Request the FCM registration token
                            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>()
                            {
                                @Override
                                public void onComplete(@NonNull Task<String> task)
                                {
                                    // On failure the config is marked disabled with reason
                                    // "client_register_failure" but is still registered, so the
                                    // server learns why the device cannot receive pushes.
                                    if (!task.isSuccessful())
                                    {
                                        Log.Helper.LOGES(LOG_TAG, "Failed to get firebase instance id: %s", task.getException().getLocalizedMessage());
                                        config.setDisabled(true);
                                        config.setDisabledReason("client_register_failure");
                                    }
                                    else
                                    {
                                        String token = task.getResult();
                                        config.setRegistrationIdentifier(token);
                                        config.setDisabled(false);
                                        config.setDisabledReason(null);
                                        Log.Helper.LOGIS(LOG_TAG, String.format("Device registered on FCM. Registration id: %s", token));
                                        try {
                                            // Lifecycle callbacks are registered only after a
                                            // token has been obtained. A failure here is logged
                                            // and does not stop the registration below.
                                            Application application = (Application) context.getApplicationContext();
                                            application.registerActivityLifecycleCallbacks(new PushLifecycleCallbacks());
                                        } catch(Exception e){
                                            Log.Helper.LOGES(
                                                    LOG_TAG,
                                                    "Failed to register activity lifecycle callbacks: %s",
                                                    e.getLocalizedMessage());
                                        }
                                    }

                                    // Runs in the Task completion callback for both outcomes, not
                                    // on the worker thread that started the request.
                                    registerDevice(config);
                                }
                            });
                        }
                        catch (Exception e)
                        {
                            // Catches exceptions thrown while requesting the token, as opposed to
                            // a task that completes unsuccessfully. The config is marked disabled
                            // in the same way.
                            Log.Helper.LOGES(LOG_TAG, "Failed to get registration ID from FCM: %s", e.getLocalizedMessage());
                            config.setDisabled(true);
                            config.setDisabledReason("client_register_failure");
                            registerDevice(config);
                        }
                    }
                    else
                    {
                        Log.Helper.LOGES(LOG_TAG, "Failed to find appropriate Google Play Service SDK on device.");
                        config.setDisabled(true);
                        config.setDisabledReason("client_register_failure");
                        registerDevice(config);
                    }
                }
            }, "startWithConfig thread");
            registerThread.start();
        }
    }

    @Override
    public void getInAppNotifications(final String userAlias, final String clientToken){
        // A null alias is reported with code 0 and no request is made. Timer polls with a null
        // alias report this error on every tick.
        if(userAlias == null){
            if(this.pushListener != null)
                pushListener.onConnectionError(0,"UserAlias is null");
            return;
        }

        // Each call, including each Timer tick, starts its own thread, so slow responses can
        // overlap.
        Thread notificationsThread = new Thread (new Runnable(){
            @Override
            public void run(){
                // Stays 0 if an exception occurs before a response arrives, so the listener gets 0
                // rather than an HTTP status.
                int responseCode = 0;
                try
                {
                    // For game "g1" and alias "u7" the path is "/games/g1/users/u7/inapp" on the
                    // configured server URL. The alias is inserted as given.
                    String url = String.format("%s/games/%s/users/%s/inapp", pushNotificationServerUrl, gameId, userAlias);
                    HttpRequest request = httpService.getResource(url);

                    //Pass in client token to retrieve any notifications
                    if (clientToken != null)
                        request.setHeader(AUTHORIZATION, "Bearer " + clientToken);

                    HttpResponse response = request.get();
                    responseCode = response.getCode();
                    // Any 2xx code, 200 through 299, counts as success, and the raw body goes to
                    // onGetInAppSuccess unparsed.
                    if (responseCode >= 200 && responseCode < 300)
                    {
                        Log.Helper.LOGIS(LOG_TAG, "Get In-App Notification request " + "successful!");
                        Log.Helper.LOGDS(LOG_TAG, "response: " + response.getBody());
                        if (pushListener != null)
                        {
                            pushListener.onGetInAppSuccess(responseCode, response.getBody());
                        }
                    }
                    else
                    {
                        String errorMessage = String.format("Get In-App Notification request failed!" + " " + "Status: %s, Message:"
                                        + " %s",
                                response.getCode(), response.getMessage());
                        Log.Helper.LOGES(LOG_TAG, errorMessage);
                        Log.Helper.LOGDS(LOG_TAG, String.format("response: %s", response.getBody()));
                        if (pushListener != null) {
                            pushListener.onConnectionError(responseCode, errorMessage);
                        }
                    }
                }
                catch(Exception e)
                {
                    String message = String.format("In-App Notification request failed with Exception: %s", e.getMessage());
                    Log.Helper.LOGES(LOG_TAG, message);
                    if(pushListener != null)
                    {
                        pushListener.onConnectionError(responseCode, message);
                    }
                }
            }
        }, "getInAppNotifications thread");
        notificationsThread.start();
    }

    @Override
    public void registerDevice(final PushNotificationConfig config)
    {
        // Set before the null check, so a null call also makes later updateToken calls do nothing.
        currentConfig = config;

        if(config == null)
        {
            Log.Helper.LOGES(LOG_TAG,"Error: Config data is null.");
            if(this.pushListener != null)
                this.pushListener.onConnectionError(0,"Config data is null");
            return;
        }

        // A device id already on the config is kept. Otherwise one is taken from DeviceIdService,
        // and saveConfigData later caches it for tracking events.
        if(config.getDeviceIdentifier() == null)
        {
            config.setDeviceIdentifier(deviceIdService.getDeviceId());
        }

        Log.Helper.LOGIS(LOG_TAG,"Attempt to register device with EADP push notification service");
        try
        {
            String url = String.format("%s/games/%s/devices", pushNotificationServerUrl, gameId);
            HttpRequest request = httpService.getResource(url);
            request.setHeader(AUTHORIZATION, createAuthorizationHeader());
            // The appId of this service always overrides whatever the caller put on the config.
            config.setAppId(appId);
            GsonBuilder builder = new GsonBuilder();
            // Without this adapter Gson would serialize TimeZone field by field; the server gets
            // the zone id string instead. Registered for the hierarchy, as every zone is of a
            // TimeZone subclass.
            builder.registerTypeHierarchyAdapter(TimeZone.class, new TimeZoneSerializer());
            // Serializes the whole config after all changes above, so the posted body includes the
            // device id, app id, token and disabled state.
            request.setJsonBody(builder.create().toJson(config));
            // postAsync returns at once. The outcome arrives later in onComplete, and only 2xx
            // codes reach onRegistrationSuccess.
            request.postAsync(new HttpRequestListener()
            {
                @Override
                public void onComplete(HttpResponse response)
                {
                    int responseCode = response.getCode();
                    String responseBody = response.getBody();
                    
                    if (responseCode >= 200 && responseCode < 300)
                    {
                        Log.Helper.LOGIS(LOG_TAG, "Registration request " + "successful!");
                        Log.Helper.LOGDS(LOG_TAG, String.format("response: %s", responseBody));
                        Log.Helper.LOGIS(LOG_TAG,String.format("Device registration with server complete. Registered id: %s", config.getRegistrationIdentifier()));
                        if (pushListener != null)
                        {
                            pushListener.onRegistrationSuccess(responseCode, responseBody);
                        }
                    }
                    else
                    {
                        String errorMessage = String.format("Registration request failed!" + " " + "Status: %s, Message:"
                                        + " %s",
                                responseCode, response.getMessage());
                        Log.Helper.LOGES(LOG_TAG, errorMessage);
                        Log.Helper.LOGDS(LOG_TAG, String.format("response: %s", responseBody));
                        if (pushListener != null) {
                            pushListener.onConnectionError(responseCode, errorMessage);
                        }
                    }
                }
            });
        }
        catch(Exception e)
        {
            // Covers failures while building or sending the request, such as JSON or URL errors.
            // These are reported with code 0, not an HTTP status.
            String message = String.format("Failed to register device with Exception: %s", e.getLocalizedMessage());
            Log.Helper.LOGES(LOG_TAG, message);
            if(this.pushListener != null)
            {
                this.pushListener.onConnectionError(0, message);
            }
        }
        finally
        {
            // Runs on success or failure of the request setup, not after the server replies. The
            // device id and settings are therefore cached even when registration is later
            // rejected.
            saveConfigData(config);
        }
    }

    @Override
    public void sendTrackingEvent(final String pushId, final String deviceType, final String state)
    {
        try
        {
            // Same server and game as registration, so the posted event goes to
            // "/games/<gameId>/events".
            String url = String.format("%s/games/%s/events", pushNotificationServerUrl, gameId);
            HttpRequest request = httpService.getResource(url);
            // The device id comes from the cache saved by registerDevice, and is null if no
            // registration has saved one yet.
            TrackingEvent trackingEvent = new TrackingEvent(pushId, deviceType, state, loadConfigData(DEVICE_ID_KEY));
            request.setHeader(AUTHORIZATION, createAuthorizationHeader());
            // A plain Gson is used: TrackingEvent has only String fields and a map, so no TimeZone
            // adapter is needed.
            String json = new Gson().toJson(trackingEvent);
            request.setJsonBody(json);
            request.postAsync(new HttpRequestListener()
            {
                @Override
                public void onComplete(HttpResponse response)
                {
                    int responseCode = response.getCode();
                    if (responseCode >= 200 && responseCode < 300)
                    {
                        Log.Helper.LOGIS(LOG_TAG, "Tracking request successful!");
                        Log.Helper.LOGDS(LOG_TAG, String.format("response: %s", response.getBody()));
                        if (pushListener != null)
                        {
                            pushListener.onTrackingSuccess(responseCode, response.getBody());
                        }
                    }
                    else
                    {
                        String errorMessage = String.format("Tracking request failed!" + " " + "Status: %s, Message:"
                                        + " %s",
                                response.getCode(), response.getMessage());
                        Log.Helper.LOGES(LOG_TAG, errorMessage);
                        Log.Helper.LOGDS(LOG_TAG, String.format("response: %s", response.getBody()));
                        if (pushListener != null) {
                            pushListener.onConnectionError(responseCode, errorMessage);
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown while building or queueing the request land here. They are
            // reported with code 0.
            String message = String.format("Tracking request failed " + "with Exception: %s", e.getMessage());
            Log.Helper.LOGES(LOG_TAG, message);
            if(pushListener != null)
            {
                pushListener.onConnectionError(0, message);
            }
        }
    }

    @Override
    public void persistTrackingEvent(String pushId, String deviceType, String state)
    {
        SharedPreferences storage = context.getApplicationContext().getSharedPreferences(TRACKING_PREFS_FILENAME, Context.MODE_PRIVATE);
        // The list is stored as one JSON array string under a single key. It is absent until the
        // first event is persisted.
        String valuesString = storage.getString(EVENT_LIST_KEY, null);
        List<Map<String,String>> eventList;
        if(valuesString != null){
            Gson gson = new Gson();
            // With a raw List class, Gson builds each element as its own map type, not HashMap.
            // The Map<String,String> view relies on the stored values all being strings.
            eventList = gson.fromJson(valuesString, List.class);
        } else {
            eventList = new ArrayList<>();
        }
        // These keys must match the ones sendPendingTrackingRequests reads back: "pushId",
        // "pnType" and "state". Events are appended in call order and duplicates are kept.
        Map<String, String> values = new HashMap<>();
        values.put("pushId", pushId);
        values.put("pnType", deviceType);
        values.put(TRACKING_STATE_KEY, state);

        // Guards against the stored text parsing to null. In that case the new event is dropped
        // and the stored list is left as it was.
        if(eventList != null){
            eventList.add(values);

            SharedPreferences.Editor updater = storage.edit();
            Gson gson = new Gson();
            updater.putString(EVENT_LIST_KEY, gson.toJson(eventList));
            updater.apply();

        } else {
            Log.Helper.LOGE(this,"Unexpected Event List.  Skipping Tracking event persistence.");
        }
    }

    @Override
    public void sendPendingTrackingRequests()
    {
        Gson gson = new Gson();
        // Opens the same tracking file as persistTrackingEvent. Preferences files are keyed by
        // name, so using this context instead of the application context does not change the file.
        SharedPreferences sharedPreferences = context.getSharedPreferences(TRACKING_PREFS_FILENAME, Context.MODE_PRIVATE);
        String valuesString = sharedPreferences.getString(EVENT_LIST_KEY, null);
        if(valuesString != null){
            List<Map<String,String>> eventList = gson.fromJson(valuesString, List.class);
            if(eventList != null){
                // Each entry is posted with its own asynchronous request, in stored order. Null or
                // empty entries are skipped.
                for(Map<String,String> event : eventList){
                    if(event != null && !event.isEmpty()){
                        sendTrackingEvent(event.get("pushId"), event.get("pnType"), event.get(TRACKING_STATE_KEY));
                    }
                }
            } else {
                // A stored list that parses to null returns early, so the tracking file is left
                // uncleared.
                Log.Helper.LOGE(this,"Event List from Json is null!");
                return;
            }
        }
        // Clears the whole tracking file once every event has been handed to sendTrackingEvent,
        // without waiting for the replies. It also clears when no list was stored.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Serializer needed for correctly passing TimeZoneId values to Push service
     */
    private static class TimeZoneSerializer implements JsonSerializer<TimeZone>
    {
        @Override
        public JsonElement serialize(TimeZone src, Type typeOfSrc, JsonSerializationContext context)
        {
            // Writes only the zone id, so a UTC zone is sent as the string "UTC" rather than as an
            // object.
            return new JsonPrimitive(src.getID());
        }
    }
}
