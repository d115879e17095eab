package dk.tallazo.coop.generic.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * Drawer that slides the member card up over the screen; handle and content are set in the layout.
 */
@SuppressWarnings("deprecation")
public class MemberCardSlidingDrawer extends SlidingDrawer {

    public MemberCardSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
