/*
 * Draws a bar chart of points per month from a list of history entries, which invalidateView
 * stores before it requests a redraw. Each onDraw widens the padding by the measured sizes of the
 * legend texts. It then picks a y-axis step so that five dashed gridlines cover the largest value.
 * It draws the gridlines with their labels, then the bars with month labels, and last the axes and
 * axis names. The helpers share one scratch Rect and one legend Paint; onDraw resets the Paint's
 * text size on each pass because the legend helpers may shrink it.
 */
package dk.tallazo.coop.generic.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.data.HistoryInfo;

import java.util.List;

/**
 * Bar chart view for drawing of points per month
 */
public class BarChartView extends View {

	/**
	 * Count of gridlines and y labels; the rounded-up maximum is split into this many equal steps.
	 */
	private static final int NUMBER_OF_DIVISIONS = 5;
	private static final int AXIS_WIDTH = 2;
	private static final int DASH_DOT_WIDTH = 2;
	private static final int DASH_DOT_INTERVAL = 2;
	/**
	 * Each bar fills 70% of its month's horizontal slot.
	 */
	private static final float DEFAULT_BAR_WIDTH_PROPORTION = 0.7f;

	/**
	 * Padding captured at construction; onDraw adds the text sizes to these values rather than to
	 * the current padding, so repeated draws do not keep growing it.
	 */
	private int mPaddingBottom;
	private int mPaddingTop;
	private int mPaddingLeft;
	private int mPaddingRight;

	private Paint mLegendPaint;
	private Paint mAxisPaint;
	private Paint mDashPaint;
	private Paint mBarChartPaint;

	/**
	 * Scratch rectangle overwritten by every getTextRectangle call, so a returned bound is valid
	 * only until the next call.
	 */
	private Rect mRect;

	private List<HistoryInfo> mHistoryList;

	private String mXAxisName;
	private String mYAxisName;
	private float mTextSize;

	/**
	 * Space kept above the top gridline; the x slots also lose half of it.
	 */
	private float mEmptyPadding;

	private Resources mResources;

	public BarChartView(Context context) {
		super(context);
		init(context);
	}

	public BarChartView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BarChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		this.mResources = context.getResources();
		mPaddingBottom = getPaddingBottom();
		mPaddingTop = getPaddingTop();
		mPaddingLeft = getPaddingLeft();
		mPaddingRight = getPaddingRight();

		mXAxisName = mResources.getString(R.string.history_graph_x_axis);
		mYAxisName = mResources.getString(R.string.history_graph_y_axis);

		mTextSize = mResources.getDimension(R.dimen.history_graph_legend_text_size);
		mEmptyPadding = mResources.getDimension(R.dimen.empty_padding_on_y_axis_bar_chart);

		mLegendPaint = createLegendPaint();
		mAxisPaint = createAxisPaint();
		mDashPaint = createDashPaint();
		mBarChartPaint = createBarChartPaint();

