/*
 * Authentication screen variant that puts PermissionsAdapterV2 on the shared layout's permission
 * list and reports itself as version 2 in flow tracking.
 */
package com.lorvivel.ab.activity;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivel.standalonesdk.R;
import com.lorvivel.wtf.PermissionsAdapterV2;

public class AppAuthenticationActivity2 extends AppAuthenticationActivityAB {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is assigned after super.onCreate, which has set the content view these views
        // come from. It must exist before onPostCreate starts loading, because setLoading calls
        // into it.
        permissionsAdapter = new PermissionsAdapterV2(
                this,
                this,
                (ListView) findViewById(R.id.permissions_list),
                (TextView) findViewById(R.id.open_more_permissions));
    }

    @Override
    public String getAuthVersion() {
        return "Authentication Version2";
    }
}
