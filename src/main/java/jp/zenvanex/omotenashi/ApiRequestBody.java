/*
 * Holds a request's string parameters as given and serialises them to UTF-8 JSON bytes each time
 * getBytes is called.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * Body of a request, sent as a JSON object of strings.
 */
class ApiRequestBody {

    /**
     * The map is not copied, so later changes to it show up in the bytes.
     */
    @NonNull private final Map<String, String> mParams;

    public ApiRequestBody(@NonNull Map<String, String> params) {
        mParams = params;
    }

    @NonNull
    public Map<String, String> getParams() {
        return mParams;
    }

    @NonNull
    public byte[] getBytes() {
        return new JSONObject(mParams).toString().getBytes(StandardCharsets.UTF_8);
    }
}
