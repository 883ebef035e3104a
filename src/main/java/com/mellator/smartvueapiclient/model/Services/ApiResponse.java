/*
 * Callback that receives either a parsed JSON object or the error.
 */
package com.mellator.smartvueapiclient.model.Services;

import org.json.JSONObject;

public interface ApiResponse {
    void onResponse(JSONObject jsonObject);
    void onFailure(Throwable error);
}
