package jp.zenvanex.omotenashi.push;

/**
 NotificationType that represents the notification that lounched this app.
 The type decides whether the notification is remote or local.

 Notification type can be got from the action within the intent.
 */
class NotificationType {

    enum Type {

        Local, Remote, Unknown

    }


    private NotificationType() {}


    /**
     * Get notification type correspond to notification action.
     * @param action action of intent which is sent to this app.
     * @return Type of notification.
     */
    public static Type getNotificationTypeFromAction(String action) {
        // A null action gives Unknown. The remote action must match exactly, while local actions
        // match by prefix because they carry a label suffix.
        return action == null? Type.Unknown :
                action.equals(NotificationAction.LAUNCH_FROM_REMOTE_NOTIFICATION) ? Type.Remote :
                        action.startsWith(NotificationAction.LAUNCH_FROM_LOCAL_NOTIFICATION) ? Type.Local :
                        Type.Unknown;
    }

}
