/*
 * Stand-in for the Facebook SDK 3 Response (see Session): the answer to a Request, with its error
 * or null.
 */
package com.facebook;

public class Response {

    private final String error;

    Response(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
