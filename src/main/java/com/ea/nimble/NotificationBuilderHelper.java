package com.ea.nimble;

import android.app.Notification;
import android.content.Context;

/**
 * Helper for creating a Notification.Builder bound to a notification channel.
 */
public final class NotificationBuilderHelper {

    /**
     * This constructor needs API level 26.
     */
    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
