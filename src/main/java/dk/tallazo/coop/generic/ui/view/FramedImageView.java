/*
 * ImageView that clips its image to a rectangle with chosen rounded corners and can stroke a
 * border along that shape. Attributes set the border width, colour and which corners are rounded,
 * and createBorderFrame turns the corner bitmask into the eight radii Path.addRoundRect takes. On
 * each draw, onDraw rebuilds both paths from the measured size, clips, lets ImageView draw, then
 * strokes the border. hideFrame and showFrame toggle only the border, never the clipping.
 */
package dk.tallazo.coop.generic.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import dk.tallazo.coop.generic.R;

public class FramedImageView extends ImageView {

    /**
     * Bit flags combined in mRoundCorners; imgvRoundAllCorners sets all four, otherwise
     * imgvRoundCorners supplies the raw bitmask.
     */
    public static final int ROUND_TOP_LEFT = 1;

    public static final int ROUND_TOP_RIGHT = 2;

    public static final int ROUND_BOTTOM_RIGHT = 8;

    public static final int ROUND_BOTTOM_LEFT = 4;

    static final String LOG_TAG = FramedImageView.class.getSimpleName();

    private float mBorderWidth;

    private int mBorderColor;

    private int mRoundCorners;

    private float mRoundRadius;

    private boolean mShowFrame;

    private Paint mBorderPaint;

    private RectF mClipBorder;

    private RectF mBorder;

    private Path mClipBorderPath;

    private Path mBorderPath;

    /**
     * Eight values, an x and y radius per corner in the order top-left, top-right, bottom-right,
     * bottom-left; this is why the bottom-right flag (8) fills indexes 4 and 5 ahead of
     * bottom-left (4).
     */
    private float[] mRadiis;

    public FramedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initImageView(context, attrs);
    }

    public FramedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FramedImageView(Context context) {
        super(context);
        initImageView(context, null);
    }

    private void initImageView(
            Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FramedImageView);

        mBorderWidth =
                typedArray.getDimension(R.styleable.FramedImageView_imgvBorderWidth, 0);
        mBorderColor = typedArray.getColor(R.styleable.FramedImageView_imgvBorderColor, 0);

        // The frame starts shown only with a positive width and a non-zero colour, since colour 0
        // is fully transparent.
        mShowFrame = mBorderWidth > 0 && mBorderColor != 0;

        if (typedArray.getBoolean(R.styleable.FramedImageView_imgvRoundAllCorners, false)) {
            mRoundCorners = ROUND_TOP_LEFT | ROUND_TOP_RIGHT | ROUND_BOTTOM_RIGHT | ROUND_BOTTOM_LEFT;
        } else {
            mRoundCorners = typedArray.getInt(R.styleable.FramedImageView_imgvRoundCorners, 0);
        }
        // The radius is read only when some corner is flagged; otherwise it stays 0.
        if (mRoundCorners > 0) {
            mRoundRadius = typedArray.getDimension(R.styleable.FramedImageView_imgvRoundRadius, 0);
        }

        typedArray.recycle();

        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint.setColor(mBorderColor);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        float strokeWidth = mBorderWidth;

        mBorderPaint.setStrokeWidth(strokeWidth);

        // Runs last because it reads mRoundCorners and mRoundRadius set above.
        createBorderFrame();
    }

    private void createBorderFrame() {
        mClipBorder = new RectF();
        mBorder = new RectF();
        mClipBorderPath = new Path();
        mBorderPath = new Path();
        mRadiis = new float[8];
        if ((mRoundCorners & ROUND_TOP_LEFT) != 0) {
            mRadiis[0] = mRoundRadius;
            mRadiis[1] = mRoundRadius;
        }
        if ((mRoundCorners & ROUND_TOP_RIGHT) != 0) {
            mRadiis[2] = mRoundRadius;
            mRadiis[3] = mRoundRadius;
        }
        if ((mRoundCorners & ROUND_BOTTOM_RIGHT) != 0) {
            mRadiis[4] = mRoundRadius;
            mRadiis[5] = mRoundRadius;
        }
        if ((mRoundCorners & ROUND_BOTTOM_LEFT) != 0) {
            mRadiis[6] = mRoundRadius;
            mRadiis[7] = mRoundRadius;
        }
    }

    public void hideFrame() {
        mShowFrame = false;
        invalidate();
    }

    /**
     * Turns the border on regardless of attributes; with width 0 Paint strokes a hairline, and
     * colour 0 draws nothing visible.
     */
    public void showFrame() {
        mShowFrame = true;
        invalidate();
    }

    public boolean isFrameShown() {
        return mShowFrame;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // With no drawable nothing is drawn at all, not even the frame.
        if (drawable == null) {
            return;
        }

        // The clip uses the full measured size, while the border path is inset by 1 px on each
        // side within that clip.
        if (mShowFrame || mRoundCorners > 0) {
            mClipBorder.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
            mClipBorderPath.reset();
            mClipBorderPath
                    .addRoundRect(mClipBorder, mRadiis, Path.Direction.CW);

            mBorder.set(mClipBorder.left + 1, mClipBorder.top + 1,
                    mClipBorder.right - 1,
                    mClipBorder.bottom - 1);
            mBorderPath.reset();
            mBorderPath.addRoundRect(mBorder, mRadiis, Path.Direction.CW);

            // Clipping is set before super.onDraw so the image corners are cut, and the border
            // stroked afterwards is clipped by the same path.
            canvas.clipPath(mClipBorderPath);
        }

        super.onDraw(canvas);

        if (mShowFrame) {
            canvas.drawPath(mBorderPath, mBorderPaint);
        }
    }
}
