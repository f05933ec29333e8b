/*
 * Receives the result of the anonymous authentication started by
 * AuthFailureManager.reAuthenticate, holding the token removed before it. A failure restores that
 * token, fails every queued callback and clears inProgress.
 */
package com.lorvivel.internal;

import android.content.Context;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.resources.authentication.AnonymousAuthenticateCallBack;
import com.lorvivel.resources.authentication.AnonymousAuthenticateData;
import com.lorvivel.standalonesdk.service.LorvivelApiClient;

public class ReAuthCallback implements AnonymousAuthenticateCallBack {

	public final AuthFailureManager manager;
	public final LorvivelApiClient client;
	public final Context context;
	public final SecurePreferences store;
	public final String token;
	
	public ReAuthCallback(AuthFailureManager manager, LorvivelApiClient nc, Context context, SecurePreferences prefs, String oldAuthToken) {
		this.manager = manager;
		this.client = nc;
		this.context = context;
		this.store = prefs;
		this.token = oldAuthToken;
	}
	@Override
	public void onFailure(int statusCode) {
		store.setUserAuthToken(token);
		manager.notifyCallbacks(context, false);
		AuthenticateManager.getInstance(context).inProgress = false;
		Logger.log(context, Logger.Level.DEBUG, Logger.Category.CREDENTIALS, Logger.Type.DEFAULT, "AuthFailureManager", "reAuthenticate", "Re-Authentication Failed, sending an error to developer");
	}

	@Override
	public void onSuccess(AnonymousAuthenticateData data) {
		// Success settles nothing yet: the registered ReAuthStateListener waits for the client to
		// report AuthenticatedAnonymously or FailedReceivingAccessToken.
		client.registerAuthStateListener(new ReAuthStateListener(ReAuthCallback.this));
	}

}
