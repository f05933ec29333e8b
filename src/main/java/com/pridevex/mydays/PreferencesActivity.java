package com.pridevex.mydays;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * The settings of one user table, opened from the calendar's menu with db_table, proversion,
 * selectedlang, languagestr and sdk_version. Each item either opens the screen that edits it
 * (colours, cycle and period length, language, password, users, subscriptions) or writes the
 * setting at once through DBHelper or ThemeServices. Items are labelled from the language file;
 * the language is reloaded when the screen comes back, since listlanguages may have changed it.
 */
public class PreferencesActivity extends ThemedActivity {
    static final String FILE_PROVIDER_AUTHORITY = "com.pridevex.mydays.fileprovider";

    String db_table = "Default_User";
    int proversion = 0;
    int sdk_version;
    String selectedlang;
    String langstring;
    private DBHelper dbHelper;

    CheckBox cb_colorlegend, cb_fahrenheit, cb_weightlbs, cb_multicolor, cb_fullscroller, cb_longpress;

    @Override
    public void onDestroy() {
        super.onDestroy();
        dbHelper.close();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // The language may have been changed in listlanguages.
        selectedlang = dbHelper.GetLanguage(getResources());
        langstring = ChrisClasses.loadlanguage(selectedlang, getResources());
        setdefdata();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences);

        if (getIntent().getStringExtra("db_table") != null) {
            db_table = getIntent().getStringExtra("db_table");
        }
        proversion = getIntent().getIntExtra("proversion", 0);
        sdk_version = getIntent().getIntExtra("sdk_version", 0);
        selectedlang = getIntent().getStringExtra("selectedlang");
        langstring = getIntent().getStringExtra("languagestr");

        dbHelper = new DBHelper(this, db_table);
        if (langstring == null) {
            selectedlang = dbHelper.GetLanguage(getResources());
            langstring = ChrisClasses.loadlanguage(selectedlang, getResources());
        }

        cb_colorlegend = (CheckBox) findViewById(R.id.pref_color_legend);
        cb_fahrenheit = (CheckBox) findViewById(R.id.pref_bmt_fahrenheit);
        cb_weightlbs = (CheckBox) findViewById(R.id.pref_weight_lbs);
        cb_multicolor = (CheckBox) findViewById(R.id.pref_days_multicolor);
        cb_fullscroller = (CheckBox) findViewById(R.id.pref_months_slider);
        cb_longpress = (CheckBox) findViewById(R.id.pref_long_press);

        setdefdata();

