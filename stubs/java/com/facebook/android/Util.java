// Stand-in for the Facebook sign-in SDK: reads the graph's JSON answers.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
    /** Throws FacebookError where the answer carries an "error". */
    public static JSONObject parseJson(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        JSONObject error = json.optJSONObject("error");
        // Checks only "error"; the SDK also throws on REST "error_code" answers.
        if (json.has("error"))
            throw new FacebookError(error != null ? error.optString("message") : json.getString("error"));
        return json;
    }
}
