// Stand-in for Facebook Login's FacebookException (com.facebook): the error handed to
// FacebookCallback.onError.
package com.facebook;

public class FacebookException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}
