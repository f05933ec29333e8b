package com.lorvivel.internal;

/**
 * Implementation of the callback which only checks whether the body contains a string
 */

public class ContainsCheckCallback extends CallbackRequest {

    /**
     * Holds the substring that parseErrorBody looks for in an error response body.
     */
    public String expected;

    public ContainsCheckCallback(ResponseListener listener, Object extra, String expected) {
        super(listener, extra);
        this.expected = expected;
    }

    @Override
    public void parseErrorBody(String body) {
        body.contains(expected);
    }
}
