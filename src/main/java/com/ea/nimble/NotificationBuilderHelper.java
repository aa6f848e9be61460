package com.ea.nimble;

import android.app.Notification;
import android.content.Context;

/**
 * Helper for creating a Notification.Builder bound to a notification channel.
 */
public final class NotificationBuilderHelper {

    /**
     * The string is used as the channel ID; this constructor needs API level 26.
     */
    public static Notification.Builder createNotificationBuilder(Context context, String string) {
        return new Notification.Builder(context, string);
    }
}
