// Stand-in for the Facebook sign-in SDK: an error that the graph answered.
package com.facebook.android;

public class FacebookError extends RuntimeException {
    public FacebookError(String message) {
        super(message);
    }
}
