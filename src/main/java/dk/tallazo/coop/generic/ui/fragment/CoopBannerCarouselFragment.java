package dk.tallazo.coop.generic.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.adapters.HomeFrontCarousel;
import dk.tallazo.coop.generic.data.CoopBanner;
import dk.tallazo.coop.generic.data.CoopBanner.BannerType;
import dk.tallazo.coop.generic.ui.util.ViewUtil;
import dk.tallazo.coop.generic.ui.view.CoopBannerViewPager;
import dk.tallazo.coop.generic.ui.view.pageindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * The Fragment, which is responsible for showing banners in the carousel
 */
public class CoopBannerCarouselFragment extends Fragment implements
        ViewPager.OnPageChangeListener {
    /**
     * Intent extra, used for bundling coop banner list.
     */
    public static final String EXTRA_COOP_BANNER_LIST = "coop_banner_list";

    /**
     * Sentinel meaning the circle count is not yet measured. addItemsToCarousel does nothing until
     * onActivityCreated replaces it.
     */
    private static final int DEFAULT_VALUE_FOR_NUMBER = -1;
    private static final int DEFAULT_INTERVAL_TO_CHANGE_BANNERS = 5000;

    private HomeFrontCarousel mAdapter;
    private ViewPager mPager;
    private CirclePageIndicator mIndicator;

    private OnPageScrollStateChanged mListener;

    /**
     * Set only while an advance is scheduled, so startRepeatingTask never queues a second chain of
     * runnables.
     */
    private volatile boolean isStarted;
    private int mElementsCountAdapter;
    private Handler mUiHandler = new Handler();
    private int mCurrentPosition;
    private int mNumber = DEFAULT_VALUE_FOR_NUMBER;

    final Runnable startDelayedPost = new Runnable() {

        @Override
        public void run() {
            // Waits DEFAULT_INTERVAL_TO_CHANGE_BANNERS ms (5 s) before the next page change.
            mUiHandler.postDelayed(setNextItemInPager,
                    DEFAULT_INTERVAL_TO_CHANGE_BANNERS);
        }
    };

    /**
     * Invoked every {@link #DEFAULT_INTERVAL_TO_CHANGE_BANNERS}.
     */
    final Runnable setNextItemInPager = new Runnable() {

        @Override
        public void run() {
            // Moves one page forward and then reposts the delay, so the loop keeps going until
            // stopRepeatingTask removes both runnables.
            mIndicator.setCurrentItem(mPager.getCurrentItem() + 1);
            mUiHandler.post(startDelayedPost);
        }
    };

    /**
     * The interface that must be implemented for activity which uses this
     * fragment in order to listen about the pager's scroll state changes.
     */
    public interface OnPageScrollStateChanged {
        void onPageScrollStateChanged(boolean isScrollStarted);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The hosting activity must implement the interface, because onPageScrollStateChanged
            // calls mListener without a null check.
            mListener = (OnPageScrollStateChanged) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getSimpleName() +
                    " must implement OnPageScrollStateChanged");
        }
    }

    /**
     * Creates new instance of the fragment with the provided arguments. In the
     * Bundle with key {@link #EXTRA_COOP_BANNER_LIST} are the banners which
     * will be displayed
     *
     * @return New instance of the {@link CoopBannerCarouselFragment}
     */
    public static CoopBannerCarouselFragment newInstance(
            List<CoopBanner> bannerList) {
        CoopBannerCarouselFragment instance = new CoopBannerCarouselFragment();
        Bundle args = new Bundle();
        // Copied into an ArrayList because putParcelableArrayList accepts only that type.
        args.putParcelableArrayList(EXTRA_COOP_BANNER_LIST,
                new ArrayList<CoopBanner>(bannerList));
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments == null
                || !arguments.containsKey(EXTRA_COOP_BANNER_LIST)) {
            throw new IllegalStateException("Coop banner data are required.");
        }

        View rootView = getView();

        mPager = (CoopBannerViewPager) rootView.findViewById(R.id.pager);
        mIndicator = (CirclePageIndicator) rootView
                .findViewById(R.id.indicator);
        mAdapter = new HomeFrontCarousel(getFragmentManager());
        mIndicator.setOnPageChangeListener(this);

        DisplayMetrics metrics = ViewUtil.getDisplayMetrics(rootView.getContext().getApplicationContext());
        // The number of indicator circles that fit the screen width caps how many banners are
        // shown.
        mNumber = mIndicator.getNumberOfCirclesOnWidth(metrics.widthPixels);

        List<CoopBanner> bannerList = arguments
                .getParcelableArrayList(EXTRA_COOP_BANNER_LIST);

        // Show only the first RLZ banners if there are enough of them to fill
        // the carousel, otherwise show all provided banners
        List<CoopBanner> rlzBanners = getBannersListByType(
                BannerType.TALLAZO_BANNER, bannerList);

        // For example, with mNumber 4 and 6 RLZ banners, only the first 4 are shown. With 3 RLZ
        // banners, the whole list is shown.
        if (!rlzBanners.isEmpty() && rlzBanners.size() >= mNumber) {
            mAdapter.addItems(rlzBanners.subList(0, mNumber));
        } else {
            mAdapter.addItems(bannerList);
        }
        // Remembered so that setCarouselToLastPosition can map the absolute pager position back to
        // a banner index.
        mElementsCountAdapter = mAdapter.getSize();

        // Posted rather than run directly, so the adapter is attached on a later turn of the
        // message loop.
        mUiHandler.post(new CircleIndicatorInitialization(0));
    }

    @Override
    public void onResume() {
        super.onResume();
        startRepeatingTask();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopRepeatingTask();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_banner_carousel, container,
                false);
    }

    /**
     * Add items to carousel in order: RLZ banners, special offers; if there
     * are more RLZ banners than {@link #mNumber}, they are cut so the special
     * offers fit as well. If carousel is empty add Default banners
     */
    public void addItemsToCarousel(List<CoopBanner> list) {
        // Autoplay stays stopped while items are replaced. notifyDataSetChanged restarts it.
        stopRepeatingTask();
        if (mNumber != DEFAULT_VALUE_FOR_NUMBER) {
            List<CoopBanner> specialOffers = getBannersListByType(
                    BannerType.SPECIAL_OFFER, list);
            List<CoopBanner> rlzBanners = getBannersListByType(
                    BannerType.TALLAZO_BANNER, list);
            List<CoopBanner> defaultBanners = getBannersListByType(BannerType.DEFAULT_BANNER,
                    list);

            // Leaves room for the special offers. For example, mNumber 5 with 7 RLZ banners and 2
            // offers gives 3 RLZ banners plus 2 offers.
            if (rlzBanners.size() > mNumber) {
                rlzBanners = rlzBanners.subList(0, Math.max(0, mNumber
                        - specialOffers.size()));
            }
            mAdapter.addItems(rlzBanners);
            mAdapter.addItems(specialOffers);
            // Default banners appear only when neither RLZ banners nor special offers were added.
            if (mAdapter.getSize() == 0) {
                mAdapter.addItems(defaultBanners);
            }
        }
    }

    /**
     * Filter provided list with certain type
     */
    private List<CoopBanner> getBannersListByType(BannerType bannerType,
            List<CoopBanner> banners) {
        List<CoopBanner> newBannersList = new ArrayList<CoopBanner>();
        for (CoopBanner banner : banners) {
            if (bannerType == banner.getBannerType()) {
                newBannersList.add(banner);
            }
        }
        return newBannersList;
    }

    /**
     * Notify {@link FragmentPagerAdapter} that data are changed and restart
     * carousel
     */
    public void notifyDataSetChanged() {
        setCarouselToLastPosition();
        mIndicator.notifyDataSetChanged();
        startRepeatingTask();
    }

    /**
     * Show last position after updating banners data
     */
    public void setCarouselToLastPosition() {
        int positionInSet = 0;
        if (mElementsCountAdapter > 0) {
            // For example, pager position 50 with 3 banners gives banner index 2.
            positionInSet = mCurrentPosition % mElementsCountAdapter;
        }
        // Returns to the same banner near the middle of the adapter range. An empty adapter has no
        // banner to return to.
        int size = mAdapter.getSize();
        if (size > 0) {
            mIndicator.setCurrentItem((mAdapter.getCount() / 2 / size) * size + positionInSet);
        }

    }

    public void clearCarousel() {
        // Captured before clearing, because it is the old count that setCarouselToLastPosition
        // needs.
        mElementsCountAdapter = mAdapter.getSize();
        mAdapter.clearAdapter();
    }

    /**
     * Attaches the adapter to the pager and the indicator, then starts the
     * carousel
     */
    private class CircleIndicatorInitialization implements Runnable {
        private final int mOffset;

        public CircleIndicatorInitialization(int offset) {
            this.mOffset = offset;
        }

        @Override
        public void run() {
            mPager.setAdapter(mAdapter);
            // Starts at a multiple of getSize() near getCount()/2, plus mOffset. For example,
            // count 100 and size 3 give 16*3 + 0 = 48.
            int size = mAdapter.getSize();
            mIndicator.setViewPager(
                    mPager,
                    size > 0 ? (mAdapter.getCount() / 2 / size)
                            * size + mOffset : mOffset);
            startRepeatingTask();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Reports true while dragging or settling and false when idle.
        mListener.onPageScrollStateChanged(state != ViewPager.SCROLL_STATE_IDLE);

        // A user drag pauses autoplay. It resumes once the pager is idle again.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            stopRepeatingTask();
        }
        if (state == ViewPager.SCROLL_STATE_IDLE && !isStarted) {
            startRepeatingTask();
        }
    }

    boolean canStartRepeatingTask() {
        // Requires the indicator attached to the pager, no chain already running, and more than
        // one page.
        return mIndicator.isViewPagerAttached() && !isStarted
                && mAdapter.getCount() > 1;
    }

    void startRepeatingTask() {
        if (canStartRepeatingTask()) {
            isStarted = true;
            startDelayedPost.run();
        }
    }

    void stopRepeatingTask() {
        isStarted = false;
        // Either runnable may be pending, so both are removed.
        mUiHandler.removeCallbacks(startDelayedPost);
        mUiHandler.removeCallbacks(setNextItemInPager);
    }
}
