/*
 * Shows the introductory dialog on first launch and records that it has been seen. onAttach
 * requires the host activity to implement OnViewAttached. onActivityCreated styles the texts, sets
 * the listeners and then hands the root view to that listener. Dismissing writes first_launch =
 * false to the default shared preferences, and the registration link also opens RegisterActivity.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.activities.FrontPageActivity;
import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.core.oauth.RegisterActivity;

public class FirstLaunchDialog extends BaseDialogFragment implements View.OnClickListener {

	/**
	 * Preference key for whether the intro is still to be shown; this class writes only false to
	 * it.
	 */
	public static final String PROP_FIRST_LAUNCH = "first_launch";
	
	public interface OnViewAttached {
	    /**
	     * Called with the inflated view.
	     */
	    public void onViewAttached(View view);
	}
	
	private OnViewAttached mListener;
	
	public static FirstLaunchDialog newInstance() {
		return new FirstLaunchDialog();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
		    // A host that does not implement the interface fails here with a ClassCastException
		    // naming the activity class.
		    mListener = (OnViewAttached) activity;

		} catch (ClassCastException e) {
		    throw new ClassCastException(activity.getClass().getSimpleName()
		            + " must implement OnViewAttached");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setStyle must run before the dialog is created, which is why it is called in onCreate.
		setStyle(STYLE_NO_TITLE, R.style.Theme_Coop_IntroDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_intro_dialog, container, false);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View v = getView();
		
		View button = v.findViewById(R.id.bu_dismiss_dialog);
		
		TextView header = (TextView) v.findViewById(R.id.text_view_header);
		TextView title = (TextView) v.findViewById(R.id.text_view_title);
        TextView section = (TextView) v.findViewById(R.id.text_view_section);
        TextView register = (TextView) v.findViewById(R.id.text_view_registration);
		
		// Set the custom typeface of our views.
		Typeface font = FontManager.COOP.getTypeface();
		header.setTypeface(font);
		title.setTypeface(font);
		section.setTypeface(font);
		register.setTypeface(font);

		// Fix the texts with bold tags.
		section.setText(setSectionText(getString(R.string.first_launch_dialog_section_2_bold),
				getString(R.string.first_launch_dialog_section_2)));

		// Set the register text with underlining.
		register.setText(setTextUnderlined(getString(R.string.first_launch_dialog_register)));
		
		// Register some listeners.
		button.setOnClickListener(this);
		register.setOnClickListener(this);
		
		// Called last, after texts and listeners are set, so the listener receives the finished
		// view.
		mListener.onViewAttached(v);
	}
	
	private CharSequence setTextUnderlined(String str) {
		SpannableString content = new SpannableString(str);
		// Underlines the whole string, from index 0 to its length.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

		return content;
	}
	
	/**
	 * Builds "what value" with what in the bold Coop typeface and the rest, including the joining
	 * space, in the regular one; what "Tip:" (length 4) and value "Go" give "Tip: Go" with bold
	 * over [0, 4) and regular over [4, 7).
	 */
	private CharSequence setSectionText(String what, String value) {
		SpannableStringBuilder text = new SpannableStringBuilder();
		text.append(what).append(' ').append(value);

		text.setSpan(new CoopTypefaceSpan(null, FontManager.COOP_BOLD.getTypeface()), 0, what.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		text.setSpan(new CoopTypefaceSpan(null, FontManager.COOP.getTypeface()), what.length(), text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

		return text;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Covers dismissals that do not pass through onClick, such as the back key.
		PreferenceManager.getDefaultSharedPreferences(CoopApplication.getContext()).edit()
				.putBoolean(PROP_FIRST_LAUNCH, false).commit();

		super.onDismiss(dialog);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Context context = getView().getContext().getApplicationContext();

		// Both views close the dialog and clear the first-launch flag; the registration link then
		// also opens registration below.
		if (id == R.id.bu_dismiss_dialog || id == R.id.text_view_registration) {
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putBoolean(PROP_FIRST_LAUNCH, false).commit();
			dismiss();
		}

		if (id == R.id.text_view_registration) {
			Intent intent = new Intent(context, RegisterActivity.class);
			// The extra is added only when the host is FrontPageActivity.
			if (getActivity() instanceof FrontPageActivity) {
				intent.putExtra("up_to_home", true);
			}
			startActivity(intent);
		}
	}

	/**
	 * A TypefaceSpan that applies a given Typeface instead of a font family.
	 */
	static class CoopTypefaceSpan extends TypefaceSpan {
		/**
		 * Typeface applied in place of the font family given to the superclass, which
		 * setSectionText passes as null.
		 */
		private final Typeface newType;

		public CoopTypefaceSpan(String family, Typeface type) {
			super(family);
			newType = type;
		}

		private static void applyCustomTypeFace(Paint paint, Typeface tf) {
			int oldStyle;

			Typeface old = paint.getTypeface();
			if (old == null) {
				oldStyle = 0;
			} else {
				oldStyle = old.getStyle();
			}

			// Styles the paint's current typeface has but tf lacks are synthesized: old BOLD with
			// a NORMAL tf gives fake = BOLD and fake bold text, and old BOLD_ITALIC with a BOLD tf
			// gives fake = ITALIC and a -0.25 skew. A null old typeface counts as style 0, so
			// nothing is faked, and these settings are only turned on, never off.
			int fake = oldStyle & ~tf.getStyle();
			if ((fake & Typeface.BOLD) != 0) {
				paint.setFakeBoldText(true);
			}

			if ((fake & Typeface.ITALIC) != 0) {
				paint.setTextSkewX(-0.25f);
			}

			paint.setTypeface(tf);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// Both drawing and measuring use the same typeface, so text is measured as it is
			// drawn.
			applyCustomTypeFace(ds, newType);
		}

		@Override
		public void updateMeasureState(TextPaint paint) {
			applyCustomTypeFace(paint, newType);
		}
	}

}
