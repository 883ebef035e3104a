package com.quasalor.techtronic.util;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

/**
 * Button that shrinks its text in 2 px steps until it fits the available height, never going below
 * mMinTextSize.
 */
public class GDOButton extends Button {

    public static final float MIN_TEXT_SIZE = 14;

    //Attributes
    private boolean mNeedsResize = false;
    private float mTextSize;
    private float mMaxTextSize = 0;
    private float mMinTextSize = MIN_TEXT_SIZE;
    private float mSpacingMult = 1.0f;

    private float mSpacingAdd = 0.0f;

    public GDOButton(final Context context) {
        super(context);
        mTextSize = getTextSize();
    }

    public GDOButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mTextSize = getTextSize();
    }

    public GDOButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before,
                                 final int after) {
        // This only restores the recorded size and sets the flag; the actual fitting happens in
        // the next onLayout.
        mNeedsResize = true;
        // Reset the text size before the next resize
        resetTextSize();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        // Only a real dimension change forces a resize, and the work itself waits for onLayout.
        if (w != oldw || h != oldh) {
            mNeedsResize = true;
        }
    }

    /**
     * Set the text size of the text
     *
     * @see android.widget.TextView#setTextSize(float)
     */
    @Override
    public void setTextSize(final float size) {
        super.setTextSize(size);
        // getTextSize returns pixels, so mTextSize is always in px whatever unit the caller used.
        mTextSize = getTextSize();
    }

    /**
     * Set the text size of the text
     *
     * @see android.widget.TextView#setTextSize(int, float)
     */
    @Override
    public void setTextSize(final int unit, final float size) {
        super.setTextSize(unit, size);
        mTextSize = getTextSize();
    }

    /**
     * @see android.widget.TextView#setLineSpacing(float, float)
     */
    @Override
    public void setLineSpacing(final float add, final float mult) {
        super.setLineSpacing(add, mult);
        mSpacingMult = mult;
        mSpacingAdd = add;
    }

    /**
     * @param maxTextSize
     *            the maxTextSize to set
     */
    public void setMaxTextSize(final float maxTextSize) {
        mMaxTextSize = maxTextSize;
        requestLayout();
        invalidate();
    }

    /**
     * @return the maxTextSize
     */
    public float getMaxTextSize() {
        return mMaxTextSize;
    }

    /**
     * Set the lower text size limit and invalidate the view
     */
    public void setMinTextSize(final float minTextSize) {
        mMinTextSize = minTextSize;
        requestLayout();
        invalidate();
    }

    /**
     * Return lower text size limit
     */
    public float getMinTextSize() {
        return mMinTextSize;
    }

    /**
     * Set the text size back to the size last set through setTextSize
     *
     */
    public void resetTextSize() {
        if (mTextSize > 0) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            // The restored size also becomes the ceiling for the next resize.
            mMaxTextSize = mTextSize;
        }
    }

    /**
     * Resize the text size with default width and height
     */
    public void resizeText() {
        final int heightLimit = getHeight() - getPaddingBottom() - getPaddingTop();
        final int widthLimit = getWidth() - getPaddingLeft() - getPaddingRight();
        resizeText(widthLimit, heightLimit);
    }

    /**
     * Resize the text size with specified width and height
     */
    public void resizeText(final int width, final int height) {
        CharSequence text = getText();
        // Do not resize if the view does not have dimensions or there is no
        // text
        if (text == null || text.length() == 0 || height <= 0 || width <= 0 || mTextSize == 0) {
            return;
        }

        // Get the text view's paint object
        final TextPaint textPaint = getPaint();

        // Store the current text size
        float targetTextSize = mTextSize;

        if (getTransformationMethod() != null) {
            // Measure the text as it is displayed, e.g. in all caps
            text = getTransformationMethod().getTransformation(text, this);
        }

        // A max of 0 or less means there is no ceiling.
        if (mMaxTextSize > 0) {
            targetTextSize = Math.min(mTextSize, mMaxTextSize);
        }
        int textHeight = getTextHeight(text, textPaint, width, targetTextSize);
        // Until we either fit within our text view or we had reached our min
        // text size, incrementally try smaller sizes
        while (textHeight > height && targetTextSize > mMinTextSize) {
            targetTextSize = Math.max(targetTextSize - 2, mMinTextSize);
            textHeight = getTextHeight(text, textPaint, width, targetTextSize);
        }
        // Force default line spacing, which also invalidates the layout
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
        // Reapplies the stored spacing so the rendered layout matches what getTextHeight measured.
        setLineSpacing(mSpacingAdd, mSpacingMult);
        // Reset force resize flag
        mNeedsResize = false;
    }

    // Measure the text height using a StaticLayout
    private int getTextHeight(final CharSequence source, final TextPaint paint, final int width,
                              final float textSize) {
        // Update the text paint object
        final TextPaint textPaint = new TextPaint(paint);
        // Measuring on a copy leaves the view's own paint at its current size during the trial
        // runs.
        textPaint.setTextSize(textSize);
        final StaticLayout staticLayout = new StaticLayout(source, textPaint, width,
                Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, true);
        return staticLayout.getHeight();
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right,
                            final int bottom) {
        if (changed || mNeedsResize) {
            // Compound padding includes space for drawables, unlike the plain padding used by
            // resizeText().
            final int widthLimit = (right - left) - getCompoundPaddingLeft()
                    - getCompoundPaddingRight();
            final int heightLimit = (bottom - top) - getCompoundPaddingBottom()
                    - getCompoundPaddingTop();
            resizeText(widthLimit, heightLimit);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

}
