/*
 * Shows a weight chart for one table. It reads the rows whose startp text holds a "!we!" marker,
 * parses the date before the marker and the weight after it, and converts and rounds each weight
 * to the chosen unit. A running average, minimum and maximum are kept and used to set the chart's
 * centre and vertical span, which go to ChartView with the date-to-weight map. The static dbHelper
 * is shared between instances, and ownHelper lets onDestroy close only the helper this instance
 * created.
 */
package com.pridevex.mydays;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class weight extends GraphicsActivity {
    public static final int ONE_ID = Menu.FIRST + 1;
    private static DBHelper dbHelper;
    private DBHelper ownHelper;
    static String db_table;
    static String langstring;
    /**
     * The smallest vertical span the chart gets. A chart with no data or with tightly grouped
     * values still spans 10 units.
     */
    private static final Float MIN_RANGE = 10f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db_table = getIntent().getStringExtra("db_table");
        langstring = getIntent().getStringExtra("languagestr");

        dbHelper = new DBHelper(this, db_table);
        ownHelper = dbHelper;

        // 0 for Kg - 1 for Lbs
        String unit = dbHelper.GetWeightLbs().equals("1") ? "Lbs" : "Kg";
        // Map where key is the date (Y-m-d) and value is the weight
        HashMap<Calendar, Float> weightByDate = new HashMap<>();

        Cursor myCursor = null;
        // Float.MIN_VALUE is the smallest positive float, not the most negative one, so any weight
        // above zero replaces it.
        Float maxWeight = Float.MIN_VALUE; // Weight with the biggest value
        Float minWeight = Float.MAX_VALUE; // Weight with the smallest value
        Float averageWeight = null; // Average weight of the period displayed on the chart
        int rowCount = 0; // Number of rows included in the average
        try {
            myCursor = dbHelper.SearchRowsDesc("startp LIKE '%!we!%'");
            while (myCursor.moveToNext()) {
                String startp = myCursor.getString(myCursor.getColumnIndexOrThrow("startp"));

                int idx = startp.indexOf("!we!");
                // idx + 5 skips the four-character marker and the one character after it. In a
                // value ending "!we! 72.5" the weight text is "72.5".
                String kg = startp.substring(idx + 5);

                // Formatting date and weight values
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Calendar date = Calendar.getInstance();

                try {
                    // If parsing fails, date keeps the current time, and the row is still plotted
                    // at that time.
                    date.setTime(simpleDateFormat.parse(startp.substring(0, idx).trim())); // Date
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Text that is not a number throws here. The outer catch then ends the loop, so
                // later rows are dropped, but rows already read are kept.
                float weight = Float.valueOf(kg); // Calculate correct unit
                weight = WeightUtils.convertWeightToLbsOrKg(dbHelper, weight);
                weight = WeightUtils.getRoundWeight(weight);

                if (averageWeight == null) {
                    averageWeight = weight;
                } else {
                    // Running mean. For example, an average of 70 over 2 rows plus a new 73 gives
                    // (70*2+73)/3 = 71.
                    averageWeight = (averageWeight * rowCount + weight) / (rowCount + 1);
                }
                rowCount++;
                minWeight = Math.min(minWeight, weight);
                maxWeight = Math.max(maxWeight, weight);

                weightByDate.put(date, weight);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (myCursor != null) {
                myCursor.close();
            }
        }

        Float maxDistance;
        if (averageWeight != null) {
            // The average is cut to a whole number before the span is worked out, so 71.8 becomes
            // 71.
            averageWeight = (float) averageWeight.intValue();
            // The span is twice the larger distance from the average to either extreme, and at
            // least MIN_RANGE. For example, average 71, min 68 and max 75 give max(4, 3)*2 = 8,
            // which is then raised to 10.
            maxDistance = Math.max(Math.max(maxWeight - averageWeight, averageWeight - minWeight) * 2f, MIN_RANGE);
        } else {
            // With no readable rows, the chart centres on the last stored weight. That value must
            // parse as a float, or this line throws.
            Float weight = Float.valueOf(dbHelper.GetLastWeight());
            averageWeight = WeightUtils.convertWeightToLbsOrKg(dbHelper, weight);
            maxDistance = MIN_RANGE;
        }

        // Two steps for each unit of span, so a span of 10 gives 20 steps.
        Integer stepNumber = Float.valueOf(maxDistance * 2f).intValue();

        setContentView(new ChartView(this, db_table, langstring, unit, averageWeight.intValue(), maxDistance, stepNumber, weightByDate));
        setTitle(getString(R.string.weight_chart));
    }

    @Override
    protected void onDestroy() {
        if (ownHelper != null) {
            ownHelper.close();
            // Another instance's onCreate may have replaced the static helper. It is cleared only
            // while it is still the one this instance created, so another screen's open helper
            // stays set.
            if (dbHelper == ownHelper) {
                dbHelper = null;
            }
        }
        super.onDestroy();
    }

    public void onCreateContextMenu1(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        populateMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        populateMenu(menu);
        return (super.onCreateOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return (applyMenuChoice(item) || super.onOptionsItemSelected(item));
    }

    public boolean onContextItemSelected1(MenuItem item) {
        return (applyMenuChoice(item) || super.onContextItemSelected(item));
    }

    private void populateMenu(Menu menu) {
        // Clearing first keeps repeated calls from adding "Reset View" more than once.
        menu.clear();
        menu.add(Menu.NONE, ONE_ID, Menu.NONE, "Reset View")
                .setIcon(R.drawable.chart);
    }

    private boolean applyMenuChoice(MenuItem item) {
        switch (item.getItemId()) {
            case ONE_ID:
                // reset view

                Intent myIntent = getIntent();
                myIntent.putExtra("db_table", db_table);
                myIntent.putExtra("languagestr", langstring);
                startActivity(myIntent);
                dbHelper.close();
                finish();
                return (true);
        }
        return (false);
    }
}
