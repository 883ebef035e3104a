// Stand-in for the Stripe Android SDK's client (com.stripe.android.Stripe). Billing is not
// rebuilt and this stand-in never pays: creating a card token always reports an error, on the
// main thread as the SDK's callbacks arrive.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;

public class Stripe {
    public Stripe(Context context, String publishableKey) {
    }

    public void createToken(Card card, final TokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(new Exception("Card payments are not available."));
            }
        });
    }
}
