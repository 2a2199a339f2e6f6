package jp.zenvanex.omotenashi.push;

import android.support.annotation.IntDef;

/**
 * The class represents priorities of local notification.
 */
public class LocalNotificationPriority {

    /**
     * High priority local notification.
     */
    public static final LocalNotificationPriority PRIORITY_HIGH = new LocalNotificationPriority(LocalNotificationPriority.PRIORITY_VALUE_HIGH);


    /**
     * Normal priority local notification.
     */
    public static final LocalNotificationPriority PRIORITY_NORMAL = new LocalNotificationPriority(LocalNotificationPriority.PRIORITY_VALUE_NORMAL);


    /**
     * The annotation representing priority values of local notification.<br>
     * You can select following constants.
     * <li>high priority notification</li>
     * <li>normal priority notification</li>
     *
     * @see #PRIORITY_VALUE_HIGH
     * @see #PRIORITY_VALUE_NORMAL
     */
    @IntDef(value = {PRIORITY_VALUE_HIGH, PRIORITY_VALUE_NORMAL})
    public @interface Priority {
    }

    /**
     * High priority notification.
     */
    public static final int PRIORITY_VALUE_HIGH = 1;


    /**
     * Normal priority notification.
     */
    public static final int PRIORITY_VALUE_NORMAL = 2;

    /**
     * Convert priority definition value toLocalNotificationPriority object
     * @param priority priority obtained from Preference etc.
     * @return LocalNotificationPriority object
     */
    public final static LocalNotificationPriority PRIORITY_FROM_VALUE(@Priority int priority) {
        // Every call creates a new instance, so the result is never the same object as
        // PRIORITY_HIGH or PRIORITY_NORMAL. Compare results with
        // equals(LocalNotificationPriority), not ==.
        return new LocalNotificationPriority(priority);
    }

    /**
     * field
     */
    private final int mPriority;


    /**
     * Constructor
     */
    private LocalNotificationPriority(@Priority int priority) {
        // The value is not checked at runtime; only the @Priority annotation limits it to 1 or 2.
        mPriority = priority;
    }

    /**
     * Getter
     */
    public int getPriorityValue() {
        // The value is 1 for high and 2 for normal.
        return mPriority;
    }


    /**
     * Check equality with other LocalNotificationPriority instance
     *
     * @param priorityObject the comparable instance
     * @return true is equal, false is not equal
     */
    public boolean equals(LocalNotificationPriority priorityObject) {
        // Only the priority values are compared. priorityObject must not be null.
        return this.getPriorityValue() == priorityObject.getPriorityValue();
    }
}
