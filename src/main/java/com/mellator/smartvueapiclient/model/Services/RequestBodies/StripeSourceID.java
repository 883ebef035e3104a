/*
 * Request body carrying a source_id for the selectDefaultSource call.
 */
package com.mellator.smartvueapiclient.model.Services.RequestBodies;

public class StripeSourceID {
    public String source_id;

    public StripeSourceID(String source_id) {
        this.source_id = source_id;
    }
}
