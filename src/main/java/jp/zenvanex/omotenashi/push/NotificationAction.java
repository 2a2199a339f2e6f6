package jp.zenvanex.omotenashi.push;

/**
 * Informations for actions used in the SDK.
 */
class NotificationAction {

    /**
     * Action used when this app is lounched from a remote notification.
     */
    static final String LAUNCH_FROM_REMOTE_NOTIFICATION = "jp.co.zenvanex.sdk.launch_from_remote_notification";


    /**
     * Action used when this app is launched from the local notification made by the SDK.
     */
    static final String LAUNCH_FROM_LOCAL_NOTIFICATION = "jp.co.zenvanex.sdk.launch_from_local_notification";


    // Do not allow to make an instance.
    private NotificationAction() {
    }


    /**
     * Get action for local notification.
     * This method add label as {LAUNCH_FROM_LOCAL_NOTIFICATION}_{label} to connect notification and action.
     *
     * @param label The label assigned to local notification.
     * @return Action used in local notification.
     */
    public static String getLocalNotificationActionWithLabel(String label) {
        // For example, label "daily" gives
        // "jp.co.zenvanex.sdk.launch_from_local_notification_daily".
        return String.format("%s_%s", LAUNCH_FROM_LOCAL_NOTIFICATION, label);
    }

    /**
     * Get label of local notification from action of the notification.
     *
     * @param action The action from which you want to get label.
     * @return The label of the notification.
     * @throws IllegalArgumentException Thrown when the action is not started with {LAUNCH_FROM_LOCAL_NOTIFICATION}
     */
    public static String getLocalNotificationLabelFromAction(String action) throws IllegalArgumentException {
        // Any action without the local prefix throws, including the remote action. The label is
        // recovered by removing the prefix and its underscore, so the action above gives back
        // "daily".
        if(!action.startsWith(LAUNCH_FROM_LOCAL_NOTIFICATION)) {
            throw new IllegalArgumentException();
        } else {
            return action.replace(LAUNCH_FROM_LOCAL_NOTIFICATION+"_", "");
        }
    }
}
