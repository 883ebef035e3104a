/*
 * Base activity that puts a shared custom title bar above a layout chosen by the subclass, with
 * helpers for the title text and for the back, navigation drawer, right-hand and header image
 * views. A subclass assigns layoutId before this onCreate runs. The helpers that use the cached
 * title text and back image fields need onCreate to have run first.
 */
package com.quasalor.techtronic.util;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quasalor.techtronic.R;

public class GDOActivity extends FragmentActivity {

    // Navigation Constants
    protected final int NAV_SETTINGS = 0;
    /**
     * Together with NAV_SETTINGS, these number the navigation entries 0 through 9 for subclasses
     * to compare against the chosen item.
     */
    protected final int NAV_ADD_OPENER = 1;
    protected final int NAV_ACTIVITY_LOG = 2;
    protected final int NAV_MODULE_MAP = 3;
    protected final int NAV_INSTALLATION_GUIDE = 4;
    protected final int NAV_TROUBLESHOOTING = 5;
    protected final int NAV_FAQ = 6;
    protected final int NAV_SUPPORT = 7;
    protected final int NAV_ABOUT = 8;
    protected final int NAV_SIGN_OUT = 9;

    // Layout binding ID
    protected int layoutId;

    protected ImageView backImage;

    protected TextView titleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The custom title feature has to be requested before setContentView, because the
        // framework throws once content has been added.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(layoutId);

        //add the layout to the custom title bar
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

        // Both lookups search the title bar layout installed just above, and both fields stay null
        // until this point.
        titleTextView = (TextView) this.findViewById(R.id.titlebar_header_text);
        backImage = (ImageView)this.findViewById(R.id.titlebar_back_image);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The method is public and takes one View, so an XML onClick attribute can bind to it.
     */
    public void backButtonPressed(View v) {
        onBackPressed();
    }

    /**
     * String arguments resolve to this overload rather than Activity's setTitle(CharSequence), so
     * the text goes to the custom bar.
     */
    public void setTitle(String value) {
        titleTextView.setText(value);
    }

    /**
     * Exactly one of the header text and the header image is shown, and GONE also frees the hidden
     * view's space.
     */
    public void setImageHeaderVisible(boolean isVisible) {
        if (isVisible) {
            this.findViewById(R.id.titlebar_header_text).setVisibility(View.GONE);
            this.findViewById(R.id.titlebar_header_image).setVisibility(View.VISIBLE);

        } else {
            this.findViewById(R.id.titlebar_header_text).setVisibility(View.VISIBLE);
            this.findViewById(R.id.titlebar_header_image).setVisibility(View.GONE);
        }
    }

    protected void hideBackButton() {
        backImage.setVisibility(View.GONE);
    }

    protected void showBackButton() {
        backImage.setVisibility(View.VISIBLE);
    }

    protected void setTitleHeader(String title) {
        titleTextView.setText(title);
    }

    protected void enableNavigationDrawer(View.OnClickListener navigationItemClickListener) {
        backImage.setVisibility(View.GONE);
        this.findViewById(R.id.titlebar_navigation_drawer_image).setVisibility(View.VISIBLE);
        this.findViewById(R.id.titlebar_navigation_drawer_image).setOnClickListener(navigationItemClickListener);
    }

    /**
     * This also hides the right-hand button, so it needs a new enableRightButton call to reappear.
     */
    protected void disableNavigationDrawer() {
        backImage.setVisibility(View.VISIBLE);
        this.findViewById(R.id.titlebar_right_image).setVisibility(View.GONE);
        this.findViewById(R.id.titlebar_navigation_drawer_image).setVisibility(View.GONE);
    }

    /**
     * When disabled, the earlier listener and background stay attached but the view is hidden.
     */
    protected void enableRightButton(boolean enable, int resourceId, View.OnClickListener onClickListener) {
        if (enable) {
            this.findViewById(R.id.titlebar_right_image).setVisibility(View.VISIBLE);
            this.findViewById(R.id.titlebar_right_image).setOnClickListener(onClickListener);
            this.findViewById(R.id.titlebar_right_image).setBackgroundResource(resourceId);
        } else {
            this.findViewById(R.id.titlebar_right_image).setVisibility(View.GONE);
        }
    }
}
