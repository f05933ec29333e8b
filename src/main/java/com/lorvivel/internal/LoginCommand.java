package com.lorvivel.internal;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Request;
import com.lorvivel.android.object.LoginState;
import com.lorvivel.android.utils.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginCommand extends ServiceCommand {
    public PhoneIdentity loginParams;

    public LoginCommand(Context appContext, Intent cmd) {
        super(appContext, cmd);

        if (!TextUtils.isEmpty(cmd.getStringExtra("com.lorvivel.android.EXTRA_PHONE_IDENTIFYING_TOKEN"))) {
            this.loginParams = new PhoneIdentity(cmd.getStringExtra("com.lorvivel.android.EXTRA_PHONE_IDENTIFYING_TOKEN"), cmd.getStringExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER"));
        } else if (!TextUtils.isEmpty(cmd.getStringExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER"))) {
            this.loginParams = new PhoneIdentity(cmd.getStringExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER"));
        }
    }

    public LoginCommand(Context appContext, JSONObject jsonCmd) {
        super(appContext, jsonCmd);

        this.loginParams = PhoneIdentity.fromJson(jsonCmd);
    }

    @Override
    public void writeExtras(JSONObject extras) throws JSONException {
        extras.put("phone", this.loginParams.phone);
        extras.put("identifyingToken", this.loginParams.identifyingToken);
    }

    @Override
    public boolean requiresNetwork() {
        return true;
    }

    @Override
    public boolean isExclusive() {
        return true;
    }

    @Override
    public void onPrepare() {
    }

    @Override
    public void execute() {
        boolean isOk = false;
        JSONObject response = new AuthenticationRequest2(new RequestConfig(appContext, ServerUrlProvider.getApiBaseUrl(appContext), Request.Method.POST, null, null), this.loginParams).sendRequest();
        if (response != null) {
            try {
                if (response.has("status_code")) {
                    int code = response.getInt("status_code");
                    if (code == 200 || code == 201) {
                        isOk = true;
                    }
                } else if (response.has("status")) {
                    String status = response.getString("status");
                    if ("success".equalsIgnoreCase(status)) {
                        isOk = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        UserProfileData data;
        if (isOk) {
            data = UserProfileData.parse(response);

            Logger.log(appContext, Logger.Level.INFO, Logger.Category.COMMAND, Logger.Type.CALLBACK, "LoginCommand",
                    "executeOnline()", "SUCCESS");

            if (data.loginState == LoginState.Normal) {
                Intent i = new Intent("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE");
                String data1 = data.createdAt;
                Date createdAtValue = null;
                SimpleDateFormat f;
                if (data1.endsWith("Z")) {
                    data1 = data1.substring(0, data1.length() - 1);
                    f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    f.setTimeZone(TimeZone.getTimeZone("UTC"));
                } else {
                    f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                }
                try {
                    createdAtValue = f.parse(data1);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (createdAtValue != null) {
                    long createdTime = createdAtValue.getTime();
                    if (createdTime > 0L) {
                        prefs.prefs.edit().putLong("key_date_user_created", createdTime).apply();
                    }
                }

                String userEmail = data.email;
                prefs.prefs.edit().putString("prefs_my_user_email", userEmail).apply();

                String userName = data.userName;
                prefs.prefs.edit().putString("prefs_my_user_name", userName).apply();


                prefs.setAccessToken(data.accessToken);
                prefs.setLorvivelId(data.lorvivelId);

                i.putExtra("com.lorvivel.android.EXTRA_TYPE", "native");
                appContext.sendBroadcast(i);
            } else if (data.loginState == LoginState.IdentifyPhone) {
                Intent i = new Intent("com.lorvivel.android.ACTION_AUTHENTICATION_PHONE");
                i.setPackage(appContext.getPackageName());
                i.putExtra("com.lorvivel.android.EXTRA_PHONE_IDENTIFYING_TOKEN", data.identifyingToken);

                appContext.sendBroadcast(i);
            } else if (data.loginState == LoginState.PhoneConfirmation) {
                Intent i = new Intent("com.lorvivel.android.ACTION_AUTHENTICATION_CONFIRMATION");
                i.setPackage(appContext.getPackageName());
                i.putExtra("com.lorvivel.android.EXTRA_PHONE_CONFIRMATION_TOKEN", data.phoneConfirmationToken);

                appContext.sendBroadcast(i);
            }
        } else {
            Logger.log(appContext, Logger.Level.ERROR, Logger.Category.COMMAND, Logger.Type.CALLBACK, "LoginCommand",
                    "executeOnline()", "FAILED");
        }
    }

    @Override
    public boolean canRetry() {
        return false;
    }
}
