/*
 * Base for API requests: a subclass supplies URL, header and body, and each send method wraps the
 * request in an ApiTask or a waiting variant that posts it on a background thread. The task
 * reports back through onRequestSuccess, onRequestError or onRequestFatal on this same object, and
 * the defaults here only log fatal errors. isSync and isRetryEnabled are hooks read on every send.
 */
package jp.zenvanex.omotenashi;

import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

abstract class AbstractApiRequest implements ApiTask.ResponseCallback
{

    //==============================================================================================
    // Public Methods

    @NonNull public abstract ApiRequestUrl getUrl();

    /**
     * Each call to this default returns a new ApiRequestHeader; subclasses override it to supply
     * their parameters.
     */
    @NonNull public ApiRequestHeader getHeader()
    {
        return new ApiRequestHeader();
    }

    @NonNull public abstract ApiRequestBody getBody();

    /**
     * When true, doSendImpl blocks on the task's get() until doInBackground returns.
     */
    protected boolean isSync()
    {
        return false;
    }

    /**
     * Passed to ApiTask; when false a timed-out request is only logged, not queued for retry.
     */
    protected boolean isRetryEnabled()
    {
        return true;
    }

    public void doSend()
    {
        try {
            doSendImpl(new ApiTask(isRetryEnabled(), ApiTask.ReadTimeout.NORMAL));
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            OmoteLog.w(e.getMessage());
        }
    }

    /**
     * Uses the waiting task, which polls for InstallID and AppViewerID before sending, with the
     * one-second NORMAL read timeout; doSendSystemWaitConversion differs only in using the
     * three-second LONG timeout.
     */
    public void doSendWaitConversion()
    {
        try {
            doSendImpl(new ApiTaskWaitConversion(isRetryEnabled(), ApiTask.ReadTimeout.NORMAL));
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            OmoteLog.w(e.getMessage());
        }
    }

    public void doSendSystemWaitConversion()
    {
        try {
            doSendImpl(new ApiTaskWaitConversion(isRetryEnabled(), ApiTask.ReadTimeout.LONG));
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            OmoteLog.w(e.getMessage());
        }
    }


    //==============================================================================================
    // Private Methods

    private void doSendImpl(@NonNull ApiTask task)
            throws InterruptedException, ExecutionException
    {
        task.setResponseCallback(this);
        // From Honeycomb on, execute() runs tasks one at a time, so the thread-pool executor is
        // named to let requests run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (isSync()) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this).get();
            } else {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
            }
        } else {
            if (isSync()) {
                task.execute(this).get();
            } else {
                task.execute(this);
            }
        }
    }


    //==============================================================================================
    // Event Handlers

    /**
     * APIサーバからの応答を得られた場合に呼ばれるハンドラ
     *
     * 詳しい処理結果はレスポンスBodyに依存する。
     *
     * @param resBody APIサーバからの応答のBody
     */
    public void onRequestSuccess(String resBody)
    {
    }

    /**
     * APIサーバからエラー応答を受け取った場合に呼ばれるハンドラ
     *
     * @param resBody APIサーバからのエラー応答のBody
     */
    public void onRequestError(String resBody)
    {
    }

    /**
     * リクエスト中に例外が発生した場合に呼ばれるハンドラ
     *
     * Exceptionの内容をログに出力する。
     *
     * @param e エラーの原因となったException
     */
    public void onRequestFatal(Exception e)
    {
        String msg = e.getMessage();

        // Exceptions built without a message return null here, while toString() still yields at
        // least the class name.
        if (msg == null) {
            msg = e.toString();
        }
        OmoteLog.e(msg);
    }

    /**
     * Renders URL, header and body as JSON indented by four spaces, which ApiTask uses for its
     * request logs; if building the JSON fails, the placeholder text is returned.
     */
    public String toString()
    {
        String ret = "[Invalid API Request]";
        try {
            JSONObject headerJson = new JSONObject();
            for (Map.Entry<String, String> entry : this.getHeader().getParams().entrySet()) {
                headerJson.put(entry.getKey(), entry.getValue());
            }
            JSONObject bodyJson = new JSONObject();
            for (Map.Entry<String, String> entry : this.getBody().getParams().entrySet()) {
                bodyJson.put(entry.getKey(), entry.getValue());
            }

            JSONObject allJson = new JSONObject();
            allJson.put("URL", this.getUrl().getUri().toString());
            allJson.put("Header", headerJson);
            allJson.put("Body", bodyJson);

            ret = allJson.toString(4);
        } catch (JSONException e) {
            // Won't be happen
        }
        return ret;
    }

}
