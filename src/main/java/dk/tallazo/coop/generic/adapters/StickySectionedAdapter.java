/*
 * Shows items from several section adapters as one flat list for a sticky-headers list view.
 * Unlike SeparatedListAdapter, headers take no positions. Each position maps to a section and an
 * index inside it, and the list view calls getHeaderView and getHeaderId for the header drawn
 * above a section. With sections of 2 and 3 items, position 3 is item 1 of section 1. The total
 * count is cached and recomputed on every notifyDataSetChanged, which child adapters trigger
 * through a cascading observer and which add, remove and insert call unless notifying is turned
 * off.
 */
package dk.tallazo.coop.generic.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;

import dk.tallazo.coop.generic.R;

import java.util.ArrayList;
import java.util.List;

public class StickySectionedAdapter<T> extends BaseAdapter implements StickyListHeadersAdapter {
    /**
     * Guards the section list and the cached size in addSection and clear.
     */
    private final Object mLock = new Object();
    private final List<Section<T>> mSections;
    private final LayoutInflater mInflater;
    private final int mHeaderLayout;
    /**
     * When false, add, remove and insert change data without notifying observers.
     */
    private boolean mNotifyOnChange;
    /**
     * Cached total item count returned by getCount. It only follows child changes after
     * notifyDataSetChanged recomputes it.
     */
    private int mSize;

    /**
     * Create new instance of adapter, using default layout as header for section
     *
     * @param context
     */
    public StickySectionedAdapter(Context context) {
        this(R.layout.view_sticky_list_header, context);
    }

    /**
     * Create new instance of adapter, using custom layout as header for section.
     * Note that the root view of the header layout must be a {@link TextView}.
     *
     * @param headerLayout layout resource used as header
     * @param context
     */
    public StickySectionedAdapter(int headerLayout, Context context) {
        mSections = new ArrayList<Section<T>>();
        mNotifyOnChange = true;
        mInflater = LayoutInflater.from(context);
        mHeaderLayout = headerLayout;
    }

    public void addSection(CharSequence headerText, SectionAdapter<T> adapter) {
        // The observer forwards this section's own data changes to the observers of this adapter.
        adapter.registerDataSetObserver(new CascadeDataSetObserver());

        synchronized (mLock) {
            mSections.add(new Section<T>(headerText, adapter));

            // Only adds the section's count at this moment; later changes are picked up in
            // notifyDataSetChanged.
            mSize += adapter.getCount();
        }
    }

