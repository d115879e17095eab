package dk.tallazo.coop.generic.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Button;

/**
 * A button whose touch area reaches half its size beyond each edge, through a touch delegate on
 * its parent.
 */
public class EnlargedButton extends Button {

    public EnlargedButton(Context context) {
        super(context);
    }

    public EnlargedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The bounds are in the parent's coordinates, like left, top, right and bottom.
        int dx = (right - left) / 2;
        int dy = (bottom - top) / 2;
        ((View) getParent()).setTouchDelegate(
                new TouchDelegate(new Rect(left - dx, top - dy, right + dx, bottom + dy), this));
    }
}
