/*
 * Shows recipe detail pages in a swipeable pager, one page for each id from the intent, opening at
 * a required position, with a page indicator text kept in step with the current page. The start
 * position comes from saved state after recreation and from the intent otherwise; missing ids, a
 * missing position or an out-of-range position throws. The activity listens for page changes to
 * update the indicator, handles clicks on the left and right switch buttons, and receives
 * favourite changes from the fragments, which it records through the application's
 * DirtyStateManager.
 */
package dk.tallazo.coop.generic.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.AnalyticLogUtils;
import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.DirtyStateManager;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.ui.fragment.RecipeDetailsFragment;
import dk.tallazo.coop.generic.ui.generic.BaseActivity;

/**
 * Displays recipe details by using sliding gallery.
 * <p>
 * <b>Mandatory extra</b> for this activity is the array of recipe ids per {@value #EXTRA_RECIPE_IDS} key.
 * <b>Mandatory extra</b> for this activity is the position of selected recipe id from array of recipe ids per
 * {@value #EXTRA_CURRENT_POSITION} key.
 */
public class RecipeDetailsActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener, RecipeDetailsFragment.OnFavouriteCheckedListener {

    public static final String EXTRA_RECIPE_IDS        = "recipe_ids";
    public static final String EXTRA_CURRENT_POSITION  = "current_recipe_position";
    public static final String RESULT_IS_FAVOURITE_CHECKED  = "is_favourite_checked";
    private static final String KEY_CURRENT_POSITION = "current_recipe_position";
    static final String LOG_TAG = RecipeDetailsActivity.class.getSimpleName();
    // Sliding galary
    private ViewPager mDetailsPager;
    // Array of ids to cursor position mapping
    private long[] mRecipeIds;
    
    private TextView mPageIndicator;
    /**
     * Number of recipe ids; it is the indicator's total and the upper bound when the right button
     * advances.
     */
    private int mTotalPages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipe_details);
        AnalyticLogUtils.getInstance().trackScreen(getClass().getSimpleName());

        final Intent intent = getIntent();        
        mRecipeIds = intent.getLongArrayExtra(EXTRA_RECIPE_IDS);

        final int currentPos;
        // Saved state wins, so rotation keeps the page the user reached; -1 marks a missing value
        // for the checks below.
        if (savedInstanceState != null) {
            currentPos = savedInstanceState.getInt(KEY_CURRENT_POSITION, -1);
        } else {
            currentPos = intent.getIntExtra(EXTRA_CURRENT_POSITION, -1);  
        }

        if (mRecipeIds == null) {
            throw new IllegalStateException(
                    "Recipe ids are not provided to show recipe details.");
        }
        if (currentPos < 0) {
            throw new IllegalStateException(
                    "Position of current recipe id is not provided.");
        }
        // For four ids valid positions are 0 to 3. An empty array always throws, because the
        // position is already known to be at least 0.
        mTotalPages = mRecipeIds.length;
        if (currentPos >= mTotalPages) {
            throw new IllegalStateException("Current recipe position is out of range.");
        }
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mPageIndicator = (TextView) findViewById(R.id.page_indicator);
        
        mDetailsPager = (ViewPager) findViewById(R.id.pager);
        mDetailsPager.setAdapter(new DetailsViewPager(mRecipeIds, getSupportFragmentManager()));
        // Keeps four pages alive on each side of the current one, so neighbouring recipes are not
        // rebuilt on every swipe.
        mDetailsPager.setOffscreenPageLimit(4);
        // The indicator is also set directly below: for a start position of 0 the pager is already
        // on that page and reports no selection.
        mDetailsPager.setOnPageChangeListener(this);
        mDetailsPager.setCurrentItem(currentPos, false);
        
        mPageIndicator.setTypeface(FontManager.MAIN.getTypeface());
        setIndicatorText(currentPos);        
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_CURRENT_POSITION, mDetailsPager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // do nothing
    }

    @Override
    public void onPageSelected(int position) {
        // Called for swipes and for the button moves in onClick, so the indicator follows both.
        setIndicatorText(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // do nothing
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        // Each arrow moves one page with the default smooth scroll and does nothing at the ends:
        // left is ignored on page 0, and with five recipes right is ignored on page 4.
        if (R.id.switch_left_button == viewId) {
            final int currentItem = mDetailsPager.getCurrentItem();
            if (currentItem > 0) {
                mDetailsPager.setCurrentItem(currentItem - 1);
            }
        } else if (R.id.switch_right_button == viewId) {
            final int currentItem = mDetailsPager.getCurrentItem();
            if (currentItem < mTotalPages - 1) {
                mDetailsPager.setCurrentItem(currentItem + 1);
            }
        }
    }

    private void setIndicatorText(int position) {
        // Converts the 0-based position to a 1-based number; position 0 of three recipes formats
        // the string with 1 and 3.
        mPageIndicator.setText(getString(R.string.page_text_indicator, position + 1, mTotalPages));
    }

    /**
     * Builds a RecipeDetailsFragment for the id at each index; getCount equals the array length,
     * so getItem never indexes past it.
     */
    private static class DetailsViewPager extends FragmentStatePagerAdapter {

        private final long[] mRecipeIds;

        public DetailsViewPager(long[] recipeIds, FragmentManager fm) {
            super(fm);
            mRecipeIds = recipeIds;
        }

        @Override
        public Fragment getItem(int position) {
            return RecipeDetailsFragment.newInstance(mRecipeIds[position]);
        }

        @Override
        public int getCount() {
            return mRecipeIds.length;
        }
    }

    @Override
    public void onChecked() {
        CoopApplication.getInstance().getDirtyStateManager().touch(DirtyStateManager.EVENT_RECIPE_FAVOURITES, RecipeDetailsActivity.class.getName());
    }
}
