package com.lorvivel.android.service;

import android.content.Intent;

import com.lorvivel.internal.NetworkCallback;
import com.lorvivel.internal.VisibleApScanner;

/**
 * Runs one visible access points scan (VisibleApScanner, which stores the routers through
 * VisibleAccessPointsTableHandler) and stops when it ends.
 */
public class VisibleAccessPointsService extends BaseService {

    @Override
    public void handleIntent(Intent intent) {
        VisibleApScanner scanner = new VisibleApScanner(getApplicationContext());
        scanner.setListener(new NetworkCallback() {
            @Override
            public void onStart() {
                stopSelf();
            }

            @Override
            public void onError(int code, String message) {
                stopSelf();
            }
        });
        if (!scanner.start()) {
            stopSelf();
        }
    }
}
