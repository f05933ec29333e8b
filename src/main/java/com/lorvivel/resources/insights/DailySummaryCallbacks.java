package com.lorvivel.resources.insights;

import android.os.Bundle;

/**
 * Result of a user daily summary request: the parsed data on success, an SDK error code on failure.
 */
public interface DailySummaryCallbacks {

    void onSuccess(DailySummaryData data);

    void onFailure(Bundle data, int errorCode);
}
