/*
 * The activity builds an AlertDialog from the starting intent's "dialog_bundle" extra, which holds
 * a title, a message, an icon resource id and a nested bundle of launch extras. It finishes itself
 * whenever the dialog goes away. A static flag records whether the activity is between onResume
 * and onPause, so other code can ask whether the dialog is on screen.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shows a received notification in a dialog. "Open" launches the app with the notification's
 * launch extras; "Close" only closes the dialog.
 */
public class PushNotificationDialogActivity extends Activity {

    /**
     * The flag is only written by lifecycle callbacks, which run on the main thread.
     */
    private static boolean sIsActive = false;

    /**
     * @return true while the dialog shows
     */
    public static boolean isThisActivityActive() {
        return sIsActive;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The starting intent must carry this bundle. Without it, the next line throws
        // NullPointerException.
        Bundle dialogBundle = getIntent().getBundleExtra("dialog_bundle");
        final Bundle launchExtraBundle = dialogBundle.getBundle("dialog_launch_extra_bundle");

        new AlertDialog.Builder(this)
                .setTitle(dialogBundle.getString("dialog_title"))
                .setMessage(dialogBundle.getString("dialog_message"))
                .setIcon(dialogBundle.getInt("dialog_icon_id"))
                .setPositiveButton("Open", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The launch intent is rebuilt from the saved extras using the application
                        // context. The dialog then dismisses, and that finishes this activity.
                        startActivity(AppLaunchIntentFactory.getIntentFromBundleExtra(getApplicationContext(), launchExtraBundle));
                    }
                })
                .setNegativeButton("Close", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Every dismissal, whether from Open, Close or back, finishes the
                        // activity, so it never stays open without its dialog.
                        finish();
                    }
                })
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set here rather than in onCreate, so it reports only a dialog that is
        // actually in front.
        sIsActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        sIsActive = false;
    }
}
