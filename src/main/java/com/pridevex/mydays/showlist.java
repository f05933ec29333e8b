/*
 * Shows a text summary of the current cycle and a filtered history of the rows in one database
 * table, and lets the user change the filter, email the list or open the basal and weight charts.
 * onCreate reads the cycle figures and the filter value from the launching intent's extras and
 * builds the header text. It then walks every row returned by DBHelper.GetAllRowsDesc and turns
 * each marked row into a line, keeping only the lines that match showwhat. The finished list stays
 * in alltextstr, which sendasmail later uses as the email body. Picking a new filter in the
 * selection dialog relaunches this activity with the same extras and a different showwhat, then
 * finishes the current instance.
 */
package com.pridevex.mydays;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

/**
 * Every visible label is fetched through ChrisClasses.GetXmlNr with langstring, so the language
 * extra must be passed on to every screen this one starts, including itself.
 */
public class showlist extends ThemedActivity {
    /**
     * Id passed to showDialog and matched in onCreateDialog to build the filter selection dialog.
     */
    private static final int DIALOG_SELECT = 1;

    // menu item ids
    public static final int ONE_ID = Menu.FIRST + 1,
            TWO_ID = Menu.FIRST + 2, BETA_ID = Menu.FIRST + 3, MAX_ID = Menu.FIRST + 4;
    /**
     * Opened on db_table in onCreate and closed there once the list is built; onDestroy closes it
     * again.
     */
    private DBHelper dbHelper;
    /**
     * Cursor over all rows of db_table from GetAllRowsDesc; it is read only inside onCreate and
     * closed there.
     */
    private Cursor cursi;

