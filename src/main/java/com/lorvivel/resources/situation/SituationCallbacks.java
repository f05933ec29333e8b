package com.lorvivel.resources.situation;

import android.os.Bundle;

/**
 * Result of a user situation request: the parsed data on success, an SDK error code on failure.
 */
public interface SituationCallbacks {

    void onSuccess(SituationData data);

    void onFailure(Bundle data, int errorCode);
}