        // screens
        findViewById(R.id.pref_color_theme).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.logEvent(PreferencesActivity.this, Analytics.EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_COLOR_THEME);
                showThemeDialog();
            }
        });
        findViewById(R.id.pref_cycle_length).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.logEvent(PreferencesActivity.this, Analytics.EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_CYCLE_LENGTH);
                startActivity(newScreenIntent(setcycle.class));
            }
        });
        findViewById(R.id.pref_period_length).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.logEvent(PreferencesActivity.this, Analytics.EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_PERIOD_LENGTH);
                startActivity(newScreenIntent(setpostperiod.class));
            }
        });
        findViewById(R.id.pref_language).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.logEvent(PreferencesActivity.this, Analytics.EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_CHOOSE_LANGUAGE);
                startActivity(newScreenIntent(listlanguages.class));
            }
        });
        findViewById(R.id.pref_week_start).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.logEvent(PreferencesActivity.this, Analytics.EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_WEEK_START_DAY);
                showWeekStartDialog();
            }
        });
        findViewById(R.id.pref_change_colors).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.logEvent(PreferencesActivity.this, Analytics.EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_CHANGE_COLORS);
                Intent i = newScreenIntent(prefdialogs.class);
                i.putExtra("proversion", proversion);
                i.putExtra("sdk_version", sdk_version);
                startActivity(i);
            }
        });
        findViewById(R.id.pref_set_password).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.logEvent(PreferencesActivity.this, Analytics.EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_SET_PASSWORD);
                startActivity(newScreenIntent(setpassword.class));
            }
        });
        findViewById(R.id.pref_user_management).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.logEvent(PreferencesActivity.this, Analytics.EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_USER_MANAGEMENT);
                startActivity(newScreenIntent(listdatabases.class));
            }
        });
        findViewById(R.id.pref_remove_ads).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.logEvent(PreferencesActivity.this, Analytics.EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_REMOVE_ADS);
                startActivity(new Intent(PreferencesActivity.this, SubscriptionsActivity.class));
            }
        });
        // Without ads (pro version) there is nothing to remove.
        if (proversion == 1) {
            findViewById(R.id.pref_remove_ads).setVisibility(View.GONE);
        }

        // data
        findViewById(R.id.pref_backup_email).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.logEvent(PreferencesActivity.this, Analytics.EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_BACKUP_VIA_EMAIL);
                backupViaEmail();
            }
        });
        findViewById(R.id.pref_save_sdcard).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.logEvent(PreferencesActivity.this, Analytics.EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_SAVE_DATA_TO_SDCARD);
                saveToStorage();
            }
        });
        findViewById(R.id.pref_load_sdcard).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.logEvent(PreferencesActivity.this, Analytics.EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_LOAD_DATA_FROM_SDCARD);
                loadFromStorage();
            }
        });

        // toggles, stored as "1" / "0"
        cb_colorlegend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.logEvent(PreferencesActivity.this, Analytics.EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_COLOR_LEGEND);
                dbHelper.SetColorLegende(cb_colorlegend.isChecked() ? "1" : "0");
            }
        });
        cb_fahrenheit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.logEvent(PreferencesActivity.this, Analytics.EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_BMT);
                dbHelper.SaveFahrenheit(cb_fahrenheit.isChecked() ? "1" : "0");
            }
        });
        cb_weightlbs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.logEvent(PreferencesActivity.this, Analytics.EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_WEIGHT);
                dbHelper.SaveWeightLbs(cb_weightlbs.isChecked() ? "1" : "0");
            }
        });
        cb_multicolor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.logEvent(PreferencesActivity.this, Analytics.EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_DAYS_MULTICOLOR);
                dbHelper.SetMultiColor(cb_multicolor.isChecked() ? "1" : "0");
            }
        });
        cb_fullscroller.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.logEvent(PreferencesActivity.this, Analytics.EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_MONTHS_SLIDER);
                dbHelper.SetFullScroller(cb_fullscroller.isChecked() ? "1" : "0");
            }
        });
        cb_longpress.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.logEvent(PreferencesActivity.this, Analytics.EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_LONG_PRESS_ON_DATE);
                dbHelper.SetLongPressB(cb_longpress.isChecked() ? "1" : "0");
            }
        });
    }

    /**
     * Sets every label from the language file and every toggle from the table's prefs. Run
     * again when the screen comes back, because the language or the table's prefs may have
     * changed.
     */
    public void setdefdata() {
        setTitle(ChrisClasses.GetXmlNr("me_pref", langstring, 0) + " - " + db_table.replace("_", " "));
        setItemText(R.id.pref_header, db_table.replace("_", " "));
        setItemText(R.id.pref_color_theme, ChrisClasses.GetXmlNr("pref_colortheme", langstring, 0));
        setItemText(R.id.pref_cycle_length, ChrisClasses.GetXmlNr("pref_cyclehead", langstring, 0));
        setItemText(R.id.pref_period_length, ChrisClasses.GetXmlNr("pref_periodhead", langstring, 0));
        setItemText(R.id.pref_language, ChrisClasses.GetXmlNr("pref_language", langstring, 0));
        setItemText(R.id.pref_week_start, ChrisClasses.GetXmlNr("pref_startweek", langstring, 0));
        setItemText(R.id.pref_change_colors, ChrisClasses.GetXmlNr("cc_setcolors", langstring, 0));
        setItemText(R.id.pref_set_password, ChrisClasses.GetXmlNr("pref_indi_pass", langstring, 0));
        setItemText(R.id.pref_user_management, ChrisClasses.GetXmlNr("pref_users", langstring, 0));
        setItemText(R.id.pref_remove_ads, ChrisClasses.GetXmlNr("pref_removeads", langstring, 0));
        setItemText(R.id.pref_backup_email, ChrisClasses.GetXmlNr("pref_backupmail", langstring, 0));
        setItemText(R.id.pref_save_sdcard, ChrisClasses.GetXmlNr("pref_savesd", langstring, 0));
        setItemText(R.id.pref_load_sdcard, ChrisClasses.GetXmlNr("pref_loadsd", langstring, 0));

        cb_colorlegend.setText(ChrisClasses.GetXmlNr("pref_colorlegend", langstring, 0));
        cb_colorlegend.setChecked(dbHelper.GetColorLegende().startsWith("1"));
        cb_fahrenheit.setText(ChrisClasses.GetXmlNr("pref_fahrenheit", langstring, 0));
        cb_fahrenheit.setChecked(dbHelper.GetFahrenheit().startsWith("1"));
        cb_weightlbs.setText(ChrisClasses.GetXmlNr("pref_weightlbs", langstring, 0));
        cb_weightlbs.setChecked(!dbHelper.GetWeightLbs().equals("0"));
        cb_multicolor.setText(ChrisClasses.GetXmlNr("pref_multicolor", langstring, 0));
        cb_multicolor.setChecked(dbHelper.GetMultiColor().startsWith("1"));
        cb_fullscroller.setText(ChrisClasses.GetXmlNr("pref_fullscroller", langstring, 0));
        cb_fullscroller.setChecked(dbHelper.GetFullScroller().startsWith("1"));
        cb_longpress.setText(ChrisClasses.GetXmlNr("pref_longpress", langstring, 0));
        cb_longpress.setChecked(dbHelper.GetLongPressedB().startsWith("1"));
    }

    private void setItemText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    /**
     * An intent for one of the settings screens, with the table and language they read.
     */
    private Intent newScreenIntent(Class<?> screen) {
        Intent i = new Intent(this, screen);
        i.putExtra("db_table", db_table);
        i.putExtra("languagestr", langstring);
        return i;
    }

    /**
     * Theme 0 is the default; the choice applies to every screen, this one at once.
     */
    private void showThemeDialog() {
        String[] themes = new String[]{
                ChrisClasses.GetXmlNr("pref_theme_default", langstring, 0),
                ChrisClasses.GetXmlNr("pref_theme_blue", langstring, 0),
                ChrisClasses.GetXmlNr("pref_theme_green", langstring, 0),
                ChrisClasses.GetXmlNr("pref_theme_purple", langstring, 0),
                ChrisClasses.GetXmlNr("pref_theme_classic", langstring, 0)};
        new AlertDialog.Builder(this)
                .setTitle(ChrisClasses.GetXmlNr("pref_colortheme", langstring, 0))
                .setSingleChoiceItems(themes, ThemeServices.getThemeIndex(this), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which != ThemeServices.getThemeIndex(PreferencesActivity.this)) {
                            ThemeServices.setThemeIndex(PreferencesActivity.this, which);
                            Analytics.updateGeneralUserProperties(PreferencesActivity.this, dbHelper);
                            recreate();
                        }
                    }
                })
                .setNegativeButton(ChrisClasses.GetXmlNr("cancel", langstring, 0), null)
                .show();
    }

    /**
     * The stored week start is a Calendar day number, 1 for Sunday to 7 for Saturday.
     */
    private void showWeekStartDialog() {
        String[] days = new String[]{
                ChrisClasses.GetXmlNr("dsun", langstring, 0),
                ChrisClasses.GetXmlNr("dmon", langstring, 0),
                ChrisClasses.GetXmlNr("dtue", langstring, 0),
                ChrisClasses.GetXmlNr("dwed", langstring, 0),
                ChrisClasses.GetXmlNr("dthu", langstring, 0),
                ChrisClasses.GetXmlNr("dfri", langstring, 0),
                ChrisClasses.GetXmlNr("dsat", langstring, 0)};
        int current = Integer.parseInt(dbHelper.GetStartWeek()) - 1;
        new AlertDialog.Builder(this)
                .setTitle(ChrisClasses.GetXmlNr("pref_startweek", langstring, 0))
                .setSingleChoiceItems(days, current, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dbHelper.SetStartWeek(String.valueOf(which + 1));
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(ChrisClasses.GetXmlNr("cancel", langstring, 0), null)
                .show();
    }

    /**
     * Writes the table to <cache>/backup/<table>.myd and hands it to an e-mail app through
     * GenericFileProvider.
     */
    private void backupViaEmail() {
        File backupDir = new File(getCacheDir(), "backup");
        backupDir.mkdirs();
        if (dbHelper.saveDataToDestination(backupDir) != 0) {
            Toast.makeText(this, ChrisClasses.GetXmlNr("pref_backup_failed", langstring, 0), Toast.LENGTH_LONG).show();
            return;
        }
        Uri uri = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, new File(backupDir, db_table + ".myd"));
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "My Days - " + db_table.replace("_", " ") + " (" + db_table + ".myd)");
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(emailIntent, ChrisClasses.GetXmlNr("pref_backupmail", langstring, 0)));
    }

    /**
     * The storage root when it can be written (older Android versions), else the app's own
     * folder on external storage.
     */
    private File getBackupDir() {
        File dir = Environment.getExternalStorageDirectory();
        if (dir == null || !dir.canWrite()) {
            dir = getExternalFilesDir(null);
        }
        return dir;
    }

    private void saveToStorage() {
        File dir = getBackupDir();
        if (dir != null && dbHelper.saveDataToDestination(dir) == 0) {
            Toast.makeText(this, ChrisClasses.GetXmlNr("pref_savesd_done", langstring, 0) + " "
                    + new File(dir, db_table + ".myd").getAbsolutePath(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, ChrisClasses.GetXmlNr("pref_backup_failed", langstring, 0), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Replaces the table's entries and prefs with the saved file, after the user confirms.
     */
    private void loadFromStorage() {
        File dir = getBackupDir();
        final File file = new File(dir, db_table + ".myd");
        if (dir == null || dbHelper.checkbackupfile(file.getAbsolutePath()) != 0) {
            Toast.makeText(this, ChrisClasses.GetXmlNr("pref_nobackupfound", langstring, 0) + " "
                    + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(ChrisClasses.GetXmlNr("pref_loadsd", langstring, 0))
                .setMessage(ChrisClasses.GetXmlNr("pref_loadsd_confirm", langstring, 0))
                .setPositiveButton(ChrisClasses.GetXmlNr("yes", langstring, 0), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (dbHelper.loaddataanywhere(file.getAbsolutePath()) == 0) {
                            Toast.makeText(PreferencesActivity.this, ChrisClasses.GetXmlNr("pref_loadsd_done", langstring, 0), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(PreferencesActivity.this, ChrisClasses.GetXmlNr("pref_loadsd_failed", langstring, 0), Toast.LENGTH_LONG).show();
                        }
                        // The restored prefs may differ from the shown ones.
                        setdefdata();
                    }
                })
                .setNegativeButton(ChrisClasses.GetXmlNr("no", langstring, 0), null)
                .show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.logScreenStart(this, "preferences_screen");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.logScreenStop(this, "preferences_screen");
    }
}
