/*
 * Invisible activity that handles one state alert, chosen by the EXTRA_LORVIVEL_STATE_ALERT extra.
 * For Permission, StateAlertManager opens a fine-location permission dialog; for Sensor, it starts
 * the activity for the action SensorsManager returns for the EXTRA_LORVIVEL_STATE_INFO value. Each
 * path ends in a callback that sets permission_handled to true in SecurePreferences and finishes.
 * A denial that shows no rationale also sets SHOULD_DISPLAY_PERMISSION_LOCATION_DIALOG to false.
 */
package com.lorvivel.dashboard.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import android.util.Log;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.statealert.SensorsManager;
import com.lorvivel.android.statealert.StateAlertManager;
import com.lorvivel.internal.SecurePreferences;

public class TransparentPermissionActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra means None; neither branch runs, so the activity finishes neither here
        // nor in a callback.
        int lorvivelStateAlert = getIntent().getIntExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT",
                Consts.LorvivelStateAlert.None.ordinal());

        if (lorvivelStateAlert == Consts.LorvivelStateAlert.Permission.ordinal()) {
            StateAlertManager.getInstance().openPermissionDialog(this, new String[] {
                    "android.permission.ACCESS_FINE_LOCATION"});
        } else if (lorvivelStateAlert == Consts.LorvivelStateAlert.Sensor.ordinal()) {
            // If resolving the action or starting the activity throws, the activity finishes at
            // once, and permission_handled is not set.
            try {
                // The info extra defaults to -1 when it is absent.
                Intent startActivity = new Intent(SensorsManager.getInstance().
                        getSensorAction(getIntent().getIntExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", -1)));
                // Request code 10112 is what onActivityResult checks for to recognise the sensor
                // activity's return.
                startActivityForResult(startActivity, 10112);
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only the first permission is examined. Example:
        // ["android.permission.ACCESS_FINE_LOCATION"] with a denied result and no rationale sets
        // mark to true; a granted result, or a denial with a rationale, leaves the preference
        // alone.
        if (permissions != null && permissions.length > 0) {
            // When the first permission is denied and no rationale is to be shown, this is logged as 'Never
            // ask again' and further requests are disabled in SecurePreferences.
            boolean mark = permissions != null && permissions.length > 0
                    && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
            if (mark) {
                Log.i(getClass().getSimpleName(), "user pressed 'Never ask again' checkbox, on permission : " + permissions[0]);
                SecurePreferences.getInstance(this).prefs.edit().putBoolean("SHOULD_DISPLAY_PERMISSION_LOCATION_DIALOG", false).apply();
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The activity finishes whatever the result; the next state alert may be shown again.
        SecurePreferences.getInstance(this).prefs.edit().putBoolean("permission_handled", true).apply();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code, including a cancel, marks the alert handled and finishes the activity.
        if (requestCode == 10112) {
            SecurePreferences.getInstance(this).prefs.edit().putBoolean("permission_handled", true).apply();
            finish();
        }
    }
}
