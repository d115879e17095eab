package dk.tallazo.coop.generic.ui.view.pageindicator;

import android.support.v4.view.ViewPager;

/**
 * A view that shows which page of a {@link ViewPager} is current.
 */
public interface PageIndicator {

    /**
     * Binds the indicator to the pager; it takes the pager's page change listener place.
     */
    void setViewPager(ViewPager view);

    /**
     * The listener hears the pager's page changes through the indicator.
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
