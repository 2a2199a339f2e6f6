package jp.zenvanex.omotenashi;

/**
 * Hears the result of a request sent through Omotenashi.
 */
public interface EventApiListener {

    /**
     * @param isSuccess true on a success response, false on an error response or a failure
     */
    void onRequestResult(boolean isSuccess);
}
