/*
 * Hook that receives the notification builder before it is built. An implementation must supply
 * both forms, since the API level decides which one is called.
 */
package com.ea.nimble;

import android.app.Notification;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

/**
 * Changes a local notification before it is built, given the extras it was scheduled with
 * (null when none). The first form is used on API 26 and up, the second below.
 */
public interface INimbleLocalNotificationCustomizer {
    void customizeLocalNotification(Notification.Builder builder, Bundle extras);

    void customizeLocalNotification(NotificationCompat.Builder builder, Bundle extras);
}
