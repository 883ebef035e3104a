package com.quasalor.techtronic.util;

import android.app.Activity;

import com.talmedor.models.ResponseObject;

/**
 * Used to pass any incoming server success/error callbacks back from a worker thread on to the
 * main UI thread
 *
 * @param <T> The object passed back to success
 */
public abstract class UIResponseObject<T> implements ResponseObject<T> {
    /**
     * Held for the object's lifetime; both callbacks post through it.
     */
    private Activity activity;

    /**
     * @param activity The activity this ResponesObject is doing work from
     */
    public UIResponseObject(Activity activity) {
        this.activity = activity;
    }

    /**
     * Called on the Activity UI thread to send back the succuessfully parsed object
     *
     * @param h The object from the successful operation
     */
    public abstract void response(T h);

    /**
     * Called on the Activity UI thread to send back the error from a failed operation
     *
     * @param error The error from the failed operation
     */
    public abstract void error(String error);

    @Override
    public void success(final T h) {
        // response runs later on the UI thread, not inline, so success returns before response is
        // called.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                response(h);
            }
        });
    }

    @Override
    public void failed(final String e) {
        // With no activity the error is dropped and error() is never called.
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                error(e);
            }
        });
    }
}
