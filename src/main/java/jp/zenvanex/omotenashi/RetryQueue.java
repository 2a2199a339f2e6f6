package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Requests that timed out, kept in this process until ApiTask replays them.
 */
class RetryQueue {

    private static final RetryQueue sInstance = new RetryQueue();

    @NonNull private final Queue<RetryData> mQueue = new ConcurrentLinkedQueue<RetryData>();

    private RetryQueue() {
    }

    @NonNull
    public static RetryQueue getInstance() {
        return sInstance;
    }

    public int count() {
        return mQueue.size();
    }

    public void enqueue(@NonNull RetryData data) {
        mQueue.add(data);
    }

    /**
     * @return the oldest request, or null when the queue is empty
     */
    @Nullable
    public RetryData dequeue() {
        return mQueue.poll();
    }
}
