/*
 * Checks the local-notification component end to end under Robolectric. Scheduling turns into
 * RTC_WAKEUP alarms whose pending intents carry a pushId extra. Firing an alarm means sending its
 * pending intent to the framework's receiver, which broadcasts in-app while the game is in front
 * and posts a system notification once it is stopped. The helpers read alarms back from the shadow
 * AlarmManager and match them by pushId. The second test covers argument checks, the customizer
 * hook, badge counts with and without a provider, and the enabled flag, which is stored
 * persistently.
 */
package com.ea.nimble;

import static org.junit.Assert.*;
import static com.ea.gp.simsmobile.NativeCalls.launch;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ea.gp.simsmobile.TSMActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NimbleLocalNotificationsTest
{
    private Context context;

    @Before
    public void freshProcess()
    {
        // Destroying the core before each test makes launch rebuild every component from stored
        // state, as a new process would.
        BaseCore.destroy();
        context = RuntimeEnvironment.getApplication();
    }

    private static INimbleLocalNotifications component()
    {
        // Looked up by registry name on each call, so after a destroy and relaunch the new
        // instance is returned.
        return (INimbleLocalNotifications) Base.getComponent("com.ea.nimble.base.localNotifications");
    }

    private NotificationManager notificationManager()
    {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms()
    {
        // The alarms the shadow still holds; cancelling removes entries, so the size shows what is
        // pending.
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Returns the saved intent of the first alarm whose pushId starts with the given prefix, or
     * null; matching by prefix finds alarms whose id was generated, such as the "auto_" one. Every
     * alarm is expected to carry a pushId extra, since the helper calls startsWith on each one.
     */
    private Intent alarmIntent(String pushId)
    {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getStringExtra("pushId").startsWith(pushId))
                return intent;
        }
        return null;
    }

    /**
     * Sends the pending intent of every alarm whose pushId matches exactly, as the alarm going off
     * would, then idles the main looper so the receiver has finished before the caller asserts.
     * Sending leaves the alarm scheduled, which is why three alarms are still counted after all
     * three have fired.
     */
    private void fire(String pushId) throws Exception
    {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms())
            if (pushId.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("pushId")))
                alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scheduledNotificationsFireThroughTheReceiverAndCancelsRemoveTheirAlarms() throws Exception
    {
        ActivityController<TSMActivity> c = launch();
        INimbleLocalNotifications ln = component();
        // Launching alone creates the "nimble_default" channel, before anything is scheduled.
        assertNotNull("restore made the channel", notificationManager().getNotificationChannel("nimble_default"));
        // One minute ahead, so the date passes the future-date check that rejects new Date(0)
        // below.
        Date fireDate = new Date(System.currentTimeMillis() + 60_000);
        // A null return means no error; n1's extras map comes back as string extras on the
        // broadcast.
        assertNull(ln.scheduleNotification("Title", "In app", "n1", fireDate, Collections.singletonMap("level", "3")));
        assertNull(ln.scheduleNotification("Title", "Outside", "n2", fireDate));
        assertNull(ln.scheduleNotification("Title", "Third", "n3", fireDate));
        assertEquals(3, alarms().size());
        // Alarms are set against wall-clock time and wake the device.
        assertEquals(AlarmManager.RTC_WAKEUP, alarms().get(0).getType());

        final List<Intent> received = new ArrayList<Intent>();
        // Listens on the local broadcast manager for the action the receiver sends while the app
        // is in front.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(NimbleLocalNotificationReceiver.NIMBLE_LOCAL_NOTIFICATION_RECEIVED));
        fire("n1");
        assertEquals("while active, only the in-app broadcast", 0, shadowOf(notificationManager()).size());
        assertEquals(1, received.size());
        assertEquals("n1", received.get(0).getStringExtra("pushId"));
        assertEquals("3", received.get(0).getStringExtra("level"));

        // Once paused and stopped the app counts as backgrounded, so the next firing posts a
        // notification.
        c.pause().stop();
        fire("n2");
        // Notifications are posted with the pushId's hashCode as their id, which is how the test
        // finds them.
        Notification posted = shadowOf(notificationManager()).getNotification("n2".hashCode());
        assertEquals("Outside", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        // The tap flag is the string "true", not a boolean extra.
        assertEquals("true", tap.getStringExtra("PushNotification"));
        assertEquals(TSMActivity.class.getName(), tap.getComponent().getClassName());
        fire("n3");
        assertEquals("n3", shadowOf(shadowOf(notificationManager()).getNotification("n3".hashCode()).contentIntent).getSavedIntent().getStringExtra("pushId"));
        // Firing n3 did not change n2's tap intent, so each notification keeps its own
        // pending-intent extras.
        assertEquals("n2", tap.getStringExtra("pushId"));
        // n2 again before the first was tapped: its tap carries the new extras.
        assertNull(ln.scheduleNotification("Title", "Outside again", "n2", fireDate, Collections.singletonMap("level", "4")));
        fire("n2");
        assertEquals("4", shadowOf(shadowOf(notificationManager()).getNotification("n2".hashCode()).contentIntent).getSavedIntent().getStringExtra("level"));

        // An unknown id is ignored: all three alarms stay and nothing is thrown.
        ln.cancelNotification("unknown");
        assertEquals(3, alarms().size());
        ln.cancelNotification("n3");
        // Only n3's alarm is removed; the other two remain until cancelAllNotifications.
        assertNull(alarmIntent("n3"));
        ln.cancelAllNotifications();
        assertEquals(0, alarms().size());
    }

    @Test
    public void badgeEnabledFlagCustomizerAndProviderAndTheArgumentChecks()
    {
        launch();
        INimbleLocalNotifications ln = component();
        Date fireDate = new Date(System.currentTimeMillis() + 60_000);
        // An empty title is rejected.
        assertEquals(Error.Code.INVALID_ARGUMENT.intValue(), ln.scheduleNotification("", "M", "x", fireDate).getCode());
        // A fire date in the past, here the epoch, is rejected.
        assertEquals(Error.Code.INVALID_ARGUMENT.intValue(), ln.scheduleNotification("T", "M", "x", new Date(0)).getCode());
        // There is one overload per builder type; both set the same title, so the check holds
        // whichever builder the component uses.
        ln.setCustomizer(new INimbleLocalNotificationCustomizer() {
            @Override
            public void customizeLocalNotification(Notification.Builder builder, Bundle extras) {
                builder.setContentTitle("Custom");
            }

            @Override
            public void customizeLocalNotification(NotificationCompat.Builder builder, Bundle extras) {
                builder.setContentTitle("Custom");
            }
        });
        try {
            // An empty id is accepted; the component generates one that starts with "auto_".
            assertNull(ln.scheduleNotification("T", "M", "", fireDate));
        } finally {
            // Cleared in finally, so a failed assertion does not leave the customizer set on the
            // component.
            ln.setCustomizer(null);
        }
        // The built notification travels in the alarm intent's "notification" extra, so the
        // customizer has already run when the notification is scheduled.
        Notification carried = alarmIntent("auto_").getParcelableExtra("notification", Notification.class);
        assertEquals("Custom", carried.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Without a provider the component keeps the count itself: negative counts are rejected,
        // and zero with null title and message is accepted.
        assertNull(ln.setBadgeCount(5, "T", "M"));
        assertEquals(5, ln.getBadgeCount());
        assertEquals(Error.Code.INVALID_ARGUMENT.intValue(), ln.setBadgeCount(-1, "T", "M").getCode());
        assertNull(ln.setBadgeCount(0, null, null));
        assertEquals(0, ln.getBadgeCount());

        final int[] providerCount = { 0 };
        // With a provider set, both get and set go to it and no notification is posted.
        ln.setBadgeProvider(new INimbleBadgeProvider() {
            @Override
            public int getBadgeCount() {
                return providerCount[0];
            }

            @Override
            public Error setBadgeCount(int count, String title, String message) {
                providerCount[0] = count;
                return null;
            }
        });
        try {
            assertNull(ln.setBadgeCount(9, "T", "M"));
            assertEquals(9, ln.getBadgeCount());
            assertEquals(0, shadowOf(notificationManager()).size());
        } finally {
            ln.setBadgeProvider(null);
        }

        // Disabling cancels the pending "auto_" alarm. Later schedule calls return no error but
        // schedule nothing, and badge updates answer NOT_AVAILABLE.
        ln.setEnabled(false);
        assertEquals(0, alarms().size());
        assertNull(ln.scheduleNotification("T", "M", "y", fireDate));
        assertEquals(0, alarms().size());
        assertEquals(Error.Code.NOT_AVAILABLE.intValue(), ln.setBadgeCount(1, "T", "M").getCode());
        // Destroying and relaunching makes the component read the flag back from storage.
        BaseCore.destroy();
        launch();
        assertFalse("the flag outlives the process", component().isEnabled());
    }
}
