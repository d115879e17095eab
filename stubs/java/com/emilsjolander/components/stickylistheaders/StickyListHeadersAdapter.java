/* Stand-in for the sticky list headers library (com.emilsjolander.components.stickylistheaders). */
package com.emilsjolander.components.stickylistheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * An adapter whose rows fall into sections, each with a header view.
 */
public interface StickyListHeadersAdapter extends ListAdapter {

    /** The header of the section that holds position. */
    View getHeaderView(int position, View convertView, ViewGroup parent);

    /** Rows with the same id share one header. */
    long getHeaderId(int position);
}
