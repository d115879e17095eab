package dk.tallazo.coop.generic.ui.view.pageindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.adapters.IndicatablePagerAdapter;

/**
 * A row of dots, one per distinct item of the pager's {@link IndicatablePagerAdapter}; the dot of
 * the current page (modulo getSize()) is filled.
 */
public class CirclePageIndicator extends View implements PageIndicator, ViewPager.OnPageChangeListener {

    private final float mRadius;
    private final Paint mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = getResources().getDimension(R.dimen.default_circle_indicator_radius);
        mPagePaint.setColor(Color.LTGRAY);
        mFillPaint.setColor(Color.DKGRAY);
    }

    @Override
    public void setViewPager(ViewPager view) {
        mViewPager = view;
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setCurrentItem(mCurrentPage);
        notifyDataSetChanged();
    }

    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    /**
     * Before a pager is bound (the carousel binds it on a later turn of the message loop) only the
     * dot moves; setViewPager then sets the pager's own position.
     */
    public void setCurrentItem(int item) {
        if (mViewPager != null) {
            mViewPager.setCurrentItem(item);
        }
        mCurrentPage = item;
        invalidate();
    }

    public void notifyDataSetChanged() {
        // The number of dots may have changed, and with it the measured width.
        requestLayout();
        invalidate();
    }

    public boolean isViewPagerAttached() {
        return mViewPager != null;
    }

    /**
     * Each dot takes three radii: its diameter and one radius of space.
     */
    public int getNumberOfCirclesOnWidth(int widthPixels) {
        return (int) ((widthPixels - getPaddingLeft() - getPaddingRight()) / (3 * mRadius));
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    private int getSize() {
        return mViewPager == null ? 0 : ((IndicatablePagerAdapter) mViewPager.getAdapter()).getSize();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight() + (int) (getSize() * 3 * mRadius);
        int height = getPaddingTop() + getPaddingBottom() + (int) (2 * mRadius) + 1;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getSize();
        if (count == 0) {
            return;
        }
        float step = 3 * mRadius;
        // The row is centred in the space between the paddings.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - count * step) / 2
                + step / 2;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        int current = mCurrentPage % count;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * step, cy, mRadius, i == current ? mFillPaint : mPagePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
