/*
 * Shows the dashboard authentication screen as it is, and reports one screen view to FlowTracker
 * after the parent onCreate has finished.
 */
package com.lorvivel.ab.activity;

import android.os.Bundle;

import com.lorvivel.dashboard.activity.AppAuthenticationActivity;
import com.lorvivel.wtf.FlowTracker;

public class AppAuthenticationActivity1 extends AppAuthenticationActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlowTracker.getInstance().trackScreen(this, getScreenName());
    }
}
