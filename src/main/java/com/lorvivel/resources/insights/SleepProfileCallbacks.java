package com.lorvivel.resources.insights;

import android.os.Bundle;

/**
 * Result of a user sleep profile request: the parsed data on success, an SDK error code on failure.
 */
public interface SleepProfileCallbacks {

    void onSuccess(SleepProfileData data);

    void onFailure(Bundle data, int errorCode);
}
