/*
 * Draws nothing. It records the intent it was started with in a process-wide holder, starts the
 * app's configured launch activity and finishes. Other code can read the recorded intent once
 * through IntentHolder.popIntent.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import jp.zenvanex.omotenashi.OmoteLog;

/**
 * 何も描画しないActivity.
 */
public class AppLauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent is stored before the launch activity starts, so that activity can pop it
        // during its own startup.
        IntentHolder.getInstance().setIntent(this.getIntent());
        OmoteLog.v("AppLauncherActivity onCreate (Intent = %s)", this.getIntent().toString());
    }


    @Override
    protected void onResume() {
        super.onResume();
        Intent launchIntent = new Intent();
        launchIntent.setAction(Intent.ACTION_MAIN);
        // ConfigModel reads the manifest meta-data and throws if a required key is missing, so a
        // misconfigured app fails here.
        ConfigModel configModel = new ConfigModel(getApplicationContext());
        String className = configModel.getLaunchActivity();
        launchIntent.setClassName(getApplicationContext().getPackageName(), className);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchIntent);
        // Finishing right after starting the next activity keeps this activity out of the back
        // stack.
        finish();
    }


    static class IntentHolder {

        @Nullable
        private Intent mIntent;


        /**
         * Singleton pattern.
         */
        @NonNull
        public static IntentHolder getInstance() {
            return IntentHolder.Holder.sInstance;
        }


        /**
         * Pop saved intent.
         * WARNING: This method is destructive.
         *
         * @return The Intent.
         */
        @Nullable
        public Intent popIntent() {
            // Returns a clone and clears the field, so a second call returns null until setIntent
            // runs again.
            Intent result;
            if (mIntent == null) {
                result = null;
            } else {
                result = (Intent)mIntent.clone();
                mIntent = null;
            }
            return result;
        }

        /**
         * Set Intent for tracking.
         *
         * @param intent The intent.
         */
        public void setIntent(@NonNull Intent intent) {
            mIntent = intent;
        }


        // Holder: for singleton
        private static class Holder {

            /**
             * Created on the first getInstance call, through class initialization of Holder.
             */
            private static final IntentHolder sInstance = new IntentHolder();
        }
    }
}
