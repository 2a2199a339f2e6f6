/*
 * Decides whether the user is currently looking at the app. isAppForeground requires, in this
 * order, an unlocked keyguard, an interactive screen, and a foreground process of this package
 * while PushNotificationDialogActivity reports itself inactive. Below Lollipop it also requires
 * that the top activity of the most recent task belongs to this package and is not that dialog.
 * The first failed check makes the result false, and the later checks are skipped.
 */
package jp.zenvanex.omotenashi.push;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import java.util.List;

/**
 * Detects whether the app is running in the foreground.
 */
final class AppForegroundDetector {

    private AppForegroundDetector() {
    }


    /**
     * Checks whether the app is in the foreground, the screen is on and unlocked.
     */
    public static boolean isAppForeground(Context appContext) {
        boolean result = false;
        KeyguardManager km = (KeyguardManager)appContext.getSystemService(Context.KEYGUARD_SERVICE);
        // A locked keyguard counts as background even if the app's activity is on top.
        boolean isLocking = km.inKeyguardRestrictedInputMode();
        if (!isLocking && !isScreenOff(appContext)) {
            boolean isFront = isAppForegroundByProcess(appContext);
            if (isFront) {
                // From Lollipop on, the process check alone decides; getRunningTasks is consulted
                // only on older versions.
                result = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? true
                        : isAppForegroundBeforeLollipop(appContext));
            }
        }

        return result;
    }


    /**
     * 画面offか判定
     */
    private static boolean isScreenOff(Context appContext) {
        PowerManager pm = (PowerManager)appContext.getSystemService(Context.POWER_SERVICE);
        boolean result = true;
        // isInteractive exists from API 20 (KITKAT_WATCH), and older versions fall back to
        // isScreenOn. Both branches overwrite the initial true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            result = !pm.isInteractive();
        } else {
            // noinspection deprecation
            result = !pm.isScreenOn();
        }
        return result;
    }


    /**
     * Uses getRunningTasks to check the top activity on older Android versions.
     */
    private static boolean isAppForegroundBeforeLollipop(Context appContext) {
        ActivityManager am = (ActivityManager)appContext.getSystemService(Context.ACTIVITY_SERVICE);
        boolean result = false;
        // A SecurityException from getRunningTasks is swallowed, which leaves the result false.
        try {
            // Only the single most recent task is requested; an empty list leaves the result
            // false.
            List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(1);
            if (taskInfoList.size() != 0) {
                ComponentName componentInfo = taskInfoList.get(0).topActivity;
                String packageName = componentInfo.getPackageName();
                String topActivityName = componentInfo.getClassName();
                String appPackageName = appContext.getPackageName();
                if (packageName.equals(appPackageName)) {
                    // The dialog activity lives in this package, so without this comparison its
                    // display would count as foreground.
                    result = !topActivityName.equals(PushNotificationDialogActivity.class.getName());
                }
            }
        } catch (SecurityException ignored) {
        }
        return result;
    }


    /**
     * Checks the running app processes for a foreground process of this app,
     * ignoring the case where PushNotificationDialogActivity is showing.
     */
    private static boolean isAppForegroundByProcess(Context appContext) {
        ActivityManager am = (ActivityManager)appContext.getSystemService(Context.ACTIVITY_SERVICE);
        boolean result = false;
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
            // フォアグラウンド判定
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                // Only processes at IMPORTANCE_FOREGROUND are scanned, and each one's package list
                // is searched for this app's package name.
                for (String pkgName : processInfo.pkgList) {
                    boolean isExistProcessInOwnAppByPackageName = pkgName.equals(appContext.getPackageName());
                    // OwnAppÂêåÂÆöÂà§ÂÆö
                    if (isExistProcessInOwnAppByPackageName) {
                        // Indicates this activity (`PushNotificationDialogActivity`) is showing or not
                        boolean isPushNotificationDialogActivityActive = PushNotificationDialogActivity.isThisActivityActive();
                        if (!isPushNotificationDialogActivityActive){
                             result = true;
                        }
                        // Returns at the first foreground process that lists this package, so
                        // later processes are not examined. The result is false while the dialog
                        // activity is active.
                        return result;
                    }
                }
            }
        }
        return result;
    }


}
