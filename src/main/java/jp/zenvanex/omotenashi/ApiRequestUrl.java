package jp.zenvanex.omotenashi;

import android.net.Uri;
import android.support.annotation.NonNull;

/**
 * The URL that a request is POSTed to.
 */
class ApiRequestUrl {

    @NonNull private final Uri mUri;

    public ApiRequestUrl(@NonNull String url) {
        mUri = Uri.parse(url);
    }

    @NonNull
    public Uri getUri() {
        return mUri;
    }
}
