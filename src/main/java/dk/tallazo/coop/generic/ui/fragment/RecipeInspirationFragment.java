/*
 * Loads recipe inspirations and shows them in a swipeable gallery with arrow buttons, a page
 * indicator, a progress view and a failure view with a retry button. On a fresh start it runs the
 * remote loader. On recreation it does one of three things: reruns the remote loader, reloads the
 * saved recipe ids through the local loader, or rebuilds the gallery from the retained recipe
 * list. onLoadFinished fills the id array and the recipe list together, then posts initGallery to
 * the main looper, which connects InspirationAdapter to the pager and the indicator. Page changes
 * and arrow clicks keep the arrows in step with the current position, and tapping a page opens the
 * details screen.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.activities.RecipeDetailsActivity;
import dk.tallazo.coop.generic.adapters.IndicatablePagerAdapter;
import dk.tallazo.coop.generic.core.AppType;
import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.core.async.BaseAsyncTaskLoader;
import dk.tallazo.coop.generic.data.ImageSize;
import dk.tallazo.coop.generic.data.loader.BunchEntityByIdLoader;
import dk.tallazo.coop.generic.data.loader.InspirationLoader;
import dk.tallazo.coop.generic.data.recipe.Recipe;
import dk.tallazo.coop.generic.data.recipe.RecipeImage;
import dk.tallazo.coop.generic.ui.view.SwipeInterceptViewPager;
import dk.tallazo.coop.generic.ui.view.pageindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment is a one responsible for loading inspiration (recipes) and displaying them to user.
 * If loading fails, user is informed about this.
 *
 * @see RecipeDetailsActivity
 */
public class RecipeInspirationFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener, LoaderManager.LoaderCallbacks<List<Recipe>> {

    /**
     * Bundle keys for the saved position and recipe ids, followed by the two loader ids that
     * onCreateLoader switches on to pick the remote or the id-based local loader.
     */
    private static final String KEY_SELECTED_RECIPE = "selected_recipe_index";
    private static final String KEY_INSPIRATION_IDS = "inpiration_ids";
    private static final int INSPIRATION_REMOTE_LOADER = 10;
    private static final int INSPIRATION_LOCAL_LOADER = 20;

    private View mProgress;
    private View mFailure;
    private TextView mTitle;
    private SwipeInterceptViewPager mRecipesGallery;
    private PageIndicator mPageIndicator;
    /**
     * Left and right arrows buttons to navigate inspirations.
     */
    private ImageButton mButtonLeft;
    private ImageButton mButtonRight;
    /**
     * Position of recipe selected in this gallery.
     */
    private int mSelectedRecipeIndex;
    /**
     * Ids of all recipes currently displayed in this gallery.
     */
    private long[] mInspirationIds;
    private PagerAdapter mInspirationAdapter;
    /**
     * Every InspirationAdapter is handed this same list instance, so it is cleared and refilled in
     * place and never replaced. Its size also drives the arrows and the right-arrow bounds check.
     */
    private List<Recipe> mInspirationContent = new ArrayList<Recipe>();
    /**
     * Handler on the main looper, created in onActivityCreated, that defers gallery setup.
     */
    private Handler mUiHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps mInspirationContent and mInspirationIds across configuration
        // changes, and onCreate does not run again for it. The savedInstanceState branch therefore
        // applies only when the fragment is rebuilt from saved state, where only the position and
        // the ids come back.
        setRetainInstance(true);
        if (savedInstanceState != null) {
            mSelectedRecipeIndex = savedInstanceState.getInt(KEY_SELECTED_RECIPE);
            mInspirationIds = savedInstanceState.getLongArray(KEY_INSPIRATION_IDS);
        } else {
            mSelectedRecipeIndex = 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recipe_inspiration, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the pager's current item rather than mSelectedRecipeIndex, so positions reached by
        // swiping or by the arrows are the ones restored.
        outState.putInt(KEY_SELECTED_RECIPE, mRecipesGallery.getCurrentItem());
        outState.putLongArray(KEY_INSPIRATION_IDS, mInspirationIds);
        super.onSaveInstanceState(outState);
    }

