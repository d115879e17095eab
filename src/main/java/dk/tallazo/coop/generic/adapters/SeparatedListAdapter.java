/*
 * Joins several adapters into one list and puts a header row with the section title before each
 * section's rows. Sections keep the order they were added in, and each one takes its item count
 * plus one row. With section A of 2 items and B of 3, position 0 is A's header, 1 and 2 are A's
 * items, 3 is B's header and 4 to 6 are B's items. Every lookup walks the sections and subtracts
 * each section's size from the position until the position falls inside one. Changes in any child
 * adapter are passed on to this adapter's observers.
 */
package dk.tallazo.coop.generic.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class SeparatedListAdapter extends BaseAdapter {
    public final static int TYPE_SECTION_HEADER = 0;
    /**
     * Maps each section title to its child adapter; LinkedHashMap keeps the order in which
     * sections were added.
     */
    protected final Map<String, Adapter> mSections = new LinkedHashMap<String, Adapter>();
    /**
     * Holds the titles in the same order and draws the header rows.
     */
    private final ArrayAdapter<String> mHeaders;

    public SeparatedListAdapter(Context context, int layoutResourceId) {
        mHeaders = new ArrayAdapter<String>(context, layoutResourceId);
    }

    public void addSection(String section, Adapter adapter) {
        mHeaders.add(section);
        mSections.put(section, adapter);

        adapter.registerDataSetObserver(new CascadeDataSetObserver());
    }

    public Object getItem(int position) {
        for (Object section : mSections.keySet()) {
            Adapter adapter = mSections.get(section);
            // One extra row for the section header.
            int size = adapter.getCount() + 1;

            if (position == 0)
                return section;
            if (position < size)
                return adapter.getItem(position - 1);

            position -= size;
        }
        return null;
    }

    public int getCount() {
        int total = 0;

        for (Adapter adapter : mSections.values()) {
            total += adapter.getCount() + 1;
        }
        return total;
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is reserved for headers, so the child types are counted after it.
        int total = 1;
        for (Adapter adapter : mSections.values()) {
            total += adapter.getViewTypeCount();
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        // Each section's types start after all types of the sections before it. With A using 1
        // type and B using 2, A's items get type 1 and B's items get type 2 or 3.
        int type = 1;
        for (Object section : mSections.keySet()) {
            Adapter adapter = mSections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0)
                return TYPE_SECTION_HEADER;
            if (position < size)
                return type + adapter.getItemViewType(position - 1);

            position -= size;
            type += adapter.getViewTypeCount();
        }
        // Positions past the last row give -1.
        return -1;
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be clicked or selected.
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionnum = 0;
        for (Object section : mSections.keySet()) {
            Adapter adapter = mSections.get(section);
            int size = adapter.getCount() + 1;

            // The section counter matches the title order in mHeaders, so the right title is
            // drawn.
            if (position == 0)
                return mHeaders.getView(sectionnum, convertView, parent);
            if (position < size)
                return adapter.getView(position - 1, convertView, parent);

            position -= size;
            sectionnum++;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns absolute position in adapter of the section's first element
     */
    public int getAbsolutePosition(int section) {
        Set<Entry<String, Adapter>> entrySet = mSections.entrySet();

        int toStrip = 0;
        int pos = 0;
        for (Entry<String, Adapter> e : entrySet) {
            // Adds up only the first section sections and then stops. With A of 2 items, section 1
            // gives 3, which is the row of B's header.
            if (toStrip++ >= section) {
                break;
            }

            pos += e.getValue().getCount() + 1;
        }

        return pos;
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
}
