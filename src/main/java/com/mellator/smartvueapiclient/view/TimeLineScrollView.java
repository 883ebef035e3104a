/*
 * Horizontal scroll view that reports when a user-driven scroll begins and when it ends, including
 * any fling that follows the finger. A touch move raises one begin callback per gesture, guarded
 * by scrollStarted. The end is reported in one of two ways. The touch handler reports it when the
 * finger lifts. Otherwise a runnable reports it, because onScrollChanged reposts that runnable 200
 * ms after each horizontal change, so it runs only once the position has stayed still for that
 * long. mIsTouching and mIsScrolling are shared by the touch handler and that runnable to decide
 * which of them reports the end.
 */
package com.mellator.smartvueapiclient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class TimeLineScrollView  extends HorizontalScrollView {
    /**
     * Both flags are read and written only from touch events, scroll callbacks and posted
     * runnables, all of which run on the UI thread.
     */
    private boolean                        mIsScrolling, mIsTouching;
    private OnScrollListener               mOnScrollListener;
    private Runnable                       mScrollingRunnable;
    /**
     * Public so outside code can see whether a begin has been reported without a matching end. It
     * is cleared each time onEndScroll is called.
     */
    public Boolean scrollStarted = false;

    public TimeLineScrollView( Context context ) {
        this( context, null, 0 );
    }

    public TimeLineScrollView( Context context, AttributeSet attrs ) {
        this( context, attrs, 0 );
    }

    public TimeLineScrollView( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );
    }

    @Override
    public boolean onTouchEvent( MotionEvent ev ) {
        int action = ev.getAction();
        if ( action == MotionEvent.ACTION_MOVE ) {
            mIsTouching = true;
            mIsScrolling = true;
            // Move events arrive many times per drag, and this flag lets onBeginScroll fire only
            // once until an end is reported.
            if(!scrollStarted) {
                scrollStarted = true;
                if ( mOnScrollListener != null )
                    mOnScrollListener.onBeginScroll(this);
            }
        } else if ( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ) {
            // This fires after a drag when the delayed check has already cleared mIsScrolling
            // while the finger was still down, or when no delayed check is pending. Otherwise the
            // delayed runnable reports the end.
            if ( mIsTouching && ( !mIsScrolling || mScrollingRunnable == null ) && mOnScrollListener != null ) {
                scrollStarted = false;
                mIsScrolling = false;
                mOnScrollListener.onEndScroll( this );
            }
            mIsTouching = false;
        }
        // The event is always passed on so the base class still performs the actual scrolling and
        // fling.
        return super.onTouchEvent( ev );
    }

    @Override
    protected void onScrollChanged( int l, int t, int oldl, int oldt ) {
        super.onScrollChanged( l, t, oldl, oldt );
        // Only horizontal movement restarts the timer, so a change that is only vertical is
        // ignored.
        if ( Math.abs(oldl - l) > 0 ) {
            if ( mScrollingRunnable != null ) {
                removeCallbacks( mScrollingRunnable );
            }
            // Example: a fling that moves the position every frame keeps cancelling and reposting
            // this runnable. 200 ms after the last change it runs, and if the finger is up it
            // reports the end.
            postDelayed( mScrollingRunnable = new Runnable() {
                public void run() {
                    if ( mIsScrolling && !mIsTouching && mOnScrollListener != null ) {
                        scrollStarted = false;
                        mOnScrollListener.onEndScroll( TimeLineScrollView.this );
                    }
                    // Cleared even while the finger is still down. The touch handler relies on
                    // this to report the end itself when the finger lifts.
                    mIsScrolling = false;
                    mScrollingRunnable = null;
                }
            }, 200 );
        }
    }

    public OnScrollListener getOnScrollListener() {
        return mOnScrollListener;
    }

    public void setOnScrollListener( OnScrollListener onScrollListener ) {
        mOnScrollListener = onScrollListener;
    }

    public interface OnScrollListener {
        void onBeginScroll( TimeLineScrollView v );
        void onEndScroll( TimeLineScrollView v );
    }
}