    public void clear() {
        synchronized (mLock) {
            mSections.clear();
            // No notification is sent here.
            mSize = 0;
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // All section sizes are summed again before observers are told, so getCount is current
        // when the list redraws.
        mSize = 0;
        for (Section<T> section : mSections) {
            mSize += section.size();
        }

        super.notifyDataSetChanged();
        // Notifying turns back on after every notify, so setNotifyOnChange(false) holds only until
        // the next notification.
        mNotifyOnChange = true;
    }

    @Override
    public int getCount() {
        return mSize;
    }

    public int getSectionCount() {
        return mSections.size();
    }

    @Override
    public T getItem(int position) {
        Section<T> section = getSection(position);
        SectionAdapter<T> contentAdapter = section.mContentAdapter;
        return contentAdapter.getItem(getPositionInSection(position));
    }

    @Override
    public long getItemId(int position) {
        Section<T> section = getSection(position);
        ListAdapter contentAdapter = section.mContentAdapter;
        return contentAdapter.getItemId(getPositionInSection(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Section<T> section = getSection(position);
        ListAdapter contentAdapter = section.mContentAdapter;
        return contentAdapter.getView(getPositionInSection(position), convertView, parent);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;

        if (convertView == null) {
            holder = new HeaderViewHolder();
            // The header layout's root is cast to TextView, so any other root type throws
            // ClassCastException.
            holder.mHeader = (TextView) mInflater.inflate(mHeaderLayout, parent, false);
            // The holder is stored as a tag on the header view itself, so a recycled header gives
            // back its holder.
            holder.mHeader.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        Section<T> section = getSection(position);
        holder.mHeader.setText(section.mHeaderText);

        return holder.mHeader;
    }

    @Override
    public long getHeaderId(int position) {
        // Every item in a section shares that section's index as its header id, so one header is
        // drawn per section.
        return getSectionIndex(position);
    }

    public void setNotifyOnChange(boolean notifyOnChange) {
        mNotifyOnChange = notifyOnChange;
    }

    /**
     * index is a section index; the object is removed from that section's list.
     */
    public void remove(int index, T object) {
        Section<T> section = mSections.get(index);
        section.remove(object);

        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    public void add(int index, T object) {
        Section<T> section = mSections.get(index);
        section.add(object);

        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * position counts inside the section, not in the whole list.
     */
    public void insert(int index, int position, T object) {
        Section<T> section = mSections.get(index);
        section.insert(position, object);

        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * An out-of-range section index gives null instead of throwing.
     */
    public SectionAdapter<?> getSectionAdapter(int section) {
        if (section >= 0 && section < getSectionCount()) {
            return mSections.get(section).mContentAdapter;
        } else {
            return null;
        }
    }

    public CharSequence getSectionHeader(int section) {
        if (section >= 0 && section < getSectionCount()) {
            return mSections.get(section).mHeaderText;
        } else {
            return null;
        }
    }

    public int getSectionIndex(int position) {
        int i = 0, offset = 0;
        for (Section<T> section : mSections) {
            int size = section.size();
            // A section of size 0 never matches, so it is skipped. With sizes 2, 0 and 3, position
            // 2 passes sections 0 and 1 and lands in section 2.
            if (position - offset < size) {
                return i;
            }
            i++;
            offset += size;
        }
        // A position past the last item falls back to section 0.
        return 0;
    }

    public int getPositionInSection(int position) {
        int offset = 0;
        for (Section<T> section : mSections) {
            int size = section.size();
            if (position - offset < size) {
                return position - offset;
            }
            offset += size;
        }
        // A position past the last item falls back to index 0.
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        Section<T> section = getSection(position);
        ListAdapter contentAdapter = section.mContentAdapter;
        return contentAdapter.isEnabled(getPositionInSection(position));
    }

    private Section<T> getSection(int position) {
        // With no sections this calls get(0) on an empty list, which throws
        // IndexOutOfBoundsException.
        return mSections.get(getSectionIndex(position));
    }

    private static class HeaderViewHolder {
        TextView mHeader;
    }

    private static class Section<T> {
        final CharSequence mHeaderText;
        final SectionAdapter<T> mContentAdapter;

        public Section(CharSequence header, SectionAdapter<T> adapter) {
            mHeaderText = header;
            mContentAdapter = adapter;
        }

        int size() {
            // Reads the child adapter's live count, so the size follows changes to its list.
            return mContentAdapter.getCount();
        }

        void add(T object) {
            mContentAdapter.add(object);
        }

        void remove(T object) {
            mContentAdapter.remove(object);
        }

        void insert(int position, T object) {
            mContentAdapter.insert(position, object);
        }
    }

    private class CascadeDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    }

    /**
     * Base for the content adapters of the sections, built over a list, with subclasses supplying
     * getView. It keeps the given list itself rather than a copy, so changes made through either
     * side are shared.
     */
    public static abstract class SectionAdapter<T> extends BaseAdapter {
        /**
         * Guards the list only in remove, add and insert.
         */
        private final Object mLock = new Object();
        private final List<T> mData;

        public SectionAdapter(List<T> data) {
            mData = data;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public T getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position within this section, not within the whole list.
            return position;
        }

        public void remove(T object) {
            synchronized (mLock) {
                // List.remove(Object) removes the first equal element and does nothing if there is
                // none.
                mData.remove(object);
            }
        }

        public void add(T object) {
            synchronized (mLock) {
                mData.add(object);
            }
        }

        public void insert(int position, T object) {
            synchronized (mLock) {
                // Inserts at a position within this section and shifts the later items back by
                // one.
                mData.add(position, object);
            }
        }
    }
}
