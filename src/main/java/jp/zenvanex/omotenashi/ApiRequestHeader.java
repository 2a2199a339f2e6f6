package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * HTTP headers of a request: the IDs of this install, the SDK version and the retry count.
 */
class ApiRequestHeader {

    static final String KEY_INSTALL_ID = "X-Omotenashi-Install-Id";
    static final String KEY_APP_VIEWER_ID = "X-Omotenashi-App-Viewer-Id";
    static final String KEY_SDK_VERSION = "X-Omotenashi-Sdk-Version";
    static final String KEY_SDK_EDITION = "X-Omotenashi-Sdk-Edition";
    static final String KEY_RETRY_COUNT = "X-Omotenashi-Retry-Count";

    @NonNull private final Map<String, String> mParams;

    /**
     * Takes the IDs as they are now; an ID not assigned yet is sent empty.
     */
    public ApiRequestHeader() {
        String installId = LocalInstallIdApi.getInstallId();
        mParams = new HashMap<String, String>();
        mParams.put("Content-Type", "application/json; charset=UTF-8");
        mParams.put(KEY_INSTALL_ID, installId == null ? "" : installId);
        mParams.put(KEY_APP_VIEWER_ID, AppViewerIdPreference.safeGet());
        mParams.put(KEY_SDK_VERSION, SdkVersion.getSdkVersion());
        mParams.put(KEY_SDK_EDITION, SdkVersion.getSdkEdition());
        mParams.put(KEY_RETRY_COUNT, "0");
    }

    /**
     * A header kept by RetryData.
     */
    public ApiRequestHeader(@NonNull Map<String, String> params) {
        mParams = params;
    }

    @NonNull
    public Map<String, String> getParams() {
        return mParams;
    }

    public int getRetryCount() {
        return Integer.parseInt(mParams.get(KEY_RETRY_COUNT));
    }
}
