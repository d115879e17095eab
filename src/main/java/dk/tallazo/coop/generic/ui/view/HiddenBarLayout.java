/*
 * SlidingLayout subclass that adds only constructors and a measureChild override passing its
 * arguments straight to the superclass, so child measuring behaves exactly as in SlidingLayout.
 */
package dk.tallazo.coop.generic.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class HiddenBarLayout extends SlidingLayout {

    public HiddenBarLayout(Context context) {
        super(context);
    }

    public HiddenBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec,
                                int parentHeightMeasureSpec) {
        super.measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
    }
}
