/*
 * A two-segment image toggle: a horizontal LinearLayout holding two equal-width ImageButtons, the
 * left one for the false state and the right one for true. The shared isSelected flag decides
 * which button shows its 'on' drawable and selected background. Each click handler, and
 * setSelected, swaps both buttons' images and backgrounds together and then notifies the optional
 * listener. When the view is inflated from XML, initAttrs has to run before the buttons are added,
 * so that the starting state and drawables are in place when addLeftView and addRightView choose
 * the initial images.
 */
package com.quasalor.techtronic.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quasalor.techtronic.R;

/**
 *
 * A Segmented Toggle Switch that has the following features:
 * <ul>
 *     <li>Values for 'off' and 'on' states</li>
 *     <li>Supports <code>OnCheckedChangeListener</code>(s) for receiving notification of changes in value</li>
 *     <li>Fixed size of half view width for each state value</li>
 * </ul>
 *
 */
public class SegmentedToggleSwitch extends LinearLayout {

    /**
     * False means the left segment is chosen and true means the right one; this is the value
     * passed to the listener.
     */
    private boolean isSelected;

    /**
     * Both are created in the constructors before addLeftView and addRightView configure them, and
     * each click handler changes both buttons, so neither can be added alone.
     */
    private ImageButton leftButton, rightButton;

    private Drawable leftOnImage, leftOffImage, rightOnImage, rightOffImage;

    /**
     * Optional. Every notification passes null as the CompoundButton argument, so a listener can
     * rely only on the boolean.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    /**
     * Without attributes, isSelected stays false and all four drawables stay null, so the left
     * button starts with the selected background and no image.
     */
    public SegmentedToggleSwitch(Context context) {
        super(context);
        setBackgroundResource(R.drawable.segmented_toggle_layout);
        leftButton = new ImageButton(context);
        rightButton = new ImageButton(context);
        addLeftView();
        addRightView();
        bringToFront();
    }

    public SegmentedToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.segmented_toggle_layout);
        // This must come before the add calls, because they read isSelected and the drawables to
        // choose each button's starting image and background.
        initAttrs(attrs);
        leftButton = new ImageButton(context);
        rightButton = new ImageButton(context);
        addLeftView();
        addRightView();
        bringToFront();
    }

    private void addLeftView() {
        // Both buttons get zero width and weight 1.0, which splits the width evenly and gives each
        // segment half the view.
        LayoutParams layoutParams = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        leftButton.setLayoutParams(layoutParams);
        if (isSelected) {
            leftButton.setImageDrawable(leftOffImage);
            leftButton.setBackgroundResource(R.drawable.segmented_left_unselected);
        } else {
            leftButton.setImageDrawable(leftOnImage);
            leftButton.setBackgroundResource(R.drawable.segmented_left_selected);
        }
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the left segment acts only while the right one is chosen, so repeated
                // clicks neither redraw nor notify.
                if (isSelected) {
                    isSelected = false;
                    leftButton.setImageDrawable(leftOnImage);
                    leftButton.setBackgroundResource(R.drawable.segmented_left_selected);
                    rightButton.setImageDrawable(rightOffImage);
                    rightButton.setBackgroundResource(R.drawable.segmented_right_unselected);
                    if (onCheckedChangeListener != null) {
                        onCheckedChangeListener.onCheckedChanged(null, isSelected);
                    }
                }
            }
        });
        leftButton.setScaleType(ImageView.ScaleType.CENTER);
        leftButton.setAdjustViewBounds(true);
        // The left button is added before the right one, so it is the first child and sits on the
        // left.
        addView(leftButton);
    }

    private void addRightView() {
        LayoutParams layoutParams = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        rightButton.setLayoutParams(layoutParams);
        if (isSelected) {
            rightButton.setImageDrawable(rightOnImage);
            rightButton
                    .setBackgroundResource(R.drawable.segmented_right_selected);
        } else {
            rightButton.setImageDrawable(rightOffImage);
            rightButton
                    .setBackgroundResource(R.drawable.segmented_right_unselected);
        }
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This mirrors the left handler: it acts only while the left segment is chosen,
                // then sets the state to true and notifies.
                if (!isSelected) {
                    isSelected = true;
                    rightButton.setImageDrawable(rightOnImage);
                    rightButton.setBackgroundResource(R.drawable.segmented_right_selected);
                    leftButton.setImageDrawable(leftOffImage);
                    leftButton.setBackgroundResource(R.drawable.segmented_left_unselected);
                    if (onCheckedChangeListener != null) {
                        onCheckedChangeListener.onCheckedChanged(null, isSelected);
                    }
                }
            }
        });
        rightButton.setScaleType(ImageView.ScaleType.CENTER);
        rightButton.setAdjustViewBounds(true);
        addView(rightButton);
    }

    /**
     * Set the <code>OnCheckedChangeListener</code> to receive notification of changes in the <code>SegmentedToggleSwitch</code> selected state.
     * @param onCheckedChangeListener
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    /**
     * Change the selected state of the <code>SegmentedToggleSwitch</code>.
     * @param isSelected
     */
    @Override
    public void setSelected(boolean isSelected) {
        // Unlike the click handlers, this repaints and notifies the listener even when the new
        // value equals the current one.
        if (isSelected) {
            this.isSelected = true;
            rightButton.setImageDrawable(rightOnImage);
            rightButton.setBackgroundResource(R.drawable.segmented_right_selected);
            leftButton.setImageDrawable(leftOffImage);
            leftButton.setBackgroundResource(R.drawable.segmented_left_unselected);
            if (onCheckedChangeListener != null) {
                onCheckedChangeListener.onCheckedChanged(null, this.isSelected);
            }
        } else {
            this.isSelected = false;
            leftButton.setImageDrawable(leftOnImage);
            leftButton.setBackgroundResource(R.drawable.segmented_left_selected);
            rightButton.setImageDrawable(rightOffImage);
            rightButton.setBackgroundResource(R.drawable.segmented_right_unselected);
            if (onCheckedChangeListener != null) {
                onCheckedChangeListener.onCheckedChanged(null, this.isSelected);
            }
        }
    }

    /**
     * Queries the <code>SegmentedToggleSwitch</code> to determine what the selected state is.
     */
    @Override
    public boolean isSelected() {
        return isSelected;
    }

    private void initAttrs(AttributeSet attrs) {
        // Reading through the theme lets values come from the XML tag or from a style, and the
        // finally block recycles the TypedArray even if a read fails.
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs,
                R.styleable.SegmentedToggleSwitch, 0, 0);
        try {
            // indices into R.styleable.SegmentedToggleSwitch
            isSelected = a.getBoolean(2, false);
            leftOffImage = a.getDrawable(3);
            leftOnImage = a.getDrawable(4);
            rightOffImage = a.getDrawable(5);
            rightOnImage = a.getDrawable(6);
        } finally {
            a.recycle();
        }
    }

}
