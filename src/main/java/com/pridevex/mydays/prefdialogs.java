/*
 * Lets the user pick a display color for each of a fixed set of short color codes, stored per
 * database table through DBHelper. onCreate reads the table name and other values from the Intent
 * and opens a DBHelper for that table. It then calls setdefdata, which binds the views, sets
 * localized labels and paints each swatch button from the stored colors, and only after that
 * attaches the click listeners. Each Color button opens one shared ColorPicker preset to the
 * current color; choosing a color saves it as six hex digits and repaints the matching swatch.
 * When the activity is destroyed it closes the database and may ask the UpdateWidgets service to
 * refresh widgets for the same table.
 */
package com.pridevex.mydays;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TableRow;
import android.widget.TextView;

import com.pes.androidmaterialcolorpickerdialog.ColorPicker;
import com.pes.androidmaterialcolorpickerdialog.ColorPickerCallback;

public class prefdialogs extends ThemedActivity {
    String dummystr;
    String dummystr2;
    int db_ccount;
    String selectedlang;
    String langstring;
    /**
     * Table whose colors are read and written; kept as this value when the Intent carries no
     * "db_table" extra.
     */
    String db_table = "Default_User";
    int proversion = 0;
    /**
     * Taken from the "sdk_version" Intent extra (0 if absent) and only used to decide whether
     * onDestroy starts the widget update service.
     */
    int sdk_version;
    Resources resources;
    /**
     * Opened in onCreate for db_table and closed in onDestroy; every color read and write in this
     * activity goes through it.
     */
    private DBHelper dbHelper;

    TextView do_header;
    TextView
            do_tv_td,
            do_tv_sp,
            do_tv_ov,
            do_tv_hf,
            do_tv_ep,
            do_tv_np,
            do_tv_hs,
            do_tv_tp,
            do_tv_ba,
            do_tv_we,
            do_tv_no,
            do_tv_days,
            do_tv_daystext;

    CheckBox
            do_cb_sp,
            do_cb_ep,
            do_cb_hs,
            do_cb_tp,
            do_cb_ba,
            do_cb_we,
            do_cb_no,
            do_cb_days,
            do_cb_daystext;

    Button
            do_b_ov,
            do_b_sp,
            do_b_ep,
            do_b_np,
            do_b_hs,
            do_b_tp,
            do_b_ba,
            do_b_we,
            do_b_no;

    Button
            do_co_ov,
            do_co_sp,
            do_co_ep,
            do_co_hf,
            do_co_np,
            do_co_hs,
            do_co_tp,
            do_co_ba,
            do_co_we,
            do_co_no;

    Button
            do_b_td, do_co_td,
            do_b_hf, do_co_days,
            do_b_days, do_co_daystext,
            do_b_daystext;

    Button
            do_reset;
    TableRow do_tbrow1;

    TextView do_cpinfo;
    int db_cpos;

    /**
     * The single picker dialog currently or last shown; showColorPicker replaces it, and onPause
     * and the picker callback dismiss it.
     */
    ColorPicker mColorDialog;

