/*
 * Runs without a layout when a reminder opens it. It reports a successful engagement for the
 * reminder type named in the intent, then cancels the notification whose id arrives as a string
 * extra. It then finishes at once.
 */
package com.pridevex.mydays;

import android.app.NotificationManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.lorvivel.standalonesdk.engagement.EngagementFeatureAction;

public class alarminfo extends ThemedActivity {

	String dummystr,pillnotification;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dummystr = getIntent().getStringExtra("db_table");
		pillnotification = getIntent().getStringExtra("notification");
		String reminderTypeName = getIntent().getStringExtra("reminderTypeName");

		// Translate the reminder type to the engagement action id.
		if (!TextUtils.isEmpty(reminderTypeName)) {
			// Only these three type names report an engagement; any other name skips straight to
			// cancelling the notification.
			switch (reminderTypeName) {
				case "DailyPill":
					LorvivelEngagementWrapper.triggerEngagement(getApplicationContext(), 8, EngagementFeatureAction.SUCCESS);
					break;
				case "Period":
					LorvivelEngagementWrapper.triggerEngagement(getApplicationContext(), 9, EngagementFeatureAction.SUCCESS);
					break;
				case "Ovulation":
					LorvivelEngagementWrapper.triggerEngagement(getApplicationContext(), 10, EngagementFeatureAction.SUCCESS);
					break;
			}
		}

		// Cancel notification:
		NotificationManager mNotifications = (NotificationManager) getApplication().getSystemService(NOTIFICATION_SERVICE);
		
		// The id is parsed only when the extra is all digits, so a non-numeric value leaves the
		// notification showing.
		if(mNotifications != null  && TextUtils.isDigitsOnly(pillnotification))
			mNotifications.cancel(Integer.parseInt(pillnotification));    	

		finish();
	}
}
