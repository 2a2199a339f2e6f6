/*
 * Downloads one image URL on an AsyncTask background thread, decodes it into a Bitmap and hands
 * the result, possibly null, to an optional callback when the task finishes. getBitmapFromURL can
 * also be called directly, in which case it blocks the calling thread.
 */
package jp.zenvanex.omotenashi.push;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.zenvanex.omotenashi.OmoteLog;

/**
 * Loads an image from a URL asynchronously.
 *
 */
class UtilImageLoader extends AsyncTask<String, Void, Bitmap>  {
    public interface CyPushImageLoaderCallback {
        void callback(Bitmap bitmap);
    }

    @Nullable
    final CyPushImageLoaderCallback _callback;

    /**
     * @param callback Callback
     */
    public UtilImageLoader(@Nullable final CyPushImageLoaderCallback callback) {
        _callback = callback;
    }

    /**
     * load image task
     * @param urls image Url
     * @return Bitmap
     */
    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only the first URL is used and any others are ignored; calling execute with no URLs
        // throws ArrayIndexOutOfBoundsException.
        return getBitmapFromURL(urls[0]);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // onPostExecute runs on the main thread and passes a null result as well, leaving the
        // fallback to the callback.
        if(_callback != null) {
            _callback.callback(result);
        }
    }

    /**
     * get bitmap from url
     * @param src image URL
     * @return decoded bitmap, or null on failure
     */
    @Nullable
    public static Bitmap getBitmapFromURL(@NonNull String src) {
        Bitmap bitmap = null;
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        } catch (IOException e) {
            OmoteLog.w("Invalid image URL: %s", src);
        }
        return bitmap;
    }
}
