/*
 * Configures a newly placed home-screen widget by letting the user pick a database table and a
 * widget style. The activity reads the widget id from the launching intent, opens the database
 * helper and loads the language text into static fields, which the nested list fragment reads
 * later. The activity's onCreate must therefore run before the fragment builds its views. The
 * fragment offers style choices that depend on whether the widget's minimum width fits the mini
 * size and lists table names from the database. On a tap it saves the choice, refreshes the widget
 * and returns the widget id to the host.
 */
package com.pridevex.mydays;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;

public class setwidgetuser extends ThemedActivity {
    private static DBHelper dbHelper;
    private static int mAppWidgetId;
    private static String langstring;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list);
        // Setting canceled first means that leaving before choosing reports a canceled
        // configuration to the widget host; only a list tap replaces it with RESULT_OK.
        setResult(Activity.RESULT_CANCELED);

        // The helper is static so the nested fragment can list tables through it; onDestroy closes
        // it.
        dbHelper = new DBHelper(setwidgetuser.this, "Default_User");

        Resources ressources = getResources();
        String dbname = dbHelper.GetLanguage(ressources);
        langstring = ChrisClasses.loadlanguage(dbname, ressources);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Without the id in the extras, the default INVALID_APPWIDGET_ID is stored, and the
            // next check finishes the activity.
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        Fragment newFragment = new setwidgetuserfragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.listContainer, newFragment).commit();
    }

    public void onDestroy() {
        super.onDestroy();
        dbHelper.close();
    }

    /**
     * Shows a style spinner above the table list, using the outer activity's static widget id,
     * language text and database helper.
     */
    public static class setwidgetuserfragment extends ListFragment {
        private ArrayList<String> mStrings = new ArrayList<String>();
        private ArrayAdapter<String> mAdapter;
        private Cursor cursi;
        int db_ccount;
        int db_cpos;
        Spinner styleSpinner;
        private int minwidth;
        int selectedwidgetstyle = 0;
        TextView headerView;
        String selected_db;

        /**
         * whether the widget's minimum width fits the mini widget size
         */
        private boolean isMiniWidgetSelected() {
            Resources r = getResources();
            int gtm_screen_size = r.getDimensionPixelSize(R.dimen.widget_width_mini);

            // A widget whose declared minWidth is at most the widget_width_mini dimension in
            // pixels counts as mini; minwidth is set in onCreateView, so that must run first.
            return minwidth <= gtm_screen_size;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getActivity());
            AppWidgetProviderInfo options = appWidgetManager.getAppWidgetInfo(mAppWidgetId);
            minwidth = options.minWidth;

            View v = inflater.inflate(R.layout.setwidgetuser, container, false);
            styleSpinner = v.findViewById(R.id.Spinner);
            String HeaderText = "";

            // Mini widgets offer two countdown styles and larger ones offer text and clock styles,
            // each with its own header text looked up in the language string.
            if (isMiniWidgetSelected() == true) {
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, new String[]{"Period Countdown", "Ovulation Countdown"});
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                styleSpinner.setAdapter(spinnerArrayAdapter);
                HeaderText = ChrisClasses.GetXmlNr("wchoose_mini", langstring, 0);
            } else {
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, new String[]{"Text Widget", "Clock Widget"});
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                styleSpinner.setAdapter(spinnerArrayAdapter);
                HeaderText = ChrisClasses.GetXmlNr("wchoose", langstring, 0);
            }

            headerView = (TextView) v.findViewById(R.id.header);

            headerView.setText(HeaderText);
            getActivity().setTitle("My Days Widget - " + HeaderText);

            return v;
        }

        @Override
        public void onViewCreated(View v, Bundle savedInstanceState) {
            super.onViewCreated(v, savedInstanceState);

            // The adapter wraps mStrings, so the adds in listdbtables fill the list shown here.
            mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, mStrings);
            setListAdapter(mAdapter);

            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> l, View v, int position, long id) {

                    // Table names are displayed with spaces, so the underscores are restored to
                    // recover the real table name.
                    String tableName = mAdapter.getItem(position).toString().replace(" ", "_");

                    selectedwidgetstyle = styleSpinner.getSelectedItemPosition();

                    // map the spinner position to the widget style number
                    if (isMiniWidgetSelected() == true) {
                        // For mini widgets, positions 0 and 1 become styles 1 and 2; for larger
                        // widgets, they become styles 0 and 3.
                        if (selectedwidgetstyle == 0) {
                            selectedwidgetstyle = 1;
                        } else if (selectedwidgetstyle == 1) {
                            selectedwidgetstyle = 2;
                        }
                    } else {
                        if (selectedwidgetstyle == 0) {
                            selectedwidgetstyle = 0;
                        } else if (selectedwidgetstyle == 1) {
                            selectedwidgetstyle = 3;
                        }
                    }

                    // The stored preference joins the table name and the style digit, e.g. table
                    // My_Days with the clock style saves My_Days3.
                    UpdateWidgets.saveTitlePref(getActivity(), mAppWidgetId, tableName + selectedwidgetstyle);

                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getActivity());

                    UpdateWidgets.updateAppWidget(getActivity(), appWidgetManager, mAppWidgetId, tableName, selectedwidgetstyle);

                    // Make sure we pass back the original appWidgetId
                    Intent resultValue = new Intent();
                    // The host needs the same widget id in a RESULT_OK intent to keep the widget,
                    // and finishing closes the configuration screen.
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                    getActivity().setResult(RESULT_OK, resultValue);
                    getActivity().finish();

                }
            });
            // Tables are listed only after the adapter exists, since listdbtables adds to
            // mAdapter.
            listdbtables();
        }

        /**
         * method to list the existing tables in
         * the database
         */
        public String listdbtables() {
            String selectedTable = "";
            cursi = dbHelper.listTables2();
            db_ccount = cursi.getCount();
            // With an empty cursor the loop is skipped, nothing is added and an empty string is
            // returned.
            if (db_ccount > 0) {
                cursi.moveToFirst();
                do {
                    selectedTable = cursi.getString(cursi.getColumnIndexOrThrow("name")).replace("_", " ");
                    mAdapter.add(selectedTable);
                    // The position is read before moving on, so the loop stops once the row just
                    // added is the last; with three rows it adds positions 0, 1 and 2, then stops
                    // at 2.
                    db_cpos = cursi.getPosition();
                    cursi.moveToNext();
                } while (db_cpos < db_ccount - 1);
            }
            cursi.close();
            // Returns the last table name added, in its spaced form.
            return selectedTable;
        }
    }
}
