package com.lorvivel.dashboard.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.android.statealert.SensorsManager;
import com.lorvivel.android.statealert.StateAlertManager;
import com.lorvivel.dashboard.fragment.login.BaseLoginFragment;
import com.lorvivel.dashboard.fragment.login.ConfirmPhoneFragment;
import com.lorvivel.dashboard.fragment.login.LoginPhoneFragment;
import com.lorvivel.dashboard.fragment.login.PermissionsFragment;
import com.lorvivel.gms.location.BasePriority;
import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.resources.authentication.AuthenticateData;
import com.lorvivel.sdk.object.Permission;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.wtf.AppAuthenticateTask;
import com.lorvivel.wtf.AuthenticateParams;
import com.lorvivel.wtf.ConfigManager;
import com.lorvivel.wtf.FlowTracker;
import com.lorvivel.wtf.ImageLoader;
import com.lorvivel.wtf.LocationPriorityManager;
import com.lorvivel.wtf.Logger;
import com.lorvivel.wtf.PermissionPrefs;
import com.lorvivel.wtf.PermissionsAuthenticateTask;
import com.lorvivel.wtf.SdkInitializer;
import com.lorvivel.wtf.ServerEndpoints;
import com.lorvivel.wtf.ServerRequest;
import com.lorvivel.wtf.SessionStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Hosts the login screens as fragments stacked in one container. mode tracks which screen is
 * current and drives the back and forward transitions.
 */
public class AppAuthenticationActivity extends AppCompatActivity implements LoginCallback {

    protected FragmentManager fragmentManager = getSupportFragmentManager();
    private BroadcastReceiver authenticationReceiver = new AuthenticationReceiver(this);
    protected BaseLoginFragment.Mode mode = BaseLoginFragment.Mode.Init;

