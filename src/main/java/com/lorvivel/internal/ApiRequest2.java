package com.lorvivel.internal;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the API request classes: the subclass builds a RequestBuilder for its endpoint from
 * config (url, method, listener and tag); this class sends it, either through the Volley queue
 * with the result going to the builder's listeners, or blocking with the response returned.
 *
 * @param <T> the kind of data the request carries.
 */
public abstract class ApiRequest2<T> {

    public final RequestConfig config;

    public ApiRequest2(RequestConfig config) {
        this.config = config;
    }

    /**
     * @param tag the Volley tag of the request, by which it can be cancelled.
     */
    public abstract RequestBuilder buildRequest(Object tag);

    /**
     * The endpoint path, without base url or query.
     */
    public abstract String getEndpoint();

    /**
     * Extra headers this request adds to the SDK's own; none by default.
     */
    public Map<String, String> getHeaders() {
        return new HashMap<>();
    }

    /**
     * Queues the request; the result goes to the listeners the subclass set on the builder.
     */
    public void send() {
        NetworkRequestWrapper.enqueue(config.context, buildRequest(getEndpoint()));
    }

    /**
     * Sends the request on the calling thread, which must not be the main thread.
     *
     * @return the response JSON, or null if the request failed.
     */
    public JSONObject sendRequest() {
        return NetworkRequestWrapper.executeBlocking(config.context, buildRequest(getEndpoint()));
    }

    /**
     * With a listener in config the request is queued and its result goes to that listener (null
     * is returned); without one it is sent blocking and the response is returned.
     */
    public JSONObject execute() {
        if (config.listener != null) {
            send();
            return null;
        }
        return sendRequest();
    }

    public static String urlEncode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return value;
        }
    }
}
