/*
 * Runs one API request as an AsyncTask: doInBackground posts the request's body over HTTP with its
 * headers and wraps the outcome in an ApiResponse, and onPostExecute hands it to the registered
 * callback on the main thread. A request that times out may be put on the shared RetryQueue.
 * Whenever execute returns without throwing, a background drain of up to five queued requests
 * starts. A per-task UUID ties the request, retry and response log lines together.
 */
package jp.zenvanex.omotenashi;

import android.os.AsyncTask;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.zenvanex.omotenashi.http.ApiResponse;

class ApiTask extends AsyncTask<AbstractApiRequest, Void, ApiResponse> {

    /**
     * Callback which receives the result of API requests.
     */
    public interface ResponseCallback {

        /**
         * onRequestSuccess is the handler on API response successful.
         *
         * @param body Body string of response
         */
        void onRequestSuccess(String body);

        /**
         * onRequestError is called when API response includes some errors.
         *
         * @param body Body string of response
         */
        void onRequestError(String body);

        /**
         * onRequestFatal is called when API request raise some exceptions.
         *
         * @param e Exceptions class
         */
        void onRequestFatal(Exception e);
    }

    private static final String HTTP_METHOD_POST = "POST";
    /**
     * The connect timeout is fixed at 5 s; the read timeout comes from ReadTimeout, chosen per
     * task.
     */
    private static final int HTTP_CONNECTION_TIMEOUT_MS = 5 * 1000;
    /**
     * Read timeouts in milliseconds: NORMAL waits 1000 ms and LONG 3000 ms for response data.
     */
    public enum ReadTimeout {
        NORMAL(1 * 1000), LONG(3 * 1000);

        @IntRange(from=0) private final int mTimeout;
        ReadTimeout(@IntRange(from=0) int timeout) {
            mTimeout = timeout;
        }


        @IntRange(from=0)
        public int getTimeout() {
            return mTimeout;
        }

    }

    /** Flag to decide whether this API requests are registered to retry queue when it failed.  */
    private final boolean mDoRetry;
    /**
     * Not final: it is set after construction by setResponseCallback and may stay null, in which
     * case results are only logged.
     */
    private ResponseCallback mCallback;
    @NonNull private final ReadTimeout mTimeout;
    @NonNull private final String mTaskId;

    /**
     * Each task gets a new random UUID, so every execution has its own id in the logs.
     */
    public ApiTask(boolean retryFlg, @NonNull ReadTimeout timeout) {
        mDoRetry = retryFlg;
        mTimeout = timeout;
        mTaskId = UUID.randomUUID().toString();
    }

    public void setResponseCallback(ResponseCallback callback) {
        mCallback = callback;
    }

    /**
     * Only params[0] is sent. Any HTTP response, even an error status, lets execute return and
     * triggers sendRetryRequest; a SocketTimeoutException may queue this request for retry, while
     * other IO failures are just wrapped.
     */
    @Override
    protected ApiResponse doInBackground(AbstractApiRequest... params) {
        OmoteLog.d("Request#%s %s", mTaskId, params[0].toString());

        ApiResponse result;
        // The timeout catch must come before the IOException one, since SocketTimeoutException is
        // a subclass of it.
        try {
            result = execute(params[0]);
            sendRetryRequest();

        } catch (SocketTimeoutException e) {
            // Even the connection was established, timeout will raise SocketTimeoutException.
            handleTimeoutException(params[0]);
            result = ApiResponse.createOnException(e);

        } catch (IOException e) {
            // Reached by any IOException other than a timeout, such as a refused connection; no
            // retry is queued.
            result = ApiResponse.createOnException(e);
        }

        return result;
    }

    /**
     * Opens a POST connection, copies every header parameter into request properties, writes the
     * body bytes, then reads the status and body; the connection is disconnected in finally
     * whether this returns or throws.
     */
    @NonNull
    private ApiResponse execute(@NonNull AbstractApiRequest apiRequest) throws IOException {
        URL url = new URL(apiRequest.getUrl().getUri().toString());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(HTTP_METHOD_POST);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setConnectTimeout(HTTP_CONNECTION_TIMEOUT_MS);
        conn.setReadTimeout(mTimeout.getTimeout());

        // Set Request Headers
        Map<String, String> headers = apiRequest.getHeader().getParams();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            conn.setRequestProperty(entry.getKey(), entry.getValue());
        }

