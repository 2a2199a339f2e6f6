/*
 * Runs one API call off the main thread. doInBackground sends the first request as an HTTP POST
 * and wraps the outcome in an ApiResponse, and onPostExecute, back on the main thread, routes it
 * by status to the listener given to the constructor. A readable success body becomes SUCCESS. A
 * status that makes getInputStream throw FileNotFoundException becomes ERROR with the error
 * stream's text, and any other IOException becomes FATAL. Subclasses supply sendRetryRequest,
 * which runs after a send that raised no I/O error, and handleTimeoutException, which runs on a
 * socket timeout before the FATAL response is built.
 */
package jp.zenvanex.omotenashi.http;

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

import jp.zenvanex.omotenashi.Component;
import jp.zenvanex.omotenashi.DebugApiListener;
import jp.zenvanex.omotenashi.OmoteLog;

import org.json.JSONObject;

/**
 * Zenvanex API通信用タスクを表す
 */
public abstract class ApiTask extends AsyncTask<AbstractApiRequest, Void, ApiResponse> {

    private static final String HTTP_METHOD_POST = "POST";

    /**
     * Connect timeout in milliseconds, shared by every ApiTask and read at the start of each
     * sendRequest, so setDebugTimeoutMsec affects tasks that have not yet opened their connection.
     */
    private static int sDebugConnectionTimeoutMsec = 5000;

    /**
     * A random value per task that ties together the "Request#" and "Response#" log lines of the
     * same call.
     */
    @NonNull
    private final String mTaskId = UUID.randomUUID().toString();

    @NonNull
    private final ApiTaskResponseListener mResponseListener;

    @NonNull
    private final ReadTimeout mReadTimeout;


    public ApiTask(
            @NonNull ApiTaskResponseListener listener,
            @NonNull ReadTimeout readTimeout
    ) {
        mResponseListener = listener;
        mReadTimeout = readTimeout;
    }


    @Override
    protected ApiResponse doInBackground(AbstractApiRequest... params) {
        // Only params[0] is used; any further requests passed to execute are ignored.
        OmoteLog.d("Request#%s %s", mTaskId, params[0].toString());

        ApiResponse response;
        try {
            response = sendRequest(params[0]);
            // This is skipped when sendRequest throws, so it follows only a completed exchange,
            // which includes an HTTP error status.
            sendRetryRequest();
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is a subclass of IOException, so it must be caught first to
            // reach the timeout hook.
            handleTimeoutException(params[0]);
            response = ApiResponse.createOnException(e);
            debugCallback(params[0], response.toString());
        } catch (IOException e) {
            response = ApiResponse.createOnException(e);
            debugCallback(params[0], response.toString());
        }

        return response;
    }


    @Override
    protected void onPostExecute(ApiResponse result) {
        OmoteLog.d("Response#%s %s", mTaskId, result.toString());

        // getStatus yields only these three values, so no default branch is needed. Each null
        // check turns a broken ApiResponse invariant into an IllegalStateException on the main
        // thread.
        switch (result.getStatus()) {
            case SUCCESS:
                if (result.getBody() == null) {
                    throw new IllegalStateException("Response body is null.");
                }
                mResponseListener.onRequestSuccess(result.getBody());
                break;

            case ERROR:
                if (result.getErrorBody() == null) {
                    throw new IllegalStateException("Response body is null.");
                }
                mResponseListener.onRequestError(result.getErrorBody());
                break;

            case FATAL:
                if (result.getException() == null) {
                    throw new IllegalStateException("Exception is null.");
                }
                mResponseListener.onRequestFatal(result.getException());
                break;
        }
    }


    /**
     * do http POST request.
     *
     * @param request POST data.
     * @return Response data.
     * @throws IOException
     */
    @NonNull
    protected ApiResponse sendRequest(@NonNull AbstractApiRequest request) throws IOException {
        // HttpURLConnection用のパラメータ設定と実行
        URL url = new URL(request.getUrl().getUri().toString());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(HTTP_METHOD_POST);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        // The connect timeout comes from the shared static value (5000 ms unless changed), and the
        // read timeout comes from this task's ReadTimeout.
        connection.setConnectTimeout(sDebugConnectionTimeoutMsec);
        connection.setReadTimeout(mReadTimeout.getTimeoutMsec());

        for (Map.Entry<String, String> header : request.getHeader().getParams().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }

        ApiResponse response;
        try {
            connection.connect();

            DataOutputStream os = new DataOutputStream(connection.getOutputStream());
            os.write(request.getBody().getBytes());
            os.flush();
            // The body is written and closed before getResponseCode, which completes the request
            // and reads the status.
            os.close();

            // Responseが取得できた場合
            int responseCode = connection.getResponseCode();

            try {
                // When getInputStream throws FileNotFoundException for an error status, control
                // goes to the catch below; other IOExceptions propagate to doInBackground.
                String responseBody = readResponseBody(connection.getInputStream());
                response = ApiResponse.createOnSuccess(responseCode, responseBody);
                debugCallback(request, response.toString());
            } catch (FileNotFoundException e) {
                // getErrorStream is null when the error response has no body.
                InputStream errorStream = connection.getErrorStream();
                // An empty string, not null, keeps getErrorBody non-null, so getStatus reports
                // ERROR rather than SUCCESS.
                String responseError = (errorStream == null) ? "" : readResponseBody(errorStream);
                response = ApiResponse.createOnStatusError(responseCode, responseError);
                debugCallback(request, response.toString());
            }

        } finally {
            // Runs on every path, including exceptions thrown while writing or reading.
            connection.disconnect();
        }

        return response;
    }


    /**
     * Invoke callback when debug mode.
     */
    private void debugCallback(@NonNull AbstractApiRequest request, @NonNull String response) {
        // When no debug listener is registered, nothing is reported.
        DebugApiListener listener = Component.getInstance().getDebugListener();
        if (listener == null) {
            return;
        }

        JSONObject headerJson = new JSONObject(request.getHeader().getParams());

        String[] dirs = request.getUrl().getUri().getPath().split("/");
        // The last path segment becomes the transaction name: for the path "/api/v1/login", split
        // gives ["", "api", "v1", "login"] and txn is "login".
        String txn = dirs[dirs.length - 1];
        listener.onRequestResult(headerJson, request.getBody().getJSONObject(), txn, response);
    }


    @NonNull
    private String readResponseBody(@NonNull InputStream inputStream) throws IOException {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String line;
        // readLine strips line terminators and they are not re-added, so a multi-line body comes
        // back as one line.
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        inputStream.close();
        return builder.toString();
    }


    /**
     * Called after a request completes without an I/O error.
     */
    protected abstract void sendRetryRequest();

    /**
     * 処理の種類に応じたタイムアウトの処理.
     */
    protected abstract void handleTimeoutException(@NonNull AbstractApiRequest apiRequest);


    @NonNull
    protected String getTaskId() {
        return mTaskId;
    }

    @IntRange(from = 0)
    public static int getDebugTimeoutMsec() {
        return sDebugConnectionTimeoutMsec;
    }


    public static void setDebugTimeoutMsec(@IntRange(from = 0) int debugTimeoutMsec) {
        sDebugConnectionTimeoutMsec = debugTimeoutMsec;
    }
}
