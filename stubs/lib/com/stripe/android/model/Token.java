// Stand-in for the Stripe Android SDK's card token (com.stripe.android.model.Token). Billing is
// not rebuilt: a token only names a card; the billing server decides whether it pays.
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
