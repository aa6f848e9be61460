/*
 * Contract of the local notifications component. Notifications are scheduled and cancelled by
 * pushId, extras travel with them as string pairs, and a badge provider and a customizer can be
 * installed.
 */
package com.ea.nimble;

import java.util.Date;
import java.util.Map;

/**
 * The framework's local notifications and the application's badge. Methods that return an Error
 * return null on success.
 */
public interface INimbleLocalNotifications {
    Error scheduleNotification(String title, String message, String pushId, Date fireDate);

    Error scheduleNotification(String title, String message, String pushId, Date fireDate, Map<String, String> extras);

    /**
     * Takes the same pushId that the notification was scheduled with.
     */
    void cancelNotification(String pushId);

    void cancelAllNotifications();

    Error setBadgeCount(int count, String title, String message);

    int getBadgeCount();

    void setEnabled(boolean enabled);

    boolean isEnabled();

    void setBadgeProvider(INimbleBadgeProvider provider);

    void setCustomizer(INimbleLocalNotificationCustomizer customizer);
}
