package jp.zenvanex.omotenashi;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import java.io.IOException;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import jp.zenvanex.omotenashi.apistub.ApiServerStub;

import org.robolectric.RuntimeEnvironment;

/** Test helper: the host app's side, the API stand-in and waiting on the main looper. */
public final class HostApp {

    private HostApp() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The host app's manifest meta-data, as the package manager hands it to the SDK. */
    public static Bundle metaData() {
        return shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData;
    }

    /** Starts the API stand-in, points OMOTENASHI_API_URL at it and starts the SDK. */
    public static ApiServerStub start() throws IOException {
        ApiServerStub server = new ApiServerStub().start(0);
        metaData().putString("OMOTENASHI_API_URL", server.url());
        Omotenashi.initialize(app());
        await(() -> !appViewerId().isEmpty());
        return server;
    }

    public static String installId() {
        return LocalInstallIdApi.getInstallId();
    }

    public static String appViewerId() {
        return AppViewerIdPreference.safeGet();
    }

    /** Moves this app's process to the background or the foreground. */
    public static void inBackground(boolean background) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                app().getPackageName(), Process.myPid(), new String[] {app().getPackageName()});
        info.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 1000) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
