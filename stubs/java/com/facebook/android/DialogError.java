// Stand-in for the Facebook sign-in SDK: an authorization that ended in an error.
package com.facebook.android;

public class DialogError extends Throwable {
    public DialogError(String message) {
        super(message);
    }
}
