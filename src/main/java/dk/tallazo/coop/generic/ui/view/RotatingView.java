/*
 * A button that draws a bitmap, loaded from its required rvSrc attribute, centred and turned by
 * the angle given to rotateImage. onMeasure sizes the view as a square built from the bitmap's
 * larger side plus padding. onDraw rebuilds a matrix on every frame that centres the bitmap and
 * then rotates it about the view centre, before the button's own drawing.
 */
package dk.tallazo.coop.generic.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;

import dk.tallazo.coop.generic.R;

public class RotatingView extends EnlargedButton {
	private Paint mPaint;
	private Bitmap mBitmap;
	private Matrix mMatrix;
	private float mDegrees;

	public RotatingView(Context context) {
		super(context);
	}
	
	public RotatingView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public RotatingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RotatingView);
		final int resId = a.getResourceId(R.styleable.RotatingView_rvSrc, 0);
		a.recycle();
		// Without a source there is nothing to measure against, so construction fails at once.
		if (resId == 0)
			throw new IllegalStateException("Should define image drawable in order to provide right dimensions for view.");
		mBitmap = BitmapFactory.decodeResource(getResources(), resId);
		
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		
		mMatrix = new Matrix();
	}
	
	public void rotateImage(float degrees) {
		// Stores the angle and requests a redraw; the rotation is applied only in onDraw.
		mDegrees = degrees;
		invalidate();
	}
	
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// All four paddings are added to each side: a 40 by 30 bitmap with padding 5 all round
		// measures 60 by 60.
		final int padding = getPaddingTop() + getPaddingRight() + getPaddingBottom() + getPaddingLeft();
		final int size = Math.max(mBitmap.getWidth(), mBitmap.getHeight());
		setMeasuredDimension(size + padding, size + padding);
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
        final int width = getWidth();
		final int height = getHeight();
		
		// Reset first, so translation and rotation do not accumulate across frames.
		mMatrix.reset();
		// The translation comes before the rotation, so the pivot, the view centre, is by then
		// also the bitmap's centre.
		mMatrix.postTranslate(width / 2.0f - mBitmap.getWidth() / 2.0f, height / 2.0f - mBitmap.getHeight() / 2.0f);
		mMatrix.postRotate(mDegrees, width / 2.0f, height / 2.0f);
		
		canvas.save();
        // The bitmap is drawn before super.onDraw, so the button's own content paints over it.
        canvas.drawBitmap(mBitmap, mMatrix, mPaint);
        super.onDraw(canvas);
        canvas.restore();
    }
}
