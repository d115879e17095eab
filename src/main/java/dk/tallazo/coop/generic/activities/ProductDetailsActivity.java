/*
 * Shows a swipeable pager of product detail pages, one page for each id in the long array passed
 * in the intent, opening at a required position. onCreate reads the ids and the start position,
 * taking the position from saved state after recreation and from the intent otherwise. It throws
 * if either value is missing or the position is out of range, then attaches a DetailsAdapter that
 * builds one ProductDetailsFragment per page. onSaveInstanceState stores the current page, so a
 * recreated activity reopens on the same product.
 */
package dk.tallazo.coop.generic.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.AnalyticLogUtils;
import dk.tallazo.coop.generic.ui.fragment.ProductDetailsFragment;
import dk.tallazo.coop.generic.ui.generic.BaseActivity;

public class ProductDetailsActivity extends BaseActivity {

    public static final String EXTRA_PRODUCT_IDS           = "product_ids";
    public static final String EXTRA_CURRENT_POSITION      = "current_product_position";
    /**
     * Bundle key for the page saved across recreation; it is only read from savedInstanceState,
     * never from the intent.
     */
    private static final String KEY_CURRENT_POSITION = "current_product_position";
    // Sliding galary
    private ViewPager mDetailsPager;
    // Array of ids to cursor position mapping
    private long[] mProductIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);
        AnalyticLogUtils.getInstance().trackScreen(getClass().getSimpleName());

        final Intent intent = getIntent();
        mProductIds = intent.getLongArrayExtra(EXTRA_PRODUCT_IDS);

        final int currentPos;
        // Saved state wins, so rotation keeps the page the user swiped to rather than the one
        // first requested; -1 marks a missing value for the checks below.
        if (savedInstanceState != null) {
            currentPos = savedInstanceState.getInt(KEY_CURRENT_POSITION, -1);
        } else {
            currentPos = intent.getIntExtra(EXTRA_CURRENT_POSITION, -1);
        }

        if (mProductIds == null) {
            throw new IllegalStateException("Product ids are not provided to show product details.");
        }
        if (currentPos < 0) {
            throw new IllegalStateException("Position of current product id is not provided.");
        }
        // Valid positions run from 0 to length - 1: with three ids, position 2 opens the last page
        // and 3 throws. An empty array always throws, because the position is already known to be
        // at least 0.
        final int totalPages = mProductIds.length;
        if (currentPos >= totalPages) {
            throw new IllegalStateException("Current product position is out of range.");
        }
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final FragmentManager fm = getSupportFragmentManager();
        mDetailsPager = (ViewPager) findViewById(R.id.pager);
        
        mDetailsPager.setVisibility(View.VISIBLE);        
        mDetailsPager.setAdapter(new DetailsAdapter(mProductIds, fm));
        // Keeps three pages alive on each side of the current one, so nearby products are not
        // rebuilt while swiping.
        mDetailsPager.setOffscreenPageLimit(3);
        // Passing false jumps straight to the start page instead of animating through the pages
        // before it.
        mDetailsPager.setCurrentItem(currentPos, false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // onCreate prefers this saved value over the intent extra, so the product the user last
        // viewed is restored.
        outState.putInt(KEY_CURRENT_POSITION, mDetailsPager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    /**
     * Maps a page index to a product id; FragmentStatePagerAdapter can destroy pages far from the
     * current one and keep only their saved state.
     */
    private static class DetailsAdapter extends FragmentStatePagerAdapter {

        private final long[] mProductIds;

        public DetailsAdapter(long[] productIds, FragmentManager fm) {
            super(fm);
            mProductIds = productIds;
        }

        @Override
        public Fragment getItem(int position) {
            // position always lies in 0..length-1, because getCount limits the pager to the array
            // length.
            long productId = mProductIds[position];
            return ProductDetailsFragment.newInstance(productId);
        }

        @Override
        public int getCount() {
            return mProductIds.length;
        }
    }
}
