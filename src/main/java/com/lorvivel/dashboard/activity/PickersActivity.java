/*
 * Hosts one picker fragment, chosen from the launching intent's PICKERS_SELECTION extra, under a
 * toolbar whose search field filters that fragment. onCreate sets up the toolbar and calls
 * showPickerFragment. That method creates the fragment through selectPicker, copies the launch
 * extras into its arguments, commits it and takes the action bar title from it.
 * onCreateOptionsMenu hides search for date, time and name selections; otherwise it wires the
 * SearchView so text changes reach onQueryTextChange and then the fragment's filter. Back press
 * broadcasts the fragment's result with ACTION_PICKERS before finishing, and permission results
 * are passed to the same shared pickerFragment.
 */
package com.lorvivel.dashboard.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.wtf.FlowTracker;
import com.lorvivel.wtf.PickerFragment;
import com.lorvivel.wtf.SearchablePickerFragment;
import com.lorvivel.wtf.PlacesPickerFragment;
import com.lorvivel.wtf.ServicesPickerFragment;

public class PickersActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, Toolbar.OnMenuItemClickListener {

    /**
     * Assigned only when the search item is shown, so it stays null for the Date, Time and Name
     * selections.
     */
    private SearchView searchView;

    /**
     * Set by selectPicker, then read by showPickerFragment, onBackPressed, onQueryTextChange and
     * onRequestPermissionsResult; all of them expect it to be non-null.
     */
    protected PickerFragment pickerFragment;

    @Override
    protected void onCreate(Bundle bundle) {


        super.onCreate(bundle);

        setContentView(R.layout.lorvivel_sdk_pickers_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        toolbar.setOnMenuItemClickListener(this);

        // Must follow setSupportActionBar, because showPickerFragment sets the title through
        // getSupportActionBar, which has no toolbar to return before that call.
        showPickerFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every onStart, so the flow is reported again each time the activity becomes
        // visible, not only on creation.
        FlowTracker.getInstance().trackFlow(this, "Pickers and Missing Data Flow");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Bundle extras = getIntent().getExtras();
        // A missing extra gives the None ordinal, which matches none of the three hidden cases, so
        // search is shown.
        int pickersSelection = extras.getInt("com.lorvivel.android.PICKERS_SELECTION", Consts.PickersSelection.None.ordinal());

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.lorvivel_sdk_picker_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);

        if (pickersSelection == Consts.PickersSelection.Date.ordinal() ||
                pickersSelection == Consts.PickersSelection.Time.ordinal() ||
                pickersSelection == Consts.PickersSelection.Name.ordinal()) {
            searchItem.setVisible(false);
        } else {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            if (searchItem != null) {
                searchView = (SearchView) searchItem.getActionView();
            }
            if (searchView != null) {
                // Links the SearchView to this activity's searchable configuration as registered
                // with SearchManager.
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            }
            searchView.setOnQueryTextListener(this);

            // search_close_btn is the SearchView's own clear button; only its icon is replaced.
            ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
            closeButton.setImageResource(R.drawable.lorvivel_sdk_ic_clear_white_24px);
        }

        return super.onCreateOptionsMenu(menu);

    }

    protected void onSaveInstanceState(Bundle bundle) {
        bundle.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(bundle);
    }

    public void onBackPressed() {

        // The exit animation is set here, before finish, and applies to the transition away from
        // this activity.
        this.overridePendingTransition(R.anim.lorvivel_sdk_fade_in, R.anim.lorvivel_sdk_slide_down);

        Intent intent = new Intent("com.lorvivel.android.ACTION_PICKERS");
        // The result goes out as a broadcast rather than through setResult, so it reaches whatever
        // receiver listens for ACTION_PICKERS, not a caller waiting on startActivityForResult.
        intent.putExtra("com.lorvivel.android.SDK_PICKER_RESULT", pickerFragment.getResult());

        this.sendBroadcast(intent);

        finish();
    }

    /**
     * Factory hook that selectPicker calls, so a subclass can supply its own places fragment.
     */
    protected PickerFragment createPlacesPicker() {
        return new PlacesPickerFragment();
    }

