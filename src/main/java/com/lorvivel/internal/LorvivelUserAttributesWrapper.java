/*
 * Stores one user attribute as a row in lorvivel_user_attributes. It stores nothing, and only
 * logs, when remote configuration disables data collection or blacklists the "user_attr"
 * collector.
 */
package com.lorvivel.internal;

import static com.lorvivel.android.utils.Logger.Category.DATA;
import static com.lorvivel.android.utils.Logger.Level.DEBUG;
import static com.lorvivel.android.utils.Logger.Type.DEFAULT;

import android.content.ContentValues;
import android.content.Context;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.attributes.UserAttribute;

public class LorvivelUserAttributesWrapper {

	public static void setLorvivelUserAttribute(Context context, UserAttribute userAttribute) {
		// check that data collection is enabled and the attribute isn't blacklisted
		RemoteConfig remoteConfig = new RemoteConfig(SecurePreferences.getInstance(context).getRemoteConfiguration(),context);
		boolean isDataCollectionDisabled = !remoteConfig.isDataCollectionEnabled();
		// isNotInCollectorsBlackList is negated, so true here means "user_attr" is blacklisted.
		boolean isBlacklisted = !remoteConfig.isNotInCollectorsBlackList("user_attr");
		if(isDataCollectionDisabled || isBlacklisted) {
			Logger.log(context, DEBUG, DATA, DEFAULT, "LorvivelUserAttributesWrapper", "setLorvivelUserAttribute",
					"Remote configuration data collection is disabled, Attribute is ignored");
		}else {
			context = context.getApplicationContext();
			ContentValues contentValues = new ContentValues();
			contentValues.put("param_name", userAttribute.name);
			contentValues.put("value_type", userAttribute.getType());
			// The array flag is stored as the text "true" or "false".
			contentValues.put("value_array", String.valueOf(userAttribute.isArray()));
			// The value is stored in the form returned by formatValue.
			contentValues.put("param_value", userAttribute.formatValue());
			DatabaseHelper.insert(context, "lorvivel_user_attributes", contentValues);
		}
	}
}
