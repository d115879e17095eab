package dk.tallazo.coop.generic.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import dk.tallazo.coop.generic.core.LogWrapper;

/**
 * Wraps a list adapter and, while appending is on, adds a pending row at the end. When that row is
 * shown, cacheInBackground() is asked for more data; its result says whether to keep appending.
 * Without background running, it runs on the UI thread, and the caller calls onDataReady() once
 * the new rows are in the wrapped adapter; a false result takes effect then, so the row count
 * only changes with a notification.
 */
public abstract class EndlessAdapter extends BaseAdapter {

    static final String LOG_TAG = EndlessAdapter.class.getSimpleName();

    private final ListAdapter mWrapped;
    private final Context mContext;
    private final int mPendingLayout;
    private View mPendingView;
    private boolean mKeepOnAppending;
    private boolean mStopOnDataReady;
    private boolean mRunInBackground = true;
    private int mHeaderViewsCount;

    public EndlessAdapter(Context context, ListAdapter wrapped, int pendingLayout) {
        this(context, wrapped, pendingLayout, true);
    }

    public EndlessAdapter(Context context, ListAdapter wrapped, int pendingLayout, boolean keepOnAppending) {
        mContext = context;
        mWrapped = wrapped;
        mPendingLayout = pendingLayout;
        mKeepOnAppending = keepOnAppending;
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /**
     * Loads more data; returns false when there is no more to load.
     */
    protected abstract boolean cacheInBackground() throws Exception;

    /**
     * Adds the data loaded by cacheInBackground() to the wrapped adapter, on the UI thread. Only
     * called when running in the background.
     */
    protected abstract void appendCachedData();

    public void setRunInBackground(boolean runInBackground) {
        mRunInBackground = runInBackground;
    }

    /**
     * Drops the pending row; the next time the end shows, more data is asked for.
     */
    public void onDataReady() {
        mPendingView = null;
        if (mStopOnDataReady) {
            mKeepOnAppending = false;
            mStopOnDataReady = false;
        }
        notifyDataSetChanged();
    }

    public void restartAppending() {
        mKeepOnAppending = true;
        mStopOnDataReady = false;
        notifyDataSetChanged();
    }

    /**
     * Adds the header to the list and counts it, so callers can take it off click positions.
     */
    public void addHeaderView(View v, Object data, boolean isSelectable, ListView list) {
        list.addHeaderView(v, data, isSelectable);
        mHeaderViewsCount++;
    }

    public int getHeaderViewsCount() {
        return mHeaderViewsCount;
    }

    @Override
    public int getCount() {
        return mWrapped.getCount() + (mKeepOnAppending ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return position < mWrapped.getCount() ? mWrapped.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position < mWrapped.getCount() ? mWrapped.getItemId(position) : -1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return position < mWrapped.getCount() && mWrapped.isEnabled(position);
    }

    @Override
    public int getViewTypeCount() {
        return mWrapped.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return position < mWrapped.getCount() ? mWrapped.getItemViewType(position) : IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < mWrapped.getCount()) {
            return mWrapped.getView(position, convertView, parent);
        }
        if (mPendingView == null) {
            mPendingView = LayoutInflater.from(mContext).inflate(mPendingLayout, parent, false);
            if (mRunInBackground) {
                new AppendTask().execute();
            } else {
                mStopOnDataReady = !cache();
            }
        }
        return mPendingView;
    }

    /**
     * An exception stops appending.
     */
    private boolean cache() {
        try {
            return cacheInBackground();
        } catch (Exception e) {
            LogWrapper.e(LOG_TAG, "Unable to load more rows", e);
            return false;
        }
    }

    private class AppendTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return cache();
        }

        @Override
        protected void onPostExecute(Boolean keepOnAppending) {
            mKeepOnAppending = keepOnAppending;
            appendCachedData();
            onDataReady();
        }
    }
}
