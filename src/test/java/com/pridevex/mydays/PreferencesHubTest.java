package com.pridevex.mydays;

import static com.pridevex.mydays.ScreenTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.core.content.FileProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreferencesHubTest {

    @Rule
    public final TestRule asyncTasks = AppStartSupport.asyncTasksEndWithTheirTest();

    private static void click(android.app.Activity screen, int id, int times) {
        for (int i = 0; i < times; i++) {
            screen.findViewById(id).performClick();
        }
    }

    @Test
    public void cycleLengthScreenStoresEachStepBetween15And99() {
        setcycle cycle = clickAndOpen(openPreferences("Eva"), R.id.pref_cycle_length);
        assertEquals("28 days", text(cycle, R.id.tcycle));
        click(cycle, R.id.bvor, 1);
        assertEquals("29 days", text(cycle, R.id.tcycle));
        DBHelper db = db("Eva");
        assertEquals("29", db.GetCycleLength());
        cycle.findViewById(R.id.autocycle).performClick();
        assertEquals(0, db.GetAutoCalc());

        click(cycle, R.id.bback, 15);
        assertEquals("99", db.GetCycleLength());
        click(cycle, R.id.bvor, 1);
        assertEquals("15 days", text(cycle, R.id.tcycle));
        assertEquals("15", db.GetCycleLength());
        db.close();
    }

    @Test
    public void periodLengthScreenStoresOneToTenWithOneMeaningOff() {
        setpostperiod period = clickAndOpen(openPreferences("Eva"), R.id.pref_period_length);
        assertEquals("  Off  ", text(period, R.id.tplength));
        click(period, R.id.bvor, 4);
        assertEquals("5 days", text(period, R.id.tplength));
        DBHelper db = db("Eva");
        assertEquals("5", db.GetPeriodLength());
        period.findViewById(R.id.autoperiod).performClick();
        assertEquals("1", db.GetPeriodAutoCalc());

        click(period, R.id.bvor, 6);
        assertEquals("Off", text(period, R.id.tplength));
        assertEquals("1", db.GetPeriodLength());
        click(period, R.id.bback, 1);
        assertEquals("10", db.GetPeriodLength());
        db.close();
    }

    @Test
    public void languageChosenInTheListRelabelsTheSettings() {
        PreferencesActivity hub = openPreferences("Eva");
        listlanguages languages = clickAndOpen(hub, R.id.pref_language);
        ListView list = find(languages.getWindow().getDecorView(), ListView.class, null);
        assertEquals("Espa\u00f1ol (es)", list.getAdapter().getItem(3));
        list.performItemClick(null, 1, 1);
        assertTrue(languages.isFinishing());
        DBHelper db = db("Eva");
        assertEquals("de", db.GetLanguage(app().getResources()));
        db.close();

        comeBackTo(hub);
        assertEquals("Einstellungen - Eva", hub.getTitle().toString());
    }

    @Test
    public void languageChosenAfterTheListIsRecreatedIsStored() {
        openPreferences("Eva").findViewById(R.id.pref_language).performClick();
        // the screen is built again, as when the device is turned
        listlanguages languages = Robolectric.buildActivity(listlanguages.class, started()).setup().recreate().get();
        ListView list = find(languages.getWindow().getDecorView(), ListView.class, null);
        list.performItemClick(null, 1, 1);
        DBHelper db = db("Eva");
        assertEquals("de", db.GetLanguage(app().getResources()));
        db.close();
    }

    @Test
    public void colourPickerStoresTheChosenColourAndResetBringsBackTheDefaults() {
        prefdialogs colours = clickAndOpen(openPreferences("Eva"), R.id.pref_change_colors);
        colours.findViewById(R.id.do_b_sp).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        List<SeekBar> channels = findAll(picker.getWindow().getDecorView(), SeekBar.class);
        channels.get(0).setProgress(0x12);
        channels.get(1).setProgress(0x34);
        channels.get(2).setProgress(0x56);
        find(picker.getWindow().getDecorView(), Button.class, "Select").performClick();
        assertFalse(picker.isShowing());
        DBHelper db = db("Eva");
        assertEquals("123456", db.GetColorCode("sp", ChrisClasses.def_col_sp));
        assertEquals(0xFF123456, ((ColorDrawable) colours.findViewById(R.id.do_co_sp).getBackground()).getColor());

        colours.findViewById(R.id.reset).performClick();
        assertEquals(ChrisClasses.def_col_sp, db.GetColorCode("sp", ""));
        assertEquals("", db.GetColorCode("td", "x"));
        db.close();

        leave(colours);
        Intent refresh = shadowOf(app()).getNextStartedService();
        assertEquals(UpdateWidgets.class.getName(), refresh.getComponent().getClassName());
        assertEquals("Eva", refresh.getStringExtra("widgettableid"));
    }

    @Test
    public void togglesWeekStartAndThemeAreStored() {
        PreferencesActivity hub = openPreferences("Eva");
        int[] toggles = {R.id.pref_color_legend, R.id.pref_bmt_fahrenheit, R.id.pref_weight_lbs,
                R.id.pref_days_multicolor, R.id.pref_months_slider, R.id.pref_long_press};
        for (int id : toggles) {
            hub.findViewById(id).performClick();
        }
        DBHelper db = db("Eva");
        assertEquals("0", db.GetColorLegende());
        assertEquals("0", db.GetFahrenheit());
        assertEquals("0", db.GetWeightLbs());
        assertEquals("0", db.GetMultiColor());
        assertEquals("1", db.GetFullScroller());
        assertEquals("1", db.GetLongPressedB());

        hub.findViewById(R.id.pref_week_start).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        assertEquals("1", db.GetStartWeek());
        db.close();

        hub.findViewById(R.id.pref_color_theme).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        assertEquals(2, ThemeServices.getThemeIndex(app()));
    }

    @Test
    public void backupGoesOutByMailAndTheStorageCopyRestoresTheUser() throws Exception {
        addRows("Eva", day(-3) + " !sp!", day(-1) + " !no! two\nlines");
        PreferencesActivity hub = openPreferences("Eva");
        hub.findViewById(R.id.pref_backup_email).performClick();
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        File file = new File(app().getCacheDir(), "backup/Eva.myd");
        assertEquals(FileProvider.getUriForFile(app(), "com.pridevex.mydays.fileprovider", file),
                mail.getParcelableExtra(Intent.EXTRA_STREAM));
        String backup = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(backup.contains("<data>\n" + day(-1) + " !no! two\nlines\n</data>\n"));
        assertTrue(backup.contains("<data>\n" + day(-3) + " !sp!\n</data>\n"));

        hub.findViewById(R.id.pref_save_sdcard).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(text("pref_savesd_done")));
        DBHelper db = db("Eva");
        db.DeleteRows("startp LIKE '%!sp!%'");
        db.SetCycleLength(40);
        hub.findViewById(R.id.pref_load_sdcard).performClick();
        yes(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(text("pref_loadsd_done"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.SearchRows("startp = '" + day(-3) + " !sp!'").getCount());
        assertEquals("28", db.GetCycleLength());
        db.close();
    }
}
