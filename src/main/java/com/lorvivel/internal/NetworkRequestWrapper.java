package com.lorvivel.internal;

import static com.lorvivel.android.utils.Logger.Category.NETWORK;
import static com.lorvivel.android.utils.Logger.Level.ERROR;
import static com.lorvivel.android.utils.Logger.Type.SYNC;

import android.content.Context;

import com.android.volley.VolleyError;
import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncSource;

import org.json.JSONObject;

public class NetworkRequestWrapper {
	/**
	 * ASYNC_LOCK serializes queue submission. BLOCKING_LOCK lets only one blocking request run at
	 * a time across all threads.
	 */
	public static final Object ASYNC_LOCK = new Object();
	public static final Object BLOCKING_LOCK = new Object();

	/**
	 * The body is gzipped and not cached. It is sent as chunk 1, carrying the data format version
	 * header and the sync source name.
	 */
	public static void sendSyncRequest(RequestConfig requestConfig, JSONObject bodyJson, String dataFormatVersion, SyncSource syncSource) {
		JsonResponseListener responseListener = new JsonResponseListener(requestConfig, true);
		ErrorResponseListener2 errorListener = new ErrorResponseListener2(requestConfig, true);
		String accessToken = SecurePreferences.getInstance(requestConfig.context).getAccessToken();
		LorvivelJsonRequest request = new LorvivelJsonRequest(SecurePreferences.getInstance(requestConfig.context), requestConfig.method, requestConfig.url, bodyJson, accessToken, responseListener, errorListener);
		request.headers.put("x-lorvivel-data-format-version", dataFormatVersion);
		request.gzipBody = true;
		request.syncSourceName = syncSource.name();
		request.setShouldCache(false);
		request.chunkNumber = 1;
		NetworkRequestWrapper.addToQueue(requestConfig.context.getApplicationContext(), request);
	}

	/**
	 * @return the response JSON if the request was successful, <code>null</code> otherwise.
	 */

	public static JSONObject executeBlocking(Context context, RequestBuilder requestBuilder) {

		// Held for the whole round trip, so other blocking callers wait until it ends.
		synchronized (NetworkRequestWrapper.BLOCKING_LOCK) {
			// if no internet, don't bother trying - exit on error
			if (!DeviceUtils.isNetworkAvailable(context)) {
				Logger.log(context, ERROR, NETWORK, SYNC, "NetworkRequestWrapper", "executeBlocking", "No Internet Connection");
				// exit
				return null;
			}

			try {
				LorvivelJsonRequest request = requestBuilder.build(context);
				// The cast throws ClassCastException if the result is not a JSONObject. Only
				// VolleyError leads to the null return.
				return (JSONObject) RequestManager.getInstance(context).getResponse(request, false).result;
			} catch (VolleyError error) {
				error.printStackTrace();
				Logger.logException(context, ERROR, NETWORK, "NetworkRequestWrapper", "executeBlocking", error);
			}

			// in case of exception we will return null
			return null;
		}
	}

	/**
	 * @return the response JSON of the request.
	 * @throws VolleyError if there is no internet connection or the request fails.
	 */

	public static JSONObject executeBlockingThrowsVolleyError(Context context, RequestBuilder requestBuilder) throws VolleyError {

		// Same locking as executeBlocking, but failures reach the caller as VolleyError instead of
		// null.
		synchronized (NetworkRequestWrapper.BLOCKING_LOCK) {
			// if no internet, don't bother trying - exit on error
			if (!DeviceUtils.isNetworkAvailable(context)) {
				Logger.log(context, ERROR, NETWORK, SYNC, "NetworkRequestWrapper", "executeBlockingThrowsVolleyError", "No Internet Connection");
				// exit
				throw new VolleyError("No Internet Connection");
			}

			LorvivelJsonRequest request = requestBuilder.build(context);
			return (JSONObject) RequestManager.getInstance(context).getResponse(request, false).result;
		}
	}

	public static void enqueue(Context context, RequestBuilder requestBuilder) {
		// The request is built with the application context.
		addToQueue(context, requestBuilder.build(context.getApplicationContext()));
	}

	/**
	 * With no network the request is never queued. Its error listener runs at once on the calling
	 * thread, while ASYNC_LOCK is held.
	 */
	public static void addToQueue(Context appContext, LorvivelJsonRequest jsonObjectRequest) {
		synchronized (ASYNC_LOCK) {
			// if no internet, don't bother trying - exit on error
			if (DeviceUtils.isNetworkAvailable(appContext)) {
				RequestManager.getInstance(appContext).requestQueue.add(jsonObjectRequest);
			} else {
				VolleyError error = new VolleyError();
				Throwable ex = new Throwable("No Internet Connection");
				error.initCause(ex);// volley error with data is null
				jsonObjectRequest.getErrorListener().onErrorResponse(error);
			}
		}
	}
}
