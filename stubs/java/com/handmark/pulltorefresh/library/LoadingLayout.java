/* Stand-in for the pull-to-refresh library (com.handmark.pulltorefresh): written from this app's calls. */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Header or footer of a {@link PullToRefreshBase}: an image and two lines of text that follow the
 * state of the pull.
 */
class LoadingLayout extends LinearLayout implements ILoadingLayout {

    private static final int PULL = 0;
    private static final int RELEASE = 1;
    private static final int REFRESHING = 2;

    private final ImageView mImage;
    private final TextView mLabel;
    private final TextView mSubLabel;
    private final boolean mFlip;
    /** The label shown: one of the three below. */
    private int mState;
    private CharSequence mPullLabel = "Pull to refresh";
    private CharSequence mReleaseLabel = "Release to refresh";
    private CharSequence mRefreshingLabel = "Loading...";

    LoadingLayout(Context context, PullToRefreshBase.AnimationStyle style) {
        super(context);
        setGravity(Gravity.CENTER);
        mFlip = style == PullToRefreshBase.AnimationStyle.FLIP;
        mImage = new ImageView(context);
        addView(mImage);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setGravity(Gravity.CENTER_HORIZONTAL);
        mLabel = new TextView(context);
        mSubLabel = new TextView(context);
        mSubLabel.setVisibility(GONE);
        texts.addView(mLabel);
        texts.addView(mSubLabel);
        addView(texts);
        reset();
    }

    /** Shows the pull text, or the release text once the pull is past the threshold. */
    void pull(boolean pastThreshold) {
        mState = pastThreshold ? RELEASE : PULL;
        showLabel();
        mImage.setVisibility(VISIBLE);
        // Only the flip style turns the image here, and only by a fixed 180 degrees, while the
        // library's rotate style turns it with the pull distance.
        mImage.setRotation(mFlip && pastThreshold ? 180 : 0);
    }

    void refreshing() {
        mState = REFRESHING;
        showLabel();
        // The image is just hidden; the library shows a progress spinner in the flip style and
        // spins the image in the rotate style.
        mImage.setVisibility(INVISIBLE);
    }

    void reset() {
        pull(false);
    }

    @Override
    public void setLastUpdatedLabel(CharSequence label) {
        mSubLabel.setText(label);
        mSubLabel.setVisibility(TextUtils.isEmpty(label) ? GONE : VISIBLE);
    }

    @Override
    public void setLoadingDrawable(Drawable drawable) {
        mImage.setImageDrawable(drawable);
    }

    @Override
    public void setPullLabel(CharSequence pullLabel) {
        mPullLabel = pullLabel;
        showLabel();
    }

    @Override
    public void setRefreshingLabel(CharSequence refreshingLabel) {
        mRefreshingLabel = refreshingLabel;
        showLabel();
    }

    @Override
    public void setReleaseLabel(CharSequence releaseLabel) {
        mReleaseLabel = releaseLabel;
        showLabel();
    }

    @Override
    public void setTextTypeface(Typeface tf) {
        mLabel.setTypeface(tf);
        mSubLabel.setTypeface(tf);
    }

    @Override
    public void setLoadingBackground(int resId) {
        setBackgroundResource(resId);
    }

    @Override
    public void setTextColor(int color) {
        mLabel.setTextColor(color);
        mSubLabel.setTextColor(color);
    }

    private void showLabel() {
        mLabel.setText(mState == PULL ? mPullLabel : mState == RELEASE ? mReleaseLabel : mRefreshingLabel);
    }
}