    /**
     * Initializes views and loads data.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final View fragmentView = getView();

        mUiHandler = new Handler(Looper.getMainLooper());

        mTitle = (TextView) fragmentView.findViewById(R.id.title);
        mTitle.setTypeface(FontManager.MAIN.getTypeface());
        mProgress = fragmentView.findViewById(R.id.progress);
        mFailure = fragmentView.findViewById(R.id.inspiration_failure_container);
        mButtonLeft = (ImageButton) fragmentView.findViewById(R.id.switch_left_button);
        mButtonRight = (ImageButton) fragmentView.findViewById(R.id.switch_right_button);
        mRecipesGallery = (SwipeInterceptViewPager) fragmentView.findViewById(R.id.recipes_gallery);
        mPageIndicator = (PageIndicator)fragmentView.findViewById(R.id.indicator);
        // The page-change listener is registered on the indicator rather than directly on the
        // pager. The pager is attached to the indicator later, in initGallery.
        mPageIndicator.setOnPageChangeListener(this);
        mRecipesGallery.setOnItemClickListener(new SwipeInterceptViewPager.OnItemClickListener() {
            @Override
            public void onItemClick(ViewPager parent, int position) {
                // Does nothing until ids exist. The details screen gets the whole id array and the
                // tapped position, and page i matches mInspirationIds[i] because both are filled
                // in the same order.
                if (mInspirationIds != null && mInspirationIds.length > 0) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), RecipeDetailsActivity.class);
                    intent.putExtra("recipe_ids", mInspirationIds);
                    intent.putExtra("current_recipe_position", position);
                    startActivity(intent);
                }
            }
        });

        mButtonLeft.setOnClickListener(this);
        mButtonRight.setOnClickListener(this);

        // Restore decision. With no ids, a remote load runs again with progress shown. With ids
        // such as [5, 9] but an empty list, the local loader fetches those recipes by id, without
        // showing progress. With a retained, non-empty list, the gallery is rebuilt from memory
        // and nothing is loaded.
        if (savedInstanceState != null) {
            if (mInspirationContent.isEmpty() && mInspirationIds == null) {
                mProgress.setVisibility(View.VISIBLE);
                getLoaderManager().initLoader(INSPIRATION_REMOTE_LOADER, null, this);
            } else if (mInspirationContent.isEmpty() && mInspirationIds != null && mInspirationIds.length > 0) {
                getLoaderManager().initLoader(INSPIRATION_LOCAL_LOADER, null, this);
            } else {
                // The field is reread from the bundle because a retained instance skips onCreate,
                // so the field could still hold an older value than the position saved in
                // onSaveInstanceState.
                mSelectedRecipeIndex = savedInstanceState.getInt(KEY_SELECTED_RECIPE);
                // Posting runs initGallery after onActivityCreated returns rather than inside it.
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        initGallery(new InspirationAdapter(mInspirationContent, getFragmentManager()));
                    }
                });
            }
        } else {
            mProgress.setVisibility(View.VISIBLE);
            getLoaderManager().initLoader(INSPIRATION_REMOTE_LOADER, null, this);
        }

        // The failure views are wired in every branch, so the retry button works whichever load
        // later fails.
        initFailureViews();

    }

    /**
     * Installs the adapter on the pager and the indicator, refreshes the pages, then restores the
     * position. If the saved index is outside the list, for example index 4 with 3 recipes, the
     * arrows are computed for position 0 and the current item is left untouched. Sizes come from
     * mInspirationContent, so the adapter passed in must be backed by that list.
     */
    private void initGallery(PagerAdapter adapter) {
        mInspirationAdapter = adapter;
        mRecipesGallery.setAdapter(mInspirationAdapter);
        mPageIndicator.setViewPager(mRecipesGallery);
        // Because the adapter's getItemPosition returns POSITION_NONE, this refresh makes the
        // pager drop and re-instantiate every existing page.
        mInspirationAdapter.notifyDataSetChanged();

        final int gallerySize = mInspirationContent.size();

        reinitNavigationButtons(mSelectedRecipeIndex < gallerySize ? mSelectedRecipeIndex : 0, gallerySize);

        if (mSelectedRecipeIndex < gallerySize) {
            mRecipesGallery.setCurrentItem(mSelectedRecipeIndex, false);
        }
    }