    AuthorizedAppData authorizedApp;
    private ArrayList<Permission> requestedPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lorvivel_sdk_login_activity);
        // Initializes the SDK on first use when this activity is the entry point.
        if (!ImageLoader.isSdkInitialized(this)) {
            SdkInitializer.initialize(this);
        }
        IntentFilter intentFilter = new IntentFilter(
                new IntentFilter("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE"));
        intentFilter.addAction("com.lorvivel.android.ACTION_AUTHENTICATION_FAILED");
        intentFilter.addAction("com.lorvivel.android.ACTION_AUTHENTICATION_PHONE");
        intentFilter.addAction("com.lorvivel.android.ACTION_AUTHENTICATION_CONFIRMATION");
        intentFilter.addAction("com.lorvivel.android.ACTION_EVENT_DEFINITION_DONE");
        // Registered here and unregistered in onDestroy, so broadcasts arrive only while the
        // activity exists. From Android 13 on, only this app can send them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(authenticationReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(authenticationReceiver, intentFilter);
        }

        // In Init mode this reads the launching intent's extras, so the intent must carry extras
        // or this throws.
        showInitialScreen();

        // Null when the intent has no extras. setAuthorizedApp iterates this list, so it must be
        // non-null by then.
        requestedPermissions = (getIntent() != null &&
                getIntent().getExtras() != null) ? (ArrayList<Permission>) getIntent().getExtras().getSerializable("com.lorvivel.android.REQUESTED_PERMISSIONS") : null;
    }


    @Override
    protected void onDestroy() {
        unregisterReceiver(authenticationReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.login_activity_fragments_container);
        if (currentFragment != null && currentFragment instanceof BaseLoginFragment) {
            // the fragment handled the back press itself
            if (((BaseLoginFragment) currentFragment).isLoginReady()) {
                return;
            }
        }
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // One entry means the first screen. Backing out of it ends the flow with failure code
            // 5.
            if (fragmentManager.getBackStackEntryCount() == 1) {
                FlowTracker.getInstance().track(this, "Welcome Flow", "Login", "Failed to Login");
                finishWithFailure(5);
            } else {
                // Going back from the change-phone screen pops it and pushes a fresh phone screen.
                // That screen is prefilled with the launch intent's number.
                if (fragmentManager.getBackStackEntryCount() == 2 && mode == BaseLoginFragment.Mode.SDKChangePhone) {
                    fragmentManager.popBackStackImmediate();
                    Bundle bundle = new Bundle();
                    bundle.putString("com.lorvivel.android.EXTRA_PHONE_NUMBER", getIntent().getExtras().getString("com.lorvivel.android.EXTRA_PHONE_NUMBER"));
                    showFragmentWithArguments(new LoginPhoneFragment(), BaseLoginFragment.Mode.LoginPhone, bundle);
                } else {
                    // The mode is advanced before popping, so it reflects the screen being
                    // returned to.
                    moveToNextMode();
                    fragmentManager.popBackStackImmediate();
                }

            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onLoginError(int exitCode) {
        FlowTracker.getInstance().track(this, "Welcome Flow", "Login", "Failed to Login");
        finishWithFailure(exitCode);
    }

    protected void moveToNextMode() {
        // values()[ordinal] yields the same constant as this.mode.
        BaseLoginFragment.Mode mode = BaseLoginFragment.Mode.values()[this.mode.ordinal()];
        switch (mode) {

            case LoginPhone: {
                this.mode = BaseLoginFragment.Mode.SDKPermissionsScreen;
                break;
            }
            case ConfirmPhone: {
                // Goes to CreateAccount when the phone fragment reports a new user.
                if (isAccountExisting()) {
                    this.mode = BaseLoginFragment.Mode.CreateAccount;
                } else {
                    this.mode = BaseLoginFragment.Mode.LoginPhone;
                }
                break;
            }
            case CreateAccount: {
                this.mode = BaseLoginFragment.Mode.SDKPermissionsScreen;
                break;
            }
            case SDKChangePhone: {
                this.mode = BaseLoginFragment.Mode.LoginPhone;
                break;
            }
            // Other modes leave this.mode unchanged.
            default: {
            }
        }
    }

    @Override
    public void showInitialScreen() {
        BaseLoginFragment.Mode mode = BaseLoginFragment.Mode.values()[this.mode.ordinal()];

        Bundle bundle;
        switch (mode) {
            // Passes the app credentials and phone number from the launching intent to the
            // permissions screen.
            case Init: {
                bundle = new Bundle();
                bundle.putString("com.lorvivel.android.EXTRA_APP_ID", getIntent().getExtras().getString("com.lorvivel.android.EXTRA_APP_ID"));
                bundle.putString("com.lorvivel.android.EXTRA_APP_HASH_KEY", getIntent().getExtras().getString("com.lorvivel.android.EXTRA_APP_HASH_KEY"));
                bundle.putString("com.lorvivel.android.EXTRA_APP_SECRET", getIntent().getExtras().getString("com.lorvivel.android.EXTRA_APP_SECRET"));
                bundle.putString("com.lorvivel.android.EXTRA_PHONE_NUMBER", getIntent().getExtras().getString("com.lorvivel.android.EXTRA_PHONE_NUMBER"));
                showFragmentWithArguments(new PermissionsFragment(), BaseLoginFragment.Mode.SDKPermissionsScreen, bundle);
                break;
            }
            case SDKPermissionsScreen: {
                showFragment(new LoginPhoneFragment(), BaseLoginFragment.Mode.LoginPhone);
                break;
            }
            case CreateAccount: {
                // This case has no break and falls through to default, which only breaks.
                disableCurrentFragment();
                showConfirmPhoneFragment(null);
            }
            default:
                break;
        }
    }

    /**
     * Fragments are added on top, not replaced, and each one is pushed to the back stack. That is
     * what the back-stack counts in onBackPressed rely on.
     */
    protected void showFragment(BaseLoginFragment fragment, BaseLoginFragment.Mode mode) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        fragment.setListener(this);
        transaction.setCustomAnimations(R.anim.lorvivel_sdk_fade_in, R.anim.lorvivel_sdk_fade_out);
        transaction.add(R.id.login_activity_fragments_container, fragment);
        transaction.addToBackStack(null);
        // Allows committing after state is saved; the transaction may be lost if the activity is
        // restored.
        transaction.commitAllowingStateLoss();
        this.mode = mode;
    }

    protected void showFragmentWithArguments(BaseLoginFragment fragment, BaseLoginFragment.Mode mode, Bundle bundle) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        fragment.setListener(this);
        fragment.setArguments(bundle);
        transaction.setCustomAnimations(R.anim.lorvivel_sdk_fade_in, R.anim.lorvivel_sdk_fade_out);
        transaction.add(R.id.login_activity_fragments_container, fragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
        this.mode = mode;
    }

    /**
     * Returns the first non-empty number resolved by a LoginPhoneFragment, or null if there is
     * none.
     */
    public String getPhoneNumber() {
        String phoneNumber = null;
        List<Fragment> fragmentList = fragmentManager.getFragments();
        if (fragmentList != null && !fragmentList.isEmpty()) {
            for (int index = 0; index < fragmentList.size(); index++) {
                if (fragmentList.get(index) instanceof LoginPhoneFragment) {
                    phoneNumber = ((LoginPhoneFragment) fragmentList.get(index)).resolveLabel(((LoginPhoneFragment) fragmentList.get(index)).getPhoneInput());
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        break;
                    }
                    phoneNumber = null;
                }
            }
        }
        return phoneNumber;
    }

    /**
     * Reads only the first LoginPhoneFragment and returns false when none exists.
     */
    private boolean isAccountExisting() {
        boolean isNewUser = false;
        List<Fragment> fragmentList = fragmentManager.getFragments();
        if (fragmentList != null && !fragmentList.isEmpty()) {
            for (int index = 0; index < fragmentList.size(); index++) {
                if (fragmentList.get(index) instanceof LoginPhoneFragment) {
                    isNewUser = ((LoginPhoneFragment) fragmentList.get(index)).isNewUser();
                    break;
                }
            }
        }
        return isNewUser;
    }

    @Override
    public boolean setMode(BaseLoginFragment.Mode mode) {
        boolean modeChanged = false;
        if (this.mode != mode) {
            modeChanged = true;
            this.mode = mode;
        }
        return modeChanged;
    }

    @Override
    public BaseLoginFragment.Mode getMode() {
        return this.mode;
    }

    /**
     * authorizedApp must already be set. The app id comes from the server data, while the secret
     * and hash key come from the launching intent.
     */
    protected void authenticateWithApp() {
        AuthenticateParams params = new AuthenticateParams(
                authorizedApp.getAppId(),
                getIntent().getExtras().getString("com.lorvivel.android.EXTRA_APP_SECRET"),
                getIntent().getExtras().getString("com.lorvivel.android.EXTRA_APP_HASH_KEY"),
                "android", Permission.getPermissionArrayForAuthentication(requestedPermissions));
        ServerRequest request = new ServerRequest(this, ServerEndpoints.AUTH_URL, 1, new AppAuthCallback(this));
        AppAuthenticateTask task = new AppAuthenticateTask(request, params);
        task.execute();
    }

    @Override
    public void authenticateWithPermissions(ArrayList<Permission> permissions) {
        AuthenticateParams params = new AuthenticateParams(
                getIntent().getExtras().getString("com.lorvivel.android.EXTRA_APP_ID"),
                getIntent().getExtras().getString("com.lorvivel.android.EXTRA_APP_SECRET"),
                getIntent().getExtras().getString("com.lorvivel.android.EXTRA_APP_HASH_KEY"),
                "android", Permission.getPermissionArrayForAuthentication(permissions));
        ServerRequest request = new ServerRequest(this, ServerEndpoints.AUTH_URL, 1, new PermissionsAuthCallback(this, permissions));
        PermissionsAuthenticateTask task = new PermissionsAuthenticateTask(request, params);
        task.execute();
    }


    final void startLorvivelService() {
        // Permissions are attached before saving, so the stored session includes them. Command 51
        // then starts the service with that session.
        authorizedApp.setPermissions(requestedPermissions);
        SessionStore.getInstance().save(this, authorizedApp);
        Intent service = new Intent(this, LorvivelService.class);
        service.putExtra("com.lorvivel.android.EXTRA_COMMAND", 51);
        startService(service);
    }


    private void notifyAuthenticated(String accessToken, String userId) {
        boolean isLoggedIn = ImageLoader.isUserLoggedIn(this);
        // A logged-in user gets a broadcast carrying the token, limited to the authorized app's
        // package. Otherwise the fine-location dialog is offered, and the failure path runs if it
        // will not be shown.
        if (isLoggedIn) {
            Logger.getInstance(this).log("Info", "User logged in, got it clicked");
            Intent intent = new Intent("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE_BY_LORVIVEL_APP");
            intent.putExtra("com.lorvivel.android.AUTHORIZED_APP", authorizedApp.getPackageName());
            // add token extra
            intent.putExtra("com.lorvivel.android.EXTRA_TOKEN", accessToken);
            intent.putExtra("com.lorvivel.android.EXTRA_SDK_TOKEN", userId);
            intent.putExtra("com.lorvivel.android.EXTRA_APP_ID", authorizedApp.getAppId());
            intent.setPackage(authorizedApp.getPackageName());
            sendBroadcast(intent);
            if (isThirdPartyApp()) {
                onLoginFinished();
            }
        } else {
           boolean willShow = StateAlertManager.getInstance().openPermissionDialog(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"});
            if (!willShow) {
                notifyLoginFailed();
            }
        }
    }

    @Override
    public void setAuthorizedApp(AuthorizedAppData authorizedApp) {
        this.authorizedApp = authorizedApp;
        // Keeps only server permissions whose name appears in the requested list. For example,
        // server [a, b, c] with requested [b] leaves [b].
        Iterator<Permission> iterator = this.authorizedApp.getPermissions().iterator();
        while (iterator.hasNext()) {
            Permission serverPermission = iterator.next();
            boolean appPermissionExistsOnServer = false;
            for (int i = 0; i < requestedPermissions.size(); i++) {
                if (requestedPermissions.get(i).getName().equals(serverPermission.getName())) {
                    appPermissionExistsOnServer = true;
                    break;
                }
            }
            if (!appPermissionExistsOnServer) {
                iterator.remove();
            }
        }
    }

    @Override
    public AuthorizedAppData getAuthorizedApp() {
        return this.authorizedApp;
    }

    public boolean isThirdPartyApp() {
        // False when no app is set. Otherwise true when the authorized package differs from this
        // one.
        return authorizedApp != null && !authorizedApp.getPackageName().equals(this.getPackageName());
    }

    protected void disableCurrentFragment() {
        ((BaseLoginFragment) fragmentManager.findFragmentById(R.id.login_activity_fragments_container)).showProgress(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // 1789 is this activity's permission request code, and a grant result of 0 means granted.
        if (requestCode == 1789) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == 0 && "android.permission.ACCESS_FINE_LOCATION".equals(permissions[i])) {
                    LocationPriorityManager.getInstance().setPriority(this, BasePriority.PriorityLevel.PRIORITY_HIGH_ACCURACY);
                    StateAlertManager.getInstance().removeNotification(this, "android.permission.ACCESS_FINE_LOCATION");
                }
            }
        }
        // Runs for every result, whatever the request code or grant outcome.
        notifyLoginFailed();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    @Override
    public String getVersionName() {
        // Concatenation yields "Authentication Version1".
        return "Authentication Version" + 1;
    }

    final void onLoginFinished() {
        if (isThirdPartyApp()) {
            SensorsManager.getInstance().notifyDisabledSensors(this);
        }

        FlowTracker.getInstance().track(this, "Welcome Flow", "Login", "Login finished successfully");
        finishWithSuccess();
    }

    private void notifyLoginFailed() {
        // Stored authentication is cleared only for this app's own login, which requires
        // authorizedApp to be set.
        if (!isThirdPartyApp()) {
            ConfigManager.getInstance().clearAuthentication(getApplicationContext(), authorizedApp.getAppId());
        }
    }


    protected ConfirmPhoneFragment createConfirmPhoneFragment() {
        return new ConfirmPhoneFragment();
    }

    protected void showConfirmPhoneFragment(String token) {

        final Bundle bundle = new Bundle();
        String phoneNumber = getPhoneNumber();
        // Falls back to the launching intent's number when no phone fragment has one.
        bundle.putString("com.lorvivel.android.EXTRA_PHONE_NUMBER", TextUtils.isEmpty(phoneNumber) ?
                getIntent().getExtras().getString("com.lorvivel.android.EXTRA_PHONE_NUMBER") : phoneNumber);
        if (!TextUtils.isEmpty(token)) {
            bundle.putString("com.lorvivel.android.EXTRA_PHONE_CONFIRMATION_TOKEN", token);
        }
        showFragmentWithArguments(createConfirmPhoneFragment(), BaseLoginFragment.Mode.ConfirmPhone, bundle);

    }


    public void finishWithSuccess() {
        FlowTracker.getInstance().track(this, "Authentication success", getVersionName());
        // The token is looked up by the authorized app's id, so authorizedApp must be set.
        AuthenticateData data = new AuthenticateData(PermissionPrefs.getInstance(this).getAccessToken(authorizedApp.getAppId()), PermissionPrefs.getInstance(this).getUserId());
        Intent intent = new Intent("com.lorvivel.android.SDK_AUTHENTICATE_SUCCESSFUL");
        intent.putExtra("com.lorvivel.android.SDK_AUTHENTICATE_DATA", data);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

        Intent intentResult = new Intent("com.lorvivel.android.SDK_AUTHENTICATE_SUCCESSFUL");
        intentResult.putExtra("com.lorvivel.android.EXTRA_TOKEN", data.getAccessToken());
        intentResult.putExtra("com.lorvivel.android.EXTRA_USER_LORVIVEL_ID", data.getLorvivelUserId());
        setResult(Activity.RESULT_OK, intentResult);
        finish();
    }

    public void finishWithFailure(int errorCode) {
        FlowTracker.getInstance().track(this, "Authentication failed", getVersionName());
        Intent intent = new Intent("com.lorvivel.android.SDK_AUTHENTICATE_FAILED");
        // The same error code goes in the broadcast and is used as the result code. For example,
        // backing out of the first screen gives 5.
        intent.putExtra("com.lorvivel.android.SDK_AUTHENTICATE_DATA", errorCode);
        sendBroadcast(intent);
        setResult(errorCode);
        finish();
    }


}
