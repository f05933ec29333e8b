/*
 * Callback pair for request outcomes; each call carries back the requestTag given with the
 * request.
 */
package com.lorvivel.internal;

import com.lorvivel.sdk.object.BaseResponseData;

public interface ResponseListener {
	void onResultSuccess(BaseResponseData data, Object requestTag);

	void onResultError(String errorMessage, Object requestTag);
}