    /**
     * We need to add fonts to inspiration loading failure messages.
     */
    private void initFailureViews() {
        TextView firstSection = (TextView) mFailure.findViewById(R.id.text_view_inspiration_failure_first_section);
        TextView secondSection = (TextView) mFailure.findViewById(R.id.text_view_inspiration_failure_second_section);
        Button tryAgain = (Button) mFailure.findViewById(R.id.button_try_again);
        // The retry button goes to onClick, which restarts the remote loader.
        tryAgain.setOnClickListener(this);

        Typeface font = FontManager.MAIN.getTypeface();
        firstSection.setTypeface(FontManager.MAIN_BOLD.getTypeface());
        secondSection.setTypeface(font);
        tryAgain.setTypeface(font);
    }

    /**
     * The left arrow hides on the first page and the right arrow hides on the last page or when
     * the gallery is empty. For size 3: position 0 shows only the right arrow, position 2 shows
     * only the left arrow, and position 1 shows both.
     */
    private void reinitNavigationButtons(int position, int gallerySize) {
        //show or hide buttons to navigate
        mButtonLeft.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        // The gallerySize == 0 test is needed because then position 0 never equals gallerySize -
        // 1, which is -1.
        mButtonRight.setVisibility(position == gallerySize - 1 || gallerySize == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();

        if (viewId == R.id.switch_left_button) {
            int currentItem = mRecipesGallery.getCurrentItem();
            // Bounds guards make the arrows no-ops at either end. After a move, arrow visibility
            // is updated through onPageSelected rather than here.
            if (currentItem > 0) {
                mRecipesGallery.setCurrentItem(currentItem - 1);
            }
        } else if (viewId == R.id.switch_right_button) {
            int currentItem = mRecipesGallery.getCurrentItem();
            if (currentItem < mInspirationContent.size() - 1) {
                mRecipesGallery.setCurrentItem(currentItem + 1);
            }
        } else if (viewId == R.id.button_try_again) {
            // Retry swaps the failure view for title and progress. restartLoader, unlike
            // initLoader, discards the finished failed loader and starts a fresh remote load
            // instead of redelivering the old failed result.
            mFailure.setVisibility(View.GONE);
            mTitle.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.VISIBLE);
            getLoaderManager().restartLoader(INSPIRATION_REMOTE_LOADER, null, this);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffcet, int positionOffcetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        reinitNavigationButtons(position, mInspirationContent.size());
    }

    @Override
    public Loader<List<Recipe>> onCreateLoader(int id, Bundle args) {
        // The local loader reads mInspirationIds, so that array must be set before
        // INSPIRATION_LOCAL_LOADER is initialised. onActivityCreated only does this when the ids
        // are non-empty. Any other id throws.
        BaseAsyncTaskLoader<List<Recipe>> loader = null;
        Context context = getActivity().getApplicationContext();

        switch (id) {
            case INSPIRATION_LOCAL_LOADER:
                loader = new BunchEntityByIdLoader<Recipe>(mInspirationIds, Recipe.class, context);
                break;
            case INSPIRATION_REMOTE_LOADER:
                loader = new InspirationLoader(context);
                break;
            default:
                throw new IllegalStateException("Loader is not supported by current fragment.");
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<Recipe>> loader, List<Recipe> data) {
        // The cast holds because both switch branches create BaseAsyncTaskLoader subclasses.
        // Errors are read from the loader, not inferred from data.
        final BaseAsyncTaskLoader<List<Recipe>> asyncLoader = (BaseAsyncTaskLoader<List<Recipe>>) loader;
        if (asyncLoader.getLoadException() != null) {//some error occurred
            //show failure view, now, user will be able to restart loader
            mFailure.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);
            mTitle.setVisibility(View.GONE);
        } else {
            int index = 0;
            // Ids are rebuilt in data order, so pager position i maps to mInspirationIds[i]. For
            // example, recipes with ids 7 and 3 give [7, 3], and tapping page 1 sends position 1.
            mInspirationIds = new long[data.size()];
            mInspirationContent.clear();
            for (Recipe item : data) {
                mInspirationIds[index++] = item.getId();
                mInspirationContent.add(item);
            }

            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    initGallery(new InspirationAdapter(mInspirationContent, getFragmentManager()));
                    // Progress is hidden only after the gallery has been built.
                    mProgress.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Recipe>> loader) {

    }

    /**
     * One page fragment per recipe. The adapter reads the shared list directly, so getCount always
     * matches it.
     */
    private static class InspirationAdapter extends FragmentPagerAdapter implements IndicatablePagerAdapter {

        private final Context mContext;
        private final List<Recipe> mInspirations;

        public InspirationAdapter(List<Recipe> inspirations, FragmentManager fm) {
            super(fm);
            mInspirations = inspirations;
            // The context is used only to read the app id string that selects the image size.
            mContext = CoopApplication.getContext();
        }

        @Override
        public Fragment getItem(int position) {
            final Recipe recipe = mInspirations.get(position);
            final RecipeImage image;
            // When the app id resource maps to AppType.SUPER_BRUGSEN, the BIG image is used; every
            // other app type gets the MIDDLE image.
            if (AppType.SUPER_BRUGSEN == AppType.toEnum(mContext.getString(R.string.app_id))) {
                image = recipe.getRecipeImage(ImageSize.BIG);
            } else {
                image = recipe.getRecipeImage(ImageSize.MIDDLE);
            }
            // Only the recipe name and the image URL reach the page, passed as fragment arguments.
            return InspirationItemFragment.newInstance(recipe.getName(), image.getUrl());
        }

        @Override
        public int getCount() {
            return mInspirations.size();
        }

        /**
         * Size reported to the page indicator through IndicatablePagerAdapter; it mirrors
         * getCount.
         */
        @Override
        public int getSize() {
            return getCount();
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every page as gone on each data change, so pages are re-instantiated for the
            // refreshed list rather than kept at their old positions.
            return POSITION_NONE;
        }
    }

    /**
     * Single gallery page showing a recipe title and image. It is a public static class, so the
     * framework can re-instantiate it through its no-argument constructor.
     */
    public static class InspirationItemFragment extends Fragment {

        public static final String EXTRA_RECIPE_TITLE = "recipe_title";
        public static final String EXTRA_RECIPE_ICON = "recipe_icon";

        /**
         * Title and URL are stored as arguments, so they survive recreation of the page.
         */
        public static InspirationItemFragment newInstance(String title, String iconUrl) {
            InspirationItemFragment instance = new InspirationItemFragment();
            Bundle arguments = new Bundle();
            arguments.putString(EXTRA_RECIPE_TITLE, title);
            arguments.putString(EXTRA_RECIPE_ICON, iconUrl);
            instance.setArguments(arguments);
            return instance;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_recipe_inspiration_item, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            final View fragmentView = getView();
            final Context context = fragmentView.getContext().getApplicationContext();
            final Bundle args = getArguments();

            // Without arguments the page keeps its inflated layout and loads no image.
            if (args != null) {
                final String title = args.getString(EXTRA_RECIPE_TITLE);
                final String icon = args.getString(EXTRA_RECIPE_ICON);

                TextView itemTitle = (TextView) fragmentView.findViewById(R.id.inspiration_item_title);
                ImageView itemIcon = (ImageView) fragmentView.findViewById(R.id.inspiration_item_icon);
                itemTitle.setTypeface(FontManager.MAIN_BOLD.getTypeface());
                itemTitle.setText(title);

                //load recipe image
                ImageLoader imageLoader = (ImageLoader) context.getSystemService("com.google.android.imageloader");
                // On a load error the callback puts in the default inspiration image; a successful
                // load needs no extra step here.
                ImageLoader.BindResult bindResult = imageLoader.bind(itemIcon, icon, new ImageLoader.Callback() {
                    @Override
                    public void onImageLoaded(ImageView view, String url) {
                    }

                    @Override
                    public void onImageError(ImageView view, String url, Throwable error) {
                        //setup default image
                        view.setImageResource(R.drawable.ic_inspiration_def);
                    }
                });

                // While the image is still loading, or if it failed at bind time, the default
                // image is shown. An OK result keeps the bound image.
                if (bindResult == ImageLoader.BindResult.LOADING || bindResult == ImageLoader.BindResult.ERROR) {
                    itemIcon.setImageResource(R.drawable.ic_inspiration_def);
                }
            }
        }
    }
}
