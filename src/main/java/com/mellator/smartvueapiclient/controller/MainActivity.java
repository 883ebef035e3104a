package com.mellator.smartvueapiclient.controller;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Device class checks shared by the screens.
 */
public class MainActivity {

    /**
     * True on large and extra-large screens, which get the tablet layouts.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
