/*
 * Shows a modal alert dialog with a title, an optional custom body and up to three buttons.
 * DialogBuilder puts the texts and the body layout id into the arguments Bundle, and copies the
 * listeners directly into the fragment's fields. onActivityCreated later reads those arguments,
 * fills in or hides each view, inflates the body and sets the dividers between buttons. A button
 * click goes through onClick to the matching listener and then dismisses the dialog; Back cancels
 * it and passes the cancel on to an optional DialogInterface. Listeners live only in fields, never
 * in the arguments, so they last only as long as this instance.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.FontManager;

public class AlertDialogFragment extends DialogFragment implements
        View.OnClickListener {

    /**
     * Argument keys written by DialogBuilder.build and read back in onActivityCreated; both sides
     * must use the same constant.
     */
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_POSITIVE_BUTTON = "positive_button";
    public static final String EXTRA_NEGATIVE_BUTTON = "negative_button";
    public static final String EXTRA_NEUTRAL_BUTTON = "neutral_button";
    public static final String EXTRA_VIEW_STUB_LAYOUT_ID = "view_stub_layout_id";

    /**
     * Set by DialogBuilder.build or the public setters; a null listener means the click only
     * dismisses the dialog.
     */
    private View.OnClickListener mPositiveListener, mNegativeListener;
    private View.OnClickListener mNeutralListener;
    /**
     * External dialog that gets cancel() forwarded to it from onCancel.
     */
    private DialogInterface mDialogInterface;
    /**
     * Receives the inflated body view so the caller can fill it; it must be set before
     * onActivityCreated runs, or it is never called.
     */
    private OnDialogAttached mDialogAttached;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable, so a touch outside the dialog does nothing; Back is handled explicitly
        // by the key listener in onCreateDialog.
        setCancelable(false);
        // A retained instance keeps the listener fields across configuration changes, since they
        // are not in the arguments.
        setRetainInstance(true);
        // No framework title bar, because the layout supplies its own title TextView.
        setStyle(DialogFragment.STYLE_NO_TITLE,
                R.style.Theme_Coop_AlertDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout must contain every id looked up in onActivityCreated, including the ViewStub
        // and both dividers.
        return inflater.inflate(R.layout.fragment_alert_dialog, container,
                false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // An empty Bundle is rejected as well as a missing one, so the builder's Bundle always
        // passes here because it always holds the int key.
        if (args == null || args.isEmpty()) {
            throw new IllegalStateException("Arguments must be supplied to build alert dialog");
        }

        CharSequence title = args.getCharSequence(EXTRA_TITLE);
        CharSequence positiveButtonTitle = args.getCharSequence(EXTRA_POSITIVE_BUTTON);
        CharSequence negativeButtonTitle = args.getCharSequence(EXTRA_NEGATIVE_BUTTON);
        CharSequence neutralButtonTitle = args.getCharSequence(EXTRA_NEUTRAL_BUTTON);

        // getInt returns 0 when the key is absent, and 0 means no body.
        int bodyLayoutId = args.getInt(EXTRA_VIEW_STUB_LAYOUT_ID);

        // Buttons alone are not enough: a null title with body id 0 throws here even when all
        // three button labels are set.
        if (TextUtils.isEmpty(title) && bodyLayoutId == 0) {
            throw new IllegalStateException(
                    "At least title or body must be supplied to build alert dialog");
        }

        // Not null here, because onCreateView has already returned the inflated layout.
        View view = getView();

        TextView titleView = (TextView) view.findViewById(R.id.title);
        View negativeNeutralDivider = view.findViewById(R.id.negative_neutral_divider);
        View neutralPositiveDivider = view.findViewById(R.id.neutral_positive_divider);
        ViewStub dialogBody = (ViewStub) view.findViewById(R.id.view_stub);

        Button positiveButton = (Button) view.findViewById(R.id.button_positive);
        Button negativeButton = (Button) view.findViewById(R.id.button_negative);
        Button neutralButton = (Button) view.findViewById(R.id.button_neutral);

        // All three buttons share this click handler; buttons hidden by setupText cannot be
        // tapped.
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
        neutralButton.setOnClickListener(this);

        titleView.setTypeface(FontManager.MAIN_BOLD.getTypeface());
        positiveButton.setTypeface(FontManager.MAIN.getTypeface());
        negativeButton.setTypeface(FontManager.MAIN.getTypeface());
        neutralButton.setTypeface(FontManager.MAIN.getTypeface());

        setupText(title, titleView);
        // The body is inflated here, so mDialogAttached fires during this call, with the freshly
        // inflated view.
        setupDialogBody(bodyLayoutId, dialogBody);

        setupText(positiveButtonTitle, positiveButton);
        setupText(negativeButtonTitle, negativeButton);
        setupText(neutralButtonTitle, neutralButton);

        // These flags mirror the visibility setupText just chose: an empty label means a hidden
        // button.
        boolean hasPositive = !TextUtils.isEmpty(positiveButtonTitle);
        boolean hasNegative = !TextUtils.isEmpty(negativeButtonTitle);
        boolean hasNeutral = !TextUtils.isEmpty(neutralButtonTitle);

        // Three buttons need both dividers, two buttons need one, a single button none
        if (hasPositive && hasNegative && hasNeutral) {
            negativeNeutralDivider.setVisibility(View.VISIBLE);
            neutralPositiveDivider.setVisibility(View.VISIBLE);
        } else if (hasNeutral && hasNegative) {
            negativeNeutralDivider.setVisibility(View.VISIBLE);
            neutralPositiveDivider.setVisibility(View.GONE);
        } else if ((hasPositive && hasNegative) ||
                (hasPositive && hasNeutral)) {
            neutralPositiveDivider.setVisibility(View.VISIBLE);
            negativeNeutralDivider.setVisibility(View.GONE);
        } else {
            neutralPositiveDivider.setVisibility(View.GONE);
            negativeNeutralDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Can be called after build to replace the listener passed to the builder; it takes effect on
     * the next click.
     */
    public void setOnPositiveButtonListener(View.OnClickListener listener) {
        mPositiveListener = listener;
    }

    public void setOnNegativeButtonListener(View.OnClickListener listener) {
        mNegativeListener = listener;
    }

    public void setOnNeutralButtonListener(View.OnClickListener listener) {
        mNeutralListener = listener;
    }

    /**
     * Only useful before onActivityCreated, because the body is inflated and reported just once,
     * there.
     */
    public void setOnDialogAttachedListener(OnDialogAttached listener) {
        mDialogAttached = listener;
    }

    public void setDialogInterface(DialogInterface dialogInterface) {
        mDialogInterface = dialogInterface;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Wraps the default dialog with a key listener that decides how Back and Search behave.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean result = false;
                // Back cancels the dialog explicitly (setCancelable(false) would otherwise ignore
                // it) and is consumed; Search is consumed with no action; every other key returns
                // false and gets default handling.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        // Cancelling reaches onCancel below, which forwards it to
                        // mDialogInterface.
                        dialog.cancel();
                        // Fall through
                    case KeyEvent.KEYCODE_SEARCH:
                        result = true;
                        break;
                }
                return result;
            }
        });
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Forwards the cancel to the builder-supplied interface, if one was given.
        super.onCancel(dialog);
        if (mDialogInterface != null) {
            mDialogInterface.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        // Finds out which button was clicked by its view id and calls that button's listener, if
        // it has one.
        int id = v.getId();
        if (id == R.id.button_positive) {
            if (mPositiveListener != null) {
                mPositiveListener.onClick(v);
            }
        } else if (id == R.id.button_negative) {
            if (mNegativeListener != null) {
                mNegativeListener.onClick(v);
            }
        } else if (id == R.id.button_neutral) {
            if (mNeutralListener != null) {
                mNeutralListener.onClick(v);
            }
        }
        // Dismisses after every click, even when no listener is set, so a listener always runs
        // before the dialog closes.
        dismiss();
    }

    /**
     * Null or empty text hides the view and leaves its layout text unchanged; otherwise it sets
     * the text and leaves visibility as the layout defines it.
     */
    private void setupText(CharSequence text, TextView textView) {
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
        }
    }

    private void setupDialogBody(int bodyLayoutId, ViewStub dialogBody) {
        // Only a positive id is inflated; 0 (the value when the id was never set) collapses the
        // stub.
        if (bodyLayoutId > 0) {
            dialogBody.setLayoutResource(bodyLayoutId);
            // inflate swaps the stub for the body layout and returns the new root, which is what
            // OnDialogAttached receives.
            View body = dialogBody.inflate();
            if (mDialogAttached != null) {
                mDialogAttached.onAttach(body);
            }
        } else {
            dialogBody.setVisibility(View.GONE);
        }
    }

    /**
     * Fluent builder: each setter stores one value and returns this, and build turns the collected
     * values into a configured fragment.
     */
    public static class DialogBuilder {

        /**
         * Used only to turn string resource ids into text in the int overloads.
         */
        private final Context mContext;

        private CharSequence mTitle;
        private int mViewStubLayoutId;
        private CharSequence mPositiveButton, mNegativeButton;
        private CharSequence mNeutralButton;
        private View.OnClickListener mPositiveListener, mNegativeListener;
        private View.OnClickListener mNeutralListener;
        private DialogInterface mDialogInterface;
        private OnDialogAttached mDialogAttached;

        public DialogBuilder(Context context) {
            mContext = context;
        }

        public DialogBuilder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        /**
         * Resolves the resource at once with getText, so the arguments hold text that can carry
         * styling, not an id.
         */
        public DialogBuilder setTitle(int title) {
            return setTitle(mContext.getText(title));
        }

        /**
         * A null or empty title hides this button in the dialog, so its listener is never reached.
         */
        public DialogBuilder setPositiveButton(CharSequence title,
                View.OnClickListener listener) {
            mPositiveButton = title;
            mPositiveListener = listener;
            return this;
        }

        public DialogBuilder setPositiveButton(int title,
                View.OnClickListener listener) {
            return setPositiveButton(mContext.getText(title), listener);
        }

        public DialogBuilder setNegativeButton(CharSequence title,
                View.OnClickListener listener) {
            mNegativeButton = title;
            mNegativeListener = listener;
            return this;
        }

        public DialogBuilder setNegativeButton(int title, View.OnClickListener listener) {
            return setNegativeButton(mContext.getText(title), listener);
        }

        public DialogBuilder setNeutralButton(CharSequence title, View.OnClickListener listener) {
            mNeutralButton = title;
            mNeutralListener = listener;
            return this;
        }

        public DialogBuilder setNeutralButton(int title, View.OnClickListener listener) {
            return setNeutralButton(mContext.getText(title), listener);
        }

        public DialogBuilder setBodyLayoutId(int id) {
            mViewStubLayoutId = id;
            return this;
        }

        public DialogBuilder setDialogAttachedListener(OnDialogAttached listener) {
            mDialogAttached = listener;
            return this;
        }

        public DialogBuilder setDialogInterface(DialogInterface dialogInterface) {
            mDialogInterface = dialogInterface;
            return this;
        }

        /**
         * Each call creates a new fragment; reusing the builder gives each fragment the same
         * listener objects.
         */
        public AlertDialogFragment build() {
            AlertDialogFragment fragment = new AlertDialogFragment();
            Bundle args = new Bundle();
            args.putCharSequence(EXTRA_TITLE, mTitle);
            // Stays 0 unless setBodyLayoutId was called, and 0 leaves the dialog without a body.
            args.putInt(EXTRA_VIEW_STUB_LAYOUT_ID, mViewStubLayoutId);
            args.putCharSequence(EXTRA_POSITIVE_BUTTON, mPositiveButton);
            args.putCharSequence(EXTRA_NEGATIVE_BUTTON, mNegativeButton);
            args.putCharSequence(EXTRA_NEUTRAL_BUTTON, mNeutralButton);
            fragment.setArguments(args);

            // Listeners cannot go into a Bundle, so they are assigned to the private fields
            // directly, which the nested class is allowed to do.
            fragment.mPositiveListener = mPositiveListener;
            fragment.mNegativeListener = mNegativeListener;
            fragment.mNeutralListener = mNeutralListener;
            fragment.mDialogAttached = mDialogAttached;
            fragment.mDialogInterface = mDialogInterface;

            return fragment;
        }
    }

    /**
     * Callback that gives callers the inflated custom body so they can fill it before the dialog
     * is used.
     */
    public interface OnDialogAttached {
        void onAttach(View view);
    }

}
