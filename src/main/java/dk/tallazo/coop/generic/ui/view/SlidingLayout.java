/*
 * Slides a content panel up from below a handle view and back, driven by a drag, a fling or a
 * click on a toggle view. The gesture listener records the drag in mTrackY, while dispatchDraw
 * shifts the canvas and turns the toggle arrow to match. On release, toggleSidebar either settles
 * back or flips mOpened and plays matching translate and rotate animations, whose end returns the
 * state to READY. Only in READY does onLayout place the children for the open or closed state,
 * after which postProcess tells the Listener. initChange must run before a toggle so that mOpened
 * follows the content's visibility.
 */
package dk.tallazo.coop.generic.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.oauth.CoopAuthUtils;
import dk.tallazo.coop.generic.ui.util.ViewUtil;

public class SlidingLayout extends ViewGroup implements View.OnClickListener {
	public static final int DEFAULT_DURATION = 500;
	protected DisplayMetrics mDisplayMetrics; //metric of the display
	private int mDuration;
	private View mHandle;
	protected View mContent;
	private int mHandleId;
	private int mActionViewId;
	private int mContentId;
	private RotatingView mAction;
	private PanelOnGestureListener mGestureListener;
	private GestureDetector mGestureDetector;
	/**
	 * Drag distance in pixels, kept between 0 and the content height by onScroll.
	 */
	private float mTrackY; // track the position of the touch on the Y axis
	/**
	 * Only its sign is used: positive when a fling ends above where it began.
	 */
	private float mVelocity; //track the movement
	/**
	 * 0 when closed and 180 when open, with values between during a drag.
	 */
	private float mDegrees; // track the rotation of the pointing arrow
	private int mTouchSlop; //the minimum distance of the movement
	private boolean mOpened; //state of the view (opened/closed)
	/**
	 * READY allows layout and new gestures, and TRACKING follows a drag; the other two states
	 * block toggling until an animation ends.
	 */
	private State mState;
	private Listener mListener;
	
	private static enum State {
		ABOUT_TO_ANIMATE, ANIMATING, READY, TRACKING
	}
	
	public static interface Listener {
		void onSidebarOpened();
		void onSidebarClosed();
	}
	
	public SlidingLayout(final Context context) {
		this(context, null);
	}
	
