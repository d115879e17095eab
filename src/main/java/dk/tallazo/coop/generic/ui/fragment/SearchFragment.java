/*
 * Provides an action-bar search field as a fragment. The options menu it builds holds
 * caller-supplied items plus a collapsible search item whose action view has an auto-complete text
 * box and a clear button. The current text lives in mFilter, is kept across recreation through the
 * saved-instance bundle, and is pushed back into the box whenever the menu is built or the search
 * view expands. Edits, submits, close clicks and collapses go to optional listeners, and showing
 * or hiding the keyboard is routed through one Handler so it runs after focus changes already
 * queued there.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import dk.tallazo.coop.generic.R;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends SherlockFragment {

    private static final String EMPTY_STRING = "";

    private static final String KEY_FILTER = "filter";

    /**
     * Bound to the looper of the thread that constructs the fragment; because requestFocus and the
     * show-keyboard runnable both post here, they run in the order they were posted.
     */
    private final Handler mUiHandler = new Handler();

    /**
     * Created in onCreate, so addMenuItem needs onCreate to have run first; items added after the
     * menu is built appear only when onCreateOptionsMenu runs again.
     */
    private List<MenuItemInfo> mMenuItems;

    private AutoCompleteTextView mSearchEditText;

    /**
     * Set to null rather than empty when the user empties the box; compare() in the text watcher
     * treats the two as the same, so the switch alone fires no callback.
     */
    private String mFilter = EMPTY_STRING;

    private OnTextChangeListener mOnTextChangeListener;

    private OnCloseSearchEditTextListener mOnCloseSearchEditText;

    private OnActionViewCollapsedListener mOnActionViewCollapsed;

    private boolean mExpandSearchByDefault;

    /**
     * -1 means no custom icon; only a value above 0 replaces the default home icon when the menu
     * is destroyed or search collapses.
     */
    private int mHomeItemResId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMenuItems = new ArrayList<MenuItemInfo>();

        if (savedInstanceState != null) {
            mFilter = savedInstanceState.getString(KEY_FILTER);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_FILTER, mFilter);

        super.onSaveInstanceState(outState);
    }

    public void addMenuItem(MenuItemInfo item) {
        mMenuItems.add(item);
    }

    public void setOnTextChangeListener(OnTextChangeListener onTextChangeListener) {
        mOnTextChangeListener = onTextChangeListener;
    }

    public void removeOnTextChangeListener() {
        mOnTextChangeListener = null;
    }

    public void setOnCloseSearchEditTextListener(OnCloseSearchEditTextListener onCloseSearchEditText) {
        mOnCloseSearchEditText = onCloseSearchEditText;
    }

    public void removeOnCloseSearchEditTextListener() {
        mOnCloseSearchEditText = null;
    }

    public void setOnActionViewCollapsedListener(OnActionViewCollapsedListener onActionViewCollapsed) {
        mOnActionViewCollapsed = onActionViewCollapsed;
    }

    public void removeOnActionViewCollapsedListener() {
        mOnActionViewCollapsed = null;
    }

    public void setHomeMenuIconId(int iconResId) {
        mHomeItemResId = iconResId;
    }

    @Override
    public void onDestroyOptionsMenu() {
        // Undoes the logo that expanding search put on the action bar, and hides the keyboard
        // since the search box goes away with the menu.
        getSherlockActivity().getSupportActionBar().setIcon(
                mHomeItemResId > 0 ? mHomeItemResId : R.drawable.ic_home_white);

        setImeVisibility(false);

        super.onDestroyOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Cleared first so a rebuild does not duplicate the caller's items or the search item.
        menu.clear();

        for (MenuItemInfo item : mMenuItems) {
            // An id of 0 or below is passed as 0, so such items get no distinct id; all of them
            // share one group so expanding search can hide them in one call.
            MenuItem menuItem = menu.add(R.id.menu_group_item, (item.getId() > 0 ? item.getId() : 0),
                    item.getItemOrder(), item.getTitle());

            menuItem.setIcon(item.getIcon()).setShowAsAction(item.getShowAsAction());
        }

        final MenuItem searchItem = menu.add(0, R.id.menu_search_item, 196608, R.string.menu_search)
                .setIcon(R.drawable.ic_actionbar_search).setActionView(R.layout.search_menu_item);

        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // The expand listener is attached further down, so it is not yet in place for this default
        // expansion and its focus and keyboard steps are skipped here.
        if (mExpandSearchByDefault) {
            searchItem.expandActionView();
        }

        View actionView = searchItem.getActionView();

        mSearchEditText = (AutoCompleteTextView) actionView.findViewById(R.id.edit_text_search_filter);
        mSearchEditText.setText(mFilter);

        mSearchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String newText = s.toString();
                // Example: mFilter "ab", box becomes "a": strings differ, compare is false, so
                // mFilter becomes "a" and the listener gets "a"; box then emptied: mFilter becomes
                // null and the listener gets null; mFilter null and box "": compare is true, so
                // nothing fires.
                if (!TextUtils.equals(mFilter, (s.toString()))) {
                    if (!compare(mFilter, s.toString())) {
                        mFilter = TextUtils.isEmpty(newText) ? null : newText;
                        if (mOnTextChangeListener != null)
                            mOnTextChangeListener.onTextChanged(mFilter);
                    }
                }
            }

            // Treats a null filter and empty text as equal
            private boolean compare(String str1, String str2) {
                return ((str1 == null && str2 != null && str2.length() == 0) || (str1 != null && str1.length() > 0
                        && str2 == null));
            }

        });

        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled: it collapses the search view,
                // which hides the keyboard and shows the other items again, then returns the
                // listener's result; any other action, or no listener, returns false.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchItem.collapseActionView();

                    if (mOnTextChangeListener != null)
                        return mOnTextChangeListener.onQueryTextSubmit(v.getText().toString());
                }

                return false;
            }
        });

        ImageButton closeButton = (ImageButton) actionView.findViewById(R.id.button_clear);

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                CharSequence text = mSearchEditText.getText();

                // Two-step close: a click on an empty box collapses search and notifies
                // mOnCloseSearchEditText, while a click on a non-empty box only empties it, which
                // runs the text watcher, and keeps focus and keyboard on the box.
                if (TextUtils.isEmpty(text)) {
                    // Here mFilter becomes the empty string, not null as the text watcher would
                    // leave it.
                    mFilter = text.toString();
                    mSearchEditText.setText(text);

                    searchItem.collapseActionView();

                    if (mOnCloseSearchEditText != null) {
                        mOnCloseSearchEditText.onCloseSearchEditText();
                    }

                } else {
                    mSearchEditText.setText(EMPTY_STRING);
                    requestFocus(mSearchEditText);
                    setImeVisibility(true);
                }
            }
        });

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Re-seeds the box from mFilter and puts the cursor at its end; a null filter
                // leaves the box empty and skips the selection.
                mSearchEditText.setText(mFilter);
                if (mFilter != null) {
                    mSearchEditText.setSelection(mFilter.length());
                }

                // Focus is posted before the keyboard show, so the Handler runs them in that order
                // and the keyboard opens for an already focused box.
                requestFocus(mSearchEditText);
                setImeVisibility(true);

                menu.setGroupVisible(R.id.menu_group_item, false);

                getSherlockActivity().getSupportActionBar().setIcon(R.drawable.logo);

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                setImeVisibility(false);

                // Brings back the caller's items that expanding hid, then restores the home icon
                // the same way onDestroyOptionsMenu does.
                menu.setGroupVisible(R.id.menu_group_item, true);

                getSherlockActivity().getSupportActionBar().setIcon(
                        mHomeItemResId > 0 ? mHomeItemResId : R.drawable.ic_home_white);

                if (mOnActionViewCollapsed != null) {
                    mOnActionViewCollapsed.OnActionViewCollapsed();
                }

                return true;
            }
        });
    }

    private final Runnable mShowImeRunnable = new Runnable() {

        @Override
        public void run() {
            // Runs from the Handler queue, after any focus request posted before it, so
            // showSoftInput targets the focused search box.
            InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);

            if (imm != null)
                imm.showSoftInput(mSearchEditText, 0);
        }
    };

    private void setImeVisibility(final boolean visible) {

        if (visible) {
            mUiHandler.post(mShowImeRunnable);

        } else {
            // Drops a show still waiting in the queue so it cannot reopen the keyboard right after
            // this hide.
            mUiHandler.removeCallbacks(mShowImeRunnable);

            final InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                boolean isHidden = imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);

                // Fall back to the fragment's window token if the edit text's one did not work
                if (!isHidden)
                    imm.hideSoftInputFromWindow(getView().getApplicationWindowToken(), 0);
            }
        }
    }

    public void requestFocus(final View view) {
        mUiHandler.post(new Runnable() {

            @Override
            public void run() {
                // Clearing first makes requestFocus take focus anew even when the view already
                // holds it.
                view.clearFocus();
                view.requestFocus();
            }
        });
    }

    /**
     * Read only in onCreateOptionsMenu, so a change applies to the next menu build.
     */
    public void setExpandSearchByDefault(boolean expand) {
        mExpandSearchByDefault = expand;
    }

    /**
     * Holds the values onCreateOptionsMenu passes to menu.add plus the icon and show-as-action
     * settings; setters called after the menu is built take effect only on the next rebuild.
     */
    public static class MenuItemInfo {

        private int mId;
        private String mTitle;
        private int mIcon;
        private int mShowAsAction;
        private int mItemOrder;

        public MenuItemInfo(int id, String title, int icon, int showAsAction, int itemOrder) {
            mId = id;
            mTitle = title;
            mIcon = icon;
            mShowAsAction = showAsAction;
            mItemOrder = itemOrder;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public int getIcon() {
            return mIcon;
        }

        public void setIcon(int icon) {
            mIcon = icon;
        }

        public int getShowAsAction() {
            return mShowAsAction;
        }

        public void setShowAsAction(int showAsAction) {
            mShowAsAction = showAsAction;
        }

        public int getId() {
            return mId;
        }

        public void setId(int id) {
            mId = id;
        }

        public int getItemOrder() {
            return mItemOrder;
        }

        public void setItemOrder(int itemOrder) {
            mItemOrder = itemOrder;
        }
    }

    /**
     * onTextChanged gets the filter after each real change, null once the box is emptied, and its
     * result is ignored here; onQueryTextSubmit gets the box text on the search key and its result
     * is returned from the editor-action handler.
     */
    public static interface OnTextChangeListener {
        public boolean onTextChanged(String newText);

        public boolean onQueryTextSubmit(String newText);
    }

    public static interface OnCloseSearchEditTextListener {
        void onCloseSearchEditText();
    }

    public static interface OnActionViewCollapsedListener {
        void OnActionViewCollapsed();
    }

}
