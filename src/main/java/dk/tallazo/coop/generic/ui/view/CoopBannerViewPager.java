/*
 * ViewPager sized to the banner height from CoopBannerFrame, minus room for a circle page
 * indicator: its top and bottom padding and half of twice its radius plus one. Both dimensions are
 * read once, in the only constructor, which takes an AttributeSet.
 */
package dk.tallazo.coop.generic.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.ui.util.ViewUtil;

public class CoopBannerViewPager extends ViewPager {

    private final float mCircleIndicatorPaddingBottom;
    private final float mCircleIndicatorPaddingTop;
    private final float mDefaultCircleIndicatorRadius;

    public CoopBannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCircleIndicatorPaddingTop = mCircleIndicatorPaddingBottom
                = context.getResources().
                getDimension(R.dimen.banner_circle_page_indicator_padding);

        mDefaultCircleIndicatorRadius = context.getResources().
                getDimension(R.dimen.default_circle_indicator_radius);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);
        final DisplayMetrics displayMetrics = ViewUtil.getDisplayMetrics(getContext());
        // Example: 1920 px display height, 8 px padding and 4 px radius give 768 - 8 - 8 - 9 / 2 =
        // 747.5, truncated to 747; dimensions come from getDimension in pixels.
        final int height =
                (int) ((displayMetrics.heightPixels * CoopBannerFrame.DEFAULT_HEIGHT_PROPORTION)
                        - mCircleIndicatorPaddingTop - mCircleIndicatorPaddingBottom
                        - (mDefaultCircleIndicatorRadius * 2 + 1) / 2);

        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(height, heightMeasureMode));
    }
}
