/*
 * Draws a donut chart of colour-keyed values. addData stores one value per colour, and onMeasure
 * makes the view a square half as wide as the space offered. onDraw paints a shadowed full ring,
 * then one arc per entry, each sweeping its share of 360 degrees clockwise from the top. The
 * centre computed in the last onDraw with data is kept for the getters.
 */
package dk.tallazo.coop.generic.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import dk.tallazo.coop.generic.R;

public class PieChartView extends View {
	
	/**
	 * Keyed by colour, so adding a colour twice replaces its value; SparseArray iterates keys in
	 * ascending order, which fixes the order of the slices.
	 */
	private final SparseArray<Float> mDataMap = new SparseArray<Float>();
	private Paint mChartPaint;
	private Paint mShadowPaint;
	private RectF mChart;
	private int mCenterX;
	private int mCenterY;

	public PieChartView(Context context) {
		super(context);
		initView();
	}
	
	public PieChartView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public PieChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	@SuppressLint("NewApi")
	private void initView() {
		mChart = new RectF();
		
		mChartPaint = new Paint();
		mChartPaint.setAntiAlias(true);
		mChartPaint.setStyle(Paint.Style.STROKE);
		
		mShadowPaint = new Paint();
		mShadowPaint.setAntiAlias(true);
		mShadowPaint.setStyle(Paint.Style.STROKE);
		final Resources res = getResources();
		mShadowPaint.setColor(res.getColor(R.color.coop_profile_background)); //color does not matter. we just need the shadow
		// The shadow layer gives the ring its drop shadow; the paint's own colour ends up hidden
		// under the slices drawn over it.
		mShadowPaint.setShadowLayer(3.5f, 3.0f, 4.0f, res.getColor(R.color.balance_pie_chart_shadow)); //custom shadow
		
		
		// On hardware-accelerated views, shadow layers on shapes are drawn only on a software
		// layer; below API 11 there is no layer type to set.
		if (Build.VERSION.SDK_INT >= 11)
			setLayerType(View.LAYER_TYPE_SOFTWARE, mShadowPaint);
	}
	
	public void addData(int color, float value) {
		mDataMap.put(color, value);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height spec is ignored: offered 600 pixels of width, the view measures 300 by 300.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec) / 2, MeasureSpec.getSize(widthMeasureSpec) / 2);
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
		if (mDataMap.size() > 0) {
			final int size = mDataMap.size();
			
			float sum = 0.0f;
			for (int i = 0; i < size; i++)
				sum += mDataMap.valueAt(i);
			
			final int width = getWidth();
			final int height = getHeight();
			// Stroked arcs are centred on their path, so the ring is drawn on the inner-radius
			// circle with a stroke as wide as the gap: at 300 by 300, outer 150, inner 82 and
			// stroke 68 cover radii 48 to 116.
			final int outerRadius = Math.min(width / 2, height / 2);
			final int innerRadius = (int) (outerRadius * 0.55f);
			
			mCenterX = width / 2;
			mCenterY = height / 2;
			mChart.set(mCenterX - innerRadius, mCenterY - innerRadius, mCenterX + innerRadius, mCenterY + innerRadius);
			
			final int strokeWidth = outerRadius - innerRadius;
			
			mShadowPaint.setStrokeWidth(strokeWidth);
			canvas.drawArc(mChart, 0, 360, false, mShadowPaint);
			
			mChartPaint.setStrokeWidth(strokeWidth);
			
			// Start angle; -90 is twelve o'clock, and angles grow clockwise.
			float dataSum = -90f;
			for (int i = 0; i < size; i++) {
				mChartPaint.setColor(mDataMap.keyAt(i));
				final float value = (mDataMap.valueAt(i) / sum) * 360f;
				// Every slice but the last is drawn one degree longer to overlap the next and hide
				// anti-aliasing seams; values 1 and 3 give sweeps of 90 (drawn as 91) and 270.
				canvas.drawArc(mChart, dataSum, i != size - 1 ? value + 1.0f : value, false, mChartPaint);
				dataSum += value;
			}
		}
	}

	/**
	 * Reflects the last onDraw with data; a value set here is overwritten by that draw.
	 */
	public int getCenterX() {
		return mCenterX;
	}

	public void setCenterX(int centerX) {
		this.mCenterX = centerX;
	}

	public int getCenterY() {
		return mCenterY;
	}

	public void setCenterY(int centerY) {
		this.mCenterY = centerY;
	}
}