	public SlidingLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingLayout);

		// Duration in milliseconds for a move across the whole content height; playAnimation
		// scales it down for shorter moves.
		mDuration = a.getInteger(R.styleable.SlidingLayout_slDuration, DEFAULT_DURATION);
		//the last missing required attribute is reported after the array is recycled
		RuntimeException e = null;
		if ((mHandleId = a.getResourceId(R.styleable.SlidingLayout_slHandle, 0)) == 0)
			e = new IllegalArgumentException(a.getPositionDescription() +": The handle attribute is required and must refer "
                    + "to a valid child.");
		if ((mContentId = a.getResourceId(R.styleable.SlidingLayout_slPanel, 0)) == 0)
            e = new IllegalArgumentException(a.getPositionDescription() + ": The content attribute is required and must refer to a"
                    + " valid child.");
		
		if ((mActionViewId = a.getResourceId(R.styleable.SlidingLayout_slToggle, 0)) == 0)
            e = new IllegalArgumentException(a.getPositionDescription() + ": The action attribute is required and must refer to a"
                    + " valid child.");
		
		a.recycle();
		if (e != null)
			throw e;

		//set the default
		mState = State.READY;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mDisplayMetrics = ViewUtil.getDisplayMetrics(getContext());
	}
	
	public View getContent() {
		return mContent;
	}
	
	public View getHandle() {
		return mHandle;
	}
	
	@Override
	public void onFinishInflate() {
	    super.onFinishInflate();
	    
	    mContent = findViewById(mContentId);
	    if (mContent == null) {
	    	final String name = getResources().getResourceEntryName(mContentId);
	    	throw new RuntimeException("Your SlidingView must have a child View whose id attribute is 'R.id."+name+"'");
	    }
	    // The panel starts closed; from here on, its visibility serves as the open flag that
	    // initChange reads.
	    mContent.setVisibility(View.INVISIBLE);
	    
	    mHandle = findViewById(mHandleId);
	    if (mHandle == null) {
	    	final String name = getResources().getResourceEntryName(mHandleId);
	    	throw new RuntimeException("Your SlidingView must have a child View whose id attribute is 'R.id."+name+"'");
	    }
	    
	    // The toggle is optional, but when present it must be a RotatingView.
	    mAction = (RotatingView) findViewById(mActionViewId);
	    if (mAction != null)
	    	mAction.setOnClickListener(this); //set onclick
	    
	    initListeners();
	}
	
	public void setListener(Listener listener) {
		this.mListener = listener;
	}
	
	public boolean isOpened() {
		return mOpened;
	}
	
	public void initListeners() {
		// Dragging is wired only for an authenticated user and only outside the layout editor.
		if (!isInEditMode() && CoopAuthUtils.isAuthenticated())
			mHandle.setOnTouchListener(touchListener);
		
		mGestureListener = new PanelOnGestureListener();
		mGestureDetector = new GestureDetector(getContext(), mGestureListener);
		// With long press on, holding still would end the gesture and stop later scroll events.
		mGestureDetector.setIsLongpressEnabled(false);
	}
	
	public void removeListeners() {
		// onTouch returns false once the detector is gone, so touches on the handle pass through.
		mGestureDetector = null;
		mGestureListener = null;
		mHandle.setOnTouchListener(null);
	}
	
	private void toggleSidebar(final boolean isDynamically) {
		// Ignored while either child still animates or an animation is pending, so one gesture
		// cannot start a second slide.
		if (mHandle.getAnimation() != null || mContent.getAnimation() != null || mState == State.ABOUT_TO_ANIMATE || mState == State.ANIMATING)
			return;
		mState = State.ABOUT_TO_ANIMATE;
		
		// The fling points to the state the panel is already in: nothing moves, and visibility is
		// reset to match mOpened.
		if (/* opened and opening */ (mOpened && mVelocity > 0) || /* closed and closing */ (!mOpened && mVelocity < 0)) {
			mState = State.READY;
			setDefaultValuesForClassFields();
			mContent.setVisibility(mOpened ? View.VISIBLE : View.INVISIBLE);
		} else {
			// TranslateAnimation offsets are relative to the current layout, and positive y moves
			// down; closing an open panel goes from the drag offset to one content height down.
			int fromY = (int) mTrackY;
			int toY = mContent.getMeasuredHeight();
			float toD = -mDegrees;
			float fromD = 0.0f;
			// A drag shorter than the touch slop snaps back; a click through togglePanel passes
			// false and so always switches.
			if (Math.abs(mTrackY) < mTouchSlop && isDynamically) {
				//movement too small: return to the current state
				if (mOpened) {
					toY = 0;
					fromY = (int) mTrackY;
					toD = 180.0f - mDegrees;
				} else {
					fromY = (int) -mTrackY;
					toY = 0;
				}
			} else {
				//switch the value
				if (!mOpened) {
					// Opening moves upward, hence the negated offsets, and the arrow turns toward
					// 180. For example, closed with 200 of 400 pixels dragged and mDegrees at 90,
					// the panel slides from -200 to -400 and the arrow rotates a further 90.
					toD = 180.0f - mDegrees;
					fromY = -fromY;
					toY = -toY;
				}
				
				mOpened = !mOpened;
			}
			
			playAnimation(fromY, toY, toD, fromD);
		}
	}

	@Override
	public void onClick(final View v) {
		if (v.getId() == mActionViewId)
			togglePanel();
	}
	
	public void togglePanel() {
		initChange();
		toggleSidebar(false);
	}
	
	/**
	 * The rotation runs from 0 to toD on top of the angle already in the image, so the total ends
	 * at 0 or 180.
	 */
	private void playAnimation(final int fromY, final int toY, final float toD, final float fromD) {
		final Animation contentAnimation = new TranslateAnimation(0, 0, fromY, toY);
		initAnimation(contentAnimation);
		// Only this animation, started on the handle, has the listener, so its end alone brings
		// the state back to READY.
		contentAnimation.setAnimationListener(animationListener);
		
		final Animation sidebarAnimation = new TranslateAnimation(0, 0, fromY, toY);
		initAnimation(sidebarAnimation);
		
		//rotate the action view around its center
		final Animation rotateAnimation = new RotateAnimation(fromD, toD, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		initAnimation(rotateAnimation);
		
		// Runs after mOpened may have flipped, so mDegrees becomes the final angle that onLayout
		// applies.
		setDefaultValuesForClassFields();
		
		// Multiplying before dividing keeps integer precision: 500 ms with content 400 and a
		// 300-pixel slide gives 375 ms.
		final int duration = mDuration * Math.abs(toY - fromY) / mContent.getMeasuredHeight();
		// A zero-length move has no animation whose end could finish it, so the finishing steps
		// run here directly.
		if (duration == 0) {
			mState = State.READY;
			if (!mOpened)
				mContent.setVisibility(View.INVISIBLE);
			postProcess();
		} else {
			contentAnimation.setDuration(duration);
			sidebarAnimation.setDuration(duration);
			rotateAnimation.setDuration(duration);
			mHandle.startAnimation(contentAnimation);
			mContent.startAnimation(sidebarAnimation);
			if (mAction != null)
				mAction.startAnimation(rotateAnimation);
		}
	}
	
	private void setDefaultValuesForClassFields() {
		mTrackY = 0.0f;
		mVelocity = 0.0f;
		mDegrees = mOpened ? 180.0f : 0.0f;
	}
	
	private void initAnimation(final Animation animation) {
		animation.setFillEnabled(true);
		animation.setInterpolator(new LinearInterpolator());
	}
	
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation a) {
			// postProcess then requests the layout that moves the children to their final place.
			mState = State.READY;
			if (!mOpened)
				mContent.setVisibility(View.INVISIBLE);
				
			postProcess();
		}

		@Override
		public void onAnimationRepeat(Animation a) {
			//will never happen.
		}

		@Override
		public void onAnimationStart(Animation a) {
			mState = State.ANIMATING;
		}
	};
	
	private void postProcess() {
		if (mListener != null) {
			if (mOpened)
				mListener.onSidebarOpened();
			else
				mListener.onSidebarClosed();
		}
		requestLayout();
	}
	
	@Override
	public void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		// Skipped during drags and animations, so the children are not moved mid-gesture.
		if (mState == State.READY) {
			if (mOpened) {
				// Open: the handle is pushed up by the content height, and the content fills the
				// bottom strip of that height.
				mHandle.layout(l, t - mContent.getMeasuredHeight(), r, b - mContent.getMeasuredHeight());
				mContent.layout(l, b - mContent.getMeasuredHeight(), r, b);
			} else {
				mHandle.layout(l, t, r, b);
				// Closed: the content sits just below the layout's bottom edge, out of view.
				mContent.layout(l, b, r, b + mContent.getMeasuredHeight());
			}
			
			if (mAction != null)
				mAction.rotateImage(mDegrees);
		}
	}
	
	@Override
	public void onMeasure(final int w, final int h) {
		super.onMeasure(w, h);
		super.measureChildren(w, h);
	}
	
	@Override
    protected void dispatchDraw(Canvas canvas) {
		if (mState == State.TRACKING) {
			// During a drag the whole canvas shifts, up when opening and down when closing.
			canvas.translate(0, mOpened ? mTrackY : -mTrackY);
			// The arrow angle follows the fraction dragged: with content 400 and a 100-pixel drag
			// it is 45 when opening and 135 when closing, capped at 180.
			mDegrees = Math.min(mOpened ? 180.0f - (180.0f / ((float) mContent.getMeasuredHeight() / mTrackY)) : 180.0f / ((float) mContent.getMeasuredHeight() / mTrackY), 180.0f);
			if (mAction != null)
				mAction.rotateImage(mDegrees);
		}
		super.dispatchDraw(canvas);
	}
	
	class PanelOnGestureListener extends GestureDetector.SimpleOnGestureListener {
		
		float scrollY = 0; //vertically
		float scrollX = 0; //horizontally
		
		/**
		 * Every gesture starts from READY with zero scroll, and initChange makes the content
		 * visible so it shows while dragged.
		 */
		public boolean onDown(MotionEvent e) {
			mState = State.READY;
			
			scrollY = 0;
			scrollX = 0;
			
			initChange();
			return true;
		}
		
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Taken from the gesture's start and end positions rather than from the velocity
			// arguments.
			mVelocity = e1.getY() - e2.getY();
			
			toggleSidebar(true);
			return true;
		}

		public void onLongPress(MotionEvent e) {
			// do nothing
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			mState = State.TRACKING;
			
			if (!mOpened) { //open
				// distanceY is positive when the finger moves up, so scrollY grows in the
				// direction that changes the state.
				scrollY += distanceY;
			} else { //close
				scrollY -= distanceY;
			}
			
			// Clamped so the drag cannot go past fully open or fully closed; a redraw is requested
			// only when the value changes.
			float y = ensureRange(scrollY, 0, mContent.getMeasuredHeight());
			if (y != mTrackY) {
				mTrackY = y;
				invalidate();
			}
			
			return true;
		}

		public void onShowPress(MotionEvent e) {
			// do nothing
		}

		/**
		 * The false result leaves the ACTION_UP unhandled, so onTouch calls toggleSidebar, which
		 * snaps back a drag shorter than the touch slop.
		 */
		public boolean onSingleTapUp(MotionEvent e) {
			//interrupt touch event and let the active view do the work.
			return false;
		}
	}
	
	public boolean initChange() {
		if (mState == State.READY) {
			// Reads the open state from visibility; outside READY it changes nothing and returns
			// false.
			mOpened = mContent.getVisibility() == View.VISIBLE;
			if (!mOpened)
				mContent.setVisibility(View.VISIBLE);
			return true;
		}
		return false;
	}
	
	OnTouchListener touchListener = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Nothing is handled mid-animation or after removeListeners.
			if (mState == State.ANIMATING || mGestureDetector == null)
				return false;
			
			final int action = event.getActionMasked();
			
			// An ACTION_UP the detector does not claim, such as one ending a slow drag, still
			// settles the panel.
			if (!mGestureDetector.onTouchEvent(event) && action == MotionEvent.ACTION_UP) {
				// need to handle this for only tapping on the handle without
				// scrolling
				toggleSidebar(true);
			}
			
			// Consuming every event keeps the rest of the gesture coming to the handle.
			return true;
		}
	};
	
	private float ensureRange(float v, int min, int max) {
		return Math.min(Math.max(v, min), max);
	}
	
}
