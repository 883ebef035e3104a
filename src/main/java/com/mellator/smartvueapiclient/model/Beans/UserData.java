package com.mellator.smartvueapiclient.model.Beans;

import org.json.JSONObject;

/**
 * The signed-in user, from the login answer's message.user. Every field is optional: a missing
 * id becomes 0 and missing text an empty string, so this never throws.
 */
public class UserData {
    final public Integer id;
    final public String first_name;
    final public String last_name;
    final public String email;

    public UserData(JSONObject json) {
        this.id = json.optInt("id");
        this.first_name = json.optString("first_name");
        this.last_name = json.optString("last_name");
        this.email = json.optString("email");
    }
}
