// Stand-in for the Stripe Android SDK's card token (com.stripe.android.model.Token). Billing is
// not rebuilt: the stand-in Stripe never issues a token; only tests may make one.
package com.stripe.android.model;

public class Token {
    private final String id;

    public Token(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
