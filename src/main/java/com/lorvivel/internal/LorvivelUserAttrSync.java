package com.lorvivel.internal;

import android.content.Context;
import android.os.Bundle;

import com.android.volley.Request;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.attributes.InvalidUserAttributeException;
import com.lorvivel.core.attributes.UserAttribute;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.resources.insights.SyncAttrCallBack;
import com.lorvivel.standalonesdk.util.SDKUtils;

import java.lang.reflect.Array;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LorvivelUserAttrSync extends BaseSyncTask {

	@Override
	public long getSyncInterval() {
		// Night sync jobs use the night interval. Every other SyncSource, including a null one,
		// uses the day interval.
		if (source == SyncSource.NightSyncJob) {
			return getNightSyncInterval();
		} else {
			return getDaySyncInterval();
		}
	}

	public LorvivelUserAttrSync(Context context, boolean isForced,
			SyncSource source, SyncCallback listener) {
		super(context, isForced, source, listener);
	}

	@Override
	public SyncType getSyncType() {
		return SyncType.LORVIVEL_USER_ATTRS;
	}

	@Override
	public String getTaskName() {
		return "v1/users/current/attributes";
	}

	@Override
	public void doSync() {
		// A remote-config restriction ends the sync as complete, like the other exits.
		if(!isAllowedByConfig()){
			logger.log(Logger.Level.WARNING, Logger.Category.DATA, Logger.Type.DEFAULT, "LorvivelUserAttrSync", "sync", "v1/users/current/attributes is restricted on remote configuration");
			listener.onSyncComplete(SyncType.LORVIVEL_USER_ATTRS, isForced);
			return;
		}
		RemoteConfig config = new RemoteConfig(SecurePreferences.getInstance(context).getRemoteConfiguration(),context);
		// Only the "user_attr" entry is checked against the blacklist. If it is listed, the sync
		// only logs and completes.
		if(config.isNotInSyncBlackList("user_attr")) {

			final Context context = this.context;
			List<UserAttribute> userAttributes;
			try {
				// At most 100 rows are read per run. One invalid attribute fails the whole batch
				// with code -1, and no rows are deleted.
				userAttributes = UserAttributeReader.readUserAttributes(context, 100);
            } catch (InvalidUserAttributeException ex) {

                ex.printStackTrace();
                Logger.log(context,Logger.Level.DEBUG, Logger.Category.EXTERNALS, Logger.Type.CALLBACK, "LorvivelUserAttrSync", "sync", "Invalid param in user attribute: " + ex.getMessage());
                listener.onSyncResult(SyncType.LORVIVEL_USER_ATTRS, false, ex.getMessage() , -1 , isForced);
                return;
            }
			// An empty table counts as success. No request is sent.
			if (userAttributes.isEmpty()) {
				Logger.log(context,Logger.Level.DEBUG, Logger.Category.EXTERNALS, Logger.Type.CALLBACK, "LorvivelUserAttrSync", "sync", "SUCCESS : No Data to sync");
				listener.onSyncComplete(SyncType.LORVIVEL_USER_ATTRS, isForced);
				return;
			}
			JSONObject requestData = new JSONObject();

			for (UserAttribute attr : userAttributes) {
				try {
					// Array.get boxes each element, so primitive arrays (int[], float[],
					// boolean[]) become JSON arrays as well as object arrays.
					if (attr.isArray()) {
						JSONArray array = new JSONArray();

						int N = Array.getLength(attr.value);
						for (int i = 0; i < N; i++) {
							array.put(Array.get(attr.value, i));
						}
						requestData.put(attr.name, array);
					} else {
						requestData.put(attr.name, attr.value);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			UserAttributesRequestExecutor request = new UserAttributesRequestExecutor(this.context, SecurePreferences
					.getInstance(context).getAppUid());
			final List<UserAttribute> finalUserAttributes = userAttributes;

			SyncAttrCallBack syncCallback = new SyncAttrCallBack() {
				@Override
				public void onSuccess() {
					// Deleting by id range relies on the list being in ascending id order, as
					// UserAttributeReader returns it. Every row between the first and last id is
					// removed, including rows the reader skipped.
					Logger.log(context,Logger.Level.DEBUG, Logger.Category.EXTERNALS, Logger.Type.CALLBACK, "LorvivelUserAttrSync", "sync", "SUCCESS");
					// clear local copies of user attributes - delete successfully sent data
					DatabaseHelper.delete(LorvivelUserAttrSync.this.context, "lorvivel_user_attributes", "id BETWEEN ? AND  ? ",
							new String[]{String.valueOf(finalUserAttributes.get(0).rowId),
									String.valueOf(finalUserAttributes.get(finalUserAttributes.size() - 1).rowId)});

					listener.onSyncComplete(SyncType.LORVIVEL_USER_ATTRS, isForced);
				}

				@Override
				public void onFailure(Bundle errorData, int errorCode) {
					String error = SDKUtils.errorCodeToString(errorCode);
					listener.onSyncResult(SyncType.LORVIVEL_USER_ATTRS, false, error, errorCode, isForced);
				}
			};
			// POST the collected attributes
			Context requestContext = request.context;
			// The response listener routes the server result into syncCallback, so the delete and
			// the listener calls happen only there.
			request.request = new UserAttributesRequest(new RequestConfig(requestContext, request.userId,
					ServerUrlProvider.getApiBaseUrl(requestContext), Request.Method.POST,
					new SyncAttrResponseListener(request, syncCallback)), requestData);
			request.execute();
		}
		else {
			Logger.log(context.getApplicationContext(),Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.DEFAULT, "LorvivelUserAttrSync", "sync()", "Doesn't sync user attributes according to black list");
			listener.onSyncComplete(SyncType.LORVIVEL_USER_ATTRS, isForced);
		}
    }
}
