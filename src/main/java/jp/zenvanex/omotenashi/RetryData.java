package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request encoded for the retry queue: its URL, header and body as they were sent.
 */
class RetryData {

    private static final AtomicInteger sNextId = new AtomicInteger(1);

    private final int mId;
    @NonNull private final String mEncoded;

    private RetryData(int id, @NonNull String encoded) {
        mId = id;
        mEncoded = encoded;
    }

    /**
     * Encodes the request with its header's retry count raised by one.
     */
    @NonNull
    public static RetryData encodeRequest(@NonNull AbstractApiRequest apiRequest) {
        ApiRequestHeader header = apiRequest.getHeader();
        Map<String, String> headerParams = new HashMap<String, String>(header.getParams());
        headerParams.put(ApiRequestHeader.KEY_RETRY_COUNT, String.valueOf(header.getRetryCount() + 1));

        JSONObject json = new JSONObject();
        try {
            json.put("url", apiRequest.getUrl().getUri().toString());
            json.put("header", new JSONObject(headerParams));
            json.put("body", new JSONObject(apiRequest.getBody().getParams()));
        } catch (JSONException e) {
            OmoteLog.printStackTrace(e);
        }
        return new RetryData(sNextId.getAndIncrement(), json.toString());
    }

    public int getId() {
        return mId;
    }

    /**
     * @return the request to send again, or null when the data can't be read back
     */
    @Nullable
    public AbstractApiRequest restoreHttpRequest() {
        try {
            JSONObject json = new JSONObject(mEncoded);
            final ApiRequestUrl url = new ApiRequestUrl(json.getString("url"));
            final ApiRequestHeader header = new ApiRequestHeader(toMap(json.getJSONObject("header")));
            final ApiRequestBody body = new ApiRequestBody(toMap(json.getJSONObject("body")));
            return new AbstractApiRequest() {
                @NonNull
                @Override
                public ApiRequestUrl getUrl() {
                    return url;
                }

                @NonNull
                @Override
                public ApiRequestHeader getHeader() {
                    return header;
                }

                @NonNull
                @Override
                public ApiRequestBody getBody() {
                    return body;
                }
            };
        } catch (JSONException e) {
            OmoteLog.printStackTrace(e);
            return null;
        }
    }

    @NonNull
    private static Map<String, String> toMap(@NonNull JSONObject json) throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.getString(key));
        }
        return map;
    }
}
