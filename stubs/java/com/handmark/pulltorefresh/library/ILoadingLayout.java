/* Stand-in for the pull-to-refresh library (com.handmark.pulltorefresh): written from this app's calls. */
package com.handmark.pulltorefresh.library;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * The texts and looks of the header or footer that a pull shows.
 */
public interface ILoadingLayout {

    /** Second line, e.g. the time of the last update. */
    void setLastUpdatedLabel(CharSequence label);

    /** Image beside the texts; it flips when the pull is far enough to refresh. */
    void setLoadingDrawable(Drawable drawable);

    /** Text while pulling, before the threshold. */
    void setPullLabel(CharSequence pullLabel);

    /** Text while refreshing. */
    void setRefreshingLabel(CharSequence refreshingLabel);

    /** Text once letting go would refresh. */
    void setReleaseLabel(CharSequence releaseLabel);

    void setTextTypeface(Typeface tf);

    void setLoadingBackground(int resId);

    void setTextColor(int color);
}
