/*
 * Runs a two-step first-launch flow and holds helpers for subclasses. showConsentAndLocPermission
 * takes one of two branches. If the user already agreed, it retries an unsent consent upload, runs
 * the throttled initLorvivel and offers the location dialog. Otherwise it starts DialogAsyncTask,
 * which loads consent rows off the main thread and builds a dialog whose agree button uploads
 * consent through sendConsent and then opens the location dialog. The location request returns
 * through onRequestPermissionsResult, which records in preferences whether to stop asking. State
 * lives in the "Lorvivel_Prefs" preferences, both dialogs share the single mDialog slot that
 * onPause closes, and static calcPeriodsLength and datediff average the days between stored period
 * starts.
 */
package com.pridevex.mydays;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pridevex.mydays.gdpr.GDPRObj;
import com.pridevex.mydays.gdpr.GDPRRowDetail;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.FirebaseApp;
import com.lorvivel.standalonesdk.engagement.EngagementFeatureAction;

import java.lang.ref.WeakReference;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/*
Class holds huge part of the logic of showing consent dialogs and requesting permissions
and also holds result of some of those calls.

 */
public class BaseActivity extends ThemedActivity {
    /**
     * Request code for the first location prompt. onRequestPermissionsResult uses this and
     * REQUEST_CODE_PERMISSION_DIALOG2 to pick analytics names and engagement ids, and treats any
     * other code as a contacts permission result.
     */
    protected static final int REQUEST_CODE_PERMISSION_DIALOG1 = 1000;
    protected static final int REQUEST_CODE_PERMISSION_DIALOG2 = 1001;
    /**
     * Static, so the 30-second throttle in initLorvivel is shared by every activity instance in the
     * process.
     */
    private static long latestAuthenticationTime = 0;
    /**
     * Preference key; once true, showPermissionDialogIfNeeded returns without showing anything. It
     * is set by the dialog's never check box or by a permanent denial, and cleared on a grant or
     * on a denial that still allows asking.
     */
    protected static final String USER_ASKED_DONT_SHOW_AGAIN_LOCATION = "USER_ASKED_DONT_SHOW_AGAIN_LOCATION";

    /**
     * Preference key holding the epoch milliseconds when the location dialog was last shown; it
     * reads as 0 when never shown.
     */
    protected static final String ASKED_LOCATION_PERMISSION_AT = "ASKED_LOCATION_PERMISSION_AT";
    /**
     * 86,400,000 ms; the location dialog is not shown again until this long after
     * ASKED_LOCATION_PERMISSION_AT.
     */
    protected static final long MINIMUM_SHOW_PERMISSION_DIALOG = 1000 * 60 * 60 * 24; //24 hours
    /**
     * Preference key for a JSON array string of the consent row texts, written when the consent
     * dialog is built and read back by sendConsent(null).
     */
    private static final String GDPR_TEXTS = "GDPR_TEXTS";
    private static final String GDPR_VERSION = "GDPR_VERSION";
    /**
     * Prefix joined with a row index, as USER_CHECKED_0, to keep each consent check box state
     * across dialog rebuilds.
     */
    protected static final String USER_CHECKED_ = "USER_CHECKED_";
    /**
     * Preference key set true only by the consent dialog's agree button; it decides which branch
     * showConsentAndLocPermission takes.
     */
    protected static final String USER_AGREED = "USER_AGREED";
    /**
     * Single slot shared by the consent and location dialogs; creating either one overwrites it,
     * so a dialog still showing must be dismissed first or dismissDialog can no longer reach it.
     */
    protected Dialog mDialog;
    /**
     * Preference key recording whether the last consent upload got the expected server reply;
     * false or missing makes showConsentAndLocPermission call sendConsent(null) again.
     */
    protected static final String CONSENT_IS_SENT_SUCCESSFULLY = "CONSENT_IS_SENT_SUCCESSFULLY";
    /**
     * Cached consent content; once it holds a non-default object, DialogAsyncTask returns it
     * without a network call.
     */
    private GDPRObj mGDPRObj;
    /**
     * 30 * 1000 = 30,000 ms between Lorvivel authentication attempts.
     */
    private static final long MIN_AUTHENTICATION_CALL = 1000 * 30;
    private int retryAuth = 0;
    private boolean reAuthenticateInProgress = false;




