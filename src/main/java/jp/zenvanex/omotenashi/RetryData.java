/*
 * RetryData snapshots a request's URL, header and body so RetryQueue can hold it and a replay
 * resends exactly that. The only change is a retry count in the header that is one higher.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A request kept for the retry queue: its URL, header and body as they were sent.
 */
class RetryData {

    /**
     * This counter is process-wide and starts at 1. getAndIncrement gives each instance a distinct
     * id even when several threads create them.
     */
    private static final AtomicInteger sNextId = new AtomicInteger(1);

    private final int mId;
    @NonNull private final ApiRequestUrl mUrl;
    @NonNull private final ApiRequestHeader mHeader;
    @NonNull private final ApiRequestBody mBody;

    private RetryData(@NonNull ApiRequestUrl url, @NonNull ApiRequestHeader header, @NonNull ApiRequestBody body) {
        mId = sNextId.getAndIncrement();
        mUrl = url;
        mHeader = header;
        mBody = body;
    }

    /**
     * Keeps the request with its header's retry count raised by one.
     */
    @NonNull
    public static RetryData encodeRequest(@NonNull AbstractApiRequest apiRequest) {
        ApiRequestHeader header = apiRequest.getHeader();
        // The header map is copied so the request being encoded keeps its own count. For example,
        // a first send with "0" is stored as "1", and that replay encoded again becomes "2".
        Map<String, String> headerParams = new HashMap<String, String>(header.getParams());
        headerParams.put(ApiRequestHeader.KEY_RETRY_COUNT, String.valueOf(header.getRetryCount() + 1));
        return new RetryData(apiRequest.getUrl(), new ApiRequestHeader(headerParams), apiRequest.getBody());
    }

    public int getId() {
        return mId;
    }

    /**
     * @return the request to send again
     */
    @NonNull
    public AbstractApiRequest restoreHttpRequest() {
        // The replay returns the stored objects, so it goes to the URL captured at encode time,
        // not to whatever URL the manifest now gives.
        return new AbstractApiRequest() {
            @NonNull
            @Override
            public ApiRequestUrl getUrl() {
                return mUrl;
            }

            @NonNull
            @Override
            public ApiRequestHeader getHeader() {
                return mHeader;
            }

            @NonNull
            @Override
            public ApiRequestBody getBody() {
                return mBody;
            }
        };
    }
}
