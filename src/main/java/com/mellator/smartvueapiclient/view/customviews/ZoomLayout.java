/*
 * Frame layout that lets the user pinch-zoom, drag and double-tap its children by setting scale
 * and translation on each child. One touch listener feeds every event to a gesture detector and a
 * scale detector, then uses a mode (none, drag, zoom) to decide how the translation changes. The
 * scale stays between 1 and 4, and the translation is clamped to limits worked out from the first
 * child's size. A confirmed single tap is passed to parentActivity, so that field must be set
 * before the user taps.
 */
package com.mellator.smartvueapiclient.view.customviews;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.mellator.smartvueapiclient.controller.DetailCameraActivity;

public class ZoomLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {
    private static final String TAG = "ZoomLayout";
    /**
     * Must be a DetailCameraActivity and set before a single tap is confirmed, because the tap
     * handler casts it and calls singleTapped.
     */
    public Activity parentActivity;
    /**
     * True between onScaleBegin and onScaleEnd; it blocks one-finger dragging while a pinch is in
     * progress.
     */
    Boolean isScaling = false;

    private enum Mode {
        NONE,
        DRAG,
        ZOOM
    }

    private Mode mode = Mode.NONE;
    private float scale = 1.0f;
    /**
     * Last accepted scale factor, or 0 after a factor with the other sign was skipped; onScale
     * applies a factor only when this is 0 or the signs match.
     */
    private float lastScaleFactor = 0f;

    // Where the finger first  touches the screen
    private float startX = 0f;
    private float startY = 0f;

    // How much to translate the canvas
    private float dx = 0f;
    private float dy = 0f;
    /**
     * Translation kept from the end of the last gesture, so the next drag continues from it
     * instead of jumping back.
     */
    private float prevDx = 0f;
    private float prevDy = 0f;

    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 4f;

    public ZoomLayout(Context context) {
        super(context);
        init(context);
    }

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {

        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(context, this);
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Both detectors see every event before the mode logic runs, so taps and pinches
                // are handled alongside dragging.
                gestureDetector.onTouchEvent(event);
                scaleDetector.onTouchEvent(event);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        if (scale >= MIN_ZOOM) {
                            mode = Mode.DRAG;
                            // Offsetting the start by the saved translation lets dx continue from
                            // it; prevDx 50 with a touch at x 200 gives startX 150, and moving to
                            // 230 gives dx 80.
                            startX = event.getX() - prevDx;
                            startY = event.getY() - prevDy;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (event.getPointerCount() == 1 && mode == Mode.DRAG && !isScaling) {
                            dx = event.getX() - startX;
                            dy = event.getY() - startY;

                        } else if (event.getPointerCount() == 2 && mode == Mode.ZOOM) {
                            // if multi touch, reset drag to previous location
                            dx = prevDx;
                            dy = prevDy;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        mode = Mode.NONE;
                        // The translation is saved only when the last finger lifts, for use by the
                        // next gesture.
                        prevDx = dx;
                        prevDy = dy;
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        // A second finger switches to zoom mode; the mode goes back to NONE only
                        // on ACTION_UP.
                        mode = Mode.ZOOM;
                        break;
                }
                if (mode == Mode.DRAG && scale >= MIN_ZOOM || mode == Mode.ZOOM) {
                    // Keeps parent views from intercepting the gesture while dragging or zooming.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    if (mode == Mode.DRAG) {
                        // The limit works out to width times (scale - 1) / 2; a width of 400 at
                        // scale 2 allows a shift of up to 200 either way.
                        float maxDx = (child().getWidth() - (child().getWidth() / scale)) / 2 * scale;
                        float maxDy = (child().getHeight() - (child().getHeight() / scale)) / 2 * scale;
                        dx = Math.min(Math.max(dx, -maxDx), maxDx);
                        dy = Math.min(Math.max(dy, -maxDy), maxDy);

                    }
                    applyScaleAndTranslation();
                }
                return true;
            }


        });
    }

    public boolean onScaleBegin(ScaleGestureDetector detector) {
        isScaling = true;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();

        if (lastScaleFactor == 0 || (Math.signum(scaleFactor) == Math.signum(lastScaleFactor))) {
            scale *= scaleFactor;
            // Repeated pinches cannot leave the range; scale 3.5 times a factor of 1.5 gives 5.25,
            // which is stored as 4.
            scale = Math.max(MIN_ZOOM, Math.min(scale, MAX_ZOOM));
            lastScaleFactor = scaleFactor;
        } else {
            lastScaleFactor = 0;
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        isScaling = false;
    }

    private void applyScaleAndTranslation() {
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);

            // Clamped again here because zooming out lowers the limit. It uses the first child's
            // size for every child.
            float maxDx = (child().getWidth() - (child().getWidth() / scale)) / 2 * scale;
            float maxDy = (child().getHeight() - (child().getHeight() / scale)) / 2 * scale;
            dx = Math.min(Math.max(dx, -maxDx), maxDx);
            dy = Math.min(Math.max(dy, -maxDy), maxDy);

            child.setScaleX(scale);
            child.setScaleY(scale);
            child.setTranslationX(dx);
            child.setTranslationY(dy);
            // At scale 1 the limits above are already 0; the saved offsets are cleared too, so the
            // next drag starts from the centre.
            if (scale == 1) {
                child.setTranslationX(0);
                child.setTranslationY(0);
                prevDx = 0;
                prevDy = 0;
            }

            child.invalidate();
        }
    }

    /**
     * All sizing uses the first child, so the clamping assumes a single child or children of equal
     * size.
     */
    private View child() {
        return getChildAt(0);
    }

    /**
     * A field initializer runs before the constructor body, so this detector already exists when
     * the touch listener set up in init first uses it.
     */
    private GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        @Override

        public boolean onDoubleTap(MotionEvent e) {

            // Toggles between 1 and 3 and recentres; any other scale, such as 2.5 from a pinch,
            // goes back to 1.
            if (scale == 1.0f)
                scale = 3.0f;
            else scale = 1.0f;
            dx = 0;
            dy = 0;
            prevDx = dx;
            prevDy = dy;

            applyScaleAndTranslation();
            return super.onDoubleTap(e);
        }

        // Fires only once the detector has ruled out a double tap; the tap is then passed to the
        // parent activity.
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            ((DetailCameraActivity) parentActivity).singleTapped(null);
            return super.onSingleTapConfirmed(e);
        }
    });
}
