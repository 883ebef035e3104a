// Stand-in for KProgressHUD (com.kaopiz:kprogresshud), which no registry serves: a plain
// progress dialog that shows the given view (or a spinner) on a tinted, dimmed window.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Builds its rounded, tinted frame only on the first show(), from the size, colour, dim and view
 * set before it, so setters called after that first show no longer change the dialog; a given view
 * is taken from any former parent and centred. show() and dismiss() act only when the dialog's
 * showing state calls for it.
 */
public class KProgressHUD {
    private final Dialog dialog;
    private View customView;
    private int windowColor = Color.argb(180, 0, 0, 0);
    private int width;
    private int height;
    private float dimAmount;
    private boolean built;

    private KProgressHUD(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setCustomView(View view) {
        customView = view;
        return this;
    }

    public KProgressHUD setWindowColor(int color) {
        windowColor = color;
        return this;
    }

    /** Width and height in dp. */
    public KProgressHUD setSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public KProgressHUD setDimAmount(float dimAmount) {
        this.dimAmount = dimAmount;
        return this;
    }

    public KProgressHUD show() {
        if (!built) {
            Context context = dialog.getContext();
            FrameLayout frame = new FrameLayout(context);
            GradientDrawable background = new GradientDrawable();
            background.setColor(windowColor);
            background.setCornerRadius(dp(context, 10));
            frame.setBackground(background);
            frame.setMinimumWidth(dp(context, width));
            frame.setMinimumHeight(dp(context, height));
            View content = customView != null ? customView : new ProgressBar(context);
            if (content.getParent() != null) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            // The view keeps the size it was given, centred in the window.
            FrameLayout.LayoutParams params = content.getLayoutParams() != null
                    ? new FrameLayout.LayoutParams(content.getLayoutParams())
                    : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            frame.addView(content, params);
            dialog.setContentView(frame);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setDimAmount(dimAmount);
            }
            built = true;
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
        return this;
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}
