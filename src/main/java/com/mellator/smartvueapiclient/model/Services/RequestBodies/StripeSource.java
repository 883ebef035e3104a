/*
 * Request body for attachStripeSource that keeps only the token's id.
 */
package com.mellator.smartvueapiclient.model.Services.RequestBodies;

import com.stripe.android.model.Token;

public class StripeSource {
    public String source;
    public StripeSource(Token tok) {
        source = tok.getId();
    }
}
