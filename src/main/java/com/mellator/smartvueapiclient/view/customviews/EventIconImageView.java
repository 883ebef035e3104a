/*
 * Clips the image view's drawing to a rounded rectangle the size of the view before the normal
 * image drawing runs.
 */
package com.mellator.smartvueapiclient.view.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class EventIconImageView extends androidx.appcompat.widget.AppCompatImageView {

    private float radius = 20.0f;
    private Path path;
    private RectF rect;

    public EventIconImageView(Context context) {
        super(context);

        init();
    }

    public EventIconImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public EventIconImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Built from the current width and height on each draw, so the clip follows size changes.
        rect = new RectF(0, 0, this.getWidth(), this.getHeight());
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // The clip must be set before super.onDraw so the image content is cut to the rounded
        // shape.
        canvas.clipPath(path);
        super.onDraw(canvas);
    }

}
