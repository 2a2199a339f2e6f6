/*
 * Reads the push settings an app declares as meta-data in its AndroidManifest.xml, plus the app
 * label used as the notification title. All reading and checking happens in the constructor. The
 * launch activity, both notification icons and the sender id are required, and the first one that
 * is missing or invalid throws InvalidSettingException, so any instance that exists holds all
 * four. The notification dialog flag is optional and defaults to false, and the getters only
 * return what the constructor stored.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import jp.zenvanex.omotenashi.InvalidSettingException;
import jp.zenvanex.omotenashi.OmoteLog;

/**
 * Model class containing data from app's AndroidManifest.xml
 */
class ConfigModel {
    // AndroidManifest.xml内でkey-valueとして定義されたキー(checkに必要）
    private static final String KEY_SENDER_ID = "OMOTENASHI_PUSH_SENDER_ID";
    /**
     * Each key is matched against the android:name of a meta-data element under the application
     * element.
     */
    private static final String KEY_NOTIFICATION_SMALL_ICON = "OMOTENASHI_PUSH_NOTIFICATION_SMALLICON";
    private static final String KEY_NOTIFICATION_LARGE_ICON = "OMOTENASHI_PUSH_NOTIFICATION_LARGEICON";
    private static final String KEY_LAUNCH_ACTIVITY = "OMOTENASHI_PUSH_LAUNCH_ACTIVITY";
    private static final String KEY_NOTIFICATION_DIALOG = "OMOTENASHI_PUSH_NOTIFICATION_DIALOG";

    // 利用フィールド
    @Nullable
    private String mSenderId;
    @Nullable
    private String mNotificationTitle;
    @DrawableRes
    private int mNotificationSmallIcon = -1;
    @DrawableRes
    private int mNotificationLargeIcon = -1;
    @Nullable
    private String mLaunchActivity;
    /**
     * Stays false when the key is absent from the manifest.
     */
    private boolean mNotificationDialog = false;

    /**
     * Construction throws on a missing package or invalid meta-data, and callers such as
     * AppLauncherActivity build a new instance on each use, which reads the package meta-data
     * again.
     */
    public ConfigModel(@NonNull Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // The application's android:label becomes the notification title.
            mNotificationTitle = pm.getApplicationLabel(appInfo).toString();
            OmoteLog.v("AndroidManifest.xml application android:label defines %s", mNotificationTitle);
            setConfig(appInfo);
        } catch (PackageManager.NameNotFoundException ignored) {
            // A missing own package is reported as an unchecked RuntimeException that names the
            // package.
            throw new RuntimeException(String.format("Package (%s) not found.", context.getPackageName()));
        }
    }

    private void setConfig(@NonNull ApplicationInfo appInfo) {
        // AndroidManifest.xml内から必須パラメータを取得
        mLaunchActivity = appInfo.metaData.getString(KEY_LAUNCH_ACTIVITY);
        // Required. getString returns null both when the key is absent and when its value is not a
        // string.
        if (mLaunchActivity == null) {
            throw new InvalidSettingException(KEY_LAUNCH_ACTIVITY, "is not properly defined in AndroidManifest.xml");
        }
        OmoteLog.v("AndroidManifest.xml defines %s = %s", KEY_LAUNCH_ACTIVITY, mLaunchActivity);
        // containsKey is checked first because getInt would return 0 for a missing key; a value of
        // another type also reads as 0.
        if (!appInfo.metaData.containsKey(KEY_NOTIFICATION_SMALL_ICON)) {
            throw new InvalidSettingException(KEY_NOTIFICATION_SMALL_ICON, "is not properly defined in AndroidManifest.xml");
        }
        mNotificationSmallIcon = appInfo.metaData.getInt(KEY_NOTIFICATION_SMALL_ICON);
        OmoteLog.v("AndroidManifest.xml defines %s = %d", KEY_NOTIFICATION_SMALL_ICON, mNotificationSmallIcon);
        if (!appInfo.metaData.containsKey(KEY_NOTIFICATION_LARGE_ICON)) {
            throw new InvalidSettingException(KEY_NOTIFICATION_LARGE_ICON, "is not properly defined in AndroidManifest.xml");
        }
        mNotificationLargeIcon = appInfo.metaData.getInt(KEY_NOTIFICATION_LARGE_ICON);
        OmoteLog.v("AndroidManifest.xml defines %s = %d", KEY_NOTIFICATION_LARGE_ICON, mNotificationLargeIcon);
        // Optional; without the key, mNotificationDialog keeps its default of false.
        if (appInfo.metaData.containsKey(KEY_NOTIFICATION_DIALOG)) {
            mNotificationDialog = appInfo.metaData.getBoolean(KEY_NOTIFICATION_DIALOG);
            OmoteLog.v("AndroidManifest.xml defines %s = %s", KEY_NOTIFICATION_DIALOG, Boolean.toString(mNotificationDialog));
        } else{
            // default false
            OmoteLog.d("%s is not defined in AndroidManifest.xml", KEY_NOTIFICATION_DIALOG);
        }
        // rebuild only push sender id with prefix "ID"
        mSenderId = appInfo.metaData.getString(KEY_SENDER_ID);
        if (mSenderId == null) {
            throw new InvalidSettingException(KEY_SENDER_ID, "is not properly defined in AndroidManifest.xml");
        } else if (!mSenderId.startsWith("ID")) {
            OmoteLog.e("Wrong specified config(SenderId):" + mSenderId);
            throw new InvalidSettingException(KEY_SENDER_ID, "should begin with 'ID'");
        } else {
            // replace removes every "ID" in the string, not only the prefix; for example,
            // "ID12345" becomes "12345".
            mSenderId = mSenderId.replace("ID", "");
            OmoteLog.v("AndroidManifest.xml defines %s = %s", KEY_SENDER_ID, mSenderId);
        }
    }

    /**
     * Get set launch activity's class name.
     */
    @Nullable
    public String getLaunchActivity() {
        return mLaunchActivity;
    }

    @Nullable
    public String getNotificationTitle() {
        return mNotificationTitle;
    }

    @Nullable
    public String getSenderId() {
        return mSenderId;
    }

    @DrawableRes
    public int getNotificationSmallIcon() {
        return mNotificationSmallIcon;
    }

    @DrawableRes
    public int getNotificationLargeIcon() {
        return mNotificationLargeIcon;
    }

    public boolean getNotificationDialog() {
        return mNotificationDialog;
    }
}
