package com.lorvivel.internal;

import android.content.Context;

public class VisibleApScanner extends ScanCollector {

    @Override
    public boolean start() {
        return startScan(false);
    }

    @Override
    public void stop() {
        WifiScanner scanner;
        synchronized (WifiScanner.class) {
            if (WifiScanner.instance == null) {
                WifiScanner.instance = new WifiScanner();
            }
            scanner = WifiScanner.instance;
        }
        scanner.stopScan(this.context, true);
        onError(2097154, "Visible access points scan stopped/canceled");
    }

    public VisibleApScanner(Context context) {
        super(context);
    }

    public boolean startScan(boolean forceScan) {
        this.running = true;
        WifiScanner scanner;
        synchronized (WifiScanner.class) {
            if (WifiScanner.instance == null) {
                WifiScanner.instance = new WifiScanner();
            }
            scanner = WifiScanner.instance;
        }
        boolean started = scanner.startScan(this.context, forceScan, new CompletionCallback() {
            @Override
            public void onComplete() {
                VisibleApScanner.this.onStart();
            }
        });
        if (!started) {
            onError(2097153, "Unable to start visible access points scan");
        }
        return started;
    }

}
