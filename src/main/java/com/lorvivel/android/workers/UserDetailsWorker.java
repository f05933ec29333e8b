package com.lorvivel.android.workers;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.Request;
import com.lorvivel.internal.SecurePreferences;
import com.lorvivel.internal.ServerUrlProvider;
import com.lorvivel.internal.SignificantNodesRequest;
import com.lorvivel.internal.RequestConfig;

import org.json.JSONObject;

public class UserDetailsWorker extends Worker {

    public UserDetailsWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        RequestConfig syncContext = new RequestConfig(getApplicationContext(),
                ServerUrlProvider.getApiBaseUrl(getApplicationContext()),
                Request.Method.GET, null, null);

        JSONObject userDetails = new SignificantNodesRequest(syncContext).execute();

        // A null response leaves the previously stored details untouched. Details are stored only
        // in encrypted form.
        if (userDetails != null) {
            SecurePreferences store = SecurePreferences.getInstance(getApplicationContext());
            String json = userDetails.toString();
            String encrypted = store.cipher.encrypt(json);
            store.prefs.edit().putString("KEY_USER_DETAILS", encrypted).apply();
        }
        // Always succeeds, so a failed request is not retried by WorkManager.
        return Result.success();
    }
}
