/*
 * Builds and immediately shows a progress HUD whose content is an animated loader drawable inside
 * a small frame. It returns the already visible KProgressHUD so the caller can dismiss it later.
 */
package com.mellator.smartvueapiclient.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.mellator.smartvueapiclient.R;

import pl.droidsonroids.gif.GifImageView;

public class SMVHUD {
    public static KProgressHUD getSMVHUD(Activity parentActivity) {
        // Setup Frame Layout as KProgressHUD parent
        FrameLayout parentFrame = new FrameLayout( parentActivity.getApplicationContext() );
        // LayoutParams sizes are raw pixels, not dp, so the frame's size on screen changes with
        // screen density.
        int parentWidth         = 120;
        int parentHeight        = 81;
        parentFrame.setForegroundGravity( Gravity.CENTER );
        parentFrame.setLayoutParams( new ViewGroup.LayoutParams( parentWidth, parentHeight ) );

        // Setup GifImageView
        GifImageView loadingGif = new GifImageView( parentActivity );
        loadingGif.setBackgroundResource( R.drawable.smartvueloader );
        // At 240x162 the view is exactly twice the 120x81 frame, and setScaleX/Y below double its
        // drawing again around its centre.
        loadingGif.setLayoutParams( new ViewGroup.LayoutParams( 240, 162 ) );
        loadingGif.setScaleType( ImageView.ScaleType.CENTER_CROP );
        loadingGif.setScaleX( 2 );
        loadingGif.setScaleY( 2 );
        loadingGif.setAdjustViewBounds( true );
        parentFrame.addView( loadingGif );

        // A window alpha of 150 out of 255 gives a translucent white box. show() is called here,
        // so the HUD is already on screen when this returns.
        return KProgressHUD.create( parentActivity )
                           .setCustomView( parentFrame )
                           .setWindowColor( Color.argb( 150, 255, 255, 255 ) )
            .setSize(200, 200)
            .setDimAmount(0.25f)
                           .show();
    }
}
