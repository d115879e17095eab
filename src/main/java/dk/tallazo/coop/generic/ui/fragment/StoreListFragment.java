package dk.tallazo.coop.generic.ui.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.activities.StoreMapActivity;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.core.Util;
import dk.tallazo.coop.generic.core.async.BaseAsyncTaskLoader;
import dk.tallazo.coop.generic.data.store.Store;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * {@link StoreListFragment} er en base klasse for en liste med vores butikker.
 * For alle fragments der skal vise en liste af butikker, kan man udvide denne
 * klasse.
 */
public abstract class StoreListFragment extends BaseStoreListFragment implements PullToRefreshBase.OnRefreshListener2<ListView>,
        LoaderManager.LoaderCallbacks<List<Store>> {

    /** Antal butikker fra serveren. */
    protected int storeNumberFromServer = 10;
    /** {@link PullToRefreshListView}. */
    private PullToRefreshListView mPullToRefreshListView;
    // Handler til UI-tråden
    private Handler mUiHandler = new Handler();

    /**
     * Final, so subclasses cannot skip the swap. The base layout must contain a ListView with
     * android.R.id.list. It is replaced by the PullToRefreshListView at the same child index and
     * with the same layout params, so its place in the layout is kept.
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Call super
        View layout = super.onCreateView(inflater, container, savedInstanceState);
        // Get ListView
        ListView lv = (ListView) layout.findViewById(android.R.id.list);
        ViewGroup parent = (ViewGroup) lv.getParent();
        // Remove ListView and add the custom PullToRefreshListView
        int lvIndex = parent.indexOfChild(lv);
        // The index is read before removal, so the new view goes back into the same slot.
        parent.removeViewAt(lvIndex);
        // initListView later dereferences this view, so the hook must not return null.
        mPullToRefreshListView = onCreatePullToRefreshListView(inflater, savedInstanceState);
        parent.addView(mPullToRefreshListView, lvIndex, lv.getLayoutParams());
        return layout;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // Needs mPullToRefreshListView from onCreateView. The listener and labels are set before
        // any load can finish.
        initListView();
        super.onActivityCreated(savedInstanceState);
        // Without a location no loader is started. The empty text is shown at once instead of the
        // progress spinner.
        if (location == null) {
            setEmptyText(getString(R.string.store_gps_no_available));
            setListShown(true);
        } else {
            // Hent butikkerne
            getStores();
        }
        setHasOptionsMenu(true);
    }

    /**
     * The cast requires every loader a subclass creates to be a BaseAsyncTaskLoader. Only a
     * non-empty result with no load exception counts as success; an empty list is handled like a
     * failure. On failure, stores already shown are kept. Only an empty list switches to the
     * failure fragment.
     */
    @Override
    public void onLoadFinished(final Loader<List<Store>> listLoader, final List<Store> stores) {
        BaseAsyncTaskLoader<List<Store>> loader = (BaseAsyncTaskLoader<List<Store>>) listLoader;
        if (loader.getLoadException() == null && stores != null && !stores.isEmpty()) {
            // Fjernet data fra adapter
            clearStoreList();
            // Tilføj data til listen
            addStoresToList(stores);
            notifyAdapterAboutChanges();
            // The last-updated label on the pull-down header changes only after a successful load.
            ILoadingLayout headerProxy = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
            headerProxy.setLastUpdatedLabel(getFormattedLastUpdateDate());
            setListShown(true);
        } else {
            if (isStoreListEmpty()) {
                // Viser fejl-view der med brugeren kan trykke prøv igen
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The concrete class name lets the retry button recreate this same
                        // subclass with Fragment.instantiate, so subclasses need a public
                        // no-argument constructor. The location is kept for the map menu item.
                        StoreConnectionFailureFragment fragment = StoreConnectionFailureFragment.newInstance(
                                StoreListFragment.this.getClass().getName(), location);
                        Util.replaceContainerWithFragment(getFragmentManager(), fragment, getContainerId(),
                                StoreConnectionFailureFragment.CONNECTION_FAILURE_FRAGMENT_TAG);
                    }
                });
            } else {
                setListShown(true);
            }
        }
        // Stop pull to refresh
        mPullToRefreshListView.onRefreshComplete();
    }

    @Override
    public void onLoaderReset(final Loader<List<Store>> loader) {
    }

    /** @return {@link PullToRefreshListView} */
    public final PullToRefreshListView getPullToRefreshListView() {
        return mPullToRefreshListView;
    }

    /**
     * Opretter den {@link PullToRefreshListView}, der erstatter den almindelige liste.
     * @param inflater {@link LayoutInflater}
     * @param savedInstanceState {@link Bundle} tilstand
     * @return {@link PullToRefreshListView}
     */
    protected PullToRefreshListView onCreatePullToRefreshListView(final LayoutInflater inflater, final Bundle savedInstanceState) {
        // Mode.BOTH enables both ends. Pull-down reloads, and pull-up asks for more stores.
        return new PullToRefreshListView(getActivity(), PullToRefreshBase.Mode.BOTH, PullToRefreshBase.AnimationStyle.FLIP);
    }

    /**
     * Reloads with the current storeNumberFromServer, which is not reset, so a count grown by
     * pull-up stays in effect.
     */
    @Override
    public void onPullDownToRefresh(final PullToRefreshBase<ListView> refreshView) {
        if (location != null) {
            getStores();
        } else {
            // Afslut opdateringen via UI-tråden
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Posted rather than called directly, so completion happens after the refresh
                    // callback has returned.
                    mPullToRefreshListView.onRefreshComplete();
                }
            });
        }
    }

    /**
     * More stores are requested only when the last request was filled, that is, when the list size
     * is at least storeNumberFromServer: 10 → 100 → 1000. A shorter list means the server had no
     * more, so the refresh just ends. The count only grows.
     */
    @Override
    public void onPullUpToRefresh(final PullToRefreshBase<ListView> refreshView) {
        // Hent 10 / 100 / 1000 / 10000 osv.
        if (storeNumberFromServer <= storeListSize() && location != null) {
            storeNumberFromServer *= 10;
            getStores();
        } else {
            // Afslut opdateringen via UI-tråden
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPullToRefreshListView.onRefreshComplete();
                }
            });
        }
    }

    /** Lokal metode til at konfigurere pull to refresh listviewet. */
    private void initListView() {
        // The header proxy is the pull-down end and the footer proxy the pull-up end. Both share
        // one loading drawable and background.
        mPullToRefreshListView.setOnRefreshListener(this);
        mPullToRefreshListView.getRefreshableView().setSelector(R.drawable.list_item_selector);
        Resources resources = getResources();
        mPullToRefreshListView.getRefreshableView().setDivider(resources.getDrawable(R.drawable.divider));
        ILoadingLayout headerProxy = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
        ILoadingLayout footerProxy = mPullToRefreshListView.getLoadingLayoutProxy(false, true);
        Drawable loadingDrawable = resources.getDrawable(R.drawable.arrow_update_up);
        // Opdater header
        headerProxy.setPullLabel(getString(R.string.store_pull_start));
        headerProxy.setRefreshingLabel(getString(R.string.store_pull_loading));
        headerProxy.setReleaseLabel(getString(R.string.store_pull_start_release));
        headerProxy.setLastUpdatedLabel(getFormattedLastUpdateDate());
        headerProxy.setTextTypeface(FontManager.MAIN.getTypeface());
        headerProxy.setLoadingDrawable(loadingDrawable);
        headerProxy.setLoadingBackground(R.drawable.bar_update);
        headerProxy.setTextColor(Color.WHITE);
        // Opdater footer
        footerProxy.setPullLabel(getString(R.string.store_pull_down));
        footerProxy.setRefreshingLabel(getString(R.string.loading_more));
        footerProxy.setReleaseLabel(getString(R.string.store_pull_down_release));
        footerProxy.setTextTypeface(FontManager.MAIN.getTypeface());
        footerProxy.setLoadingDrawable(loadingDrawable);
        footerProxy.setLoadingBackground(R.drawable.bar_update);
        footerProxy.setTextColor(Color.WHITE);
        // Fjerner PullDown og PullUp indikatoren
        mPullToRefreshListView.setShowIndicator(false);
    }

    /** @return {@link String} */
    private String getFormattedLastUpdateDate() {
        // Formats the current time with the store_pull_date_format pattern, so the label records
        // when this method is called.
        return getString(R.string.last_update_date, DateFormat.format(getString(R.string.store_pull_date_format), new Date()));
    }

    /** @return {@link Integer} med id på Fragment Container. */
    protected abstract int getContainerId();

    /** Metode til at hente butikker fra det implementerede fragment. */
    protected abstract void getStores();

    /**
     * Vis en brugervenlig fejl, når butikkerne ikke kunne hentes.
     * Giv brugeren et klik, der henter data.
     */
    public static class StoreConnectionFailureFragment extends SherlockFragment {

        /** Tag til et connection failure fragment. */
        public static final String CONNECTION_FAILURE_FRAGMENT_TAG = "connection_failure_fragment";
        /** Extra til fragmentets navn. */
        private static final String EXTRA_FRAGMENT_NAME = "fragment_name";
        /** Extra til placeringen. */
        private static final String EXTRA_LOCATION = "location";
        /** Navn på fragmentet. */
        private String mFragmentName;
        /** {@link Location}. */
        private Location mLocation;
        // Handler til UI-tråden
        private Handler mUiHandler;

        /**
         * Factory metode til at skabe en connection failure fragment.
         * @param fragmentName {@link String}
         * @param location {@link Location}
         * @return {@link StoreConnectionFailureFragment}
         */
        public static StoreConnectionFailureFragment newInstance(final String fragmentName, final Location location) {
            // Opret fragment
            StoreConnectionFailureFragment instance = new StoreConnectionFailureFragment();
            // Opret bundle
            Bundle bundle = new Bundle();
            // Tilføj fragmentets navn
            bundle.putString(EXTRA_FRAGMENT_NAME, fragmentName);
            // Tilføj placering
            bundle.putParcelable(EXTRA_LOCATION, location);
            // Tilføj bundle
            instance.setArguments(bundle);
            // Returnerer instancen
            return instance;
        }

        /**
         * Factory metode til at skabe en connection failure fragment.
         * @return {@link StoreConnectionFailureFragment}
         */
        public static StoreConnectionFailureFragment newInstance() {
            return new StoreConnectionFailureFragment();
        }

        @Override
        public void onActivityCreated(final Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            mUiHandler = new Handler(Looper.getMainLooper());
            // Hent bundle
            Bundle arg = getArguments();
            // Hent fragmentnavn
            mFragmentName = arg.getString(EXTRA_FRAGMENT_NAME);
            // Hent placering
            mLocation = arg.getParcelable(EXTRA_LOCATION);
            // Opsæt views i fragmentet
            initViews(getView());
            // Sæt menuen
            setHasOptionsMenu(true);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            // attachToRoot is false because the FragmentManager attaches the returned view to the
            // container itself.
            return inflater.inflate(R.layout.fragment_store_connection_failure, container, false);
        }

        /**
         * Bruges til at sætte up UI elementerne.
         * @param fragmentView EN instans af {@link View}
         */
        private void initViews(final View fragmentView) {
            // Hent header
            TextView header = (TextView) fragmentView.findViewById(R.id.connection_failure_header);
            // Hent beskrivelse
            TextView desc = (TextView) fragmentView.findViewById(R.id.connection_failure_desc);
            // Hent font
            Typeface font = FontManager.MAIN.getTypeface();
            // Sæt typeface
            header.setTypeface(font);
            desc.setTypeface(font);
            // addShowHideListener finds the button through getView(), so it only works once
            // onCreateView has returned.
            addShowHideListener(R.id.button_try_again);
        }

        /**
         * @param buttonId
         *            id på knappen, der henter butikkerne igen.
         */
        void addShowHideListener(final int buttonId) {
            Button button = (Button) getView().findViewById(buttonId);
            // Set typeface
            button.setTypeface(FontManager.MAIN.getTypeface());
            // Retry recreates the list fragment from the stored class name. The cast requires that
            // name to be a StoreListFragment subclass. The new fragment replaces whatever is in
            // its own container and is tagged with its class name.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Udfør fragment transaktionen via UI-tråden
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Instancier fragment
                            StoreListFragment fragment = (StoreListFragment) Fragment.instantiate(getActivity(),
                                    StoreConnectionFailureFragment.this.mFragmentName);
                            // Erstatter med fragment
                            Util.replaceContainerWithFragment(getFragmentManager(), fragment, fragment.getContainerId(),
                                    fragment.getClass().getName());
                        }
                    });
                }
            });
        }

        @Override
        public boolean onOptionsItemSelected(final MenuItem item) {
            boolean retVal = false;
            if (item.getItemId() == R.id.menu_store_map_item) {
                // GOTO StoreMapActivity
                Intent intent = new Intent(getActivity(), StoreMapActivity.class);
                // The map gets an empty store list and only the saved location, which may be null.
                intent.putParcelableArrayListExtra("stores", new ArrayList<Store>());
                intent.putExtra("location", mLocation);
                startActivity(intent);
                retVal = true;
            } else {
                retVal = super.onOptionsItemSelected(item);
            }
            return retVal;
        }

    }

}
