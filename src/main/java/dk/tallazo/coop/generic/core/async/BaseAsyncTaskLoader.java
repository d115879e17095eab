package dk.tallazo.coop.generic.core.async;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * AsyncTaskLoader that starts itself and keeps its last result: a started loader delivers the kept
 * result at once and loads only when it has none or its content changed. Subclasses implement
 * loadInBackground and put a failure in mLoadException, which is cleared when a load starts.
 */
public abstract class BaseAsyncTaskLoader<T> extends AsyncTaskLoader<T> {

    protected Exception mLoadException;

    private T mResult;

    public BaseAsyncTaskLoader(Context context) {
        super(context);
    }

    /**
     * The failure of the last load, or null when it succeeded.
     */
    public Exception getLoadException() {
        return mLoadException;
    }

    @Override
    protected void onStartLoading() {
        if (mResult != null) {
            deliverResult(mResult);
        }
        if (takeContentChanged() || mResult == null) {
            forceLoad();
        }
    }

    @Override
    protected void onForceLoad() {
        mLoadException = null;
        super.onForceLoad();
    }

    @Override
    public void deliverResult(T data) {
        if (isReset()) {
            return;
        }
        mResult = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mResult = null;
    }
}
