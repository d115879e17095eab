/*
 * Frame layout whose height is always requested as 40% of the display height in pixels, while
 * width measuring is left to FrameLayout.
 */
package dk.tallazo.coop.generic.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import dk.tallazo.coop.generic.ui.util.ViewUtil;

public class CoopBannerFrame extends FrameLayout {

    /**
     * Fraction of display height, also read by CoopBannerViewPager so both heights are derived
     * from the same value.
     */
    public static final double DEFAULT_HEIGHT_PROPORTION = .4;

    public CoopBannerFrame(Context context) {
        super(context);
    }

    public CoopBannerFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CoopBannerFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);
        final DisplayMetrics displayMetrics = ViewUtil.getDisplayMetrics(getContext());
        // Example: a 1920 px display height gives (int)(1920 * 0.4) = 768; only the size is
        // replaced, and the parent's height mode is kept.
        final int height =
                (int) (displayMetrics.heightPixels * DEFAULT_HEIGHT_PROPORTION);
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(height, heightMeasureMode));
    }
}
