package dk.tallazo.coop.generic.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * A radio group whose buttons are styled as tabs in the layout.
 */
public class RadioTabGroup extends RadioGroup {

    public RadioTabGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
