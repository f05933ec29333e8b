/*
 * Drives a phone-number sign-in and app-permission screen shared by several variants. onCreate
 * binds the views, reads the app id and phone from intent extras, registers authReceiver for the
 * authentication broadcasts and creates the helpers. onPostCreate then asks the server for app
 * info. The user's submit goes through submitPhone. Depending on mode, it starts LorvivelService
 * with a numeric command or hands off to confirmationHelper. The mode field is shared state that
 * also decides the button label and what back does. Subclasses must assign permissionsAdapter in
 * their onCreate, because setLoading uses it from onPostCreate onward.
 */
package com.lorvivel.ab.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvivel.android.object.LabelInfo;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.android.statealert.StateAlertManager;
import com.lorvivel.dashboard.fragment.login.BaseLoginFragment;
import com.lorvivel.gms.location.BasePriority;
import com.lorvivel.networkproxy.data.response.AuthorizationResponse;
import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.sdk.object.Permission;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.wtf.AnalyticsTracker;
import com.lorvivel.wtf.AppInfoRequest;
import com.lorvivel.wtf.AuthParams;
import com.lorvivel.wtf.AuthRequest;
import com.lorvivel.wtf.AuthView;
import com.lorvivel.wtf.AuthorizationStore;
import com.lorvivel.wtf.ConfirmationHelper;
import com.lorvivel.wtf.ConnectionErrorDialog;
import com.lorvivel.wtf.FlowTracker;
import com.lorvivel.wtf.ImageLoader;
import com.lorvivel.wtf.LabelResolver;
import com.lorvivel.wtf.LocationPriorityManager;
import com.lorvivel.wtf.PermissionsAdapter;
import com.lorvivel.wtf.PermissionsRequest;
import com.lorvivel.wtf.PhoneValidator;
import com.lorvivel.wtf.RequestConfig;
import com.lorvivel.wtf.ServiceRequest;
import com.lorvivel.wtf.ViewUtils;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class AppAuthenticationActivityAB extends AppCompatActivity implements AuthView {

    /**
     * Created in onCreate with this activity as both arguments. It receives the back-step and
     * permission-result reports.
     */
    AnalyticsTracker analyticsTracker;
    EditText emailEditText;
    TextInputLayout emailInputLayout;
    View phoneInputLayout;
    View changePhoneLayout;
    ConfirmationHelper confirmationHelper;
    TextView mainButton;
    /**
     * Selects the submitPhone branch, the main button label and the back behaviour. It starts in
     * LoginPhone, and onBackPressed returns it there from ConfirmPhone.
     */
    protected BaseLoginFragment.Mode mode = BaseLoginFragment.Mode.LoginPhone;

    private View termsLayout;

    /**
     * Left for subclasses to assign after super.onCreate. It is dereferenced by every setLoading
     * call.
     */
    protected PermissionsAdapter permissionsAdapter;
    ProgressBar progressBar;
    /**
     * When false, the next back press from ConfirmPhone skips the "Back pressed from sms screen"
     * event. onBackPressed then sets it back to true.
     */
    boolean trackBackPress = true;
    /**
     * Registered in onCreate for five authentication actions and unregistered in onDestroy.
     */
    private BroadcastReceiver authReceiver = new AuthReceiver(this);
    /**
     * Stays null until setAuthorizedData runs. isAuthorizedByOtherApp treats null as not
     * authorized elsewhere.
     */
    AuthorizedAppData authorizedApp;
    /**
     * Null when the extras carry no list. setAuthorizedData, requestAuthentication and
     * approveAuthorization all read it.
     */
    private ArrayList<Permission> requestedPermissions;
    private View approveLayout;
    private String appId;
    private String phoneNumber;
    /**
     * onDestroy and onBackPressed unregister it only when RECEIVE_SMS is granted. They swallow the
     * exception thrown if it was never registered.
     */
    BroadcastReceiver smsReceiver = new SmsReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lorvivel_sdk_activity_authentication2);
        progressBar = (ProgressBar) findViewById(R.id.permissions_progress);
        emailInputLayout = (TextInputLayout) findViewById(R.id.authentication_fragment_email_edit_text_lyt);
        emailEditText = (EditText) findViewById(R.id.authentication_fragment_email_edit_text);
        approveLayout = findViewById(R.id.approve_layout);
        mainButton = (TextView) findViewById(R.id.authentication_main_button);
        termsLayout = findViewById(R.id.login_terms_of_condition);
        changePhoneLayout = findViewById(R.id.change_phone_number);
        phoneInputLayout = findViewById(R.id.layout_phone_input);

        // An offline device only gets the error dialog; setup continues and the app-info request
        // is still sent.
        if (!ImageLoader.isNetworkAvailable(this)) {
            ConnectionErrorDialog.show(this);
        }
        // The app id feeds the app-info request and the AuthorizedAppData built from its response.
        appId = getIntent().getExtras().getString("com.lorvivel.android.EXTRA_APP_ID");
        phoneNumber = getIntent().getExtras().getString("com.lorvivel.android.EXTRA_PHONE_NUMBER");

        // One filter for five actions: complete, failed, phone, confirmation and
        // event-definition-done. All of them go to authReceiver.
        IntentFilter filter = new IntentFilter(new IntentFilter("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE"));
        filter.addAction("com.lorvivel.android.ACTION_AUTHENTICATION_FAILED");
        filter.addAction("com.lorvivel.android.ACTION_AUTHENTICATION_PHONE");
        filter.addAction("com.lorvivel.android.ACTION_AUTHENTICATION_CONFIRMATION");
        filter.addAction("com.lorvivel.android.ACTION_EVENT_DEFINITION_DONE");

        registerReceiver(authReceiver, filter);

        // Falls back to null when there is no intent or there are no extras, rather than failing
        // here.
        requestedPermissions = getIntent() != null && getIntent().getExtras() != null ?
                (ArrayList<Permission>) getIntent().getExtras().getSerializable("com.lorvivel.android.REQUESTED_PERMISSIONS") : null;
        confirmationHelper = new ConfirmationHelper();
        confirmationHelper.init(this, this);
        analyticsTracker = new AnalyticsTracker(this, this);
        setClickListeners();
        // A non-empty normalized phone counts as injected. The field is prefilled, the phone input
        // is hidden and the change-phone link stays visible. Otherwise the link is hidden. Later
        // code reads the link's visibility to tell an injected number from a typed one.
        if (!TextUtils.isEmpty(normalizePhone(phoneNumber))) {
            emailEditText.setText(phoneNumber);
            phoneInputLayout.setVisibility(View.GONE);
        } else {
            changePhoneLayout.setVisibility(View.GONE);
        }
        // Parks the confirmation panel one screen width to the right, off screen.
        // confirmationHelper.setLayout later slides it, and back press calls it with false and the
        // same width.
        findViewById(R.id.layout_phone_confirmation).setTranslationX(ViewUtils.getScreenWidth(this));
        emailEditText.setOnEditorActionListener(new EditorActionHandler(this));
        changePhoneLayout.setOnClickListener(new ChangePhoneClickHandler(this));
        FlowTracker.getInstance().trackScreen(this, this.getAuthVersion());
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs here rather than in onCreate so that the subclass onCreate has already set
        // permissionsAdapter for setLoading.
        startAuthorization();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(authReceiver);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) {
            // Unregistering a receiver that was never registered throws, so the failure is
            // ignored.
            try {
                unregisterReceiver(smsReceiver);
            } catch (Exception ignored) {
            }
        }
        super.onDestroy();
    }

    private void startAuthorization() {
        // Loading stays on until something calls setLoading(false); this method never clears it.
        setLoading(true);
        // Request code 0 tags the app-info call, and its result is delivered to AppInfoCallback.
        new AppInfoRequest(new ServiceRequest(this, RequestConfig.DEFAULT, 0, new AppInfoCallback(this)), appId).execute();
    }


    private void setAuthorizedData(AuthorizationResponse response) {
        // Combines the response fields with the app id from the intent, not with any id from the
        // response.
        authorizedApp = new AuthorizedAppData(response.getName(), appId, response.getImageUrl(),
                response.getPackageName(),
                response.getPermissions(), response.getBroadcastReceiverName());
        // Keep only the permissions that were requested
        for (Iterator<Permission> authPermissionIterator = authorizedApp.getPermissions().iterator(); authPermissionIterator.hasNext(); ) {
            Permission authPermission = authPermissionIterator.next();
            boolean exists = false;
            // Linear name match for each server permission. For example, requested [A, B] and
            // server [A, C] leave only [A], because C has no requested counterpart.
            for (int i = 0; i < requestedPermissions.size(); i++) {
                if (requestedPermissions.get(i).getName().equals(authPermission.getName())) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                // Removing through the iterator keeps the loop valid. It edits the list held by
                // authorizedApp in place.
                authPermissionIterator.remove();
            }
        }
    }

    @Override
    public void setLoading(boolean isLoading) {
        emailInputLayout.setEnabled(!isLoading);
        termsLayout.setEnabled(!isLoading);
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        approveLayout.setEnabled(!isLoading);
        changePhoneLayout.setEnabled(!isLoading);
        if (isLoading) {
            // While loading, the button shows blank spaces next to the visible progress bar.
            // Clearing loading restores the label through updateButtonText.
            mainButton.setText("    ");
        } else {
            updateButtonText();
        }
        permissionsAdapter.setLoading(isLoading);

    }

    @Override
    public void moveLogoUp() {
        findViewById(R.id.app_icon_layout).setVisibility(View.GONE);
        ViewPropertyAnimator animator = findViewById(R.id.lorvivel_message_combind_mode_container).animate();
        float currentLocation = findViewById(R.id.lorvivel_logo).getY();
        // The target offset is the logo's current Y plus its bottom margin. A Y of 120 and a
        // margin of 16 animate the container to translationY 136.
        animator.translationY(((RelativeLayout.LayoutParams) findViewById(R.id.lorvivel_logo).getLayoutParams()).bottomMargin + currentLocation);
    }

    final void updateButtonText() {
        if (mode == BaseLoginFragment.Mode.ConfirmPhone) {
            mainButton.setText(getString(R.string.lorvivel_sdk_continue));
        } else {
            // The label gets " as " and the normalized number only while the change-phone link is
            // visible, which means an injected number is in use.
            mainButton.setText(getString(R.string.lorvivel_sdk_continue) + (changePhoneLayout.getVisibility() == View.VISIBLE ? " as " + normalizePhone(phoneNumber) : ""));
        }
    }

    /**
     * Protected so that variants can attach other handlers. onCreate calls it before the phone
     * prefill.
     */
    protected void setClickListeners() {
        approveLayout.setOnClickListener(new ApproveClickHandler(this));
        termsLayout.setOnClickListener(new TermsClickHandler(this));

    }

    /**
     * Requires authorizedApp, since the app id comes from it. The secret and hash key come from
     * the intent extras, and the full requested permission list is sent.
     */
    protected void requestAuthentication() {
        AuthParams params = new AuthParams(
                authorizedApp.getAppId(),
                getIntent().getExtras().getString("com.lorvivel.android.EXTRA_APP_SECRET"),
                getIntent().getExtras().getString("com.lorvivel.android.EXTRA_APP_HASH_KEY"),
                "android",
                Permission.getPermissionArrayForAuthentication(requestedPermissions));
        // Shares request code 1 with the permission-approval call and reports to AuthCallback.
        new AuthRequest(new ServiceRequest(this,
                RequestConfig.DEFAULT,
                1,
                new AuthCallback(this)),
                params).execute();
    }

    protected void submitPhone() {
        ViewUtils.hideKeyboard(emailEditText);
        String userName = emailEditText.getEditableText().toString();
        // Validation comes first for every mode. Invalid input is only tracked, with no further
        // action here.
        if (isInputValid()) {
            if (mode == BaseLoginFragment.Mode.CreateAccount) {
                FlowTracker.getInstance().trackEvent(this, changePhoneLayout.getVisibility() == View.VISIBLE ? "Sign up with injected phone" : "Sign up with enter phone", this.getAuthVersion());
                // buildServiceIntent returns null for an empty normalized number and clears
                // loading. In that case no service is started.
                Intent intent = buildServiceIntent(normalizePhone(emailEditText.getEditableText().toString()));
                if (intent != null) {
                    setLoading(true);
                    startService(intent);
                }
            } else if (mode == BaseLoginFragment.Mode.LoginPhone) {
                // LoginPhone validates twice: PhoneValidator, then normalization. An empty
                // normalized number shows the error and returns early, which skips
                // clearEmailError.
                String phone = normalizePhone(userName);
                if (TextUtils.isEmpty(phone)) {
                    FlowTracker.getInstance().trackEvent(this, "User enter invalid phone number", this.getAuthVersion());
                    emailInputLayout.setError(getResources().getString(R.string.lorvivel_sdk_error_msg_invalidate_phone_number));
                    return;
                }
                FlowTracker.getInstance().trackEvent(this, changePhoneLayout.getVisibility() == View.VISIBLE ? "Sign in with injected phone" : "Sign in with enter phone", this.getAuthVersion());
                startPhoneVerification(phone);
            } else if (mode == BaseLoginFragment.Mode.ConfirmPhone) {
                // In ConfirmPhone the typed text is ignored here, and confirmationHelper performs
                // the submission.
                confirmationHelper.submit();
            }
            // Reached after every valid-input branch except the LoginPhone early return.
            clearEmailError();
        } else {
            FlowTracker.getInstance().trackEvent(this, "User enter invalid phone number", this.getAuthVersion());
        }

    }

    protected void startPhoneVerification(String phoneNo) {
        // Command 1 asks LorvivelService to verify the number. Nothing here turns loading off
        // again.
        setLoading(true);
        Intent intent = new Intent(this, LorvivelService.class);
        intent.putExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER", phoneNo);
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 1);
        startService(intent);
    }

    /**
     * Formats the number using the label that LabelResolver looks up for it. Callers treat an
     * empty result as an invalid phone.
     */
    public String normalizePhone(String phoneNo) {
        LabelInfo labelInfo = LabelResolver.getInstance().lookupLabel(this, phoneNo);
        return LabelResolver.getInstance().formatLabel(phoneNo, labelInfo);
    }

    /**
     * Returns null for an empty number and clears loading. Otherwise it returns a service intent
     * with command 2 and the number.
     */
    protected Intent buildServiceIntent(String phoneNo) {
        Intent intent = null;
        if (TextUtils.isEmpty(phoneNo)) {
            setLoading(false);
        } else {
            intent = new Intent(this, LorvivelService.class);
            intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 2);
            intent.putExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER", phoneNo);
        }
        return intent;
    }

    protected void clearEmailError() {
        emailInputLayout.setError("");
    }

    protected boolean isInputValid() {
        // The raw, unnormalized text is validated, and the input layout is passed along with it.
        return PhoneValidator.validate(this, emailInputLayout, emailEditText.getText().toString());
    }

    public void requestPermissionApproval(ArrayList<Permission> approvedPermissions) {
        // Unlike requestAuthentication, this reads the app id from the extras and sends only the
        // approved permissions.
        AuthParams params = new AuthParams(
                getIntent().getExtras().getString("com.lorvivel.android.EXTRA_APP_ID"),
                getIntent().getExtras().getString("com.lorvivel.android.EXTRA_APP_SECRET"),
                getIntent().getExtras().getString("com.lorvivel.android.EXTRA_APP_HASH_KEY"),
                "android",
                Permission.getPermissionArrayForAuthentication(approvedPermissions));
        new PermissionsRequest(new ServiceRequest(this,
                RequestConfig.DEFAULT,
                1,
                new PermissionsCallback(this)),
                params).execute();
    }

    public boolean isAuthorizedByOtherApp() {
        // True only when app data has loaded and its package name differs from this application's
        // package.
        return (this.authorizedApp != null && !this.authorizedApp.getPackageName().equals(this.getPackageName()));
    }

    final void approveAuthorization() {
        // Replaces the server-filtered list with the full requested list before saving. It
        // requires authorizedApp to be non-null.
        authorizedApp.setPermissions(requestedPermissions);
        AuthorizationStore.getInstance().save(this, authorizedApp);
        Intent intent = new Intent(this, LorvivelService.class);
        // After the authorization is stored, command 51 is sent to LorvivelService.
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 51);
        startService(intent);

    }

    @Override
    public void onBackPressed() {
        // From ConfirmPhone, back does not close the screen. It returns to LoginPhone, slides the
        // confirmation panel away and restores the phone hint and SMS description.
        if (mode == BaseLoginFragment.Mode.ConfirmPhone) {
            mode = BaseLoginFragment.Mode.LoginPhone;
            updateButtonText();
            confirmationHelper.setLayout(false, ViewUtils.getScreenWidth(this));
            emailInputLayout.setHint(getString(R.string.lorvivel_sdk_phone));
            ((TextView) findViewById(R.id.description)).setText(getString(R.string.lorvivel_sdk_sms));
            // The phone input is shown again only when the description view is not visible.
            if (findViewById(R.id.description).getVisibility() != View.VISIBLE) {
                phoneInputLayout.setVisibility(View.VISIBLE);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) {
                try {
                    unregisterReceiver(smsReceiver);
                } catch (Exception ignored) {
                }
            }
            if (trackBackPress) {
                FlowTracker.getInstance().trackEvent(this, "Back pressed from sms screen", this.getAuthVersion());
            }
            trackBackPress = true;
        } else {
            // Outside ConfirmPhone, back records step 5 and a phone-screen event, then closes the
            // activity through super.
            analyticsTracker.onBackStep(5);
            FlowTracker.getInstance().trackEvent(this, "Back pressed from phone screen", this.getAuthVersion());
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Grants are inspected only for request code 1789; other codes go straight to the
        // analytics report.
        if (requestCode == 1789) {
            for (int i = 0; i < permissions.length; i++) {
                // Only a granted fine-location permission has an effect. It raises the location
                // priority to high accuracy and removes the matching state notification.
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
                        LocationPriorityManager.getInstance().setPriority(this, BasePriority.PriorityLevel.PRIORITY_HIGH_ACCURACY);
                        StateAlertManager.getInstance().removeNotification(this, Manifest.permission.ACCESS_FINE_LOCATION);
                    }
                }
            }
        }
        // Reported for every request code, including codes this method ignores.
        analyticsTracker.onPermissionResult(this.isAuthorizedByOtherApp());
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
