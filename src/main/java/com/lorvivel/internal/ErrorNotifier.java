package com.lorvivel.internal;

/**
 * Wraps an error callback as a Runnable so it can be posted to another thread. request.listener
 * must be non-null when run.
 */
public class ErrorNotifier implements Runnable {
    public final RequestConfig request;
    public final String errorMessage;

    public ErrorNotifier(RequestConfig request, String errorMessage) {
        this.request = request;
        this.errorMessage = errorMessage;
    }

    @Override
    public void run() {
        request.listener.onResultError(errorMessage, request.tag);
    }

}
