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

    /**
     * A body with the expected text is reported with that text, and the generic message is then
     * skipped (the listener is cleared for this one-shot callback).
     */
    @Override
    public void parseErrorBody(String body) {
        if (body.contains(expected) && listener != null) {
            listener.onResultError(expected, tag);
            listener = null;
        }
    }
}
