package dk.tallazo.coop.generic.ui.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.readystatesoftware.viewbadger.BadgeView;

import dk.tallazo.coop.generic.R;

/**
 * Util for views
 * 
 */
public final class ViewUtil {
	/**
	 * The one-argument setTextSize takes scaled pixels, so this value is not passed through
	 * dipToPixels.
	 */
	private static final float BADGE_TEXT_SIZE = 14.0f;
	/**
	 * This value and the paddings below are in dp and are converted with the screen density when
	 * the badge is built.
	 */
	private static final int BADGE_MIN_HEIGHT = 23;
	private static final int BADGE_MIN_WIDTH = 23;
	private static final int LEFT_BADGE_PADDING = 3;
	private static final int RIGHT_BADGE_PADDING = 4;
	private static final int TOP_BADGE_PADDING = 1;
	private static final int BOTTOM_BADGE_PADDING = 2;
	
	private ViewUtil() {
	}
	
	/**
	 * Returns the DisplayMetrics object, this object used to convert dp to pixels.
	 * 
	 * @param context
	 * @return
	 */
	public static DisplayMetrics getDisplayMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}
	
	/**
	 * Build badge view by the specific message from string resource
	 * @param messageId message id from resource
	 * @param context
	 * @param view 
	 * @return BadgeView object
	 */
	public static BadgeView buildBadge(int messageId, Context context, View view) {
		return buildBadge(context.getString(messageId), context, view);
	}
	
	/**
	 * Build default badge view by the specific message 
	 * @param message
	 * @param context
	 * @param view 
	 * @return BadgeView object
	 */
	public static BadgeView buildBadge(String message, Context context, View view) {
		BadgeView badge = new BadgeView(context, view);
		DisplayMetrics metrics = getDisplayMetrics(context);
		badge.setTextSize(BADGE_TEXT_SIZE);
		badge.setMinHeight(dipToPixels(BADGE_MIN_HEIGHT, metrics));
		badge.setMinWidth(dipToPixels(BADGE_MIN_WIDTH, metrics));
		badge.setGravity(Gravity.CENTER);
		badge.setText(message);
		// The background is set before the padding because a background drawable can replace the
		// view's padding with its own.
		badge.setBackgroundResource(R.drawable.indicator);	
		badge.setPadding( 
				dipToPixels(LEFT_BADGE_PADDING, metrics), 
				dipToPixels(TOP_BADGE_PADDING, metrics),
				dipToPixels(RIGHT_BADGE_PADDING, metrics), 
				dipToPixels(BOTTOM_BADGE_PADDING, metrics));
		return badge;
	}
	
	/** 
	 * Convert dp to pixels
	 * @param dip 
	 * @param context 
	 * @return pixels
	 */
	public static int dipToPixels(int dip, Context context) {
		return dipToPixels(dip, getDisplayMetrics(context));
	}

	/**
	 * Takes metrics so buildBadge looks them up once for all six conversions.
	 */
	private static int dipToPixels(int dip, DisplayMetrics displayMetrics) {
		float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, displayMetrics);
		// Rounds to the nearest pixel. For example, 3 dp at density 1.5 is 4.5 px, which becomes
		// 5.
		return Math.round(pixels);
	}
}