        try {
            // Establish Connection
            conn.connect();

            // Send Body
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.write(apiRequest.getBody().getBytes());
            dos.flush();
            dos.close();

            ApiResponse response;

            // Check Status Code
            int statusCode = conn.getResponseCode();
            // getResponseCode() is read first so the status is known even when the body stream
            // throws.
            try {
                String body = readResponseBody(conn.getInputStream());
                response = ApiResponse.createOnSuccess(statusCode, body);
            } catch (FileNotFoundException e) {
                // When Status Code is 40x or 50x,
                // getErrorStream indicates the response body.
                // getErrorStream is null when the error response has no body.
                InputStream errorStream = conn.getErrorStream();
                String body = (errorStream == null) ? "" : readResponseBody(errorStream);
                response = ApiResponse.createOnStatusError(statusCode, body);
            }
            return response;

        } finally {
            conn.disconnect();
        }
    }

    /**
     * readLine() drops line terminators, so a body "a\nb" comes back as "ab". The given stream is
     * closed after reading.
     */
    @NonNull
    private String readResponseBody(@NonNull InputStream is) throws IOException {
        StringBuffer response = new StringBuffer();
        BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            response.append(line);
        }
        is.close();

        return response.toString();
    }

    private void handleTimeoutException(@NonNull AbstractApiRequest apiRequest) {
        OmoteLog.w("API問い合わせがタイムアウトしました。");
        if (mDoRetry) {
            prepareForRetry(apiRequest);
        } else {
            OmoteLog.w("リトライフラグがOFFなのでリトライしません。");
        }
    }

    /**
     * Runs on a fresh single-thread executor so the drain does not delay this task's result. At
     * most five items are taken per call, and a null dequeue or unrestorable entry still uses up
     * one of the five. The first timeout re-queues that request and stops the drain; any other IO
     * error stops it and drops the request. Retried responses are discarded and reach no callback.
     */
    private void sendRetryRequest() {
        ExecutorService es = Executors.newSingleThreadExecutor();
        es.execute(new Runnable() {
            @Override
            public void run() {
                RetryQueue queue = RetryQueue.getInstance();
                final int MAX_RETRY_COUNT = 5;
                for (int i = 0; i < MAX_RETRY_COUNT && queue.count() != 0; i++) {
                    RetryData data = queue.dequeue();
                    if (data == null) {
                        OmoteLog.w("Failed to dequeue data for retry.");
                        continue;
                    }

                    AbstractApiRequest retry = data.restoreHttpRequest();
                    if (retry == null) {
                        OmoteLog.w("Failed to restore request #%d for retry.", data.getId());
                        continue;
                    }

                    OmoteLog.d("Request(Retry: #%d)#%s %s", data.getId(), mTaskId,
                               retry.toString());

                    try {
                        execute(retry);
                    } catch (SocketTimeoutException e) {
                        // Even the connection was established, timeout will raise SocketTimeoutException.
                        OmoteLog.w("Timeout. (Retry:#%d, Task:#%s) %s", data.getId(), mTaskId,
                                   e.getMessage());
                        prepareForRetry(retry);
                        return;

                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        });
        // The queued drain still runs; the thread then ends instead of idling for good.
        es.shutdown();
    }

    @Override
    protected void onPostExecute(ApiResponse result) {
        OmoteLog.d("Response#%s %s", mTaskId, result.toString());

        if (mCallback == null) {
            return;
        }

        // Deliver Events to Callback.
        switch (result.getStatus()) {
            // Each status maps to one handler, passing the body, the error body or the exception
            // respectively.
            case SUCCESS:
                mCallback.onRequestSuccess(result.getBody());
                break;
            case ERROR:
                mCallback.onRequestError(result.getErrorBody());
                break;
            case FATAL:
                mCallback.onRequestFatal(result.getException());
                break;
        }
    }

    /**
     * Lets subclasses tag their own log lines with the same task id.
     */
    @NonNull
    protected String getTaskId() {
        return mTaskId;
    }

    /**
     * The cap is checked against the request header's retry count: with count 4 the request is
     * enqueued, and with 5 it is dropped and logged in full.
     */
    private void prepareForRetry(@NonNull AbstractApiRequest apiRequest) {
        final int MAX_RETRY_COUNT = 5;
        if (apiRequest.getHeader().getRetryCount() < MAX_RETRY_COUNT) {
            RetryQueue queue = RetryQueue.getInstance();
            queue.enqueue(RetryData.encodeRequest(apiRequest));
        } else {
            OmoteLog.w("リトライ上限に達したのでこのリクエストは破棄します。");
            OmoteLog.w(apiRequest.toString());
        }
    }


}
