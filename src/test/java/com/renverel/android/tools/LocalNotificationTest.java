/*
 * Exercises LocalNotification under Robolectric by scheduling entries through its static API, or
 * writing them straight into the "s3alarms.dat" preferences, then draining the main looper and
 * inspecting the shadow notification and alarm managers. Every test calls launch() first and
 * depends on freshProcess having destroyed the framework core and nulled the manager references
 * LocalNotification caches, so nothing carries over between tests. Alarm, boot, unlock and
 * shutdown broadcasts show how due entries get posted and how the next alarm is re-armed. The last
 * test follows a tapped notification's intent into the activity and checks what the app is told
 * about how it was started.
 */
package com.renverel.android.tools;

import static org.junit.Assert.*;
import static com.ea.gp.simsmobile.NativeCalls.launch;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ea.gp.simsmobile.NativeCalls;
import com.ea.gp.simsmobile.TSMActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest
{
    /**
     * The Robolectric application of the current test, fetched again in freshProcess after the
     * core is destroyed.
     */
    private Context context;

    /** Each test is a fresh start of the app: the framework core and the services LocalNotification keeps go. */
    @Before
    public void freshProcess() throws Exception
    {
        // destroy is static, so it is invoked with a null target; static state survives from one
        // test to the next in the same JVM, and without this the previous test's core would still
        // be there.
        Method destroy = Class.forName("com.ea.nimble.BaseCore").getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
        // The cached managers are nulled so LocalNotification fetches them again from the new
        // application; otherwise it would keep posting to, and arming alarms on, the previous
        // test's services.
        for (String name : new String[] { "mAM", "mNM" }) {
            Field field = LocalNotification.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Shadow of the application's NotificationManager, for reading what is currently posted.
     */
    private ShadowNotificationManager notifications()
    {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Shadow of the AlarmManager, for reading the alarm that is armed next.
     */
    private ShadowAlarmManager alarms()
    {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * A grouped notification carries its bodies as text lines; these are sorted so the assertion
     * does not depend on posting order. A single notification has no lines, so its plain text
     * comes back as a one-element list.
     */
    private static List<String> lines(Notification n)
    {
        CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        return lines == null ? Arrays.asList(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
                : Arrays.asList(Arrays.stream(lines).map(CharSequence::toString).sorted().toArray(String[]::new));
    }

    /**
     * Entries a and b sit in the store with the current seven-field layout, where the last field
     * is the category, as the store comments state. c is an hour away. d is due and sits in
     * category 1.
     */
    @Test
    public void dueEntriesArePostedByCategoryTheNextArmsTheAlarmAndCancelsRemoveThem()
    {
        launch();
        long now = System.currentTimeMillis();
        long later = now + 3600_000;
        // Two came due while nothing looked (stored as scheduleNotification stores them).
        context.getSharedPreferences("s3alarms.dat", 0).edit()
                .putString("a", "Body A|Title|url_a||" + (now - 1000) + "|en|0")
                .putString("b", "Body B|Title|url_b||" + (now - 500) + "|en|0")
                .commit();
        LocalNotification.scheduleNotification("en", "c", later, "Body C", "Title", "url_c", "", 0, 0);
        LocalNotification.scheduleNotification("en", "d", now - 100, "Body D", "Other", "url_d", "", 1, 0);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull("the framework core made the channel", nm.getNotificationChannel("nimble_default"));
        List<Notification> posted = notifications().getAllNotifications();
        // a, b and d are due and c is not. a and b share category 0 and are posted as one
        // notification; d in category 1 gets its own.
        assertEquals(2, posted.size());
        // The grouped notification is picked by its title because the order of getAllNotifications
        // is not relied on.
        Notification grouped = posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).equals("Title") ? posted.get(0) : posted.get(1);
        assertEquals(Arrays.asList("Body A", "Body B"), lines(grouped));
        assertEquals("nimble_default", grouped.getChannelId());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The alarm is armed for c, the only entry still in the future. Its operation has to
        // target AlarmReceiver so that the firing reaches the posting code.
        assertEquals(later, alarm.getTriggerAtMs());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // An unknown or already cancelled id changes nothing.
        LocalNotification.cancelScheduledNotification("c");
        // Repeating the cancel by id through the other entry point, and then passing an empty id,
        // must both be no-ops.
        LocalNotification.CancelNotification(0, "c");
        LocalNotification.CancelNotification(0, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, notifications().size());
        // The store is empty because a, b and d were removed when they were shown and c was
        // removed by the cancel.
        assertTrue("shown ones left the schedule", context.getSharedPreferences("s3alarms.dat", 0).getAll().isEmpty());

        LocalNotification.cancelScheduledNotification("b");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a shown one goes with its id, with the notification it is shown in", 1, notifications().size());
        // Only D's notification is left, so cancelling b took down the whole grouped notification
        // that showed A and B, not just B's line.
        assertEquals(Arrays.asList("Body D"), lines(notifications().getAllNotifications().get(0)));

        // cancelAllScheduled clears the posted notifications, the store and the armed alarm
        // together.
        LocalNotification.cancelAllScheduled();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications().size());
        assertTrue(context.getSharedPreferences("s3alarms.dat", 0).getAll().isEmpty());
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void whileNotAllowedShowNotificationIsDroppedAndEverythingCancelled()
    {
        launch();
        long now = System.currentTimeMillis();
        // A minute ahead, so the entry is armed as an alarm rather than posted.
        LocalNotification.scheduleNotification("en", "a", now + 60_000, "Body A", "Title", "", "", 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(alarms().getNextScheduledAlarm());

        LocalNotification.SetAreNotificationsAllowed(false);
        try {
            // This is checked without idling, so the disallow takes effect synchronously and
            // cancels the armed alarm.
            assertNull(alarms().getNextScheduledAlarm());
            LocalNotification.showNotification(0, "s", now - 1000, "Shown", "", "", 0);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, notifications().size());
        } finally {
            // The allowed flag is not among the things freshProcess resets, so it is restored even
            // when an assertion above fails.
            LocalNotification.SetAreNotificationsAllowed(true);
        }
        // The same call, once notifications are allowed again, is posted. Its empty title falls
        // back to the app's full name.
        LocalNotification.showNotification(0, "s", now - 1000, "Shown", "", "", 0);
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = notifications().getAllNotifications().get(0);
        assertEquals("an empty title is the app's name", context.getString(com.ea.gp.simsmobile.R.string.app_full_name),
                shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void aFiredAlarmOrABootPostsWhatIsDueEvenInTheOlderStoredFormats() throws Exception
    {
        launch();
        long now = System.currentTimeMillis();
        // Each older layout has fewer fields. v1 holds body, url, an empty field and the time. v2
        // adds a language. v3 adds a title before the url. "later" uses the current layout with
        // the category.
        context.getSharedPreferences("s3alarms.dat", 0).edit()
                .putString("v1", "Old one|url||" + (now - 3000))
                .putString("v2", "Old two|url||" + (now - 2000) + "|en")
                .putString("v3", "Old three|T|url||" + (now - 1000) + "|en")
                .putString("later", "Later|T|url||" + (now + 60_000) + "|en|0")
                .commit();

        // The intent that an armed alarm delivers: AlarmReceiver with its alarm category.
        Intent alarm = new Intent(context, AlarmReceiver.class).addCategory("sims3alarm");
        context.sendBroadcast(alarm);
        // idleFor advances the looper clock by three seconds, so delayed tasks run as well as
        // immediate ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, notifications().size());
        // All three due entries, whatever their layout, are posted together in a single grouped
        // notification.
        assertEquals(Arrays.asList("Old one", "Old three", "Old two"), lines(notifications().getAllNotifications().get(0)));
        // Only "later" is left in the store, and the alarm is re-armed for its time.
        assertEquals(1, context.getSharedPreferences("s3alarms.dat", 0).getAll().size());
        assertEquals(now + 60_000, alarms().peekNextScheduledAlarm().getTriggerAtMs());

        // A restart loses the alarm. Unlock arms it again only after a shutdown; boot always does, and drops the marker.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling the armed operation stands in for a restart that loses the alarm.
        am.cancel(alarms().peekNextScheduledAlarm().operation);
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Without a shutdown marker, unlocking does not re-arm.
        assertNull(alarms().peekNextScheduledAlarm());
        context.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();
        // ACTION_SHUTDOWN leaves the "shut.down" file, and the next unlock both re-arms and
        // deletes it.
        assertTrue(context.getFileStreamPath("shut.down").exists());
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(now + 60_000, alarms().peekNextScheduledAlarm().getTriggerAtMs());
        assertFalse(context.getFileStreamPath("shut.down").exists());

        // Boot re-arms whether or not the marker exists, and it deletes the marker as well.
        context.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        am.cancel(alarms().peekNextScheduledAlarm().operation);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(now + 60_000, alarms().peekNextScheduledAlarm().getTriggerAtMs());
        assertFalse(context.getFileStreamPath("shut.down").exists());
        assertEquals("what was shown is not shown again", 1, notifications().size());
    }

    @Test
    public void theAlarmBroadcastLastsUntilTheAlarmsAreRebuilt()
    {
        launch();
        context.getSharedPreferences("s3alarms.dat", 0).edit()
                .putString("due", "Due|T|url||" + (System.currentTimeMillis() - 1000) + "|en|0").commit();
        List<Integer> shownWhenDone = new ArrayList<Integer>();
        // In an ordered broadcast the final result receiver runs only after AlarmReceiver's
        // handling has finished. Recording a count of one there shows the notification was already
        // posted before the broadcast was released.
        context.sendOrderedBroadcast(new Intent(context, AlarmReceiver.class).addCategory("sims3alarm"), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                shownWhenDone.add(notifications().size());
            }
        }, null, 0, null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList(1), shownWhenDone);
    }

    @Test
    public void aShownNotificationIsShownOnceAndItsIdCancelsIt() throws Exception
    {
        launch();
        long now = System.currentTimeMillis();
        LocalNotification.scheduleNotification("en", "a", now - 1000, "Body A", "Title", "", "", 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // An entry that is already due is posted as soon as it is scheduled.
        assertEquals(1, notifications().size());

        // The user dismisses it; another one is scheduled.
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        LocalNotification.scheduleNotification("en", "b", now + 60_000, "Body B", "Title", "", "", 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Scheduling b re-runs the posting pass, and a is not posted again, because it left the
        // store when it was first shown.
        assertEquals("not shown again", 0, notifications().size());

        // Shown, then the process ends and an alarm fires in a new one: the id still cancels it.
        LocalNotification.scheduleNotification("en", "c", now - 1000, "Body C", "Title", "", "", 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Field ids = LocalNotification.class.getDeclaredField("categoryNotificationIds");
        ids.setAccessible(true);
        // A fresh array drops the in-memory record of which notification each category was posted
        // under, as in a new process.
        ids.set(null, new int[8]);
        context.sendBroadcast(new Intent(context, AlarmReceiver.class).addCategory("sims3alarm"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The fired alarm posts nothing new: c's notification is the only one posted, and the
        // store now holds only b.
        assertEquals(1, notifications().size());
        // Even with the in-memory ids gone, cancelling c finds and removes its posted
        // notification.
        LocalNotification.cancelScheduledNotification("c");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications().size());
        assertNotNull("b is still to come", alarms().getNextScheduledAlarm());
    }

    @Test
    public void aTapOnTheNotificationOrAPushStartsTheAppFromIt()
    {
        launch();
        assertFalse(LocalNotification.isStartFromNotification());
        // Both schedules use the name "daily". The later one replaces the earlier, so the single
        // posted notification carries the week2 URL.
        LocalNotification.scheduleNotification("en", "daily", System.currentTimeMillis() - 1000, "Body", "Title", "game://local/week1", "", 0, 0);
        LocalNotification.scheduleNotification("en", "daily", System.currentTimeMillis() - 1000, "Body", "Title", "game://local/week2", "", 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent tap = shadowOf(notifications().getAllNotifications().get(0).contentIntent).getSavedIntent();

        // The recorder is created before launch(tap), and the assertions then look for calls made
        // during that launch.
        NativeCalls calls = new NativeCalls();
        ActivityController<TSMActivity> c = launch(tap);
        assertTrue("the issued again one's URL", calls.has("PushnoteComponent.nativeLocalnoteReceived(game://local/week2)"));
        assertTrue(LocalNotification.isStartFromNotification());
        assertFalse(LocalNotification.isStartFromPushNotification());
        assertEquals("daily", LocalNotification.getNotificationName());

        // A new intent with the push extras marks the start as a push start.
        c.newIntent(new Intent().putExtra("PushNotification", "true").putExtra("pushId", "p1"));
        assertTrue(LocalNotification.isStartFromPushNotification());
        // A plain launcher intent clears the from-notification flag.
        c.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertFalse(LocalNotification.isStartFromNotification());
    }
}
