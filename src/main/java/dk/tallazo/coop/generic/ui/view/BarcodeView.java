/*
 * Draws an EAN-13 barcode from digits given by setCode or the bvCode attribute. A native routine
 * fills a 113-entry boolean array with the module pattern, and each true entry is painted as one
 * line. onMeasure derives the bar length from the cross axis and the module step from the main
 * axis, adds a digit band below or beside the bars when the text size fits, and stores extra
 * padding that centres the bars. onDraw relies on those measured fields, so a measure pass must
 * come before drawing, and setter values are only picked up on the next measure or draw.
 */
package dk.tallazo.coop.generic.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import dk.tallazo.coop.generic.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Simple EAN13 barcode view. This barcode view can not be used in list views
 */
public class BarcodeView extends View {

    static {
        // The native encodeEAN13 method is bound from this library when the class initialises; if
        // the library can't be loaded, class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("BarCodeEAN13");
    }

    static final String LOG_TAG = BarcodeView.class.getSimpleName();

    public static final int HORIZONTAL = 0;

    public static final int VERTICAL = 1;

    /**
     * Accepts exactly 13 digits and captures them in groups of 1, 6 and 6: the single digit drawn
     * beside the bars and the two six-digit halves.
     */
    private static final String EAN13_PATTERN = "^(\\d)(\\d{6})(\\d{6})$";

    /**
     * Module width in pixels used when the main axis is WRAP_CONTENT; with 113 modules this gives
     * round(1.6 * 113) = 181 px of bars.
     */
    private static final float DEFAULT_STEP = 1.6f;

    /**
     * Length of the boolean array the native encoder fills; each entry is one bar position of
     * width mBarcodeStep.
     */
    private static final int BARCODE_EAN13_LENGTH = 113;

    private static final int DEFAULT_COLOR = Color.BLACK;

    private static final int DEFAULT_LINE_LENGTH = 150;

    /**
     * Module indexes whose bars, when set, are extended down into the text band; drawing reads
     * mBarcode at these indexes, so each value must stay below 113.
     */
    private static final int[] SEPARATORS = { 9, 11, 55, 57, 101, 103 };

    /**
     * Module indexes bounding the three text frames built in measureTextFrames: the single digit
     * spans modules 0 to 8, the first group 12 to 54 and the second 58 to 100, each multiplied by
     * the step to get pixel offsets.
     */
    private static final int COUNTRY_CODE_START = 0;

    private static final int COUNTRY_CODE_END = 8;

    private static final int MANUFACTURE_CODE_START = 12;

    private static final int MANUFACTURE_CODE_END = 54;

    private static final int PRODUCT_CODE_START = 58;

    private static final int PRODUCT_CODE_END = 100;

    /**
     * Bar length in pixels along the cross axis, after the text band has been subtracted when one
     * is used.
     */
    private int mLineLength;

    private float mBarcodeStep;

    /**
     * Encoded modules; null until the first draw after setCode, which triggers a fresh encode.
     */
    private boolean[] mBarcode;

    private Paint mPaint;

    private TextPaint mTextPaint;

    private String mCode;

    private String mCountryCode;

    private String mManufactureCode;

    private String mProductCode;

    private int mColor;

    private int mOrientation;

    private int mTextSize;

    private RectF mCountryCodeFrame;
    private RectF mManufactureCodeFrame;
    private RectF mProductCodeFrame;
    /**
     * Padding computed by calculateStep to centre the bars in leftover space on the main axis;
     * measuring, framing and drawing add it to the view's own padding, and it stays 0 unless a
     * fitted branch of calculateStep sets it.
     */
    private int mExtraRightPadding;
    private int mExtraLeftPadding;
    private int mExtraTopPadding;
    private int mExtraBottomPadding;
    /**
     * Thickness of the text band, equal to mTextSize, or 0 when no text is drawn; the draw methods
     * test it to decide whether separators and digits are painted.
     */
    private int mSeparatorAdditonalLength;

