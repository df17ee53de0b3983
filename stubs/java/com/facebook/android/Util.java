// Stand-in for the Facebook sign-in SDK: reads the graph's JSON answers.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
    /** Throws FacebookError where the answer carries an "error". */
    public static JSONObject parseJson(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        if (json.has("error"))
            throw new FacebookError(json.optJSONObject("error") != null
                    ? json.getJSONObject("error").optString("message") : json.getString("error"));
        return json;
    }
}
