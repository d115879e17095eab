/* Stand-in for the sticky list headers library (com.emilsjolander.components.stickylistheaders). */
package com.emilsjolander.components.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that shows a {@link StickyListHeadersAdapter}'s header above the first row of each
 * section and pins the header of the top row's section to the top, where the next section's header
 * pushes it out. Headers live inside the rows, so list positions stay the adapter's positions.
 */
public class StickyListHeadersListView extends ListView {

    private StickyListHeadersAdapter mStickyAdapter;
    private View mPinnedHeader;

    public StickyListHeadersListView(Context context) {
        super(context);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mStickyAdapter = adapter instanceof StickyListHeadersAdapter ? (StickyListHeadersAdapter) adapter : null;
        mPinnedHeader = null;
        super.setAdapter(mStickyAdapter != null ? new SectionAdapter(mStickyAdapter) : adapter);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int position = getFirstVisiblePosition() - getHeaderViewsCount();
        if (mStickyAdapter == null || position < 0 || position >= mStickyAdapter.getCount()) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        mPinnedHeader = mStickyAdapter.getHeaderView(position, mPinnedHeader, this);
        mPinnedHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = mPinnedHeader.getMeasuredHeight();
        mPinnedHeader.layout(0, 0, width, height);
        int top = getPaddingTop();
        long headerId = mStickyAdapter.getHeaderId(position);
        for (int i = 1; i < getChildCount() && position + i < mStickyAdapter.getCount(); i++) {
            if (mStickyAdapter.getHeaderId(position + i) != headerId) {
                top = Math.min(top, getChildAt(i).getTop() - height);
                break;
            }
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), top);
        mPinnedHeader.draw(canvas);
        canvas.restore();
    }

    /** Wraps each row with its section's header, shown when the row starts the section. */
    private static class SectionAdapter extends BaseAdapter {

        private final StickyListHeadersAdapter mAdapter;

        SectionAdapter(StickyListHeadersAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SectionRow row = convertView != null ? (SectionRow) convertView : new SectionRow(parent.getContext());
            boolean first = position == 0 || mAdapter.getHeaderId(position) != mAdapter.getHeaderId(position - 1);
            View header = first ? mAdapter.getHeaderView(position, row.mHeader, row) : row.mHeader;
            row.set(header, mAdapter.getView(position, row.mItem, row), first);
            return row;
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }
    }

    /** A header above a row; the list's check state goes to the row. */
    private static class SectionRow extends LinearLayout implements Checkable {

        View mHeader;
        View mItem;

        SectionRow(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        void set(View header, View item, boolean showHeader) {
            if (item != mItem) {
                removeView(mItem);
                addView(item);
                mItem = item;
            }
            if (header != mHeader) {
                removeView(mHeader);
                addView(header, 0);
                mHeader = header;
            }
            if (mHeader != null) {
                mHeader.setVisibility(showHeader ? VISIBLE : GONE);
            }
        }

        @Override
        public void setChecked(boolean checked) {
            if (mItem instanceof Checkable) {
                ((Checkable) mItem).setChecked(checked);
            } else {
                mItem.setActivated(checked);
            }
        }

        @Override
        public boolean isChecked() {
            return mItem instanceof Checkable ? ((Checkable) mItem).isChecked() : mItem.isActivated();
        }

        @Override
        public void toggle() {
            setChecked(!isChecked());
        }
    }
}