    public BarcodeView(Context context) {
        super(context);
        initView();
    }

    public BarcodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Attributes are read after initView so they override its defaults; a bvTextSize left at 0
     * means no text band, and a non-empty bvCode that isn't 13 digits makes setCode throw from
     * this constructor.
     */
    public BarcodeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();

        final TypedArray a
                = context.obtainStyledAttributes(attrs, R.styleable.BarcodeView);

        String code = a.getString(R.styleable.BarcodeView_bvCode);
        if (!TextUtils.isEmpty(code)) {
            setCode(code);
        }

        mColor = a.getColor(R.styleable.BarcodeView_bvColor, DEFAULT_COLOR);
        mOrientation = a.getInt(R.styleable.BarcodeView_bvOrientation, HORIZONTAL);
        mTextSize = a.getDimensionPixelSize(R.styleable.BarcodeView_bvTextSize, 0);

        a.recycle();
    }

    private void initView() {
        mPaint = new Paint();
        mTextPaint = new TextPaint();
        mColor = DEFAULT_COLOR;
        mOrientation = HORIZONTAL;
    }

    public String getCode() {
        return mCode;
    }

    /**
     * Validation throws IllegalArgumentException before any field changes; on success the three
     * digit groups are stored and mBarcode is cleared so the next onDraw encodes the new code.
     */
    public void setCode(String code) {
        Pattern pattern = Pattern.compile(EAN13_PATTERN);
        Matcher matcher = pattern.matcher(code);

        if (!matcher.matches()) {
            throw new IllegalArgumentException("Code is not valid for EAN13 barcode.");
        }

        mCode = code;
        mBarcode = null;
        mCountryCode = matcher.group(1);
        mManufactureCode = matcher.group(2);
        mProductCode = matcher.group(3);
    }

    public int getTextSize() {
        return mTextSize;
    }

    /**
     * Read during onMeasure; a non-zero size yields a text band only when twice the size fits
     * within the bar line length.
     */
    public void setTextSize(int textSize) {
        mTextSize = textSize;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn while no code has been set.
        if (!TextUtils.isEmpty(mCode)) {
            if (mBarcode == null) {
                mBarcode = new boolean[BARCODE_EAN13_LENGTH];
                encodeEAN13(mCode, mBarcode);
            }
            // Stroke width equals the module step, so adjacent set modules merge into one wider
            // bar.
            mPaint.setStrokeWidth(mBarcodeStep);
            mPaint.setColor(mColor);

            if (mOrientation == HORIZONTAL) {
                drawHorizontal(canvas);
            } else {
                drawVertical(canvas);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int selfWidth = MeasureSpec.getSize(widthMeasureSpec);
        int selfHeight = MeasureSpec.getSize(heightMeasureSpec);

        int line = calculateLine(selfWidth, selfHeight);
        mSeparatorAdditonalLength = 0;
        if (mTextSize == 0) {
            mLineLength = line;
        } else if (mTextSize * 2 > line) {
            Log.w(LOG_TAG, "Text must be at least two times smaller than barcode line");
            mLineLength = line;
        } else {
            mLineLength = line - mTextSize;
            mSeparatorAdditonalLength = mTextSize;
        }

        // The step has to be computed before measureTextFrames, which reads mBarcodeStep and the
        // extra padding that calculateStep writes.
        mBarcodeStep = calculateStep(selfWidth, selfHeight);
        if (mSeparatorAdditonalLength > 0) {
            measureTextFrames();
        }

        int widthSize = selfWidth;
        int heightSize = selfHeight;

        // For WRAP_CONTENT the size is rebuilt from content: the main axis gets step times 113 and
        // the cross axis the bar line plus text band, each plus padding; otherwise the spec size
        // is kept whatever its mode.
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            int paddingLeft = getPaddingLeft() + mExtraLeftPadding;
            int paddingRight = getPaddingRight() + mExtraRightPadding;
            if (mOrientation == HORIZONTAL) {
                widthSize = Math.round(mBarcodeStep * BARCODE_EAN13_LENGTH)
                        + paddingLeft + paddingRight;
            } else {
                widthSize = mLineLength + mSeparatorAdditonalLength
                        + paddingLeft + paddingRight;
            }
        }
        if (lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            int paddingBottom = getPaddingBottom() + mExtraBottomPadding;
            int paddingTop = getPaddingTop() + mExtraTopPadding;
            if (mOrientation == HORIZONTAL) {
                heightSize = mLineLength + mSeparatorAdditonalLength
                        + paddingBottom + paddingTop;
            } else {
                heightSize = Math.round(mBarcodeStep * BARCODE_EAN13_LENGTH)
                        + paddingBottom + paddingTop;
            }
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * Each set module becomes a vertical line starting at the top padding; x advances one step per
     * module whether or not it is set, so bar positions line up with the frames from
     * measureTextFrames.
     */
    private void drawHorizontal(Canvas canvas) {
        int paddingLeft = getPaddingLeft() + mExtraLeftPadding;
        int paddingTop = getPaddingTop() + mExtraTopPadding;

        float startX = paddingLeft;
        float startY = paddingTop;
        float stopY = startY + mLineLength;

        for (boolean drawLine : mBarcode) {
            if (drawLine) {
                canvas.drawLine(startX, startY, startX, stopY, mPaint);
            }
            startX += mBarcodeStep;
        }

        // With a text band, the separator bars continue down through it and the digits are drawn
        // with their baseline on the band's bottom edge.
        if (mSeparatorAdditonalLength > 0) {
            startY = paddingTop + mLineLength;
            stopY = startY + mSeparatorAdditonalLength;

            for (int separator : SEPARATORS) {
                boolean check = mBarcode[separator];

                if (check) {
                    startX = paddingLeft + separator * mBarcodeStep;
                    canvas.drawLine(startX, startY, startX, stopY, mPaint);
                }
            }

            mTextPaint.setAntiAlias(true);
            mTextPaint.setTextSize(mTextSize);
            mTextPaint.setColor(mColor);

            float translateWidth = mTextPaint.measureText(mCountryCode);
            // The single digit is right-aligned in its frame with a 2 px gap towards the bars,
            // while the two groups below are centred in theirs.
            float freeSpaceWidth = (mCountryCodeFrame.width() - translateWidth) - 2;
            canvas.drawText(mCountryCode, mCountryCodeFrame.left + freeSpaceWidth,
                    mCountryCodeFrame.bottom, mTextPaint);

            translateWidth = mTextPaint.measureText(mManufactureCode);
            freeSpaceWidth = (mManufactureCodeFrame.width() - translateWidth) / 2;

            canvas.drawText(mManufactureCode, mManufactureCodeFrame.left + freeSpaceWidth,
                    mManufactureCodeFrame.bottom, mTextPaint);

            translateWidth = mTextPaint.measureText(mProductCode);
            freeSpaceWidth = (mProductCodeFrame.width() - translateWidth) / 2;

            canvas.drawText(mProductCode, mProductCodeFrame.left + freeSpaceWidth,
                    mProductCodeFrame.bottom, mTextPaint);
        }
    }

    /**
     * The text band sits left of the bars, so the bars start after it and each set module becomes
     * a horizontal line, with y advancing one step per module.
     */
    private void drawVertical(Canvas canvas) {
        int paddingLeft = getPaddingLeft() + mExtraLeftPadding;
        int paddingTop = getPaddingTop() + mExtraTopPadding;

        float startX = paddingLeft + mSeparatorAdditonalLength;
        float startY = paddingTop;
        float stopX = startX + mLineLength;

        for (boolean drawLine : mBarcode) {
            if (drawLine) {
                canvas.drawLine(startX, startY, stopX, startY, mPaint);
            }
            startY += mBarcodeStep;
        }

        if (mSeparatorAdditonalLength > 0) {
            startX = paddingLeft;
            stopX = startX + mSeparatorAdditonalLength;

            for (int separator : SEPARATORS) {
                boolean drawLine = mBarcode[separator];
                if (drawLine) {
                    startY = paddingTop + separator * mBarcodeStep;
                    canvas.drawLine(startX, startY, stopX, startY, mPaint);
                }
            }

            mTextPaint.setAntiAlias(true);
            mTextPaint.setTextSize(mTextSize);
            mTextPaint.setColor(mColor);

            canvas.save();
            // After a 90 degree clockwise rotation a point (x, y) lands on screen at (-y, x), so
            // drawing at (frame.top + offset, -frame.left) starts the text at screen y = frame.top
            // + offset, running downward with its baseline on the frame's left edge and glyphs
            // extending rightward into the band.
            canvas.rotate(90);

            float translateWidth = mTextPaint.measureText(mCountryCode);
            float freeSpaceWidth = (mCountryCodeFrame.height() - translateWidth) - 2;
            canvas.drawText(mCountryCode, mCountryCodeFrame.top + freeSpaceWidth,
                    -mCountryCodeFrame.left, mTextPaint);

            translateWidth = mTextPaint.measureText(mManufactureCode);
            freeSpaceWidth = (mManufactureCodeFrame.height() - translateWidth) / 2;

            canvas.drawText(mManufactureCode, mManufactureCodeFrame.top + freeSpaceWidth,
                    -mManufactureCodeFrame.left, mTextPaint);

            translateWidth = mTextPaint.measureText(mProductCode);
            freeSpaceWidth = (mProductCodeFrame.height() - translateWidth) / 2;

            canvas.drawText(mProductCode, mProductCodeFrame.top + freeSpaceWidth,
                    -mProductCodeFrame.left, mTextPaint);
            // Restores the unrotated matrix saved above so later drawing on this canvas isn't
            // rotated.
            canvas.restore();
        }
    }

    /**
     * Bar length comes from the cross axis minus that axis's padding: the height when horizontal,
     * the width when vertical. It falls back to 150 px when that axis is WRAP_CONTENT or the
     * orientation is neither constant.
     */
    private int calculateLine(int selfWidth, int selfHeight) {
        int line;
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (mOrientation == HORIZONTAL && lp.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
            line = selfHeight - getPaddingTop() - getPaddingBottom();
        } else if (mOrientation == VERTICAL && lp.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
            line = selfWidth - getPaddingLeft() - getPaddingRight();
        } else {
            line = DEFAULT_LINE_LENGTH;
        }
        return line;
    }

    /**
     * Example: width 400 with 10 px padding on each side leaves 380 px; 380 / 113 = 3.36, floored
     * to 3.3, so the bars take 372.9 px and the remaining 7 px is split 4 left and 3 right.
     */
    private float calculateStep(int selfWidth, int selfHeight) {
        float barcodeStep;
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (mOrientation == HORIZONTAL && lp.width != ViewGroup.LayoutParams.WRAP_CONTENT) {

            int paddingLeft = getPaddingLeft();
            int paddingRight = getPaddingRight();
            int barcodeWidth = selfWidth - paddingLeft - paddingRight;
            barcodeStep = floor(barcodeWidth / (float) BARCODE_EAN13_LENGTH, 1);
            int freeSpaceWidth = Math.round(barcodeWidth - (barcodeStep * BARCODE_EAN13_LENGTH));

            // A step below 1 px is forced to 1 and no centring padding is stored, so the bars can
            // extend past the available space.
            if (barcodeStep >= 1f && freeSpaceWidth >= 0) {
                mExtraLeftPadding = Math.round(freeSpaceWidth / 2f);
                mExtraRightPadding = freeSpaceWidth - mExtraLeftPadding;
            } else {
                Log.w(LOG_TAG, "Barcode step can't be less than 1. Step value rounded to 1 "
                        + "but view is too small for this content.");
                barcodeStep = 1f;
            }
        } else if (mOrientation == VERTICAL && lp.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
            int paddingBottom = getPaddingBottom();
            int paddingTop = getPaddingTop();

            int barcodeHeight = selfHeight - paddingBottom - paddingTop;
            barcodeStep = floor(barcodeHeight / (float) BARCODE_EAN13_LENGTH, 1);

            int freeSpaceHeight = Math.round(barcodeHeight - (barcodeStep * BARCODE_EAN13_LENGTH));

            if (barcodeStep >= 1f && freeSpaceHeight >= 0) {
                mExtraTopPadding = Math.round(freeSpaceHeight / 2f);
                mExtraBottomPadding = freeSpaceHeight - mExtraTopPadding;
            } else {
                Log.w(LOG_TAG, "Barcode step can't be less than 1. Step value rounded to 1 "
                        + "but view is too small for this content.");
                barcodeStep = 1f;
            }
        } else {
            // A WRAP_CONTENT main axis, or an orientation that is neither constant, uses the
            // default step.
            barcodeStep = DEFAULT_STEP;
        }
        return barcodeStep;
    }

    /**
     * Builds the three text rectangles from module indexes times the step, placed in the band
     * below the bars when horizontal or left of them when vertical; both draw methods position the
     * digits from these frames.
     */
    private void measureTextFrames() {
        int paddingLeft = getPaddingLeft() + mExtraLeftPadding;
        int paddingTop = getPaddingTop() + mExtraTopPadding;
        if (mOrientation == HORIZONTAL) {
            float left = paddingLeft + (mBarcodeStep * COUNTRY_CODE_START);
            float right = paddingLeft + (mBarcodeStep * COUNTRY_CODE_END);
            float top = paddingTop + mLineLength;
            float bottom = top + mSeparatorAdditonalLength;

            mCountryCodeFrame = new RectF(left, top, right, bottom);

            left = paddingLeft + (mBarcodeStep * MANUFACTURE_CODE_START);
            right = paddingLeft + (mBarcodeStep * MANUFACTURE_CODE_END);

            mManufactureCodeFrame = new RectF(left, top, right, bottom);

            left = paddingLeft + (mBarcodeStep * PRODUCT_CODE_START);
            right = paddingLeft + (mBarcodeStep * PRODUCT_CODE_END);

            mProductCodeFrame = new RectF(left, top, right, bottom);
        } else {
            float left = paddingLeft;
            float right = left + mSeparatorAdditonalLength;
            float top = paddingTop + (mBarcodeStep * COUNTRY_CODE_START);
            float bottom = paddingTop + (mBarcodeStep * COUNTRY_CODE_END);

            mCountryCodeFrame = new RectF(left, top, right, bottom);

            top = paddingTop + (mBarcodeStep * MANUFACTURE_CODE_START);
            bottom = paddingTop + (mBarcodeStep * MANUFACTURE_CODE_END);

            mManufactureCodeFrame = new RectF(left, top, right, bottom);

            top = paddingTop + (mBarcodeStep * PRODUCT_CODE_START);
            bottom = paddingTop + (mBarcodeStep * PRODUCT_CODE_END);

            mProductCodeFrame = new RectF(left, top, right, bottom);
        }
    }

    /**
     * Rounds towards negative infinity at the given number of decimals, e.g. 3.3628 with precision
     * 1 gives 3.3; new BigDecimal(float) takes the float's exact binary value, so flooring happens
     * on that value.
     */
    private float floor(float number, int precision) {
        BigDecimal value = new BigDecimal(number);
        value = value.setScale(precision, RoundingMode.FLOOR);
        return value.floatValue();
    }

    /**
     * Implemented in the native library loaded by the static block; onDraw passes it a fresh
     * 113-entry array to fill.
     */
    private native void encodeEAN13(String code, boolean[] barcode);
}
