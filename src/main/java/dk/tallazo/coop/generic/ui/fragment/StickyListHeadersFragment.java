package dk.tallazo.coop.generic.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;

import dk.tallazo.coop.generic.R;

/**
 * A list fragment over a {@link StickyListHeadersListView}, with empty text and a progress view.
 * A layout of a subclass holds the list as android.R.id.list and the empty text as
 * android.R.id.empty inside R.id.list_container, and the progress view as R.id.progress.
 */
public class StickyListHeadersFragment extends SherlockFragment {

    private ListView mList;
    private TextView mEmptyView;
    private View mProgress;
    private View mListContainer;

    /**
     * The default view: a progress spinner and a container with the list and its empty text.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        FrameLayout root = new FrameLayout(context);

        ProgressBar progress = new ProgressBar(context);
        progress.setId(R.id.progress);
        progress.setVisibility(View.GONE);
        root.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        FrameLayout listContainer = new FrameLayout(context);
        listContainer.setId(R.id.list_container);

        ListView list = new StickyListHeadersListView(context);
        list.setId(android.R.id.list);
        listContainer.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        TextView empty = new TextView(context);
        empty.setId(android.R.id.empty);
        empty.setGravity(Gravity.CENTER);
        listContainer.addView(empty, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        root.addView(listContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onDestroyView() {
        // ensureList looks the views up again in the next view.
        mList = null;
        mEmptyView = null;
        mProgress = null;
        mListContainer = null;
        super.onDestroyView();
    }

    /**
     * Called when a row of the list is clicked; positions count header views.
     */
    public void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    public void setListAdapter(ListAdapter adapter) {
        ensureList();
        mList.setAdapter(adapter);
    }

    public ListView getListView() {
        ensureList();
        return mList;
    }

    public void setEmptyText(CharSequence text) {
        ensureList();
        mEmptyView.setText(text);
    }

    /**
     * Shows the list (or its empty text) when true, the progress view when false.
     */
    public void setListShown(boolean shown) {
        ensureList();
        mProgress.setVisibility(shown ? View.GONE : View.VISIBLE);
        mListContainer.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    private void ensureList() {
        if (mList != null) {
            return;
        }
        View root = getView();
        mList = (ListView) root.findViewById(android.R.id.list);
        mEmptyView = (TextView) root.findViewById(android.R.id.empty);
        mProgress = root.findViewById(R.id.progress);
        mListContainer = root.findViewById(R.id.list_container);
        mList.setEmptyView(mEmptyView);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(parent, view, position, id);
            }
        });
    }
}
