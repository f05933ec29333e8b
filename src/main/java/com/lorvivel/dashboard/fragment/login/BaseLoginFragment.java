/*
 * Base class for login screen fragments. Subclasses supply isLoginReady and showProgress, while
 * the LoginCallback given through setListener supplies the current Mode and the app details.
 * Helpers send a phone number to LorvivelService either at once or as an intent for the caller to
 * start, resolve a display label for a number through LabelResolver, and load the app icon.
 * setListener must run before getScreenTitle or loadAppIcon, which read listener.
 */
package com.lorvivel.dashboard.fragment.login;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.lorvivel.android.object.LabelInfo;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.dashboard.activity.LoginCallback;
import com.lorvivel.dashboard.view.CircleImageView;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.wtf.ImageLoader;
import com.lorvivel.wtf.LabelResolver;

public abstract class BaseLoginFragment extends Fragment {

    /**
     * Screen states read through listener.getMode(); getScreenTitle tells LoginPhone apart from
     * all the others.
     */
    public enum Mode {Init, Welcome, LoginPhone, CreateAccount, ConfirmPhone, SDKPermissionsScreen, SDKSuccess, SDKChangePhone}

    public abstract boolean isLoginReady();

    public abstract void showProgress(boolean visible);

    protected LoginCallback listener;

    public BaseLoginFragment() {

    }

    public void setListener(LoginCallback listener) {
        this.listener = listener;
    }

    /**
     * The default only hides progress; subclasses override it to act on the intent.
     */
    public void handleIntent(Intent intent) {
        showProgress(false);
    }

    protected void startPhoneCommand(String phone) {
        Intent intent = new Intent(getActivity(), LorvivelService.class);
        intent.putExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER", phone);
        // Command 1 sends the number to LorvivelService at once. buildPhoneIntent uses command 2 and
        // leaves starting the service to the caller.
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 1);
        getActivity().startService(intent);
    }

    public String resolveLabel(String phoneNumber) {
        // The label is resolved in two steps: info for the number from the current activity, then
        // a label built from the number and that info.
        LabelInfo labelInfo = LabelResolver.getInstance().getLabelInfo(getActivity(), phoneNumber);
        String label = LabelResolver.getInstance().getLabel(phoneNumber, labelInfo);
        return label;
    }

    /**
     * Example: null or "" hides progress and returns null, so callers must check the result before
     * starting the service.
     */
    protected Intent buildPhoneIntent(String phonenumber) {
        Intent intent = null;
        if (TextUtils.isEmpty(phonenumber)) {
            showProgress(false);
        } else {
            intent = new Intent(getActivity(), LorvivelService.class);
            intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 2);
            intent.putExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER", phonenumber);
        }

        return intent;
    }

    /**
     * Empty hook for subclasses to override.
     */
    protected void onPrepare() {
    }

    protected String getScreenTitle() {
        // Example: LoginPhone gives "Sign in Screen"; any other mode, Init included, gives "Sign
        // up Screen".
        return (listener.getMode() == Mode.LoginPhone) ? "Sign in Screen" : "Sign up Screen";
    }

    /**
     * The fragment's view must already exist and contain app_icon; the icon URL comes from the
     * listener's app details.
     */
    public void loadAppIcon() {
        // load app logo
        CircleImageView logo = (CircleImageView) getView().findViewById(R.id.app_icon);
        ImageLoader.loadImage(logo, listener.getAppDetails().getIconUrl());
    }


}
