package dk.tallazo.coop.generic.ui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A checkable text row; as a row's root view it shows the list's check state. The check mark
 * drawable is set in the layout.
 */
public class CheckedTextView extends android.widget.CheckedTextView {

    public CheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
