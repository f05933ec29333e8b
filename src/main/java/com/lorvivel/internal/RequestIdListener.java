/*
 * Callback through which a request's UUID is handed to whoever listens for it.
 */
package com.lorvivel.internal;

import java.util.UUID;

public interface RequestIdListener {
	void onRequestIdAssigned(UUID requestId);
}
