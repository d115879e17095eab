package dk.tallazo.coop.generic.core.async;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler of a worker thread that quits the thread's looper once asked to and no message of its
 * registered kinds is left, so queued work is finished first.
 */
public abstract class BaseWorkerHandler extends Handler {

    private final int[] mWhats;

    private volatile boolean mQuitRequested;

    /**
     * @param whats the message codes whose pending messages keep the looper alive
     */
    public BaseWorkerHandler(Looper looper, int... whats) {
        super(looper);
        mWhats = whats;
    }

    /**
     * With force, records that the looper should quit (the owner is going away). Quits the looper
     * when a quit was recorded and none of the registered messages is pending; handleMessage calls
     * this with false after each message.
     */
    public void tryQuit(boolean force) {
        if (force) {
            mQuitRequested = true;
        }
        if (mQuitRequested) {
            for (int what : mWhats) {
                if (hasMessages(what)) {
                    return;
                }
            }
            getLooper().quit();
        }
    }

    /**
     * Work item sent to the worker; onFinished runs on the UI handler after the worker calls
     * postFinish.
     */
    public static abstract class WorkerHandlerRequest<T> {

        private final T mData;

        private final Handler mUiHandler;

        public WorkerHandlerRequest(T data, Handler uiHandler) {
            mData = data;
            mUiHandler = uiHandler;
        }

        public T getData() {
            return mData;
        }

        public void postFinish() {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    onFinished();
                }
            });
        }

        public abstract void onFinished();
    }
}
