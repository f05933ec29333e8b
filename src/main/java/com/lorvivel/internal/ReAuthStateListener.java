/*
 * Second stage of the re-authentication begun in AuthFailureManager, reading client, manager,
 * context, store and the saved token from the ReAuthCallback that registered it.
 */
package com.lorvivel.internal;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.resources.authentication.AnonymousAuthenticationStateListener;
import com.lorvivel.resources.authentication.AuthenticationState;

/**
 * Once the anonymous auth state reaches success or failure, unregisters itself and settles the
 * re-authentication. Intermediate states are ignored.
 */
public class ReAuthStateListener implements AnonymousAuthenticationStateListener {

	public final ReAuthCallback callback;
	
	public ReAuthStateListener(ReAuthCallback callback) {
		this.callback = callback;
	}
	
	@Override
	public void onStateChanged(AuthenticationState state) {
		switch (state) {
		case AuthenticatedAnonymously:
			// Unregistering first keeps a later state change from resolving the queue again; on
			// success the new token stays in place.
			callback.client.unregisterAuthStateListener();
			callback.manager.notifyCallbacks(callback.context, true);
			AuthenticateManager.getInstance(callback.context).inProgress = false;
			Logger.log(callback.context, Logger.Level.DEBUG, Logger.Category.CREDENTIALS, Logger.Type.DEFAULT, "AuthFailureManager", "reAuthenticate", "Re-Authentication is successful");
			break;
		case FailedReceivingAccessToken:
			callback.client.unregisterAuthStateListener();
			// Puts back the token that reAuthenticate removed, as ReAuthCallback.onFailure does,
			// before failing the queued callbacks.
			callback.store.setUserAuthToken(callback.token);
			callback.manager.notifyCallbacks(callback.context, false);
			AuthenticateManager.getInstance(callback.context).inProgress = false;
			Logger.log(callback.context, Logger.Level.DEBUG, Logger.Category.CREDENTIALS, Logger.Type.DEFAULT, "AuthFailureManager", "reAuthenticate", "Re-Authentication Failed, sending an error to developer");
			
			break;
		default:
			break;
		}
	}

}