    @Override
    public void onRestart() {
        super.onRestart();
        // must get current color settings from db
        setdefdata();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dbHelper.close();
        // With the default sdk_version of 0 (no extra passed), no update service is started.
        if (sdk_version > 2) {
            Intent intent = new Intent(prefdialogs.this, UpdateWidgets.class);
            intent.putExtra("widgettableid", db_table);
            intent.putExtra("provider", -1);
            startService(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prefdialogs);

        resources = this.getResources();

        String dummystring = getIntent().getStringExtra("db_table");
        // A missing extra leaves the "Default_User" default in place rather than opening a helper
        // for a null table.
        if (dummystring != null) db_table = dummystring;

        dbHelper = new DBHelper(this, db_table);
        proversion = getIntent().getIntExtra("proversion", 0);
        sdk_version = getIntent().getIntExtra("sdk_version", 0);
        langstring = getIntent().getStringExtra("languagestr");

        setdefdata();

        // set title for dialog
        setTitle(ChrisClasses.GetXmlNr("cc_setcolors", langstring, 0));

        // reset button
        do_reset.setOnClickListener(new Button.OnClickListener() {
            // Writes the ChrisClasses default for ten codes, clears the other three ("td", "days",
            // "daystext") to empty strings, then repaints all swatches and reports the new count
            // of custom colors.
            public void onClick(View v) {
                dbHelper.SaveColorCode("sp", ChrisClasses.def_col_sp);
                dbHelper.SaveColorCode("ov", ChrisClasses.def_col_ov);
                dbHelper.SaveColorCode("hf", ChrisClasses.def_col_hf);
                dbHelper.SaveColorCode("ep", ChrisClasses.def_col_ep);
                dbHelper.SaveColorCode("np", ChrisClasses.def_col_np);
                dbHelper.SaveColorCode("hs", ChrisClasses.def_col_hs);
                dbHelper.SaveColorCode("tp", ChrisClasses.def_col_tp);
                dbHelper.SaveColorCode("ba", ChrisClasses.def_col_ba);
                dbHelper.SaveColorCode("we", ChrisClasses.def_col_we);
                dbHelper.SaveColorCode("no", ChrisClasses.def_col_no);
                // These three codes are read back through ThemeServices with a theme attribute,
                // not through GetColorCode with a ChrisClasses default, which is why they get an
                // empty value here instead of a default constant.
                dbHelper.SaveColorCode("td", "");
                dbHelper.SaveColorCode("days", "");
                dbHelper.SaveColorCode("daystext", "");
                // Without this repaint the swatches would keep showing the colors chosen before
                // the reset.
                setdefdata();
                Analytics.updateNumberOfCustomColorsUserProperty(prefdialogs.this, dbHelper);
                Analytics.logEvent(prefdialogs.this, "reset_custom_colors");
            }
        });
        // today
        do_b_td.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current color for "td" comes from ThemeServices as a hex string, combining
                // the stored value with the theme's todayBackgroundColor attribute, so the picker
                // opens on the color actually in use.
                showColorPicker(
                    "td",
                    ThemeServices.getColorByUserOrTheme(
                        dbHelper, prefdialogs.this, "td", R.attr.todayBackgroundColor
                    ),
                    do_co_td
                );
            }
        });
        // sp
        do_b_sp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The other codes read their stored hex string, falling back to the matching
                // ChrisClasses default; the swatch passed in is the one repainted after a choice.
                showColorPicker(
                    "sp",
                    dbHelper.GetColorCode("sp", ChrisClasses.def_col_sp),
                    do_co_sp
                );
            }
        });
        // ov
        do_b_ov.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                showColorPicker(
                    "ov",
                    dbHelper.GetColorCode("ov",	ChrisClasses.def_col_ov),
                    do_co_ov
                );
            }
        });
        // hf
        do_b_hf.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showColorPicker(
                    "hf",
                    dbHelper.GetColorCode("hf", ChrisClasses.def_col_hf),
                    do_co_hf
                );
            }
        });
        // ep
        do_b_ep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker(
                    "ep",
                    dbHelper.GetColorCode("ep", ChrisClasses.def_col_ep),
                    do_co_ep
                );
            }
        });
        // np
        do_b_np.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker(
                    "np",
                    dbHelper.GetColorCode("np", ChrisClasses.def_col_np),
                    do_co_np
                );
            }
        });
        // hs
        do_b_hs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker(
                    "hs",
                    dbHelper.GetColorCode("hs", ChrisClasses.def_col_hs),
                    do_co_hs
                );
            }
        });
        // tp
        do_b_tp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker(
                    "tp",
                    dbHelper.GetColorCode("tp",	ChrisClasses.def_col_tp),
                    do_co_tp
                );
            }
        });
        // ba
        do_b_ba.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker(
                    "ba",
                    dbHelper.GetColorCode("ba",	ChrisClasses.def_col_ba),
                    do_co_ba
                );
            }
        });
        // we
        do_b_we.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker(
                    "we",
                    dbHelper.GetColorCode("we",	ChrisClasses.def_col_we),
                    do_co_we
                );
            }
        });
        // no
        do_b_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker(
                    "no",
                    dbHelper.GetColorCode("no",	ChrisClasses.def_col_no),
                    do_co_no
                );
            }
        });
        // days
        do_b_days.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like "td", the "days" and "daystext" codes get their start color from
                // ThemeServices with a theme attribute.
                showColorPicker(
                    "days",
                    ThemeServices.getColorByUserOrTheme(
                        dbHelper, prefdialogs.this, "days", R.attr.activeDayBackgroundColor
                    ),
                    do_co_days
                );
            }
        });
        // daystext
        do_b_daystext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker(
                    "daystext",
                    ThemeServices.getColorByUserOrTheme(
                        dbHelper, prefdialogs.this, "daystext", R.attr.activeDayTextColor
                    ),
                    do_co_daystext
                );
            }
        });
    }

    /**
     * Opens the picker preset to hexColor and, when a color is chosen, saves it under colforaction
     * and paints button with it; any picker still showing is dismissed first so only one is ever
     * open.
     */
    private void showColorPicker(
        final String colforaction, String hexColor, final Button button
    ) {
        if (mColorDialog != null && mColorDialog.isShowing()) {
            mColorDialog.dismiss();
        }
        // Parsed as a long so eight-digit values above 0x7fffffff do not overflow, then cast; the
        // masks below keep only the low 24 bits, e.g. "ff8800" gives r=0xff, g=0x88, b=0x00.
        int color = (int) Long.parseLong(hexColor, 16);
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = (color >> 0) & 0xFF;
        mColorDialog = new ColorPicker(this, r, g, b);
        mColorDialog.show();
        // The callback is set after show(); it refers to the field, which at that point holds this
        // same dialog.
        mColorDialog.setCallback(
            new ColorPickerCallback() {
                @Override
                public void onColorChosen(int chosenColor) {
                    // Drops the first two hex digits, the alpha byte, so the stored form is six
                    // digits: an opaque 0xff336699 becomes "ff336699" and is saved as "336699".
                    dbHelper.SaveColorCode(
                        colforaction,
                        Integer.toHexString(chosenColor).substring(2)
                    );
                    // The swatch gets the full ARGB value directly, so it matches without reading
                    // the database again.
                    button.setBackgroundColor(chosenColor);
                    mColorDialog.dismiss();
                }
            }
        );
    }

    @Override
    protected void onPause() {
        if (mColorDialog != null && mColorDialog.isShowing()) {
            mColorDialog.dismiss();
        }
        super.onPause();
    }

    /**
     * Binds every view, sets localized texts and paints each swatch from the database; it is
     * called again from onRestart and after a reset, so it must stay safe to run repeatedly.
     */
    public void setdefdata() {
        do_header = findViewById(R.id.usersettings);
        do_header.setText(ChrisClasses.GetXmlNr("cc_setcolors", langstring, 0));
        do_tv_td = findViewById(R.id.do_tv_td);
        do_tv_td.setText(ChrisClasses.GetXmlNr("today", langstring, 0));
        do_tv_sp = findViewById(R.id.do_tv_sp);
        do_tv_sp.setText(ChrisClasses.GetXmlNr("startp", langstring, 0));
        do_tv_ov = findViewById(R.id.do_tv_ov);
        do_tv_ov.setText(ChrisClasses.GetXmlNr("ovulat", langstring, 0));
        do_tv_hf = findViewById(R.id.do_tv_hf);
        do_tv_hf.setText(ChrisClasses.GetXmlNr("hfertil", langstring, 0));
        do_tv_ep = findViewById(R.id.do_tv_ep);
        do_tv_ep.setText(ChrisClasses.GetXmlNr("endp", langstring, 0));
        do_tv_np = findViewById(R.id.do_tv_np);
        do_tv_np.setText(ChrisClasses.GetXmlNr("nextp", langstring, 0));
        do_tv_hs = findViewById(R.id.do_tv_hs);
        do_tv_hs.setText(ChrisClasses.GetXmlNr("hadsex", langstring, 0));
        do_tv_tp = findViewById(R.id.do_tv_tp);
        do_tv_tp.setText(ChrisClasses.GetXmlNr("tookp", langstring, 0));
        do_tv_ba = findViewById(R.id.do_tv_ba);
        do_tv_ba.setText(ChrisClasses.GetXmlNr("basal", langstring, 0));
        do_tv_no = findViewById(R.id.do_tv_no);
        do_tv_no.setText(ChrisClasses.GetXmlNr("note", langstring, 0));
        do_tv_days = findViewById(R.id.do_tv_days);
        do_tv_days.setText(ChrisClasses.GetXmlNr("days", langstring, 0) + " " + ChrisClasses.GetXmlNr("backg", langstring, 0));
        do_tv_daystext = findViewById(R.id.do_tv_daystext);
        do_tv_daystext.setText(ChrisClasses.GetXmlNr("days", langstring, 0) + " " + ChrisClasses.GetXmlNr("textc", langstring, 0));
        do_cb_sp = findViewById(R.id.do_cb_sp);
        do_cb_ep = findViewById(R.id.do_cb_ep);
        do_cb_hs = findViewById(R.id.do_cb_hs);
        do_cb_tp = findViewById(R.id.do_cb_tp);
        do_cb_ba = findViewById(R.id.do_cb_ba);
        do_cb_we = findViewById(R.id.do_cb_we);
        do_cb_no = findViewById(R.id.do_cb_no);
        do_cb_days = findViewById(R.id.do_cb_days);
        do_cb_daystext = findViewById(R.id.do_cb_daystext);
        do_b_td = findViewById(R.id.do_b_td);
        do_b_td.setText(ChrisClasses.GetXmlNr("cc_color", langstring, 0));
        do_b_sp = findViewById(R.id.do_b_sp);
        do_b_sp.setText(ChrisClasses.GetXmlNr("cc_color", langstring, 0));
        do_b_ov = findViewById(R.id.do_b_ov);
        do_b_ov.setText(ChrisClasses.GetXmlNr("cc_color", langstring, 0));
        do_b_hf = findViewById(R.id.do_b_hf);
        do_b_hf.setText(ChrisClasses.GetXmlNr("cc_color", langstring, 0));
        do_b_ep = findViewById(R.id.do_b_ep);
        do_b_ep.setText(ChrisClasses.GetXmlNr("cc_color", langstring, 0));
        do_b_np = findViewById(R.id.do_b_np);
        do_b_np.setText(ChrisClasses.GetXmlNr("cc_color", langstring, 0));
        do_b_hs = findViewById(R.id.do_b_hs);
        do_b_hs.setText(ChrisClasses.GetXmlNr("cc_color", langstring, 0));
        do_b_tp = findViewById(R.id.do_b_tp);
        do_b_tp.setText(ChrisClasses.GetXmlNr("cc_color", langstring, 0));
        do_b_ba = findViewById(R.id.do_b_ba);
        do_b_ba.setText(ChrisClasses.GetXmlNr("cc_color", langstring, 0));
        do_b_we = findViewById(R.id.do_b_we);
        do_b_we.setText(ChrisClasses.GetXmlNr("cc_color", langstring, 0));
        do_b_no = findViewById(R.id.do_b_no);
        do_b_no.setText(ChrisClasses.GetXmlNr("cc_color", langstring, 0));
        do_b_days = findViewById(R.id.do_b_days);
        do_b_days.setText(ChrisClasses.GetXmlNr("cc_color", langstring, 0));
        do_b_daystext = findViewById(R.id.do_b_daystext);
        do_b_daystext.setText(ChrisClasses.GetXmlNr("cc_color", langstring, 0));
        do_reset = findViewById(R.id.reset);
        do_reset.setText(ChrisClasses.GetXmlNr("cc_reset", langstring, 0));
        // Stored codes are six hex digits without alpha, so 0xff000000 is added to make them
        // opaque: "336699" gives 0x336699 + 0xff000000 = 0xff336699.
        do_co_sp = findViewById(R.id.do_co_sp);
        do_co_sp.setBackgroundColor(Integer.parseInt(
                dbHelper.GetColorCode("sp",	ChrisClasses.def_col_sp), 16) + 0xff000000);
        do_co_ov = findViewById(R.id.do_co_ov);
        do_co_ov.setBackgroundColor(Integer.parseInt(
                dbHelper.GetColorCode("ov", ChrisClasses.def_col_ov), 16) + 0xff000000);
        do_co_hf = findViewById(R.id.do_co_hf);
        do_co_hf.setBackgroundColor(Integer.parseInt(
                dbHelper.GetColorCode("hf", ChrisClasses.def_col_hf), 16) + 0xff000000);
        do_co_ep = findViewById(R.id.do_co_ep);
        do_co_ep.setBackgroundColor(Integer.parseInt(
                dbHelper.GetColorCode("ep", ChrisClasses.def_col_ep), 16) + 0xff000000);
        do_co_np = findViewById(R.id.do_co_np);
        do_co_np.setBackgroundColor(Integer.parseInt(
                dbHelper.GetColorCode("np", ChrisClasses.def_col_np), 16) + 0xff000000);
        do_co_hs = findViewById(R.id.do_co_hs);
        do_co_hs.setBackgroundColor(Integer.parseInt(
                dbHelper.GetColorCode("hs", ChrisClasses.def_col_hs), 16) + 0xff000000);
        do_co_tp = findViewById(R.id.do_co_tp);
        do_co_tp.setBackgroundColor(Integer.parseInt(
                dbHelper.GetColorCode("tp", ChrisClasses.def_col_tp), 16) + 0xff000000);
        do_co_ba = findViewById(R.id.do_co_ba);
        do_co_ba.setBackgroundColor(Integer.parseInt(
                dbHelper.GetColorCode("ba", ChrisClasses.def_col_ba), 16) + 0xff000000);
        do_co_we = findViewById(R.id.do_co_we);
        do_co_we.setBackgroundColor(Integer.parseInt(
                dbHelper.GetColorCode("we", ChrisClasses.def_col_we), 16) + 0xff000000);
        do_co_no = findViewById(R.id.do_co_no);
        do_co_no.setBackgroundColor(Integer.parseInt(
                dbHelper.GetColorCode("no", ChrisClasses.def_col_no), 16) + 0xff000000);
        do_tbrow1 = findViewById(R.id.pref_tbr1);

        // These three swatches are painted through ThemeServices with a theme attribute instead of
        // GetColorCode with a ChrisClasses default.
        do_co_td = findViewById(R.id.do_co_td);
        setColorByUserOrTheme(do_co_td, "td", R.attr.todayBackgroundColor);
        do_co_days = findViewById(R.id.do_co_days);
        setColorByUserOrTheme(do_co_days, "days", R.attr.activeDayBackgroundColor);
        do_co_daystext = findViewById(R.id.do_co_daystext);
        setColorByUserOrTheme(do_co_daystext, "daystext", R.attr.activeDayTextColor);
    }

    /**
     * The ThemeServices variant used here returns an int color that goes straight to
     * setBackgroundColor, unlike the string form the click listeners pass to showColorPicker.
     */
    private void setColorByUserOrTheme(View v, String colorName, int themeColorRes) {
        v.setBackgroundColor(
            ThemeServices.getColorByUserOrThemeValue(dbHelper, this, colorName, themeColorRes)
        );
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.updateNumberOfCustomColorsUserProperty(this, dbHelper);
        Analytics.logScreenStart(this, "change_colors");
    }
}
