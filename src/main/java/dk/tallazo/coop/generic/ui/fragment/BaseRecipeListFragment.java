/*
 * Shows a paged list of recipes under a text header whose wording subclasses supply. Loading runs
 * in two stages: an ids loader returns the matching recipe ids for the current category, then a
 * second loader fetches recipes for those ids one page at a time, starting at the count already
 * held. An endless adapter wraps the plain row adapter and asks for the next page as the user
 * scrolls. Text changes clear the list and restart from the ids stage. The ids and the filter are
 * kept across state saves, so the ids stage can be skipped on restore.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.google.android.imageloader.ImageLoader;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.activities.RecipeDetailsActivity;
import dk.tallazo.coop.generic.adapters.EndlessAdapter;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.core.async.BaseAsyncTaskLoader;
import dk.tallazo.coop.generic.data.ImageSize;
import dk.tallazo.coop.generic.data.loader.BunchEntityByIdLoader;
import dk.tallazo.coop.generic.data.loader.RecipeIdsDbLoader;
import dk.tallazo.coop.generic.data.recipe.Recipe;
import dk.tallazo.coop.generic.data.recipe.RecipeImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses implement getHeaderText; mCategoryId is read when the ids loader is created, which
 * first happens in onActivityCreated.
 */
public abstract class BaseRecipeListFragment extends SherlockListFragment
        implements LoaderManager.LoaderCallbacks<List<Long>>, SearchFragment.OnTextChangeListener {

    public static final String EXTRA_SUB_CATEGORY_ID = "sub_category_id";
    /**
     * Request code for the details screen that a row tap starts.
     */
    public static final int RQ_RECIPE_DETAILS = 10;

    /**
     * The two loader ids differ so both loaders can live in the one LoaderManager, each with its
     * own callbacks object.
     */
    private static final int INTERNAL_RECIPE_DB_LOADER = 10;
    private static final int INTERNAL_RECIPE_IDS_DB_LOADER = 20;

    private static final String KEY_RECIPE_FILTER = "recipe_filter";
    private static final String KEY_RECIPE_IDS = "recipe_ids";

    /**
     * Page size: each recipe load asks for at most this many rows.
     */
    private static final long DEFAULT_RECIPE_LIMIT = 15;

    /**
     * The same list instance is handed to RecipeAdapter, so appending to it or clearing it changes
     * what the adapter shows; onDataReady follows each such change.
     */
    private final List<Recipe> mRecipes = new ArrayList<Recipe>();
    private ListView mRecipesListView;
    private RecipeEndlessAdapter mEndlessAdapter;
    private RecipeLoader mRecipeLoader = new RecipeLoader();

    /**
     * Holds every id from the last ids load. Recipes are fetched from it in pages, and it is sent
     * whole to the details screen. Null means no ids load has finished; an empty array means the
     * load found none.
     */
    private long[] mRecipeIds;
    private TextView mListHeader;
    protected String mFilter;
    private Long mCategoryId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mFilter = savedInstanceState.getString(KEY_RECIPE_FILTER);
            mRecipeIds = savedInstanceState.getLongArray(KEY_RECIPE_IDS);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setListShown(false);
        initListView();

        // A fresh instance or an empty list rebuilds the header and the adapter. Otherwise this
        // instance still holds its recipes, and the new list view just takes the existing adapter.
        if (mEndlessAdapter == null || mRecipes.isEmpty()) {
            initListViewHeader();
            initEndlessAdapter();

            // On restore, null ids mean no ids load finished, so it runs again. Non-empty ids skip
            // straight to fetching recipes. An empty array with an empty adapter just shows the
            // empty list.
            if (savedInstanceState != null) {
                if (mRecipeIds == null) {
                    getRecipeIdsFromDB();
                } else if (mRecipeIds.length > 0) {
                    updateHeaderWithText(getHeaderText(mRecipeIds));
                    getRecipesFromDB();
                } else if (mEndlessAdapter.isEmpty()) {
                    mRecipesListView.setAdapter(mEndlessAdapter);
                    setListShown(true);
                }
            } else {
                getRecipeIdsFromDB();
            }
        } else {
            updateHeaderWithText(getHeaderText(mRecipeIds));
            mRecipesListView.setAdapter(mEndlessAdapter);
            setListShown(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving the ids lets onActivityCreated skip the ids load after recreation.
        outState.putString(KEY_RECIPE_FILTER, mFilter);
        outState.putLongArray(KEY_RECIPE_IDS, mRecipeIds);
        super.onSaveInstanceState(outState);
    }

    private void initEndlessAdapter() {
        final Context context = getView().getContext().getApplicationContext();
        mEndlessAdapter = new RecipeEndlessAdapter(context, new RecipeAdapter(context, mRecipes));
        // cacheInBackground below only calls restartLoader, which LoaderManager expects on the
        // main thread.
        mEndlessAdapter.setRunInBackground(false);
        if (mEndlessAdapter.getHeaderViewsCount() <= 1) {
            mEndlessAdapter.addHeaderView(mListHeader, null, false, mRecipesListView);
        }
        mRecipesListView.setAdapter(mEndlessAdapter);
    }

    private void initListViewHeader() {
        mListHeader = new TextView(getView().getContext());
        mListHeader.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) getResources().getDimension(R.dimen.recipe_list_header_padding);
        mListHeader.setPadding(0, padding, 0, padding);
        mListHeader.setTextColor(Color.BLACK);
    }

    private void initListView() {
        mRecipesListView = getListView();
        mRecipesListView.setSelector(R.drawable.list_item_selector);
        mRecipesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity().getApplicationContext(),
                        RecipeDetailsActivity.class);
                // Row positions count header rows, so the header count is subtracted. With one
                // header, tapping position 3 sends index 2.
                intent.putExtra("current_recipe_position",
                        position - mEndlessAdapter.getHeaderViewsCount());
                // The ids extra is left out when no ids load has finished yet.
                if (mRecipeIds != null) {
                    intent.putExtra("recipe_ids", mRecipeIds);
                }

                startActivityForResult(intent, RQ_RECIPE_DETAILS);
            }
        });
    }

    /**
     * Hides the list, empties the shared recipe list, refreshes the adapter and re-enables
     * appending. The next recipe load therefore starts again at offset zero.
     */
    protected void clearRecipeList() {
        setListShown(false);
        mRecipes.clear();
        mEndlessAdapter.onDataReady();
        mEndlessAdapter.restartAppending();
    }

    private void getRecipesFromDB() {
        getLoaderManager().restartLoader(INTERNAL_RECIPE_DB_LOADER, null, mRecipeLoader);
    }

    /**
     * Builds the header text from the loaded ids. It is called after each successful ids load and
     * on restore.
     */
    protected abstract String getHeaderText(long[] recipeIds);

    /**
     * restartLoader discards any earlier ids load, so only the newest result reaches
     * onLoadFinished.
     */
    protected void getRecipeIdsFromDB() {
        getLoaderManager().restartLoader(INTERNAL_RECIPE_IDS_DB_LOADER, null, this);
    }

    @Override
    public Loader<List<Long>> onCreateLoader(int id, Bundle args) {
        final Context context = getView().getContext().getApplicationContext();
        // mCategoryId is read as it is at this moment. Because restartLoader creates a fresh
        // loader on each call, a later setCategoryId takes effect on the next load.
        return new RecipeIdsDbLoader(context, mCategoryId);
    }

    @Override
    public void onLoadFinished(Loader<List<Long>> l, List<Long> data) {
        // Both loaders are expected to be BaseAsyncTaskLoader. On a load error or null data
        // paging stops and the list is shown as it is.
        BaseAsyncTaskLoader<List<Long>> loader = (BaseAsyncTaskLoader<List<Long>>) l;
        if (loader.getLoadException() == null && data != null) {
            // A successful id list replaces the old ids, updates the header and starts the first
            // recipe page.
            mRecipeIds = convertLongListToLongArray(data);
            updateHeaderWithText(getHeaderText(mRecipeIds));
            getRecipesFromDB();
        } else {
            mEndlessAdapter.setMoreData(false);
            setListShown(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Long>> loader) {

    }

    @Override
    public boolean onTextChanged(String text) {
        // A new query wipes the shown recipes before the ids are loaded again.
        mFilter = text;
        clearRecipeList();
        getRecipeIdsFromDB();
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * These setters use mListHeader, which exists only after onActivityCreated has built it.
     */
    public void setHeaderTextColor(int headerTextColor) {
        mListHeader.setTextColor(headerTextColor);
    }

    public void setHeaderTypeface(Typeface font) {
        mListHeader.setTypeface(font);
    }

    public void setCategoryId(Long categoryId) {
        mCategoryId = categoryId;
    }

    private void updateHeaderWithText(String text) {
        mListHeader.setText(text);
    }

    /**
     * Unboxes each id in order; for example, [4, 7] becomes {4, 7}. A null element would throw
     * while unboxing.
     */
    private long[] convertLongListToLongArray(List<Long> longList) {
        long[] outputIds = new long[longList.size()];
        int i = 0;
        for (Long id : longList) {
            outputIds[i++] = id;
        }
        return outputIds;
    }

    @Override
    public void onDestroyView() {
        // Both loaders are destroyed with the view, because their callbacks write into the list
        // view and the header.
        getLoaderManager().destroyLoader(INTERNAL_RECIPE_IDS_DB_LOADER);
        getLoaderManager().destroyLoader(INTERNAL_RECIPE_DB_LOADER);
        super.onDestroyView();
    }

    private static class RecipeAdapter extends BaseAdapter {

        private final List<Recipe> mRecipes;
        private final LayoutInflater mInflater;
        private final ImageLoader mImageLoader;

        public RecipeAdapter(Context context, List<Recipe> recipes) {
            mRecipes = recipes;
            mInflater = LayoutInflater.from(context);
            // The image loader is looked up by service name on the given context; the cast assumes
            // that context supplies one.
            mImageLoader = (ImageLoader) context.getSystemService("com.google.android.imageloader");
        }

        @Override
        public int getCount() {
            return mRecipes.size();
        }

        @Override
        public Recipe getItem(int i) {
            return mRecipes.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position serves as the id, so ids do not follow a recipe across clears.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            RecipeViewHolder viewHolder;
            // Rows are recycled. A new view gets a holder with its widgets and the bold title
            // font; a reused view reads its holder back from the tag.
            if (view == null) {
                viewHolder = new RecipeViewHolder();
                view = mInflater.inflate(R.layout.list_item_recipe, viewGroup, false);
                viewHolder.icon = (ImageView) view.findViewById(R.id.image_view_icon);
                viewHolder.title = (TextView) view.findViewById(R.id.text_view_title);
                viewHolder.title.setTypeface(FontManager.MAIN_BOLD.getTypeface());
                view.setTag(viewHolder);
            } else {
                viewHolder = (RecipeViewHolder) view.getTag();
            }

            final Recipe recipe = getItem(i);

            viewHolder.title.setText(recipe.getName());
            RecipeImage image = recipe.getRecipeImage(ImageSize.SMALL);
            // bind loads the small image into the icon, and onImageError swaps in the default
            // picture for failures reported later.
            ImageLoader.BindResult bindResult = mImageLoader.bind(viewHolder.icon, image.getUrl(),
                    new ImageLoader.Callback() {
                @Override
                public void onImageLoaded(ImageView imageView, String s) {

                }

                @Override
                public void onImageError(ImageView imageView, String s, Throwable throwable) {
                    imageView.setImageResource(R.drawable.recipe_list_def);
                }
            });
            // While the image is still loading or has already failed, the default picture is shown
            // at once, so a recycled row does not keep another recipe's image.
            if (bindResult == ImageLoader.BindResult.LOADING || bindResult == ImageLoader.BindResult.ERROR) {
                viewHolder.icon.setImageResource(R.drawable.recipe_list_def);
            }

            return view;
        }

        private static class RecipeViewHolder {
            private ImageView icon;
            private TextView title;
        }

    }

    private class RecipeLoader implements LoaderManager.LoaderCallbacks<List<Recipe>> {

        @Override
        public Loader<List<Recipe>> onCreateLoader(int id, Bundle args) {
            final Context context = getView().getContext();
            final BunchEntityByIdLoader<Recipe> loader =
                    new BunchEntityByIdLoader<Recipe>(mRecipeIds, Recipe.class, context);

            // The offset is the number of recipes already held, so each load fetches the next
            // page. With 30 recipes held and a limit of 15, rows 30 to 44 are requested.
            int offset = mRecipes.size();
            loader.setLimit(DEFAULT_RECIPE_LIMIT);
            loader.setOffset(offset);
            loader.setOrderBy("EXTERNAL_ID", false);

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<List<Recipe>> l, List<Recipe> data) {
            BaseAsyncTaskLoader<List<Recipe>> loader = (BaseAsyncTaskLoader<List<Recipe>>) l;
            // A page is appended, and paging stays on only while pages come back non-empty. A full
            // page of 15 keeps it on; a shorter page still keeps it on, and the next, empty page
            // turns it off. Null data without an error leaves everything as it is.
            if (loader.getLoadException() == null) {
                if (data != null) {
                    mRecipes.addAll(data);
                    mEndlessAdapter.onDataReady();
                    mEndlessAdapter.setMoreData(!data.isEmpty());
                    if (!mRecipesListView.isShown()) {
                        setListShown(true);
                    }
                }
            } else {
                // On an error, paging stops and the list is shown with whatever was already
                // loaded.
                mEndlessAdapter.setMoreData(false);
                mEndlessAdapter.onDataReady();
                setListShown(true);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Recipe>> loader) {
        }
    }

    private class RecipeEndlessAdapter extends EndlessAdapter {

        /**
         * Set by the load callbacks and returned by cacheInBackground.
         */
        private boolean hasMoreData;

        public RecipeEndlessAdapter(Context context, RecipeAdapter wrapped) {
            super(context, wrapped, R.layout.view_loading_more);
        }

        @Override
        protected boolean cacheInBackground() throws Exception {
            // The page fetch is only started here and completes through RecipeLoader. The flag
            // returned is the one set by the previous page, so appending goes on until a page has
            // come back empty.
            getRecipesFromDB();
            return hasMoreData;
        }

        @Override
        protected void appendCachedData() {
            // nothing
        }

        public void setMoreData(boolean hasMoreData) {
            this.hasMoreData = hasMoreData;
        }
    }

}
