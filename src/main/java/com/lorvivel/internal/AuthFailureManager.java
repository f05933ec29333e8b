/*
 * Coordinates recovery when stored credentials expire, as a process-wide singleton that queues
 * AuthCallback objects and resolves them together. checkAuthentication compares the current time
 * in seconds with the stored access and refresh expiries. A live access token succeeds at once,
 * and a live refresh token queues the callback and starts a background refresh unless one is
 * running. Otherwise reAuthenticate starts an anonymous authentication, whose outcome
 * ReAuthCallback and ReAuthStateListener report through notifyCallbacks.
 */
package com.lorvivel.internal;

import android.content.Context;
import android.os.Handler;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.resources.authentication.AuthenticationState;
import com.lorvivel.sdk.object.AnonymousAuthenticationRequest;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;
import com.lorvivel.standalonesdk.service.LorvivelApiClient;

import java.util.ArrayList;

/**
 * A singleton that holds the developer's callbacks and refreshes the access token,
 * or re-authenticates when the refresh token has expired as well.
 */
public class AuthFailureManager {

	public static AuthFailureManager instance;
	/**
	 * Guards callbacks and refreshing; checkAuthentication, notifyCallbacks and its posted drain
	 * all take it.
	 */
	public static final Object LOCK = new Object();
	/**
	 * True while a refresh started by checkAuthentication is running, so concurrent checks queue
	 * instead of starting another; it is cleared through setRefreshing.
	 */
	public boolean refreshing;
	public ArrayList<AccessTokenBroadcaster.AuthCallback> callbacks = new ArrayList<AccessTokenBroadcaster.AuthCallback>(5);
	
	public static boolean setRefreshing(AuthFailureManager manager, boolean refreshing) {
		manager.refreshing = refreshing;
		return refreshing;
	}
	
	public static synchronized AuthFailureManager getInstance() {
		if (instance == null) {
			instance = new AuthFailureManager();
		}
		return instance;
	}
	
	/**
	 * Posts nothing when the queue is empty. Otherwise the posted task copies and clears the queue
	 * under LOCK on the main thread, then invokes each callback outside the lock. Callbacks added
	 * before it runs are answered too, and each queued callback is answered once.
	 */
	public final void notifyCallbacks(Context context, final boolean success) {
		synchronized (LOCK) {
			if (callbacks != null && !callbacks.isEmpty()) {
				Handler h = new Handler(context.getMainLooper());
				h.post(new Runnable() {

					@Override
					public void run() {
						ArrayList<AccessTokenBroadcaster.AuthCallback> cloned;
						synchronized (LOCK) {
							cloned = new ArrayList<AccessTokenBroadcaster.AuthCallback>(callbacks);
							callbacks.clear();
						}
						for (AccessTokenBroadcaster.AuthCallback callback : cloned) {
							if (success) {
								callback.onSuccess();
							} else {
								callback.onFailure();
							}
						}
					}
				});
			}
		}
	}
	
	public void checkAuthentication(final Context context, final AccessTokenBroadcaster.AuthCallback callback) {
		if (context == null) {
			callback.onFailure();
			return;
		}
		synchronized (LOCK) {
			SecurePreferences prefs = SecurePreferences.getInstance(context);
			// Missing expiries read as 0, so with nothing stored any positive time falls through
			// to reAuthenticate. Example: now 1000, KATEA 900 and KRTEA 2000 take the refresh
			// branch.
			long refreshTimestamp = prefs.prefs.getLong("KRTEA", 0L);
			long accessTimestamp = prefs.prefs.getLong("KATEA", 0L);
			long now = LorvivelTimeStampUtil.getInstance().getTime(context) / 1000;
			
			if (now < accessTimestamp) {
			    // access token is still valid
				callback.onSuccess();
			} else if (now < refreshTimestamp) {
				// Access Token is Invalid But Refresh Token is Valid
			    // Re-generate access token
				if (context != null) { 
					// Queued before the refresh starts, so the later notifyCallbacks answers it
					// together with every other caller waiting on the same refresh.
					callbacks.add(callback);
					if (!refreshing) {
						refreshing = true;
						BackgroundExecutor.getInstance().runInBackground(context, "oneTimeRefresh", new ConfigFetchRunnable(this, context, callback));
					}
				}
			} else {
				// refresh token is expired - re-authenticate
				reAuthenticate(context, true, callback);
			}

		} // LOCK
	}
	
	/**
	 * Fails at once with no context, no stored credential 1, or phone-based auth. With addCallback
	 * the callback is queued even when an authentication is already running, so that run's outcome
	 * answers it.
	 */
	public void reAuthenticate(final Context context, boolean addCallback, 
				 final AccessTokenBroadcaster.AuthCallback callback) {
		if (context == null) {
			if (callback != null) {
				callback.onFailure();
			}
			return;
		}
		SecurePreferences prefs = SecurePreferences.getInstance(context);
		String appuid = new CredentialStore().getCredential(context, 1);
		boolean isPhoneBased = prefs.prefs.getBoolean("KEY_IS_PHONE_BASED_AUTH", false);
		if (appuid == null || isPhoneBased) {
			if (callback != null) {
				callback.onFailure();
			}
			return;
		}
		if (addCallback) {
			callbacks.add(callback);
		}
		String apikey = new CredentialStore().getCredential(context, 2);
		String secretkey = new CredentialStore().getCredential(context, 3);
		final LorvivelApiClient nc = LorvivelApiClient.getClient(context, apikey, secretkey);
		if (!nc.isAuthInProgress()) {
			
			AuthenticationState authState = AuthenticateManager.getInstance(context).state;
			boolean isPending = authState == AuthenticationState.AccessTokenRequested;
			
			if (!isPending) {
				Logger.log(context, Logger.Level.DEBUG, Logger.Category.CREDENTIALS, Logger.Type.DEFAULT, "AuthFailureManager", "reAuthenticate", "Auth Failure detected - Refresh token is expired as well - re-authenticating");
				// The old token is kept and then removed from storage before authenticating; each
				// failure path puts it back.
				final String oldAuthToken = prefs.getDecryptedString("KUAT", null);
				prefs.cachedUserAuthToken = null;
				prefs.prefs.edit().remove("KUAT").commit();
				AnonymousAuthenticationRequest ar = new AnonymousAuthenticationRequest(appuid);
				AuthenticateManager.getInstance(context).inProgress = true;
				boolean didTrigger = nc.authenticate(ar, new ReAuthCallback(this, nc, context, prefs, oldAuthToken));
				// When authenticate does not start, no callback will follow, so the token is
				// restored and the whole queue failed here.
				if (!didTrigger) {
					prefs.setUserAuthToken(oldAuthToken);
					notifyCallbacks(context, false);
					AuthenticateManager.getInstance(context).inProgress = false;
				}
			} // else - do nothing - we are waiting for authentication in progress to end
		}
		
	}
	
}
