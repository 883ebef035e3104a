/*
 * Base class for the archive popups, a RelativeLayout whose subclasses inflate a layout holding
 * viewMain and viewBox and then call setupView. setupView tints viewBox with
 * SMVMellatorHelper.primaryColor when one is set. It also makes a tap on viewMain close the popup,
 * and fades and scales viewBox in. exitAnimation fades and shrinks viewBox over 150 ms, then
 * detaches this view from layoutParent, so layoutParent must be set before that animation ends.
 */
package com.mellator.smartvueapiclient.view.archiveviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.mellator.smartvueapiclient.R;
import com.mellator.smartvueapiclient.model.Helpers.SMVMellatorHelper;

public class BaseArchiveView extends RelativeLayout {

    /**
     * viewMain and viewBox are looked up in setupView, so both stay null until a subclass has
     * inflated its layout and called it.
     */
    public RelativeLayout viewMain;
    public RelativeLayout viewBox;
    /**
     * The container this view is removed from when the exit animation finishes; nothing in this
     * class assigns it.
     */
    public RelativeLayout layoutParent;

    public BaseArchiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The two lookups must come first, because setColors, the click listener and the intro
     * animation all use them.
     */
    public void setupView(){
        viewMain = (RelativeLayout) findViewById(R.id.viewMain);
        viewBox = (RelativeLayout) findViewById(R.id.viewBox);

        setColors();
        setUpClickListener();
        introAnimation();
    }

    void setColors(){
        // The null check leaves the layout's own background in place when no primary colour is
        // set.
        if(SMVMellatorHelper.primaryColor != null){
            viewBox.setBackgroundColor(SMVMellatorHelper.primaryColor);
        }
    }

    public void setUpClickListener(){
        // Any tap on viewMain that no child consumes closes the popup through the same exit path
        // the subclasses use.
        viewMain.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exitAnimation();
            }
        });
    }

    void introAnimation(){
        // The view's own properties hold the final state and the tween supplies the start state.
        // Tween animations only change drawing, so the end listeners write the final values back.
        viewBox.setAlpha(1);

        viewBox.setScaleX(1f);
        viewBox.setScaleY(1f);

        // Set AnimationSet Properties
        final AnimationSet animationSet = new AnimationSet(true);
        animationSet.setFillEnabled(true);
        animationSet.setInterpolator(new AccelerateInterpolator());

        // Add Alpha Animation
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setInterpolator(new AccelerateInterpolator());
        alphaAnimation.setDuration(150);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                viewBox.setAlpha(1);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Add Scale Animation
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.9f, 1f, 0.9f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setInterpolator(new AccelerateInterpolator());
        scaleAnimation.setDuration(150);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                viewBox.setScaleX(1f);
                viewBox.setScaleY(1f);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);

        viewBox.startAnimation(animationSet);
    }

    /**
     * The mirror of introAnimation: alpha goes from 1 to 0 and scale from 1 to 0.9, each over 150
     * ms.
     */
    public void exitAnimation(){

        // Set AnimationSet Properties
        final AnimationSet animationSet = new AnimationSet(true);
        animationSet.setFillEnabled(true);
        animationSet.setInterpolator(new AccelerateInterpolator());

        // Add Alpha Animation
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setInterpolator(new AccelerateInterpolator());
        alphaAnimation.setDuration(150);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Writes the faded end state back, because the tween changed only the drawing,
                // then detaches the popup. Only this listener removes the view, so removal happens
                // once per exit.
                viewBox.setAlpha(0);
                removeTheView();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Add Scale Animation
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0.9f, 1f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setInterpolator(new AccelerateInterpolator());
        scaleAnimation.setDuration(150);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                viewBox.setScaleX(0.9f);
                viewBox.setScaleY(0.9f);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);

        viewBox.startAnimation(animationSet);
    }

    /**
     * Removes this whole popup, not just viewBox, from layoutParent. A null layoutParent throws
     * NullPointerException here.
     */
    void removeTheView(){
        RelativeLayout parent = layoutParent;
        parent.removeView(this);
    }
}
