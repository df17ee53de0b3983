// Stand-in for the Facebook sign-in SDK. authorize starts an authorization activity for result,
// and authorizeCallback reads what it handed back; request talks HTTP to the graph, whose base
// URL is the system property "facebook.graph.url".
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Facebook {
    private static final String AUTHORIZE = "com.facebook.android.AUTHORIZE";

    private final String appId;
    private String accessToken;
    private int authorizeRequestCode;
    private DialogListener authorizeListener;

    public interface DialogListener {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(DialogError e);
        void onCancel();
    }

    public Facebook(String appId) {
        this.appId = appId;
    }

    public void authorize(Activity activity, String[] permissions, int requestCode, DialogListener listener) {
        authorizeRequestCode = requestCode;
        authorizeListener = listener;
        Intent intent = new Intent(AUTHORIZE);
        intent.putExtra("client_id", appId);
        intent.putExtra("scope", TextUtils.join(",", permissions));
        activity.startActivityForResult(intent, requestCode);
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        if (requestCode != authorizeRequestCode || authorizeListener == null)
            return;
        String error = (data == null) ? null : data.getStringExtra("error");
        String token = (data == null) ? null : data.getStringExtra("access_token");
        if (resultCode == Activity.RESULT_OK && error != null) {
            authorizeListener.onError(new DialogError(error));
        } else if (resultCode == Activity.RESULT_OK && token != null) {
            accessToken = token;
            authorizeListener.onComplete(data.getExtras());
        } else {
            authorizeListener.onCancel();
        }
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Here a session is valid whenever a token is held; the SDK also checks the token's expiry
     * time.
     */
    public boolean isSessionValid() {
        return accessToken != null;
    }

    public void logout(Context context) {
        // Only forgets the token and ignores the context; the SDK's logout also clears stored
        // cookies and asks the server to end the session.
        accessToken = null;
    }

    public String request(String graphPath, Bundle parameters) throws IOException {
        return request(graphPath, parameters, "GET");
    }

    /** Sends the parameters form-encoded, in the query for GET, and answers the body. */
    public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
        // Sends only the given parameters; the SDK also adds format=json and the session's access
        // token itself.
        StringBuilder form = new StringBuilder();
        for (String key : parameters.keySet()) {
            String value = parameters.getString(key);
            if (value == null)
                continue;
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8"))
                .append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        String url = System.getProperty("facebook.graph.url", "https://graph.facebook.com/") + graphPath;
        boolean get = "GET".equals(httpMethod);
        HttpURLConnection connection = (HttpURLConnection) new URL(get ? url + "?" + form : url).openConnection();
        connection.setRequestMethod(httpMethod);
        if (!get) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
        }
        try (InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
