/*
 * Feeds banner fragments to a ViewPager and makes two or more banners loop: the pager sees a fixed
 * large page count, and each page maps back to a banner by modulo. The banner's type picks the
 * fragment class that shows it. The banner list can be filled, trimmed, cleared and saved into a
 * bundle.
 */
package dk.tallazo.coop.generic.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import dk.tallazo.coop.generic.data.CoopBanner;
import dk.tallazo.coop.generic.data.TallazoBanner;
import dk.tallazo.coop.generic.data.SpecialOfferBanner;
import dk.tallazo.coop.generic.ui.fragment.DefaultBannerFragment;
import dk.tallazo.coop.generic.ui.fragment.TallazoBannerFragment;
import dk.tallazo.coop.generic.ui.fragment.SpecialOfferBannerFragment;

import java.util.ArrayList;
import java.util.List;

public class HomeFrontCarousel extends FragmentStatePagerAdapter implements IndicatablePagerAdapter {
    /**
     * Page count reported when there are two or more banners, so the user can swipe far before the
     * pager reaches an end.
     */
    private static final int LOOPS_COUNT = 50000;

    private List<CoopBanner> mCoopBannerList = new ArrayList<CoopBanner>();

    public HomeFrontCarousel(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        // With 3 banners the pager sees 50000 pages. With one banner it sees 1 page and with none
        // it sees 0, so looping only starts at two banners.
        return getSize() > 1 ? LOOPS_COUNT : getSize();
    }

    @Override
    public Fragment getItem(int position) {
        // Position 7 with 3 banners gives 7 % 3 = 1, which is the second banner.
        CoopBanner obj = mCoopBannerList.get(position % getSize());

        Fragment fragment;

        switch (obj.getBannerType()) {
            case TALLAZO_BANNER:
                fragment = TallazoBannerFragment.newInstance((TallazoBanner) obj);
                break;
            case SPECIAL_OFFER:
                fragment = SpecialOfferBannerFragment.newInstance((SpecialOfferBanner) obj);
                break;
            // Any other banner type gets a default fragment that is not given the banner.
            default:
                fragment = DefaultBannerFragment.newInstance();
                break;
        }
        return fragment;
    }

    @Override
    public int getSize() {
        return mCoopBannerList.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes the pager drop and rebuild every page on notifyDataSetChanged, so a new banner
        // list is shown in full.
        return POSITION_NONE;
    }

    public void addItems(List<CoopBanner> objList) {
        mCoopBannerList.addAll(objList);
    }

    public void addItem(CoopBanner obj) {
        mCoopBannerList.add(obj);
    }

    public void subListItems(int i0, int i1) {
        // The list becomes a subList view of indices i0 inclusive to i1 exclusive, backed by the
        // previous list, so later adds and clears go through that view.
        mCoopBannerList = mCoopBannerList.subList(i0, i1);
    }

    public void clearAdapter() {
        mCoopBannerList.clear();
    }

    public void putItemsToBundle(Bundle savedInstanceState, String bundleKey) {
        // Copied into a new ArrayList, which is the type putParcelableArrayList takes.
        savedInstanceState.putParcelableArrayList(bundleKey, new ArrayList<CoopBanner>(mCoopBannerList));
    }
}
