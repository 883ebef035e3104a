// Stand-in for the Stripe Android SDK's client (com.stripe.android.Stripe). Billing is not
// rebuilt: this only turns the card into a token ("tok_" and the card's last four digits), on the
// main thread as the SDK's callbacks arrive. Whether the card pays is the billing server's answer
// (the camera cloud stand-in, which answers unpaid).
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

public class Stripe {
    public Stripe(Context context, String publishableKey) {
    }

    public void createToken(final Card card, final TokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(new Token("tok_" + card.getLast4()));
            }
        });
    }
}
