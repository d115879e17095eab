/*
 * Shows the member's rank as one of five badge images, chosen by the rank number, and paints that
 * number and an upper-cased rank title over it. The constructors read the colour and text sizes
 * from the view's attributes into two text paints, and pick the image once, from the application's
 * member info when it is present. dispatchDraw then centres both strings horizontally on every
 * frame.
 */
package dk.tallazo.coop.generic.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.ImageView;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.CoopApplication;

public class MemberRankView extends ImageView {
	/**
	 * Kept as text because it is both drawn and parsed back into the badge index.
	 */
	private String mRank = DEFAULT_RANK_NUMBER;
	private TextPaint mRankPaint = new TextPaint();
	private TextPaint mPaint = new TextPaint();
	private String mRankName;
	
	private static final String DEFAULT_RANK_NUMBER = "0";
	private static final int DEFAULT_RANK_TEXT_SIZE = 15;
	private static final int DEFAULT_RANK_NAME_TEXT_SIZE = 7;
	
	/**
	 * Indexed by the rank number, so only ranks 0 to 4 have a badge.
	 */
	private static final int[] mRankDrawable = new int[] { R.drawable.pointtrin_0, R.drawable.pointtrin_1, R.drawable.pointtrin_2, R.drawable.pointtrin_3, R.drawable.pointtrin_4 };
	
	public MemberRankView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public MemberRankView(final Context context) {
		super(context);
		mRankName = getResources().getString(R.string.coop_member_rank_name).toUpperCase();
	}
	
	public MemberRankView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MemberRankView);
		final int rankNumberColor = a.getColor(R.styleable.MemberRankView_mrvColor, Color.WHITE);
		// Attribute dimensions come back in pixels; when an attribute is absent, the default is
		// used as a raw pixel size.
		final float rankTextSize = a.getDimension(R.styleable.MemberRankView_mrvNumberSize, DEFAULT_RANK_TEXT_SIZE);
		final float pointTextSize = a.getDimension(R.styleable.MemberRankView_mrvTitleSize, DEFAULT_RANK_NAME_TEXT_SIZE);
		a.recycle();
		
		mPaint.setTextSize(pointTextSize);
		mRankPaint.setTextSize(rankTextSize);
		mRankPaint.setColor(rankNumberColor);
		mPaint.setColor(rankNumberColor);
		mRankPaint.setAntiAlias(true);
		mPaint.setAntiAlias(true);
		
		//use the member's rank when available, otherwise keep the default
		if (CoopApplication.getInstance().getMemberInfo() != null)
			mRank = String.valueOf(CoopApplication.getInstance().getMemberInfo().getPoint().getRank());
		// With no member info, the default "0" selects the first badge.
		setImageResource(mRankDrawable[Integer.valueOf(mRank)]);
		
		mRankName = getResources().getString(R.string.coop_member_rank_name).toUpperCase();
	}

	@Override
    protected void dispatchDraw(Canvas canvas) {
		// This runs in dispatchDraw, after the image's onDraw, so the text lands on top of the
		// badge. X centres the measured text and shifts it by half the padding difference: width
		// 100, text 20, left padding 10 and right 0 give 50 - 10 + 5 = 45. The number's baseline
		// sits at mid-height, moved the same way by top and bottom padding.
		canvas.drawText(mRank, getWidth() / 2 - Math.round(mRankPaint.measureText(mRank)) / 2 + getPaddingLeft() / 2 - getPaddingRight() / 2, getHeight() / 2 + getPaddingTop() / 2 - getPaddingBottom() / 2, mRankPaint);
		// The title's baseline is fixed at three quarters of the height plus 2 pixels, below the
		// number.
		canvas.drawText(mRankName, getWidth() / 2 - Math.round(mPaint.measureText(mRankName)) / 2 + getPaddingLeft() / 2 - getPaddingRight() / 2, getHeight() * 3 / 4 + 2, mPaint);
		super.dispatchDraw(canvas);
	}
}