		mRect = new Rect();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the offered width and 40% of the offered height, ignoring the measure-spec modes.
		int heightSize = (int) (MeasureSpec.getSize(heightMeasureSpec) * 0.4);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), heightSize);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mLegendPaint.setTextSize(mTextSize);
		boolean isHistoryInfo = mHistoryList != null && mHistoryList.size() > 0;
		int maxPoint = isHistoryInfo ? getMaxPoint() : 0;
		String maxPointStr = Integer.toString(maxPoint);

		// The left padding must fit the widest y label, which is the max value or the axis name.
		int yPaddingFromMaxX = (int) Math.max(mLegendPaint.measureText(maxPointStr), mLegendPaint.measureText(mYAxisName));
		int xPaddingFromMaxX = (int) mLegendPaint.measureText(getMaxMonthName());
		int rightPaddingFromMaxX = (int) mLegendPaint.measureText(mXAxisName);

		// Bounds top is negative above the baseline, so |top - bottom| is the full text height.
		int yNamePaddingFromMaxY = Math.abs(getTextRectangle(mLegendPaint, mYAxisName).top - mRect.bottom);
		setPadding(mPaddingLeft + yPaddingFromMaxX, mPaddingTop + yNamePaddingFromMaxY, mPaddingRight + rightPaddingFromMaxX, mPaddingBottom + xPaddingFromMaxX);

		int maxPointLength = maxPointStr.length();
		// Example: maxPoint 347 has length 3, so interval = 1000/2/10 = 50; 347 % 50 = 47, so step
		// = ceil((347-47+50)/5) = 70 and the top line reads 350. For maxPoint 0, interval rounds
		// 0.5 up to 1 and step becomes 0.
		int interval = Math.round((float) Math.pow(10, maxPointLength) / 2.0f / 10.0f);
		int step;
		if (maxPoint % interval == 0) {
			step = (int) Math.ceil(maxPoint / (float) NUMBER_OF_DIVISIONS);
		}
		else {
			step = (int) Math.ceil((maxPoint - maxPoint % interval + interval) / (float) NUMBER_OF_DIVISIONS);
		}
		// Y labels are skipped when every value is zero, which avoids a column of 0 labels when
		// step is 0.
		drawPoints(canvas, step, !isAllPointsAreZero());
		if (isHistoryInfo) {
			drawBarChart(canvas, step);
		}
		// The axes are drawn last so they overlay the bar bottoms and the gridline starts.
		drawAxis(canvas);
	}

	private Paint createLegendPaint() {
		final Paint paint = new Paint();
		paint.setTextSize(mTextSize);
		paint.setAntiAlias(true);
		paint.setTypeface(FontManager.COOP.getTypeface());
		return paint;
	}

	private Paint createAxisPaint() {
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(mResources.getColor(R.color.history_graph_axis_color));
		paint.setStrokeWidth(AXIS_WIDTH);
		return paint;
	}

	private Paint createDashPaint() {
		final Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setColor(mResources.getColor(R.color.history_graph_dots_color));
		// The dash pattern is 2 px on and 2 px off, with phase 1.
		paint.setPathEffect(new DashPathEffect(new float[] { DASH_DOT_WIDTH, DASH_DOT_INTERVAL }, 1));
		return paint;
	}
	
	private Paint createBarChartPaint() {
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(mResources.getColor(R.color.history_graph_bar_chart_color));
		return paint;
	}

	private void drawAxis(Canvas canvas) {
		// y axis
		canvas.drawLine(getPaddingLeft(), getPaddingTop(), getPaddingLeft(), getHeight() - getPaddingBottom(), mAxisPaint);
		// x axis
		canvas.drawLine(getPaddingLeft(), getHeight() - getPaddingBottom(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), mAxisPaint);
		drawAxisNames(canvas, mAxisPaint);
	}

	private void drawAxisNames(Canvas canvas, Paint paint) {
		// The y name sits left of the axis and above its top; the x name sits just right of the x
		// axis end, with its baseline half a text height below the axis.
		float height = Math.abs(getTextRectangle(mLegendPaint, mYAxisName).top - mRect.bottom);
		canvas.drawText(mYAxisName, getPaddingLeft() - mLegendPaint.measureText(mYAxisName) - 4, getPaddingTop() - height / 2, mLegendPaint);
		height = Math.abs(getTextRectangle(mLegendPaint, mXAxisName).top - mRect.bottom);
		canvas.drawText(mXAxisName, getWidth() - getPaddingRight() + 2, getHeight() - getPaddingBottom() + height / 2, mLegendPaint);
	}

	public void invalidateView(List<HistoryInfo> historyInfoList) {
		mHistoryList = historyInfoList;
		this.invalidate();
	}

	private Rect getTextRectangle(Paint paint, String mXValue) {
		mRect.setEmpty();
		paint.getTextBounds(mXValue, 0, mXValue.length(), mRect);
		return mRect;
	}

	private int getMaxPoint() {
		// Starts at -1; onDraw calls this only for a non-empty list.
		int max = -1;
		for (HistoryInfo hf : mHistoryList) {
			if(max < hf.getPoints()) {
				max = hf.getPoints();
			}
		}
		return max;
	}

	private boolean isAllPointsAreZero() {
		if (mHistoryList == null) {
			return true;
		}
		for(HistoryInfo hf : mHistoryList) {
			if (hf.getPoints() != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Longest month string, or empty when there is no list; onDraw uses its measured width as
	 * extra bottom padding, and drawXLegend scales the labels against it.
	 */
	private String getMaxMonthName() {
		int max = -1;
		String month = "";
		if (mHistoryList == null) {
			return month;
		}
		for(HistoryInfo hf : mHistoryList) {
			String mi = hf.getMonth();
			if (max < mi.length()) {
				month = mi;
				max = mi.length();
			}
		}
		return month;
	}

	private void drawPoints(Canvas canvas, int step, boolean canDraw) {
		// The drawable height minus mEmptyPadding is split into five, and gridline i lies i*stepY
		// above the x axis.
		float stepY = (getHeight() - getPaddingTop() - getPaddingBottom() - mEmptyPadding) / (float) NUMBER_OF_DIVISIONS;
		float y;
		int height = getHeight() - getPaddingBottom();
		Path path = new Path();
		for (int i = 1; i < NUMBER_OF_DIVISIONS + 1; i++) {
			y = height - i * stepY;
			path.moveTo(getPaddingLeft() + 4, y);
			path.lineTo(getWidth() - getPaddingRight(), y);
			canvas.drawPath(path, mDashPaint);
			if (canDraw) {
				drawYLegend(canvas, Integer.toString(step * i), y);
			}
		}
	}

	private void drawBarChart(Canvas canvas, int step) {
		float stepY = (getHeight() - getPaddingTop() - getPaddingBottom() - mEmptyPadding) / (float) NUMBER_OF_DIVISIONS;
		// Each entry gets an equal slot, and its bar is centred in that slot.
		float stepX = (getWidth() - getPaddingLeft() - getPaddingRight() - mEmptyPadding / 2) / (float) mHistoryList.size();
		// Starts just past the axis stroke; each loop pass moves x to the slot's right edge.
		float x = getPaddingLeft() + AXIS_WIDTH;
		int height = getHeight() - getPaddingBottom();
		float x1, x2;
		for (HistoryInfo hi : mHistoryList) {
			x += stepX;
			// Half the bar width, measured on each side of the centre.
			float barWidth = stepX * DEFAULT_BAR_WIDTH_PROPORTION / 2;
			float barXCenter = x - stepX / 2;
			
			// If points are not positive then draw only x-axis legend
			if (hi.getPoints() > 0) {
				x1 = barXCenter - barWidth;
				x2 = barXCenter + barWidth;
				// Bar height is points/step*stepY. For example, 140 points with step 70 and stepY
				// 40 gives 80 px. Because points > 0 implies maxPoint > 0, step is at least 1
				// here.
				canvas.drawRect(x1, height - (float) hi.getPoints() / step * stepY, x2, getHeight() - getPaddingBottom(), mBarChartPaint);
			}
			
			// The month label is left-aligned with the bar's left edge, one text size below the
			// axis.
			drawXLegend(canvas, hi.getMonth(), barXCenter - barWidth, getHeight() - getPaddingBottom() + mTextSize, stepX);
		}
	}

	private void drawYLegend(Canvas canvas, String point, float y) {
		Rect rect = getTextRectangle(mLegendPaint, point);
		float pointWidth = mLegendPaint.measureText(point) + 4;
		float paddingLeft = getPaddingLeft();
		
		// If padding less then legend text, than set less text size
		if (paddingLeft < pointWidth) {
			// Scales the text by paddingLeft / pointWidth. The smaller size stays on the shared
			// paint for the later labels of this draw.
			mLegendPaint.setTextSize(Math.min(paddingLeft, pointWidth) / Math.max(paddingLeft, pointWidth) * mTextSize);
		}
		// Right-aligned to end 4 px left of the axis, with the baseline shifted down by half the
		// text height to centre the label on its gridline.
		canvas.drawText(point, paddingLeft - pointWidth, Math.abs(rect.top - rect.bottom) / 2.0f + y, mLegendPaint);
	}

	private void drawXLegend(Canvas canvas, String point, float x, float y, float stepX) {
		// Scaling against the longest month shrinks every label alike. For example, a 35 px bar
		// and 70 px text halve the size, and the smaller size persists until the next onDraw.
		float pointWidth = mLegendPaint.measureText(getMaxMonthName());
		float barWidth = stepX * DEFAULT_BAR_WIDTH_PROPORTION;
		// If bar less then legend text, than set less text size
		if (barWidth < pointWidth) {
			mLegendPaint.setTextSize(Math.min(barWidth, pointWidth) / Math.max(barWidth, pointWidth) * mTextSize);
		}
		canvas.drawText(point, x, y, mLegendPaint);
	}
}