    /**
     * Shows a dialog asking for the location permission, unless the user chose not to be asked
     * again, the permission is already granted, or the dialog was shown less than 24 hours ago.
     * If the user ticks the "never" check box, this is saved like:
     * editor.putBoolean(USER_ASKED_DONT_SHOW_AGAIN_LOCATION, true).apply();
     */
    protected void showPermissionDialogIfNeeded(final boolean askAfterLocationWasRequested) {
        boolean askPermissions = false;
        try {
            // Runtime permissions exist only from API 23, so earlier versions never show this
            // dialog.
            if (Build.VERSION.SDK_INT < 23) {
                return;
            }
            SharedPreferences Prefs = getSharedPreferences("Lorvivel_Prefs", MODE_PRIVATE);
            final boolean pressedDontShowAgain = Prefs.getBoolean(USER_ASKED_DONT_SHOW_AGAIN_LOCATION, false);

            if (pressedDontShowAgain) {
                return;
            }

            askPermissions = askAfterLocationWasRequested && pressedDontShowAgain;
            if (!askPermissions) {
                // A missing timestamp reads as 0, so a first-time user passes the 24-hour check at
                // once; if the dialog was shown at time T, it comes back only when now minus T
                // reaches 86,400,000.
                long askedLocationPermission = Prefs.getLong(ASKED_LOCATION_PERMISSION_AT, 0);
                // if more tha 24hours passed
                if (System.currentTimeMillis() - askedLocationPermission >=
                        MINIMUM_SHOW_PERMISSION_DIALOG) {
                    askPermissions = true;
                }
            }
            // Even after 24 hours the dialog is skipped when fine location is already granted.
            if (askPermissions && ActivityCompat.checkSelfPermission(this, Manifest
                    .permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                int themeColor = getThemeColor();
                // The timestamp is saved before the dialog appears, so the 24-hour wait starts
                // however the dialog is later closed.
                Prefs.edit().putLong(ASKED_LOCATION_PERMISSION_AT, System.currentTimeMillis()).apply();
                mDialog = new Dialog(BaseActivity.this);
                mDialog.setContentView(R.layout.dialog_permission);
                ImageView img = (ImageView) mDialog.findViewById(R.id.loc_img);
                TextView headline = (TextView) mDialog.findViewById(R.id.headline);
                TextView body = (TextView) mDialog.findViewById(R.id.body);
                final CheckBox neverCb = (CheckBox) mDialog.findViewById(R.id.never_cb);
                final TextView enable_tv = (TextView) mDialog.findViewById(R.id.enable_tv);
                TextView later_tv = (TextView) mDialog.findViewById(R.id.later_tv);
                RelativeLayout upper_part = (RelativeLayout) mDialog.findViewById(R.id.upper_part);
                // The header background drawable is coloured with getThemeColor's value so the
                // dialog matches the current theme.
                GradientDrawable upperBG = (GradientDrawable) ContextCompat.getDrawable(this,
                        R.drawable.dialog_permission_upper_section);
                upperBG.setColor(themeColor);
                upper_part.setBackground(upperBG);
                enable_tv.setTextColor(themeColor);
                // The tag records whether a button handled the close: 0 until either button's
                // delayed action runs, then 1. The dismiss listener logs a back or outside close
                // only while it is still 0.
                enable_tv.setTag(0);
                later_tv.setVisibility(View.VISIBLE);
                later_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The action runs 250 ms after the tap on the thread that handled the
                        // click; the tag is set before dismiss so the dismiss listener sees 1 and
                        // logs no back event.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                enable_tv.setTag(1);
                                Analytics.logEvent(BaseActivity.this, "locdialog2_btn_later");
                                LorvivelEngagementWrapper.triggerEngagement(BaseActivity.this, 23,
                                        EngagementFeatureAction.SNOOZE);
                                mDialog.dismiss();
                            }
                        }, 250);
                    }
                });

                final boolean finalPressedDontShowAgain = pressedDontShowAgain;
                // Chooses between the settings variant, with warning icon, warning texts and a
                // go-to-settings button, and the first variant, which keeps the layout's own
                // texts.
                if (pressedDontShowAgain) {
                    Analytics.logEvent(this, "locdialog2_open");
                    LorvivelEngagementWrapper.triggerEngagementAttempt(BaseActivity.this, 19);
                    img.setImageResource(R.drawable.location_dialog_icon_warning);
                    headline.setText(getString(R.string.location_is_required));
                    // From API 24 the two-argument fromHtml is used; older versions fall back to
                    // the one-argument form.
                    body.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(getString(R.string.mydays_uses_location), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(getString(R.string.mydays_uses_location)));
                    enable_tv.setText(getString(R.string.go_to_settings));
                } else {
                    Analytics.logEvent(this, "locdialog1_open");
                    LorvivelEngagementWrapper.triggerEngagementAttempt(BaseActivity.this, 14);
                }

                enable_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                enable_tv.setTag(1);
                                mDialog.dismiss();
                                if (finalPressedDontShowAgain) {
                                    Analytics.logEvent(BaseActivity.this, "locdialog2_btn_settings");
                                    Intent intent = new Intent();
                                    // Opens this app's system details screen, where the user can
                                    // change permissions by hand.
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                } else {
                                    Analytics.logEvent(BaseActivity.this, "locdialog1_btn_enablelocation");
                                    // Fine location is listed first, so grantResults[0] in
                                    // onRequestPermissionsResult reflects it; the request code
                                    // tells that method which dialog variant asked.
                                    ActivityCompat.requestPermissions(BaseActivity.this, new String[]
                                            {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION},
                                            finalPressedDontShowAgain ? REQUEST_CODE_PERMISSION_DIALOG2 :
                                                    REQUEST_CODE_PERMISSION_DIALOG1);
                                }
                            }
                        }, 250);
                    }
                });
                // The dismiss listener is attached after show, which still works because it fires
                // only when the dialog later closes.
                mDialog.show();
                mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        int action = (int) enable_tv.getTag();
                        // The never check box is honoured on every kind of close, including after
                        // the enable button, and it only blocks future dialogs.
                        if (neverCb.isChecked()) {
                            SharedPreferences prefs = getSharedPreferences("Lorvivel_Prefs", MODE_PRIVATE);
                            prefs.edit().putBoolean(USER_ASKED_DONT_SHOW_AGAIN_LOCATION, true).apply();
                        }
                        if (finalPressedDontShowAgain) {
                            if (action == 0) {
                                Analytics.logEvent(BaseActivity.this, "locdialog2_btn_back");
                                LorvivelEngagementWrapper.triggerEngagement(BaseActivity.this, 20, EngagementFeatureAction.CLOSE);
                            }
                        } else {
                            if (action == 0) {
                                Analytics.logEvent(BaseActivity.this, "locdialog1_btn_back");
                                LorvivelEngagementWrapper.triggerEngagement(BaseActivity.this, 15, EngagementFeatureAction.CLOSE);
                            }
                        }
                    }
                });

            }
        } catch (Exception e) {
            // Any exception is logged and swallowed, so callers never see a failure here.
            Log.e("datePicker", e.toString());
        }
    }

    /**
     * show and/or update GDPR Concent and show location permission dialog
     * control also the dialog logic , like if user already have sonsented before, so no need
     * to show the consent again.
     * The consent is an sync action to server which could fail if no network access.
     * so we cover it logic use other shared pref which will know if it was sent successfully,
     * and resend it if not.
     */
    protected void showConsentAndLocPermission() {
        SharedPreferences Prefs = getSharedPreferences("Lorvivel_Prefs", MODE_PRIVATE);
        boolean userAgreedAlready = Prefs.getBoolean(USER_AGREED, false);
        // An agreed user never sees the consent dialog again; only the upload is retried when the
        // last one did not succeed.
        if (userAgreedAlready) {
            boolean consentIsSentSuccessFully = Prefs.getBoolean(CONSENT_IS_SENT_SUCCESSFULLY,
                    false);
            if (!consentIsSentSuccessFully) {
                // Null makes sendConsent use the texts and version stored in preferences when the
                // consent dialog was last built.
                sendConsent(null);
            }
            // initLorvivel throttles itself, so calling it on every launch is harmless.
            initLorvivel(); // make sure it will be done
            showPermissionDialogIfNeeded(false);
        } else {
            // Not yet agreed: the consent rows are loaded off the main thread and the dialog is
            // built in onPostExecute.
            new DialogAsyncTask(this).execute();
        }
    }

    /**
     * Keeps the agree button usable only when every consent box is ticked, and dims it to half
     * opacity otherwise.
     */
    private void handleCheck(Button agreeButton, ArrayList<CheckBox> checkBoxes) {
        boolean enabled = areAllCHeckBoxEnabled(checkBoxes);
        agreeButton.setEnabled(enabled);
        agreeButton.setAlpha(enabled ? 1f : 0.5f);
    }

    /**
     * Null gives false. An empty list gives true because the loop finds no unticked box. Otherwise
     * the loop stops at the first unticked box.
     */
    private boolean areAllCHeckBoxEnabled(ArrayList<CheckBox> checkBoxes) {
        boolean allCheckBoxEnabled = true;
        if (checkBoxes == null) {
            return false;
        }
        for (CheckBox cb : checkBoxes) {
            if (!cb.isChecked()) {
                allCheckBoxEnabled = false;
                break;
            }
        }
        return allCheckBoxEnabled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any request code other than the two location codes is taken as a contacts request and
        // logged as accepted when isContactsPermissionIsGranted is true.
        if (!(requestCode == REQUEST_CODE_PERMISSION_DIALOG1 || requestCode == REQUEST_CODE_PERMISSION_DIALOG2)) {
            if (isContactsPermissionIsGranted()) {
                Analytics.logEvent(this, "contact_perm_accepted");
            } else {
                Analytics.logEvent(this, "contact_perm_denied");
            }
        } else if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (Build.VERSION.SDK_INT >= 23) {
                    boolean showImNotAgainChb = false;
                    if (Build.VERSION.SDK_INT >= 23) {
                        // After a denial, false here usually means the system will not show the
                        // prompt again, so USER_ASKED_DONT_SHOW_AGAIN_LOCATION is set and
                        // showPermissionDialogIfNeeded stops offering the dialog. True means the
                        // user may still be asked, so the flag is cleared.
                        showImNotAgainChb = shouldShowRequestPermissionRationale(Manifest
                                .permission.ACCESS_FINE_LOCATION);
                    }
                    if (!showImNotAgainChb) {
                        SharedPreferences prefs = getSharedPreferences("Lorvivel_Prefs", MODE_PRIVATE);
                        prefs.edit().putBoolean(USER_ASKED_DONT_SHOW_AGAIN_LOCATION, true).apply();
                        if (requestCode == REQUEST_CODE_PERMISSION_DIALOG1) {
                            Analytics.logEvent(BaseActivity.this, "locdialog1_location_opt_out");
                            LorvivelEngagementWrapper.triggerEngagement(BaseActivity.this, 18, EngagementFeatureAction.OPT_OUT);
                        } else {
                            Analytics.logEvent(BaseActivity.this, "locdialog2_location_opt_out");
                            LorvivelEngagementWrapper.triggerEngagement(BaseActivity.this, 22, EngagementFeatureAction.REJECT);
                        }
                    } else {
                        SharedPreferences prefs = getSharedPreferences("Lorvivel_Prefs", MODE_PRIVATE);
                        prefs.edit().putBoolean(USER_ASKED_DONT_SHOW_AGAIN_LOCATION, false).apply();
                        Analytics.logEvent(BaseActivity.this, requestCode == REQUEST_CODE_PERMISSION_DIALOG1 ? "locdialog1_location_off" : "locdialog2_location_opt_out");
                        LorvivelEngagementWrapper.triggerEngagement(BaseActivity.this, requestCode == REQUEST_CODE_PERMISSION_DIALOG1 ? 17 : 22, EngagementFeatureAction.REJECT);
                    }
                }
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A grant clears the opt-out flag and logs success for whichever variant asked.
                SharedPreferences prefs = getSharedPreferences("Lorvivel_Prefs", MODE_PRIVATE);
                prefs.edit().putBoolean(USER_ASKED_DONT_SHOW_AGAIN_LOCATION, false).apply();
                Analytics.logEvent(BaseActivity.this, (requestCode == REQUEST_CODE_PERMISSION_DIALOG1 ? "locdialog1_location_on" : "locdialog2_location_on"));
                LorvivelEngagementWrapper.triggerEngagement(BaseActivity.this, (requestCode == REQUEST_CODE_PERMISSION_DIALOG1 ? 16 : 21), EngagementFeatureAction.SUCCESS);
            }
        }
    }

    /**
     * Returns the rounded mean number of days between consecutive period starts, in the order the
     * query returns them. It returns previousPeriodAvgLength when fewer than two rows match, on
     * any error, or whenever GetAutoCalc() is not 1. Example: three starts 28 and 29 days apart
     * give 57 / 2 = 28.5, which Math.round makes 29.
     */
    protected static int calcPeriodsLength(DBHelper mydb, final int previousPeriodAvgLength) {
        Cursor csr = null;
        int avarage = previousPeriodAvgLength;
        try {
            // Selects rows whose startp contains the !sp! marker; the text before the marker is
            // the start date handed to datediff, so it must be in yyyy-mm-dd form.
            csr = mydb.SearchRows("startp LIKE '%!sp!%'");
            int count = csr.getCount();
            if (count > 1) {
                csr.moveToFirst();
                int x = 0;
                String from = "";
                String to = "";
                int periodLengthSum = 0;
                // x counts the intervals between consecutive period starts
                while (!csr.isAfterLast()) {
                    to = csr.getString(csr.getColumnIndexOrThrow("startp"));
                    to = to.substring(0, to.indexOf("!sp!"));
                    // The first row only sets from; each later row adds the gap from the previous
                    // start, so n rows give n - 1 gaps.
                    if (!from.equals("")) {
                        periodLengthSum += datediff(from, to);
                        x++;
                    }
                    from = to;
                    csr.moveToNext();
                }
                if (x > 0) {
                    avarage = Math.round((float) periodLengthSum / x);
                }
            }
        } catch (Exception e) {
            // A bad date string or missing column is only logged, and avarage stays
            // previousPeriodAvgLength because the mean is assigned only after the loop completes.
            Log.e("MyDays", e.toString());
        } finally {
            if (csr != null) {
                csr.close();
            }
        }
        // With automatic calculation off, the computed mean is discarded and the caller's value
        // comes back unchanged, though the query has already run.
        if (!(mydb.GetAutoCalc() == 1)) {
            avarage = previousPeriodAvgLength;
        }
        return avarage;
    }

    /**
     * Both strings must be in yyyy-mm-dd form or Date.valueOf throws. The result is end minus
     * start in whole days, rounded (a day around a clock change has 23 or 25 hours), and negative when end is earlier.
     */
    protected static int datediff(String start, String end) {
        Date d1 = Date.valueOf(start.trim());
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(d1);

        Date d2 = Date.valueOf(end.trim());
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(d2);
        // The millisecond gap is divided by 86,400,000.0 and rounded, so a 23-hour span still
        // counts as 1 day (0.958 rounds to 1).
        return (int) Math.round((cal2.getTimeInMillis() - cal1.getTimeInMillis()) / (1000 * 60 * 60 * 24d));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes whichever dialog mDialog holds each time the activity pauses.
        dismissDialog();
    }

    /**
     * Returns true before API 23, and otherwise when at least one of read contacts, write contacts
     * or get accounts is granted; it is false only when all three are missing.
     */
    public boolean isContactsPermissionIsGranted() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else return !(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED);
    }

    protected void dismissDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    protected boolean isDialogShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    /**
     * Maps the theme index from ThemeServices to its primary colour; any index outside 1 to 4
     * falls back to the default colour.
     */
    protected int getThemeColor() {
        switch (ThemeServices.getThemeIndex(this)) {
            case 1:
                return ContextCompat.getColor(this, R.color.colorPrimaryTheme1);
            case 2:
                return ContextCompat.getColor(this, R.color.colorPrimaryTheme2);
            case 3:
                return ContextCompat.getColor(this, R.color.colorPrimaryTheme3);
            case 4:
                return ContextCompat.getColor(this, R.color.colorPrimaryTheme4);
            default:
                return ContextCompat.getColor(this, R.color.colorPrimaryThemeDefault);
        }
    }

    /**
     * Fetches consent content in the background and builds the consent dialog on the main thread;
     * it holds the activity only weakly so a running request does not keep a closed activity in
     * memory.
     */
    private static class DialogAsyncTask extends AsyncTask<Void, Void, GDPRObj> {

        private WeakReference<BaseActivity> activityReference;

        DialogAsyncTask(BaseActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected GDPRObj doInBackground(Void... voids) {
            BaseActivity baseActivity = activityReference.get();
            if (baseActivity == null) {
                // With the activity gone the result is never shown, since onPostExecute returns
                // early for a null activity.
                return GDPRObj.getDefaultGDPRObj();
            }
            // A previously fetched non-default object is reused, so rebuilding the dialog, as the
            // back key does from the explanation view, costs no network call.
            if (baseActivity.mGDPRObj != null && !baseActivity.mGDPRObj.isDefault()) {
                return baseActivity.mGDPRObj;
            }
            // Without a connected network, or on any request or parse failure below, the default
            // object from GDPRObj is returned instead.
            if (isNetworkAvailable(baseActivity)) {
                OkHttpClient client = new OkHttpClient();

                Request request = new Request.Builder()
                        .url("https://app.example/%21extras/mdxconfig.php")
                        .get()
                        .addHeader("cache-control", "no-cache")
                        .build();

                try {
                    // Blocking call, allowed here because doInBackground runs off the main thread;
                    // the body must be JSON with a t_and_c object, or the catch falls through to
                    // the default.
                    String response = client.newCall(request).execute().body().string();
                    JSONObject root = new JSONObject(response);
                    JSONObject consent = root.getJSONObject("t_and_c");
                    return new GDPRObj(consent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return GDPRObj.getDefaultGDPRObj();
        }

        @Override
        protected void onPostExecute(GDPRObj gdprObj) {
            BaseActivity baseActivity = activityReference.get();
            // A finishing or already collected activity gets no dialog.
            if (baseActivity == null || baseActivity.isFinishing()) {
                // activity is no longer valid, don't do anything!
                return;
            }

            // Caching the result lets later runs of this task skip the network when the result is
            // not the default.
            baseActivity.mGDPRObj = gdprObj;

            // An earlier dialog is closed before mDialog is replaced; otherwise it would stay open
            // with nothing left to close it.
            if (baseActivity.mDialog != null && baseActivity.mDialog.isShowing()) {
                baseActivity.mDialog.dismiss();
            }
            SharedPreferences prefs = baseActivity.getSharedPreferences("Lorvivel_Prefs", MODE_PRIVATE);
            JSONArray array = new JSONArray();
            for (GDPRRowDetail gdprRowDetail : gdprObj.getRows()) {
                array.put(gdprRowDetail.getText());
            }

            // The version and row texts are stored so a later sendConsent(null) retry can upload
            // what the user saw.
            prefs.edit().putInt(GDPR_VERSION, gdprObj.getVersion()).putString(GDPR_TEXTS, array.toString()).apply();
            baseActivity.mDialog = new Dialog(baseActivity);
            baseActivity.mDialog.setContentView(R.layout.dialog_concent);
            final TextView headline = (TextView) baseActivity.mDialog.findViewById(R.id.headline);
            final TextView bodyConsentText = (TextView) baseActivity.mDialog.findViewById(R.id.body_consent_text);
            Button notAgreeButton = (Button) baseActivity.mDialog.findViewById(R.id.not_agree);
            final Button agreeButton = (Button) baseActivity.mDialog.findViewById(R.id.agree);
            final Button okButton = (Button) baseActivity.mDialog.findViewById(R.id.ok_btn);
            final LinearLayout buttonsLayout = (LinearLayout) baseActivity.mDialog.findViewById(R.id.buttons_ll);
            final LinearLayout checkboxesLayout = (LinearLayout) baseActivity.mDialog.findViewById(R.id.checkboxes_ll);
            final ArrayList<CheckBox> checkBoxes = new ArrayList<>();
            ArrayList<GDPRRowDetail> gdprRowDetailArrayList = gdprObj.getRows();
            for (int i = 0, size = gdprRowDetailArrayList.size(); i < size; i++) {
                GDPRRowDetail gdprRowDetail = gdprRowDetailArrayList.get(i);
                LayoutInflater vi = (LayoutInflater) baseActivity.getApplicationContext().getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                // Each row gets its own inflated view whose check box tag is the row index, tying
                // it to gdprObj's row and to the USER_CHECKED_ preference key.
                View checkBoxesVIew = vi.inflate(R.layout.check_box_flow, null);
                final CheckBox cb = (CheckBox) checkBoxesVIew.findViewById(R.id.cb);
                cb.setTag(i);
                // Restores the tick from a previous showing; a missing key counts as unticked.
                cb.setChecked(prefs.getBoolean(USER_CHECKED_ + String.valueOf(i), false));
                checkBoxes.add(cb);
                final TextView term_body_tv = (TextView) checkBoxesVIew.findViewById(R.id.terms_body_tv);
                term_body_tv.setText(gdprRowDetail.getText());
                final TextView[] linksTextViews = {
                        (TextView) checkBoxesVIew.findViewById(R.id.link1),
                        (TextView) checkBoxesVIew.findViewById(R.id.link2),
                        (TextView) checkBoxesVIew.findViewById(R.id.link3),
                        (TextView) checkBoxesVIew.findViewById(R.id.link4)
                };
                // Link labels come from getUrlsTexts at the same index, so it needs at least as
                // many entries as getUrls; only the first four urls are shown.
                int numberOfLinks = gdprRowDetail.getUrls().size();
                for (int j = 0; j < numberOfLinks; j++) {
                    // the layout has only 4 link views
                    if (j < 4) {
                        linksTextViews[j].setText(gdprRowDetail.getUrlsTexts().get(j));
                        linksTextViews[j].setVisibility(View.VISIBLE);
                        // The url is kept in the tag so the click listener can read it back from
                        // the view and open it with ACTION_VIEW.
                        linksTextViews[j].setTag(gdprRowDetail.getUrls().get(j));
                        linksTextViews[j].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Use this intent (ACTION_VIEW) and also set the data for the intent
                                // using the method setData(uri) or simply passing the url string at
                                // the intent constructor
                                Intent intent =
                                        new Intent(Intent.ACTION_VIEW, Uri.parse(((String) v.getTag())));
                                baseActivity.startActivity(intent);
                            }
                        });
                    }
                }
                checkboxesLayout.addView(checkBoxesVIew);
            }
            // If every box was restored as ticked, the agree button starts enabled; otherwise it
            // keeps the layout's initial state until a box changes.
            if (baseActivity.areAllCHeckBoxEnabled(checkBoxes)) {
                agreeButton.setAlpha(1.0f);
                agreeButton.setEnabled(true);
            }
            // Listeners are attached only after the restored ticks are set, so restoring does not
            // rewrite preferences or call handleCheck.
            for (CheckBox cb : checkBoxes) {
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        int index = (int) buttonView.getTag();
                        gdprObj.getRows().get(index).setChecked(isChecked);
                        baseActivity.handleCheck(agreeButton, checkBoxes);
                        prefs.edit().putBoolean(USER_CHECKED_ + String.valueOf(index), isChecked).apply();
                    }
                });
            }

            // Not agreeing swaps the content to an explanation with a single OK button; OK brings
            // back the check box view with its ticks untouched.
            notAgreeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bodyConsentText.setText(baseActivity.getString(R.string.in_order_to_use));
                    headline.setVisibility(View.GONE);
                    checkboxesLayout.setVisibility(View.GONE);
                    buttonsLayout.setVisibility(View.INVISIBLE);
                    okButton.setVisibility(View.VISIBLE);
                }
            });
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bodyConsentText.setText(baseActivity.getString(R.string.body_consent));
                    headline.setVisibility(View.VISIBLE);
                    checkboxesLayout.setVisibility(View.VISIBLE);
                    buttonsLayout.setVisibility(View.VISIBLE);
                    okButton.setVisibility(View.GONE);
                }
            });
            // Order matters. The consent dialog is dismissed before showPermissionDialogIfNeeded
            // reassigns mDialog, and USER_AGREED is stored so later launches skip this dialog.
            // sendConsent runs on its own thread, so the dialog closes without waiting for the
            // upload.
            agreeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    baseActivity.initLorvivel();
                    baseActivity.sendConsent(gdprObj);
                    baseActivity.dismissDialog();
                    prefs.edit().putBoolean(USER_AGREED, true).apply();
                    baseActivity.showPermissionDialogIfNeeded(false);
                }
            });

            // Not cancelable, so back and outside taps do not close it on their own; the key
            // listener below handles back instead.
            baseActivity.mDialog.setCancelable(false);
            baseActivity.mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode,
                                     KeyEvent event) {
                    // Back on key up: from the explanation view it calls
                    // showConsentAndLocPermission, which, with no agreement stored, runs a new
                    // task that dismisses this dialog and builds a fresh one; from the main view
                    // it closes the dialog and finishes the activity.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        if (okButton.getVisibility() == View.VISIBLE) {
                            baseActivity.showConsentAndLocPermission();
                        } else {
                            baseActivity.dismissDialog();
                            baseActivity.finish();
                        }
                    }
                    // Returning true consumes every key event, including the back key's
                    // ACTION_DOWN.
                    return true;
                }
            });

            baseActivity.mDialog.show();
        }
    }

    /**
     * send data to server that user agreed to terms and conditions
     */
    public void sendConsent(final GDPRObj gdprObj) {
        // A plain new thread is used because the advertising id lookup and the HTTP call both
        // block; the only result is the CONSENT_IS_SENT_SUCCESSFULLY preference.
        Thread httpThread = new Thread() {
            public void run() {
                OkHttpClient client = new OkHttpClient();
                String id;
                try {
                    id = AdvertisingIdClient.getAdvertisingIdInfo(
                            BaseActivity.this).getId();

                    JSONArray array;
                    int version;
                    // A null gdprObj means a retry: texts and version come from preferences,
                    // defaulting to an empty array and 0 if the consent dialog never stored them.
                    if (gdprObj != null) {
                        version = gdprObj.getVersion();
                        array = new JSONArray();
                        for (GDPRRowDetail gdprRowDetail : gdprObj.getRows()) {
                            array.put(gdprRowDetail.getText());
                        }
                    } else {
                        SharedPreferences prefs = getSharedPreferences("Lorvivel_Prefs", MODE_PRIVATE);
                        array = new JSONArray(prefs.getString(GDPR_TEXTS, "[]"));
                        version = prefs.getInt(GDPR_VERSION, 0);
                    }

                    TelephonyManager tm = (TelephonyManager)getApplicationContext()
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    // Uses the network country ISO upper-cased, so "us" becomes "US", or "??" when
                    // there is no telephony service or no country.
                    String countryCode = "??";
                    if (tm != null && !TextUtils.isEmpty(tm.getNetworkCountryIso()))
                        countryCode = tm.getNetworkCountryIso().toUpperCase(Locale.US);
                    // With an empty advertising id nothing is sent and the preference keeps its
                    // old value, so a retry on the next launch happens only if it was already
                    // false or missing.
                    if (!TextUtils.isEmpty(id)) {
                        // The POST body is empty and all data travels in headers, including the
                        // JSON array of texts; the cb query value changes the URL on every call.
                        Request request = new Request.Builder()
                                .url("https://app.example/%21uploaduserdata/termsAccept_v2.php" +
                                        "?cb=" + System.currentTimeMillis())
                                .post(RequestBody.create
                                        (MediaType.parse("application/json; charset=utf-8"), ""))
                                .addHeader("content-type", "text/plain")
                                .addHeader("id", id)
                                .addHeader("c", countryCode)
                                .addHeader("av", "4.0.9")
                                .addHeader("tv", String.valueOf(version))
                                .addHeader("ts", array.toString())
                                .addHeader("pr", String.valueOf(getResources().getInteger(R.integer.proversion)))
                                .addHeader("an", "s")
                                .addHeader("cache-control", "no-cache")
                                .build();
                        String response = client.newCall(request).execute().body().string();
                        // Only this exact reply marks the upload as sent; any other reply, or any
                        // exception below, stores false so showConsentAndLocPermission retries.
                        if (!TextUtils.isEmpty(response) && response.equals("terms_acceptance success")) {
                            getSharedPreferences("Lorvivel_Prefs", MODE_PRIVATE)
                                    .edit().putBoolean(CONSENT_IS_SENT_SUCCESSFULLY, true).apply();
                        } else {
                            getSharedPreferences("Lorvivel_Prefs", MODE_PRIVATE).
                                    edit().putBoolean(CONSENT_IS_SENT_SUCCESSFULLY, false).apply();
                        }
                    }
                } catch (Exception e) {
                    getSharedPreferences("Lorvivel_Prefs", MODE_PRIVATE)
                            .edit().putBoolean(CONSENT_IS_SENT_SUCCESSFULLY, false).apply();
                }
            }
        };
        httpThread.start();
    }

    /**
     * Logs the init event on every call, but starts authentication work only when at least 30,000
     * ms have passed since the last attempt in this process. Calls at 0 s, 10 s and 31 s run, skip
     * and run.
     */
    private void initLorvivel() {
        Analytics.logEvent(this, "lorvivel_authenticate_init");
        if (System.currentTimeMillis() - latestAuthenticationTime >= MIN_AUTHENTICATION_CALL) {
            LorvivelEngagementWrapper.triggerEngagementAttempt(getApplicationContext(), 1);
            // The time is recorded before the work starts, so an attempt that fails still blocks
            // retries for 30 s.
            latestAuthenticationTime = System.currentTimeMillis();
            // A logged-in connection subscribes to CTA events and asks for the user id with a
            // callback that ignores it; otherwise Firebase is initialised before background
            // authentication starts.
            if (LorvivelConnection.getInstance().isLoggedIn()) {
                LorvivelConnection.getInstance()
                        .subscribeToCTAEvents();
                LorvivelConnection.getInstance().getLorvivelUserId(new LorvivelConnection.onUserIdIsReady() {
                    @Override
                    public void userIdIsReady(String s) {

                    }
                });
            } else {
                FirebaseApp.initializeApp(this);
                LorvivelConnection.getInstance().authenticateBackground(getApplicationContext(), null);
            }
        }
    }

    /**
     * Fast way to tell if network is available .
     */

    private static boolean isNetworkAvailable(Context context) {
        // Reports only whether the active network is connected, not whether the server can be
        // reached; a missing connectivity service gives false.
        boolean networkIsAvailable = false;
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            networkIsAvailable = activeNetwork != null && activeNetwork.isConnected();
        }
        return networkIsAvailable;
    }

}