    protected PickerFragment createServicesPicker() {
        return new ServicesPickerFragment();
    }

    /**
     * Only the Places and Services values assign pickerFragment; any other value leaves the field
     * unchanged.
     */
    public void selectPicker() {
        Bundle extras = getIntent().getExtras();
        int pickersSelection = extras.getInt("com.lorvivel.android.PICKERS_SELECTION", Consts.PickersSelection.None.ordinal());
        if (pickersSelection == Consts.PickersSelection.Places.ordinal()) {
            pickerFragment = createPlacesPicker();
        } else if (pickersSelection == Consts.PickersSelection.Services.ordinal()) {
            pickerFragment = createServicesPicker();
        }
    }


    private void showPickerFragment() {
        selectPicker();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Example: an intent without an EXTRA_MODE extra, or without any extras, yields mode 2.
        int pickerMode = (getIntent() != null && getIntent().getExtras() != null) ? getIntent().getExtras().getInt("com.lorvivel.android.EXTRA_MODE",
                2) : 2;

        final Bundle bundle = new Bundle();
        bundle.putInt("com.lorvivel.android.EXTRA_MODE", pickerMode);
        bundle.putString("com.lorvivel.android.EXTRA_DEFAULT_LABEL_VALUE", getIntent().getExtras().getString("com.lorvivel.android.EXTRA_DEFAULT_LABEL_VALUE"));
        // The remaining extras are copied under the same keys, with defaults: cookie None ordinal,
        // show-edit true, strings and the capabilities list null.
        bundle.putInt("com.lorvivel.android.PICKERS_COOKIE", getIntent().getExtras().getInt("com.lorvivel.android.PICKERS_COOKIE", Consts.PickersCookie.None.ordinal()));
        bundle.putBoolean("com.lorvivel.android.PICKERS_SHOW_EDIT", getIntent().getExtras().getBoolean("com.lorvivel.android.PICKERS_SHOW_EDIT", true));
        bundle.putString("com.lorvivel.android.EXTRA_APP_ID", getIntent().getExtras().getString("com.lorvivel.android.EXTRA_APP_ID", null));
        bundle.putString("com.lorvivel.android.EXTRA_EVENT_NAME", getIntent().getExtras().getString("com.lorvivel.android.EXTRA_EVENT_NAME", null));
        bundle.putString("com.lorvivel.android.EXTRA_DEVICE_NAME", getIntent().getExtras().getString("com.lorvivel.android.EXTRA_DEVICE_NAME", null));
        bundle.putStringArrayList("com.lorvivel.android.EXTRA_CAPABILITIES", getIntent().getExtras().getStringArrayList("com.lorvivel.android.EXTRA_CAPABILITIES"));

        pickerFragment.setArguments(bundle);

        ft.replace(R.id.content_frame, pickerFragment);
        // commitAllowingStateLoss does not throw when state has already been saved, and
        // executePendingTransactions applies the replace now, before the title is read from the
        // fragment.
        ft.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();

        getSupportActionBar().setTitle(pickerFragment.getTitle());
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {

        boolean toReturn = false;
        // Only the search item is handled, and only it returns true; any other item returns false.
        if (menuItem.getItemId() == R.id.action_search) {
            onSearchRequested();
            toReturn = true;
        }

        return toReturn;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering already
        // happens on every text change.
        return false;
    }

    /**
     * Last text passed to filter, used to skip repeated calls with the same text.
     */
    CharSequence queryText = "";

    @Override
    public boolean onQueryTextChange(String newText) {

        // Example: "ca" followed by "ca" returns false without filtering, and null is compared as
        // "". The cast below requires the picker to be a SearchablePickerFragment whenever search
        // is shown.
        boolean toReturn = false;

        // Nothing to refresh when the query text hasn't changed
        if (queryText.toString().equals(newText == null ? "" : newText)) {
            return toReturn;
        }

        ((SearchablePickerFragment) pickerFragment).filter(TextUtils.isEmpty(newText) ? "" : newText);
        queryText = newText;
        toReturn = true;
        return toReturn;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Results arriving at the activity are passed on to the current picker fragment unchanged.
        pickerFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
