/*
 * A ViewPager that reports single taps as item clicks on the current page and decides, per touch
 * event, whether ancestors may intercept. Each event goes first to a gesture detector, then to the
 * pager's own handling.
 */
package dk.tallazo.coop.generic.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeInterceptViewPager extends ViewPager {
	public interface OnItemClickListener {
		void onItemClick(ViewPager p, int position);
	}
	
	private OnItemClickListener mOnItemClickListener;
	private final GestureDetector mGestureDetector;
	
	public SwipeInterceptViewPager(Context context) {
		super(context);
		mGestureDetector = new GestureDetector(context, new GestureListener());
	}

	public SwipeInterceptViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new GestureListener());
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (mOnItemClickListener != null)
				mOnItemClickListener.onItemClick(SwipeInterceptViewPager.this, getCurrentItem());
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Returning true marks the release of a fling as handled by the detector.
			return true;
		}
	}
	
	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent ev) {
		final boolean flingOrTapEvent = mGestureDetector.onTouchEvent(ev); //must handle this first!
		// When the detector handles the event, as on a fling's release, ancestors may intercept
		// again; otherwise they are barred from intercepting.
		getParent().requestDisallowInterceptTouchEvent(!flingOrTapEvent);
		
        return super.onTouchEvent(ev);
	}
	
}