    /**
     * Preformatted texts passed in by the caller, shown unchanged in the header and forwarded
     * again when the filter dialog relaunches this screen.
     */
    String nextperiodestr, strongtimestr, nexteisprungstr;
    String actdayofcycle;
    String db_table = "";
    int db_ccount = 0;
    /**
     * Position of the row just read, saved before moveToNext so the do-while loop can tell when
     * the last row has been handled.
     */
    int db_cpos;
    /**
     * xdays comes from the approxcycle extra, defaulting to 28; autoCalc is read from the database
     * and picks which cycle-length label the header shows.
     */
    int xdays, autoCalc;
    /**
     * A value of 999 blocks the basal chart button and shows the pref_onlypro text instead.
     */
    int proversion;
    TextView output;
    TextView labelView;
    TextView toutput;
    /**
     * Filter for the history list: 0 keeps every kind of row, and 1 to 7 keep only start, end,
     * took, had-sex, basal, note or weight rows, in that order.
     */
    int showwhat;
	Calendar cali;
    Button lastclickedbutton;
    String lastactbtext = "";
    int dialogback = -1;
	/**
	 * Scratch text reused first for the header and then for each row's formatted line; it is reset
	 * to empty at the start of every row.
	 */
	String entryText;
	/**
	 * The filtered history shown in output and sent by sendasmail; it is only assigned when the
	 * table has at least one row.
	 */
	String alltextstr;
    /**
     * A single intent kept in a field, whose type and extras are set again on every sendasmail
     * call.
     */
    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    String langstring;


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Close the database
        dbHelper.close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showlist);

        // get language
        langstring = getIntent().getStringExtra("languagestr");

        labelView = (TextView) findViewById(R.id.Overview);
        labelView.setText(ChrisClasses.GetXmlNr("list_overview", langstring, 0));
        labelView = (TextView) findViewById(R.id.History);
        labelView.setText("");
        setTitle(ChrisClasses.GetXmlNr("me_list", langstring, 0));

        output = (TextView) findViewById(R.id.output);
        toutput = (TextView) findViewById(R.id.output_top);

        Intent intentcon0 = getIntent();
        db_table = intentcon0.getStringExtra("db_table");

        xdays = getIntent().getIntExtra("approxcycle", 28);
        actdayofcycle = getIntent().getStringExtra("actdayofcycle");
        nextperiodestr = getIntent().getStringExtra("nextperiode");
        nexteisprungstr = getIntent().getStringExtra("nexteisprung");
        strongtimestr = getIntent().getStringExtra("strongtime");
        proversion = getIntent().getIntExtra("proversion", 0);

        showwhat = getIntent().getIntExtra("showwhat", 0);

        // database handling
        dbHelper = new DBHelper(this, db_table);
        cursi = dbHelper.GetAllRowsDesc();
        db_ccount = cursi.getCount();

        // An empty day-in-cycle value is replaced by the localized no-period text, so the header
        // still shows a readable line.
        if ("".equals(actdayofcycle)) {
            entryText = ChrisClasses.GetXmlNr("list_noperiodfound", langstring, 0);
            if (entryText == "!NULL!")
                entryText = "No Period found";
            actdayofcycle = entryText;
        }
        entryText = ChrisClasses.GetXmlNr("list_dayincycle", langstring, 0);
        if (entryText == "!NULL!")
            entryText = "Day in Cycle :";
        entryText += " " + actdayofcycle + "\n";

        autoCalc = dbHelper.GetAutoCalc();
        // Only the value 1 selects the approximate-length label; any other stored value selects
        // the fixed one.
        if (autoCalc == 1)
            entryText += ChrisClasses.GetXmlNr("list_cyclel_approx", langstring, 0);
        else
            entryText += ChrisClasses.GetXmlNr("list_cyclel_fixed", langstring, 0);

        entryText += " " + xdays + "  " + ChrisClasses.GetXmlNr("days", langstring, 0)
                + "\n";
        entryText += ChrisClasses.GetXmlNr("list_nperiod", langstring, 0) + " "
                + nextperiodestr + "\n";
        entryText += ChrisClasses.GetXmlNr("list_novulate", langstring, 0) + " "
                + nexteisprungstr + "\n";
        entryText += ChrisClasses.GetXmlNr("list_hfertile", langstring, 0) + "\n";
        entryText += strongtimestr;

        toutput.setText(entryText);

        // The guard is needed because the do-while below reads the current row before it checks
        // the count, so an empty cursor would fail on the first read.
        if (db_ccount > 0) // there was a record
        {
            cursi.moveToFirst();
            alltextstr = "";
            do {
                entryText = "";
                String oneline = this.cursi.getString(this.cursi
                        .getColumnIndexOrThrow("startp"));
                // Note rows hold a date part, the four-character marker and one more character
                // before the text, so wert + 5 skips both: for a row "A!no! text", wert is 1 and
                // entryText becomes "A :text".
                int wert = oneline.indexOf("!no!");
                if (wert != -1) {
                    entryText = oneline.substring(0, wert);
                    entryText += " :"
                            + oneline.substring(wert + 5);
                }
                // A basal row holds a date part, the marker plus one more character, then the
                // temperature as text; the date part is kept so it can lead the finished line.
                int idx = oneline.indexOf("!ba!");
                if (idx != -1) {
                    String datumstr = oneline.substring(0, idx);

                    entryText = oneline.substring(idx + 5);
                    String fstring = dbHelper.GetFahrenheit();
                    // The Fahrenheit setting is read again for every basal row, and a value that
                    // is not an integer makes parseInt throw here.
                    int tmpvar = Integer.parseInt(fstring);
                    if (tmpvar == 1) {
                        float floatbasal = Float.valueOf(entryText);
                        // The stored value is treated as Celsius and converted, for example 36.5 *
                        // 9 / 5 + 32 = 97.7, then formatted by floattostring with argument 2 and
                        // given an F suffix.
                        floatbasal = (floatbasal*9/5) +32;
                        entryText = ChrisClasses.floattostring(Float.valueOf(floatbasal),2) +"F";
                    } else {
                        // In the Celsius branch the last character of the stored text is dropped
                        // and replaced by "c", so "36.50" becomes "36.5c".
                        entryText = entryText.substring(0, entryText.length() - 1);
                        entryText += "c";
                    }
                    entryText = datumstr + " " + ChrisClasses.GetXmlNr("basal", langstring, 0)
                            + " " + entryText;
                }
                int idy = oneline.indexOf("!we!");
                if (idy != -1) {
                    String datumstr = oneline.substring(0, idy);
                    // The weight text after the marker plus one character is parsed as a float and
                    // formatted by WeightUtils using the settings held in dbHelper.
                    float weight = Float.valueOf(oneline.substring(idy + 5));
                    entryText = datumstr + " " + getString(R.string.weight) + " " + WeightUtils.getFormattedRoundWeight(dbHelper, weight);
                }
                // The row whose whole text is "!prefs!" is never listed; every other row is
                // checked against each marker in turn.
                if (oneline.compareTo("!prefs!") != 0) {
                    if (oneline.indexOf("!sp!") != -1) {
                        // Start, end, took and had-sex rows are appended raw with their markers
                        // still in place; the markers are swapped for localized words once the
                        // loop has finished.
                        if ((showwhat == 1) || (showwhat == 0)) {
                            alltextstr += oneline;
                            alltextstr += "\n";
                        }
                    }
                    if (oneline.indexOf("!ep!") != -1) {
                        if ((showwhat == 2) || (showwhat == 0)) {
                            alltextstr += oneline;
                            alltextstr += "\n";
                        }
                    }
                    if (oneline.indexOf("!tp!") != -1) {
                        if ((showwhat == 3) || (showwhat == 0)) {
                            alltextstr += oneline;
                            alltextstr += "\n";
                        }
                    }
                    if (oneline.indexOf("!hs!") != -1) {
                        if ((showwhat == 4) || (showwhat == 0)) {
                            alltextstr += oneline;
                            alltextstr += "\n";
                        }
                    }
                    // Basal, note and weight rows append the entryText built above rather than the
                    // raw row, so they carry no marker that would need replacing later.
                    if (oneline.indexOf("!ba!") != -1) {
                        if ((showwhat == 5) || (showwhat == 0)) {
                            alltextstr += entryText;
                            alltextstr += "\n";
                        }
                    }
                    if (oneline.indexOf("!no!") != -1) {
                        if ((showwhat == 6) || (showwhat == 0)) {
                            alltextstr += entryText;
                            alltextstr += "\n";
                        }
                    }
                    if (oneline.indexOf("!we!") != -1) {
                        if ((showwhat == 7) || (showwhat == 0)) {
                            alltextstr += entryText;
                            alltextstr += "\n";
                        }
                    }
                }
                // The position is saved before moving on, so with 3 rows the loop reads positions
                // 0, 1 and 2 and stops after row 2, because 2 < 3 - 1 is false.
                db_cpos = cursi.getPosition();
                cursi.moveToNext();
            } while (db_cpos < db_ccount - 1);

            // Each raw marker is replaced by a space followed by its localized word, so the date
            // part and the word stay separated in the shown text.
            alltextstr=alltextstr.replace("!sp!"," "+ChrisClasses.GetXmlNr("startp",langstring,0));
            alltextstr=alltextstr.replace("!ep!"," "+ChrisClasses.GetXmlNr("endp",langstring,0));
            alltextstr=alltextstr.replace("!hs!"," "+ChrisClasses.GetXmlNr("hadsex",langstring,0));
            alltextstr=alltextstr.replace("!tp!"," "+ChrisClasses.GetXmlNr("tookp",langstring,0));
            output.setText(alltextstr);
        }
        // The cursor and helper are closed right after the list is built, so nothing later in this
        // activity reads from the database.
        cursi.close();
        dbHelper.close();

        // --- basal button
        Button button = (Button) findViewById(R.id.showbasalchart);
        button.setText(ChrisClasses.GetXmlNr("me_bchart", langstring, 0));
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The check is made on each click, using the proversion value that came with the
                // launching intent.
                if (proversion == 999) {
                    Toast.makeText(showlist.this, ChrisClasses.GetXmlNr("pref_onlypro", langstring, 0),Toast.LENGTH_SHORT).show();
                } else {
                    Analytics.logEvent(showlist.this, "show_bmt_chart");
                    // The chart screens receive only the table name and the language, and they
                    // open their own database access.
                    Intent i = new Intent(showlist.this, basal.class);
                    i.putExtra("db_table", db_table);
                    i.putExtra("languagestr", langstring);
                    startActivity(i);
                }
            }
        });
        // --- weight button
        button = (Button) findViewById(R.id.showweightchart);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.logEvent(showlist.this, "show_weight_chart");
                Intent i = new Intent(showlist.this, weight.class);
                i.putExtra("db_table", db_table);
                i.putExtra("languagestr", langstring);
                startActivity(i);
            }
        });
        // --- menubutton
        button = (Button) findViewById(R.id.showmenu);
        button.setText(ChrisClasses.GetXmlNr("list_history", langstring, 0));
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button opens the same options menu as the menu key, so both paths end in
                // applyMenuChoice.
                openOptionsMenu();
            }
        });
    }

    /**
     * Fills a context menu with the same two entries as the options menu.
     */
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
        // applyMenuChoice returns true for the two ids it handles, and for any other id the choice
        // falls through to the superclass.
        return (applyMenuChoice(item) || super.onOptionsItemSelected(item));
    }

    /**
     * Runs the same selection handling as the options menu, for a context menu item.
     */
    public boolean onContextItemSelected1(MenuItem item) {
        return (applyMenuChoice(item) || super.onContextItemSelected(item));
    }

    /**
     * The item added with TWO_ID opens the filter dialog and the one added with ONE_ID sends the
     * list by email; only these two ids are handled in applyMenuChoice.
     */
    private void populateMenu(Menu menu) {
        menu.add(Menu.NONE, TWO_ID, Menu.NONE, ChrisClasses.GetXmlNr("selectsl", langstring, 0)).setIcon(R.drawable.yellowball);
        menu.add(Menu.NONE, ONE_ID, Menu.NONE, ChrisClasses.GetXmlNr("list_sendasemail", langstring, 0)).setIcon(R.drawable.sendmail);
    }

    private boolean applyMenuChoice(MenuItem item) {
        switch (item.getItemId()) {
            case TWO_ID:
                Analytics.logEvent(this, "list_screen_menu_selection");
                showDialog(DIALOG_SELECT);
                return (true);
            case ONE_ID:
                Analytics.logEvent(this, "list_screen_menu_send_as_email");
                sendasmail();
                return (true);
        }
        return (false);
    }

    /**
     * The recipient list holds one empty address, so the user fills it in inside the mail app, and
     * the subject is the table name with underscores turned into spaces plus a fixed suffix, for
     * example "my_table" becomes "my table - ...".
     */
    public void sendasmail() {
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                new String[] { "" });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, db_table
                        .replace("_", " ")
                        + " - My Days - Period Tracker");
        // The body is the filtered list as currently shown, so it matches the active showwhat
        // filter.
        String alltext = alltextstr;
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, alltext);
        startActivity(emailIntent);
    }

    /**
     * Each button restarts this screen with the same extras and a different showwhat, then
     * finishes the current one so the back stack does not grow. No button sets showwhat 7.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Stays null for any id other than DIALOG_SELECT, and null is what gets returned for such
        // ids.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_SELECT:

                // The selection layout is inflated without a parent because the AlertDialog below
                // becomes its container.
                View contentView2 = LayoutInflater.from(this).inflate(
                        R.layout.selectionlist, null);

                Button ibutton = (Button) contentView2.findViewById(R.id.scl_all);
                ibutton.setText(ChrisClasses.GetXmlNr("allsl", langstring, 0));
                ibutton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Analytics.logEvent(showlist.this, "list_screen_menu_selection_all");
                        Intent intenti = new Intent(showlist.this, showlist.class);
                        intenti.putExtra("db_table", db_table);
                        intenti.putExtra("approxcycle", xdays);
                        intenti.putExtra("proversion", proversion);
                        intenti.putExtra("nextperiode", nextperiodestr);
                        intenti.putExtra("nexteisprung", nexteisprungstr);
                        intenti.putExtra("strongtime", strongtimestr);
                        intenti.putExtra("actdayofcycle", actdayofcycle);
                        intenti.putExtra("showwhat", 0);
                        intenti.putExtra("languagestr", langstring);
                        startActivity(intenti);
                        showlist.this.finish();
                    }
                });
                ibutton = (Button) contentView2.findViewById(R.id.scl_sp);
                ibutton.setText(ChrisClasses.GetXmlNr("startp", langstring, 0));
                ibutton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Analytics.logEvent(showlist.this, "list_screen_menu_selection_sp");
                        Intent intenti = new Intent(showlist.this, showlist.class);
                        intenti.putExtra("db_table", db_table);
                        intenti.putExtra("approxcycle", xdays);
                        intenti.putExtra("proversion", proversion);
                        intenti.putExtra("nextperiode", nextperiodestr);
                        intenti.putExtra("nexteisprung", nexteisprungstr);
                        intenti.putExtra("strongtime", strongtimestr);
                        intenti.putExtra("actdayofcycle", actdayofcycle);
                        intenti.putExtra("showwhat", 1);
                        intenti.putExtra("languagestr", langstring);
                        startActivity(intenti);
                        showlist.this.finish();
                    }
                });
                ibutton = (Button) contentView2.findViewById(R.id.scl_ep);
                ibutton.setText(ChrisClasses.GetXmlNr("endp", langstring, 0));
                ibutton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Analytics.logEvent(showlist.this, "list_screen_menu_selection_ep");
                        Intent intenti = new Intent(showlist.this, showlist.class);
                        intenti.putExtra("db_table", db_table);
                        intenti.putExtra("approxcycle", xdays);
                        intenti.putExtra("proversion", proversion);
                        intenti.putExtra("nextperiode", nextperiodestr);
                        intenti.putExtra("nexteisprung", nexteisprungstr);
                        intenti.putExtra("strongtime", strongtimestr);
                        intenti.putExtra("actdayofcycle", actdayofcycle);
                        intenti.putExtra("showwhat", 2);
                        intenti.putExtra("languagestr", langstring);
                        startActivity(intenti);
                        showlist.this.finish();
                    }
                });
                ibutton = (Button) contentView2.findViewById(R.id.scl_tp);
                ibutton.setText(ChrisClasses.GetXmlNr("tookp", langstring, 0));
                ibutton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Analytics.logEvent(showlist.this, "list_screen_menu_selection_tp");
                        Intent intenti = new Intent(showlist.this, showlist.class);
                        intenti.putExtra("db_table", db_table);
                        intenti.putExtra("approxcycle", xdays);
                        intenti.putExtra("proversion", proversion);
                        intenti.putExtra("nextperiode", nextperiodestr);
                        intenti.putExtra("nexteisprung", nexteisprungstr);
                        intenti.putExtra("strongtime", strongtimestr);
                        intenti.putExtra("actdayofcycle", actdayofcycle);
                        intenti.putExtra("showwhat", 3);
                        intenti.putExtra("languagestr", langstring);
                        startActivity(intenti);
                        showlist.this.finish();
                    }
                });
                ibutton = (Button) contentView2.findViewById(R.id.scl_hs);
                ibutton.setText(ChrisClasses.GetXmlNr("hadsex", langstring, 0));
                ibutton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Analytics.logEvent(showlist.this, "list_screen_menu_selection_hs");
                        Intent intenti = new Intent(showlist.this, showlist.class);
                        intenti.putExtra("db_table", db_table);
                        intenti.putExtra("approxcycle", xdays);
                        intenti.putExtra("proversion", proversion);
                        intenti.putExtra("nextperiode", nextperiodestr);
                        intenti.putExtra("nexteisprung", nexteisprungstr);
                        intenti.putExtra("strongtime", strongtimestr);
                        intenti.putExtra("actdayofcycle", actdayofcycle);
                        intenti.putExtra("showwhat", 4);
                        intenti.putExtra("languagestr", langstring);
                        startActivity(intenti);
                        showlist.this.finish();
                    }
                });
                ibutton = (Button) contentView2.findViewById(R.id.scl_ba);
                ibutton.setText(ChrisClasses.GetXmlNr("basal", langstring, 0));
                ibutton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Analytics.logEvent(showlist.this, "list_screen_menu_selection_bmt");
                        Intent intenti = new Intent(showlist.this, showlist.class);
                        intenti.putExtra("db_table", db_table);
                        intenti.putExtra("approxcycle", xdays);
                        intenti.putExtra("proversion", proversion);
                        intenti.putExtra("nextperiode", nextperiodestr);
                        intenti.putExtra("nexteisprung", nexteisprungstr);
                        intenti.putExtra("strongtime", strongtimestr);
                        intenti.putExtra("actdayofcycle", actdayofcycle);
                        intenti.putExtra("showwhat", 5);
                        intenti.putExtra("languagestr", langstring);
                        startActivity(intenti);
                        showlist.this.finish();
                    }
                });
                ibutton = (Button) contentView2.findViewById(R.id.scl_no);
                ibutton.setText(ChrisClasses.GetXmlNr("note", langstring, 0));
                ibutton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Analytics.logEvent(showlist.this, "list_screen_menu_selection_note");
                        Intent intenti = new Intent(showlist.this, showlist.class);
                        intenti.putExtra("db_table", db_table);
                        intenti.putExtra("approxcycle", xdays);
                        intenti.putExtra("proversion", proversion);
                        intenti.putExtra("nextperiode", nextperiodestr);
                        intenti.putExtra("nexteisprung", nexteisprungstr);
                        intenti.putExtra("strongtime", strongtimestr);
                        intenti.putExtra("actdayofcycle", actdayofcycle);
                        intenti.putExtra("showwhat", 6);
                        intenti.putExtra("languagestr", langstring);
                        startActivity(intenti);
                        showlist.this.finish();
                    }
                });

                // The dialog's title uses the same selectsl text as the menu item that opens it.
                AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                dlg.setIcon(R.drawable.alert_dialog_icon).setTitle(ChrisClasses.GetXmlNr("selectsl", langstring, 0))
                        .setView(contentView2);
                dialog = dlg.create();

                break;
        }

        return (dialog);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // 108 is the feature id of the support action bar menu
        if (featureId == 108 && menu != null) {
            // Logged only when the feature id is 108 and a menu object is present; every call is
            // still passed on to the superclass.
            Analytics.logEvent(this, "list_screen_menu_shown");
        }
        return super.onMenuOpened(featureId, menu);
    }

}
