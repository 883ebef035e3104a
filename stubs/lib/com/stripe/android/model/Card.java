// Stand-in for the Stripe Android SDK's card details (com.stripe.android.model.Card). Billing is
// not rebuilt; this only carries what the payment screen reads from the user.
package com.stripe.android.model;

public class Card {
    private final String number;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = number;
    }

    public String getLast4() {
        return number == null || number.length() < 4 ? number : number.substring(number.length() - 4);
    }
}
