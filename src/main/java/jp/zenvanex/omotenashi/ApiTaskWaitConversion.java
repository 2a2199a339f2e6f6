package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import jp.zenvanex.omotenashi.http.ApiResponse;

/**
 * AsyncTask for API requests to wait for InstallID and AppViewerID creation.
 *
 * Once this class recognizes both of InstallID and AppViewerID is assigned
 * by checking InstallID and AppViewerID on every interval time,
 * then will send an API request this class holds.
 * If interval time elapse longer than a threshold (it's seen as timeout),
 * the API request this class holds will be rejected.
 */
class ApiTaskWaitConversion extends ApiTask {

    /**
     * Polls every 50 ms for up to 60 s, which is 1201 checks counting the one at zero.
     */
    private static final long INTERVAL_TIME_MSEC = 50;
    private static final long TIMEOUT_TIME_MSEC = 60 * 1000;

    public ApiTaskWaitConversion(boolean retryFlg, @NonNull ReadTimeout timeout) {
        super(retryFlg, timeout);
    }

    @Override
    protected ApiResponse doInBackground(AbstractApiRequest... params) {
        OmoteLog.i("Waiting for InstallID and AppViewerID... #%s", getTaskId());

        ApiResponse timeoutResponse = waitForIds();

        // On timeout, no request is sent and nothing is queued for retry. The caller receives a
        // fatal response.
        return (timeoutResponse == null) ?
               super.doInBackground(params) :
               timeoutResponse;
    }

    /**
     * ID発番待ちのループ処理
     *
     * InstallIDとAppViewerIDを数十ミリ秒毎にポーリングして取得する.
     * どちらかが取得できなければブロックが継続する.
     * 1分以上経過するとブロック待ちは中絶して@Nullableの非null値を返す。
     * ここで非null値が帰った場合、APIリクエストはキャンセルされる.
     *
     * @return APIリクエストをローカル側でキャンセルする場合のレスポンス.nullなら未キャンセル
     */
    @Nullable
    private ApiResponse waitForIds() {
        long waitTime = 0;
        while (true) {
            String iid = LocalInstallIdApi.getInstallId();
            String appViewerId = AppViewerIdPreference.safeGet();

            // The IDs are checked before the timeout, so IDs that appear on the last poll still
            // let the request go out.
            if (iid != null && !iid.equals("") && appViewerId.length() > 0) {
                return null;
            }
            if (waitTime >= TIMEOUT_TIME_MSEC) {
                break;
            }
            try {
                // An interrupt is ignored and the interval is still counted. waitTime counts
                // sleeps, not wall-clock time.
                Thread.sleep(INTERVAL_TIME_MSEC);
            } catch (InterruptedException ignored) {
            }
            waitTime += INTERVAL_TIME_MSEC;
        }

        return ApiResponse.createOnException(
                new IOException("Omotenashi API Request has been cancelled. "
                                        + "(Either InstallID or AppViewerID should not be empty."));
    }

}
