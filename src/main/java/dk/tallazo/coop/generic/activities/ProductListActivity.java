/*
 * Shows the offer list for one category and offer type, and clears the special-offer badge and
 * notification when opened with the reset flag. onCreate reads the extras and requests member info
 * asynchronously; the list is only added once onMemberInfo is called. If no network is connected
 * at that point, a no-connection view is shown and the list is added anyway after five seconds by
 * a Runnable posted on uiHandler, which onDestroy removes. Up navigation opens the offer front
 * activity when no category was given and upToHome is not set, and otherwise just finishes.
 */
package dk.tallazo.coop.generic.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.AnalyticLogUtils;
import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.data.MemberInfo;
import dk.tallazo.coop.generic.data.OfferType;
import dk.tallazo.coop.generic.gcm.NotificationUtil;
import dk.tallazo.coop.generic.ui.fragment.ProductListFragment;
import dk.tallazo.coop.generic.ui.generic.BaseActivity;

/**
 * Displays a list of offers based on a category selected at the front page.
 */
public class ProductListActivity extends BaseActivity {

    public static final String EXTRA_CATEGORY_ID  = "product_category_id";
    public static final String EXTRA_RESET_BADGE  = "reset_offer_badge";
    public static final String EXTRA_OFFER_TYPE   = "offer_type";
    
    private static final String NO_CONNECTION_FRAGMENT_TAG = "no_connection";

    private OfferType mOfferType;
    private long mCategoryId;
    private Runnable mShowListRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_list);
        AnalyticLogUtils.getInstance().trackScreen(getClass().getSimpleName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();

        // With the flag set, resets the unread special offers through NotificationUtil and cancels
        // the notification posted under notification_id_special, so badge and notification are
        // cleared together.
        if (intent.getBooleanExtra(EXTRA_RESET_BADGE, false)) {
            NotificationUtil.resetUnreadSpecialOffers(getApplicationContext());
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(R.id.notification_id_special);
        }
        mOfferType = intent.getParcelableExtra(EXTRA_OFFER_TYPE);
        // An intent without an offer type falls back to regular offers.
        if (mOfferType == null) {
            mOfferType = OfferType.REGULAR_OFFER;
        }
        // 0 stands for no category; onOptionsItemSelected treats any value <= 0 as having come
        // from the front page.
        mCategoryId = intent.getLongExtra(EXTRA_CATEGORY_ID, 0);
        
        getMemberInfoAsync();
    }
    
    @Override
    protected void onMemberInfo(MemberInfo memberInfo) {        
        
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        
        // A null NetworkInfo means there is no active network, so both null and not-connected lead
        // to the delayed branch.
        if(activeNetwork != null && activeNetwork.isConnected())
        {
            showProductList();
        }
        else
        {
            View v = findViewById(R.id.no_connection);
            v.bringToFront();
            v.setVisibility(View.VISIBLE);
            
            // Kept in a field so onDestroy can remove it if the activity is destroyed within the
            // 5000 ms delay.
            mShowListRunnable = new Runnable() {

                @Override
                public void run() {
                    
                    findViewById(R.id.no_connection).setVisibility(View.GONE);
                    
                    showProductList();
                    
                }
            };
            // After 5000 ms the view is hidden and the list is shown, whether or not the
            // connection has returned.
            uiHandler.postDelayed(mShowListRunnable, 5000);
        }
    }

    private void showProductList()
    {
        FragmentManager fm = getSupportFragmentManager();
        // Looking up the tag first reuses a fragment the FragmentManager restored or one added
        // earlier, instead of adding a second copy.
        Fragment f = fm.findFragmentByTag(NO_CONNECTION_FRAGMENT_TAG);
        if (f == null) {
            f = ProductListFragment.newInstance(mCategoryId, mOfferType);
            // Skipped while finishing, because the delayed runnable can fire as the activity
            // closes; commitAllowingStateLoss lets the transaction run even after state has been
            // saved.
            if(!isFinishing())
            {
                fm.beginTransaction().replace(R.id.offer_list_fragment, f, NO_CONNECTION_FRAGMENT_TAG).commitAllowingStateLoss();
            }
        }
    }
    @Override
    protected void onDestroy() {
        if (mShowListRunnable != null) {
            uiHandler.removeCallbacks(mShowListRunnable);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == android.R.id.home) {
            // With no category the list was reached from the front page, so up goes to the offer
            // front activity configured on CoopApplication; in every other case finish returns to
            // the previous screen.
            if (mCategoryId <= 0 && !upToHome) { // reached from Front activity
                NavUtils.navigateUpTo(
                        this,
                        new Intent(getApplicationContext(), CoopApplication.getInstance()
                                .getOfferFrontActivity()));
                handled = true;
            } else {
                finish();
                handled = true;
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
