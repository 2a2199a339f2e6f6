package jp.zenvanex.omotenashi.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ApiTaskから返ってきた Responseを表す
 */
public class ApiResponse {

    /**
     * The factories set exactly one of mBody, mError and mException. mResponseCode is null only
     * when the response was built from an exception.
     */
    @Nullable
    private final Integer mResponseCode;
    @Nullable
    private final String mBody;
    @Nullable
    private final String mError;
    @Nullable
    private final Exception mException;

    /**
     * FATAL means no HTTP status was received. ERROR holds the body the server sent with an error
     * status.
     */
    public enum Status {
        SUCCESS,
        ERROR,
        FATAL
    }


    /**
     * ApiResponseを生成する
     *
     * @param responseCode Response code from HTTP status.
     * @param error        Response body
     */
    public static ApiResponse createOnStatusError(int responseCode, @NonNull String error) {
        return new ApiResponse(responseCode, null, error, null);
    }


    /**
     * ApiResponseを生成する
     *
     * @param responseCode Response code from HTTP status.
     * @param body         Response body
     */
    public static ApiResponse createOnSuccess(int responseCode, @NonNull String body) {
        return new ApiResponse(responseCode, body, null, null);
    }


    /**
     * Create ApiResponse on exception throws.
     *
     * @param exception The exception.
     */
    public static ApiResponse createOnException(@NonNull Exception exception) {
        return new ApiResponse(null, null, null, exception);
    }


    /**
     * Constructor
     *
     * @param responseCode Response code from HTTP status.
     * @param responseBody Response body
     * @param errorBody    Body on error.
     * @param exception    The exception.
     */
    private ApiResponse(@Nullable Integer responseCode, @Nullable String responseBody, @Nullable String errorBody, @Nullable Exception exception) {
        mResponseCode = responseCode;
        mBody = responseBody;
        mError = errorBody;
        mException = exception;
    }


    /**
     * The fields are checked in this order, so an exception wins over an error body. A response
     * with neither is SUCCESS.
     */
    public Status getStatus() {
        return (mException != null ? Status.FATAL
                : mError != null ? Status.ERROR
                : Status.SUCCESS);
    }


    /**
     * Get response body string.
     *
     * @return Response body.
     */
    @Nullable
    public String getBody() {
        return mBody;
    }


    @Nullable
    public String getErrorBody() {
        return mError;
    }


    @Nullable
    public Exception getException() {
        return mException;
    }


    @Override
    public String toString() {
        // This text is returned unchanged if building the JSON throws.
        String s = "[Invalid Response]";
        try {
            JSONObject json = new JSONObject();
            // Putting a null value removes the key, so only the fields this response set appear in
            // the output.
            json.put("Status", getStatus());
            json.put("ResponseCode", mResponseCode);
            json.put("Body", mBody);
            json.put("Error", mError);
            json.put("Exception", mException);
            // The output is indented by 4 spaces per level for logging.
            s = json.toString(4);
        } catch (JSONException ignored) {
        }
        return s;
    }
}
