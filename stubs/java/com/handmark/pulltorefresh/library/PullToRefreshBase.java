/* Stand-in for the pull-to-refresh library (com.handmark.pulltorefresh): written from this app's calls. */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * A header, the refreshable view and a footer, one above the other, with the header and footer
 * just outside the bounds. Pulling the refreshable view down at its start (or up at its end)
 * scrolls the header (or footer) in; letting go once it is fully in starts a refresh and calls the
 * listener, and {@link #onRefreshComplete()} scrolls it out again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Which ends may be pulled. */
    public enum Mode {
        PULL_FROM_START, PULL_FROM_END, BOTH, MANUAL_REFRESH_ONLY, DISABLED;

        boolean canPullStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean canPullEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    /** How the loading image moves: FLIP turns it over at the threshold. */
    public enum AnimationStyle {
        FLIP
    }

    /** Called when either end is pulled to refresh. */
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Called with the end that was pulled. */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** The header moves half as far as the finger. */
    private static final float FRICTION = 2f;
    private static final int LOADING_HEIGHT_DP = 64;
    private static final int DEMO_DURATION = 1000;

    private final T mRefreshableView;
    private final LoadingLayout mHeaderLayout;
    private final LoadingLayout mFooterLayout;
    /** Header and footer height, and the pull needed to refresh. */
    private final int mLoadingHeight;
    private final int mTouchSlop;
    private Mode mMode;
    private OnRefreshListener<T> mOnRefreshListener;
    private OnRefreshListener2<T> mOnRefreshListener2;
    private boolean mRefreshing;
    private boolean mBeingDragged;
    private boolean mPullingEnd;
    private float mDownY;

    public PullToRefreshBase(Context context) {
        this(context, null, Mode.PULL_FROM_START, AnimationStyle.FLIP);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        this(context, attrs, Mode.PULL_FROM_START, AnimationStyle.FLIP);
    }

    public PullToRefreshBase(Context context, Mode mode) {
        this(context, null, mode, AnimationStyle.FLIP);
    }

    public PullToRefreshBase(Context context, Mode mode, AnimationStyle style) {
        this(context, null, mode, style);
    }

    private PullToRefreshBase(Context context, AttributeSet attrs, Mode mode, AnimationStyle style) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mMode = mode;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mLoadingHeight = Math.round(LOADING_HEIGHT_DP * getResources().getDisplayMetrics().density);
        mHeaderLayout = new LoadingLayout(context, style);
        mFooterLayout = new LoadingLayout(context, style);
        mRefreshableView = createRefreshableView(context);
        super.addView(mHeaderLayout, -1, new LayoutParams(LayoutParams.MATCH_PARENT, mLoadingHeight));
        super.addView(mRefreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        super.addView(mFooterLayout, -1, new LayoutParams(LayoutParams.MATCH_PARENT, mLoadingHeight));
        // Negative padding puts the header above and the footer below the bounds.
        setPadding(0, -mLoadingHeight, 0, -mLoadingHeight);
    }

    /** Makes the view that is pulled; called from the constructor. */
    protected abstract T createRefreshableView(Context context);

    /** Whether the refreshable view shows its start, so a pull down may begin. */
    protected abstract boolean isReadyForPullStart();

    /** Whether the refreshable view shows its end, so a pull up may begin. */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    /** Children declared in a layout go into the refreshable view. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        ((ViewGroup) mRefreshableView).addView(child, index, params);
    }

    public final void setMode(Mode mode) {
        mMode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener2 = listener;
    }

    /** The texts and looks of the header (start), the footer (end) or both. */
    public final ILoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
        final List<LoadingLayout> layouts = new ArrayList<LoadingLayout>();
        if (includeStart) {
            layouts.add(mHeaderLayout);
        }
        if (includeEnd) {
            layouts.add(mFooterLayout);
        }
        return (ILoadingLayout) Proxy.newProxyInstance(ILoadingLayout.class.getClassLoader(),
                new Class<?>[] { ILoadingLayout.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                        if (method.getDeclaringClass() == Object.class) {
                            return method.invoke(layouts, args);
                        }
                        for (LoadingLayout layout : layouts) {
                            method.invoke(layout, args);
                        }
                        return null;
                    }
                });
    }

    /** Ends a refresh: the header or footer scrolls out. */
    public final void onRefreshComplete() {
        if (mRefreshing) {
            mRefreshing = false;
            reset();
        }
    }

    /** Shows the header for a moment, so the user sees that the view can be pulled. */
    public final void demo() {
        if (!mRefreshing && !mBeingDragged && mMode.canPullStart() && isReadyForPullStart()) {
            mHeaderLayout.pull(false);
            scrollTo(0, -mLoadingHeight);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mRefreshing && !mBeingDragged) {
                        reset();
                    }
                }
            }, DEMO_DURATION);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = event.getY();
            mBeingDragged = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !mRefreshing && !mBeingDragged) {
            startDragIfPulled(event.getY() - mDownY);
        }
        return mBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Nothing below took the touch: keep it if a pull may start here.
                mDownY = event.getY();
                return !mRefreshing && (mMode.canPullStart() && isReadyForPullStart()
                        || mMode.canPullEnd() && isReadyForPullEnd());
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - mDownY;
                if (!mRefreshing && !mBeingDragged) {
                    startDragIfPulled(dy);
                }
                if (mBeingDragged) {
                    int distance = Math.round(Math.max(0, mPullingEnd ? -dy : dy) / FRICTION);
                    scrollTo(0, mPullingEnd ? distance : -distance);
                    (mPullingEnd ? mFooterLayout : mHeaderLayout).pull(distance >= mLoadingHeight);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mBeingDragged) {
                    mBeingDragged = false;
                    if (Math.abs(getScrollY()) >= mLoadingHeight) {
                        startRefresh();
                    } else {
                        reset();
                    }
                }
                return true;
            default:
                return false;
        }
    }

    private void startDragIfPulled(float dy) {
        if (dy > mTouchSlop && mMode.canPullStart() && isReadyForPullStart()) {
            mBeingDragged = true;
            mPullingEnd = false;
        } else if (dy < -mTouchSlop && mMode.canPullEnd() && isReadyForPullEnd()) {
            mBeingDragged = true;
            mPullingEnd = true;
        }
    }

    private void startRefresh() {
        mRefreshing = true;
        (mPullingEnd ? mFooterLayout : mHeaderLayout).refreshing();
        scrollTo(0, mPullingEnd ? mLoadingHeight : -mLoadingHeight);
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        }
        if (mOnRefreshListener2 != null) {
            if (mPullingEnd) {
                mOnRefreshListener2.onPullUpToRefresh(this);
            } else {
                mOnRefreshListener2.onPullDownToRefresh(this);
            }
        }
    }

    private void reset() {
        scrollTo(0, 0);
        mHeaderLayout.reset();
        mFooterLayout.reset();
    }
}
