package com.lanvanex.konect.sdk;

/**
 * A user implemented callback interface for receiving notifications.
 */

public interface IReceiveNotificationsCallback {
    /**
     * Handle in-coming notifications.
     * @param notifications
     * The received notifications.
     */
    void onReceiveNotifications(String notifications);
}
