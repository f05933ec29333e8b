package com.lorvivel.resources.insights;

import android.os.Bundle;

/**
 * Result of sending the stored user attributes to the server.
 */
public interface SyncAttrCallBack {

    void onSuccess();

    void onFailure(Bundle data, int errorCode);
}
