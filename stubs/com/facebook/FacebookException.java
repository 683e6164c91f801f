// Stand-in for the Facebook SDK's FacebookException (Facebook's services are not rebuilt): the
// error a Facebook callback's onError receives.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
