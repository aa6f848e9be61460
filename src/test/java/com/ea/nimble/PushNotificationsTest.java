/*
 * Runs the push client against a local PushServer under Robolectric. The client registers the
 * device, polls in-app messages on a timer, and sends or queues tracking events, and the test
 * reads what the server received. Each listener callback is stored as a short string in heard, and
 * heard(kind) waits for the next matching one and removes it, so each answer is used only once.
 * Incoming messages are handed straight to the FCM receiver service; a backgrounded game must show
 * a system notification whose tap opens the launcher activity, a foregrounded one shows none, and
 * tracking reaches the server in both cases.
 */
package com.ea.nimble;

import static org.junit.Assert.*;
import static com.ea.gp.simsmobile.NativeCalls.launch;
import static com.ea.gp.simsmobile.NativeCalls.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.ea.eadp.deviceid.DeviceIdService;
import com.ea.eadp.http.services.HttpService;
import com.ea.eadp.pushnotification.forwarding.FCMMessageReceiver;
import com.ea.eadp.pushnotification.listeners.IPushListener;
import com.ea.eadp.pushnotification.models.PushNotificationConfig;
import com.ea.eadp.pushnotification.services.AndroidPushService;
import com.ea.gp.simsmobile.R;
import com.ea.gp.simsmobile.TSMActivity;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest
{
    /**
     * A new server for each test and stopped after it, so registrations and events start empty; a
     * client given "secret" registers, while one given "wrong" gets a 401.
     */
    private PushServer server;
    /**
     * Callbacks arrive on other threads, so the list is synchronized and scanned only while
     * holding its lock.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    private final IPushListener listener = new IPushListener() {
        // Registration and tracking answers drop the message, so assertions can match the whole
        // string.
        public void onGetInAppSuccess(int code, String message) { heard.add("inApp " + code + " " + message); }
        public void onConnectionError(int code, String message) { heard.add("error " + code + " " + message); }
        public void onRegistrationSuccess(int code, String message) { heard.add("registered " + code); }
        public void onTrackingSuccess(int code, String message) { heard.add("tracked " + code); }
    };

    @Before
    public void freshProcess() throws Exception
    {
        BaseCore.destroy();
        server = new PushServer("key", "secret");
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    /** The next answer of the given kind the listener hears. */
    private String heard(String kind) throws InterruptedException
    {
        // A one-element array lets the lambda hand its result out.
        String[] found = new String[1];
        // await repeats the check until it returns true.
        await(() -> {
            synchronized (heard) {
                for (String answer : heard)
                    if (answer.startsWith(kind)) {
                        // Removing the match means the next call waits for a new answer, even one
                        // of the same kind.
                        heard.remove(answer);
                        found[0] = answer;
                        return true;
                    }
                return false;
            }
        });
        return found[0];
    }

    private static JsonObject json(String text)
    {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** The game starts the push client as the native game does; it registers the device. */
    private AndroidPushService start(String apiSecret, int inAppInterval) throws InterruptedException
    {
        // The last argument is the in-app poll interval; the first test passes 1 so the timer
        // fetches messages, and the other tests pass 0.
        AndroidPushService service = new AndroidPushService(new HttpService(), new DeviceIdService(),
                RuntimeEnvironment.getApplication(), listener, server.getUrl(), "g1", "app1", "key", apiSecret, inAppInterval);
        // Starting registers the device under the "sim1" alias; the "registered 200" answer
        // confirms it.
        service.startWithConfig(new PushNotificationConfig("sim1"), "client-token");
        return service;
    }

    private static Bundle push(String pushId)
    {
        // The fields a push carries here: alert text, pushId and pnType.
        Bundle data = new Bundle();
        data.putString("alert", "Come back and play");
        data.putString("pushId", pushId);
        data.putString("pnType", "fcm");
        return data;
    }

    private List<String> eventNames()
    {
        List<String> names = new ArrayList<String>();
        for (String event : server.events("g1"))
            names.add(json(event).get("name").getAsString() + " " + json(event).getAsJsonObject("parameters").get("pushId").getAsString());
        return names;
    }

    @Test
    public void clientRegistersFetchesInAppAndTracksAgainstTheServer() throws Exception
    {
        launch();
        // Queued before start, so the first fetch finds it.
        server.addInAppMessage("sim1", "{\"text\":\"hello\"}");
        AndroidPushService service = start("secret", 1);
        assertEquals("registered 200", heard("registered"));
        JsonObject registration = json(server.registrations("g1").get(0));
        // The registration carries the FCM token, the framework's device id, the alias, the app
        // id, the default time zone and disabled set to false.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), registration.get("registrationIdentifier").getAsString());
        assertEquals(SynergyEnvironment.getComponent().getEADeviceId(), registration.get("deviceIdentifier").getAsString());
        assertEquals("sim1", registration.get("userAlias").getAsString());
        assertEquals("app1", registration.get("appId").getAsString());
        assertEquals(TimeZone.getDefault().getID(), registration.get("timeZone").getAsString());
        assertFalse(registration.get("disabled").getAsBoolean());

        assertEquals("the timer fetches the in-app messages", "inApp 200 [{\"text\":\"hello\"}]", heard("inApp"));
        // onStop pauses the timer and onRestart resumes it; the next fetch returns the newly
        // queued message.
        service.onStop();
        server.addInAppMessage("sim1", "{\"text\":\"again\"}");
        service.onRestart();
        // contains is used rather than heard(), so the answer stays in the list.
        await(() -> heard.contains("inApp 200 [{\"text\":\"again\"}]"));
        service.onStop();

        service.sendTrackingEvent("p1", "fcm", "NOTIFICATION_OPENED");
        assertEquals("tracked 200", heard("tracked"));
        // The event is stored locally and not sent; the server still holds only the opened event.
        service.persistTrackingEvent("p2", "fcm", "NOTIFICATION_RECEIVED");
        assertEquals(1, server.events("g1").size());
        // Sends the stored event; the server then holds both, opened before received.
        service.sendPendingTrackingRequests();
        assertEquals("tracked 200", heard("tracked"));
        assertEquals(Arrays.asList("NOTIFICATION_OPENED p1", "NOTIFICATION_RECEIVED p2"), eventNames());
        JsonObject parameters = json(server.events("g1").get(0)).getAsJsonObject("parameters");
        assertEquals("fcm", parameters.get("pnType").getAsString());
        // The event parameters carry pnType and the same device id as the registration.
        assertEquals(registration.get("deviceIdentifier"), parameters.get("deviceIdentifier"));

        // A client with the wrong secret gets a 401 with a message, and the server keeps only the
        // first registration.
        start("wrong", 0);
        String error = heard("error");
        assertTrue(error, error.startsWith("error 401 Registration request failed!"));
        assertEquals(1, server.registrations("g1").size());
    }

    @Test
    public void backgroundPushIsShownAndItsTapOpensTheLauncherActivityWithTheLaunchUrl() throws Exception
    {
        ActivityController<TSMActivity> c = launch();
        start("secret", 0);
        assertEquals("registered 200", heard("registered"));
        // Paused and stopped, the game is in the background.
        c.pause().stop();

        // Built as a service so it has a context; messages are delivered by calling
        // onMessageReceived directly.
        FCMMessageReceiver receiver = Robolectric.buildService(FCMMessageReceiver.class).create().get();
        receiver.onMessageReceived(new RemoteMessage(push("p9")));
        Bundle linked = push("p8");
        linked.putString("deepLinkUrl", "ea://socialsharing/post?id=7");
        receiver.onMessageReceived(new RemoteMessage(linked));
        Application app = RuntimeEnvironment.getApplication();
        // Each push yields a received and an opened event plus one posted notification; both
        // pushes are handled off the test thread, hence the await.
        await(() -> server.events("g1").size() == 4 && shadowOf(app.getSystemService(NotificationManager.class)).size() == 2);
        // Compared as sets, because the two pushes may finish in either order.
        assertEquals(new HashSet<String>(Arrays.asList("NOTIFICATION_RECEIVED p9", "NOTIFICATION_OPENED p9",
                "NOTIFICATION_RECEIVED p8", "NOTIFICATION_OPENED p8")), new HashSet<String>(eventNames()));

        // Posted under the pushId's hashCode.
        shadowOf(app.getSystemService(NotificationManager.class)).getNotification("p8".hashCode()).contentIntent.send();
        Intent link = shadowOf(app).getNextStartedActivity();
        // launchURL holds the pushId, not the deepLinkUrl value.
        assertEquals("each push opens with its own extras", "p8", link.getStringExtra("launchURL"));
        assertEquals("the deep link opens the game", TSMActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification("p9".hashCode());
        // Default channel, title "Game", the alert as text, and the pn_icon drawable.
        assertEquals("nimble_default", notification.getChannelId());
        assertEquals("Game", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back and play", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.pn_icon, notification.getSmallIcon().getResId());

        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        // The tap starts TSMActivity explicitly, with launchURL and the string flag "true".
        assertEquals(TSMActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("p9", opened.getStringExtra("launchURL"));
        assertEquals("true", opened.getStringExtra("PushNotification"));

        // An app whose manifest declares no application meta-data shows it on the default channel.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        receiver.onMessageReceived(new RemoteMessage(push("p7")));
        // The notification is posted asynchronously, hence the wait.
        await(() -> shadowOf(app.getSystemService(NotificationManager.class)).getNotification("p7".hashCode()) != null);
        assertEquals("nimble_default", shadowOf(app.getSystemService(NotificationManager.class)).getNotification("p7".hashCode()).getChannelId());
    }

    @Test
    public void aServiceMadeFromTheSavedValuesRegistersTheDevice() throws Exception
    {
        launch();
        start("secret", 0);
        assertEquals("registered 200", heard("registered"));

        // No server URL, keys or ids are passed here, so the registration below succeeds only with
        // the values saved by the earlier start.
        AndroidPushService saved = new AndroidPushService(RuntimeEnvironment.getApplication(), new HttpService());
        saved.setPushListener(listener);
        saved.registerDevice(new PushNotificationConfig("sim2"));
        assertEquals("registered 200", heard("registered"));
        // The second registration has the new alias and the same device id.
        JsonObject registration = json(server.registrations("g1").get(1));
        assertEquals("sim2", registration.get("userAlias").getAsString());
        assertEquals(SynergyEnvironment.getComponent().getEADeviceId(), registration.get("deviceIdentifier").getAsString());
    }

    @Test
    public void foregroundPushGoesToTheForwarderAndANewTokenRegistersAgain() throws Exception
    {
        ActivityController<TSMActivity> c = launch();
        start("secret", 0);
        assertEquals("registered 200", heard("registered"));
        // Pause then resume leaves the game in front.
        c.pause().resume();

        Robolectric.buildService(FCMMessageReceiver.class).create().get().onMessageReceived(new RemoteMessage(push("p10")));
        await(() -> server.events("g1").size() == 2);
        assertEquals(new HashSet<String>(Arrays.asList("NOTIFICATION_RECEIVED p10", "NOTIFICATION_OPENED p10")), new HashSet<String>(eventNames()));
        // In front, the push is still tracked twice, but no system notification is posted.
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).size());

        // A new token triggers a second registration that carries it.
        Robolectric.buildService(FCMMessageReceiver.class).create().get().onNewToken("token-2");
        assertEquals("registered 200", heard("registered"));
        assertEquals("token-2", json(server.registrations("g1").get(1)).get("registrationIdentifier").getAsString());
    }
}
