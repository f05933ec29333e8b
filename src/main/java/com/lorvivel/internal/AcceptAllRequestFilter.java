/*
 * Volley request filter that matches every request, so cancelAll with it cancels everything; the
 * RequestManager argument is ignored.
 */
package com.lorvivel.internal;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class AcceptAllRequestFilter implements RequestQueue.RequestFilter {
    @Override
    public boolean apply(Request<?> request) {
        return true;
    }

    public AcceptAllRequestFilter(RequestManager requestManager) {
    }
}
