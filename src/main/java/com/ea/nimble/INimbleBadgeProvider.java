/*
 * Lets the application own the badge count and the badge notification's title and message.
 */
package com.ea.nimble;

/**
 * Keeps the application's badge in place of the framework's own badge notification.
 */
public interface INimbleBadgeProvider {
    int getBadgeCount();

    /** Returns null on success. */
    Error setBadgeCount(int count, String title, String message);
}
