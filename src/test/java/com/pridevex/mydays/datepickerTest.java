package com.pridevex.mydays;

import static com.pridevex.mydays.AppStartSupport.DEFAULT_USER;
import static com.pridevex.mydays.AppStartSupport.daysFromToday;
import static com.pridevex.mydays.AppStartSupport.idle;
import static com.pridevex.mydays.AppStartSupport.monthTitle;
import static com.pridevex.mydays.AppStartSupport.openCalendar;
import static com.pridevex.mydays.AppStartSupport.rows;
import static com.pridevex.mydays.AppStartSupport.settle;
import static com.pridevex.mydays.AppStartSupport.showDay;
import static com.pridevex.mydays.AppStartSupport.shownTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class datepickerTest {

    private static final int START_PERIOD = 0, END_PERIOD = 1, HAD_SEX = 2, TOOK_PILL = 3, WEIGHT = 4, BMT = 5, NOTE = 6, CLEAR_DAY = 7;

    private static final String TODAY = daysFromToday(0);

    /**
     * Opens the day menu of the day's cell (a tap, or a long press where the user set that) and
     * picks an item; returns the menu's items.
     */
    private static String dayMenu(datepicker a, int daysFromToday, int item) {
        CalendarDayView day = showDay(a, daysFromToday);
        if (day.hasOnClickListeners()) day.performClick(); else day.performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        String items = Arrays.toString(shadowOf(menu).getItems());
        shadowOf(menu).clickOnItem(item);
        idle();
        return items;
    }

    private static CalendarDayView today(datepicker a) {
        return showDay(a, 0);
    }

    private static void pressDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    private static void setPref(String tag, String value) {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication(), DEFAULT_USER);
        db.SavePrefs(tag, value);
        db.close();
    }

    private static boolean upgradeIconShown(datepicker a) {
        Menu menu = new PopupMenu(a, a.findViewById(R.id.currMonth)).getMenu();
        a.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.upgrade_icon).isVisible();
    }

    // the calendar's own jobs: period starts and the predictions they give

    @Test
    public void periodStartMarkedThroughTheDayMenuIsStoredAndDrawn() {
        datepicker a = openCalendar().get();
        String items = dayMenu(a, 0, START_PERIOD);
        assertTrue(items, items.startsWith("[Add 'Period start', Add 'Period end', Add 'Had sex'"));
        assertEquals(Collections.singletonList(TODAY + " !sp!"), rows(DEFAULT_USER, "%!sp!%"));
        assertTrue(today(a).isStartPeriod());

        // the same item takes it away again
        items = dayMenu(a, 0, START_PERIOD);
        assertTrue(items, items.startsWith("[Remove 'Period start'"));
        assertEquals(0, rows(DEFAULT_USER, "%!sp!%").size());
        assertFalse(today(a).isStartPeriod());
    }

    @Test
    public void predictionsFollowFromTheEntries() {
        // gaps of 30 and 31 days: the cycle is 31 (30.5 rounded), the ovulation half of it after a start
        AppStartSupport.storePeriodStartsUnlessAny(DEFAULT_USER, 71, 41, 10);
        datepicker a = openCalendar().get();
        assertTrue(showDay(a, -10).isStartPeriod());
        assertTrue(showDay(a, 21).isNextPeriod());
        assertTrue(showDay(a, 52).isNextPeriod());
        assertTrue(showDay(a, 6).isOvulation());
        assertTrue(showDay(a, 37).isOvulation());
        for (int d = 1; d <= 5; d++) assertTrue("fertile " + d, showDay(a, d).isHighFertility());
        assertFalse(showDay(a, 0).isHighFertility());
        assertFalse(showDay(a, 7).isOvulation());
        assertFalse(showDay(a, 20).isNextPeriod());
    }

    @Test
    public void overviewTakesTheFertileDaysOfTheNextOvulation() {
        // one start 15 days ago, cycle 28: yesterday's ovulation has passed, the next is in 27 days
        AppStartSupport.storePeriodStartsUnlessAny(DEFAULT_USER, 15);
        datepicker a = openCalendar().get();
        shadowOf(a).clickMenuItem(R.id.menu_item_chart);
        Intent list = shadowOf(a).getNextStartedActivity();
        assertEquals(daysFromToday(27), list.getStringExtra("nexteisprung").trim());
        assertEquals(daysFromToday(22) + " - " + daysFromToday(27), list.getStringExtra("strongtime").trim());
    }

    // the calendar's other jobs: turning months, day entries, menus

    @Test
    public void monthGridTurnsWithButtonsAndSwipeAndReturnsToToday() throws InterruptedException {
        setPref("fullscroller", "1");
        datepicker a = openCalendar().get();
        Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);

        a.findViewById(R.id.prevMonth).performClick();
        month.add(Calendar.MONTH, -1);
        assertEquals(monthTitle(a, month), shownTitle(a));
        a.findViewById(R.id.nextMonth).performClick();
        a.findViewById(R.id.nextMonth).performClick();
        month.add(Calendar.MONTH, 2);
        assertEquals(monthTitle(a, month), shownTitle(a));

        // a swipe to the left turns to the next month (the calendar takes one per 1.2 s of wall clock)
        Thread.sleep(1300);
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 300, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 300, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 150, 300, 0));
        month.add(Calendar.MONTH, 1);
        assertEquals(monthTitle(a, month), shownTitle(a));

        // a touch on the month title goes back to today's month
        t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 70, 0));
        assertEquals(monthTitle(a, Calendar.getInstance()), shownTitle(a));
    }

    @Test
    public void monthShorterThanTheCalendarsDayIsDrawnItself() {
        datepicker a = openCalendar().get();
        Calendar month = Calendar.getInstance();
        for (int m = month.get(Calendar.MONTH); m > Calendar.JANUARY; m--) a.findViewById(R.id.prevMonth).performClick();
        // the calendar's date as on a return to it on 31 January: the next month is February
        a.cali.set(month.get(Calendar.YEAR), Calendar.JANUARY, 31);
        a.findViewById(R.id.nextMonth).performClick();
        month.set(month.get(Calendar.YEAR), Calendar.FEBRUARY, 1);
        assertEquals(monthTitle(a, month), shownTitle(a));
    }

    @Test
    public void endPeriodIsStoredAndRefusedOnAPeriodStartDay() {
        datepicker a = openCalendar().get();
        dayMenu(a, 0, END_PERIOD);
        assertEquals(Collections.singletonList(TODAY + " !ep!"), rows(DEFAULT_USER, "%!ep!%"));
        assertTrue(today(a).isEndPeriod());

        dayMenu(a, 0, START_PERIOD);
        assertEquals(a.getString(R.string.cant_set_start_and_end_period_in_same_day), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(DEFAULT_USER, "%!sp!%").size());
    }

    @Test
    public void hadSexAndTookPillAreToggled() {
        setPref("longpressedb", "1");
        datepicker a = openCalendar().get();
        assertFalse(today(a).hasOnClickListeners());
        dayMenu(a, 0, HAD_SEX);
        dayMenu(a, 0, TOOK_PILL);
        assertEquals(Arrays.asList(TODAY + " !hs!", TODAY + " !tp!"), rows(DEFAULT_USER, TODAY + "%"));
        assertTrue(today(a).isHadSex());
        assertTrue(today(a).isTookPill());

        dayMenu(a, 0, HAD_SEX);
        assertEquals(Collections.singletonList(TODAY + " !tp!"), rows(DEFAULT_USER, TODAY + "%"));
        assertFalse(today(a).isHadSex());
    }

    @Test
    public void weightIsStoredInKilogramsAndShownInTheUsersUnit() {
        // lbs is the default unit: +1 adds a pound to the last weight, 59 kg
        datepicker a = openCalendar().get();
        dayMenu(a, 0, WEIGHT);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("130.1lbs", ((TextView) dialog.findViewById(R.id.txtWeight)).getText().toString());
        dialog.findViewById(R.id.btnWeightPlusLarge).performClick();
        assertEquals("131.1lbs", ((TextView) dialog.findViewById(R.id.txtWeight)).getText().toString());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        String stored = rows(DEFAULT_USER, "%!we!%").get(0);
        assertEquals(59.453592f, Float.parseFloat(stored.substring(stored.indexOf("!we!") + 5)), 0.0001f);
        assertEquals("131.1lbs", today(a).getWeightText());
    }

    @Test
    public void weightRulesInKilograms() {
        setPref("weightlbs", "0");
        datepicker a = openCalendar().get();
        dayMenu(a, 0, WEIGHT);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.btnWeightPlusLarge).performClick();
        dialog.findViewById(R.id.btnWeightPlusSmall).performClick();
        assertEquals("60.5kg", ((TextView) dialog.findViewById(R.id.txtWeight)).getText().toString());
        for (int i = 0; i < 50; i++) dialog.findViewById(R.id.btnWeightMinusLarge).performClick();
        assertEquals("20.0kg", ((TextView) dialog.findViewById(R.id.txtWeight)).getText().toString());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("20.0kg", today(a).getWeightText());

        // the next entry starts from the last weight, and "delete entry" removes the day's weight
        dayMenu(a, 1, WEIGHT);
        assertEquals("20.0kg", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtWeight)).getText().toString());
        dayMenu(a, 0, WEIGHT);
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, rows(DEFAULT_USER, "%!we!%").size());
    }

    @Test
    public void bmtIsStoredInCelsiusAndShownInTheUsersUnit() {
        // Fahrenheit is the default: the last BMT, 36.5 °C, is 97.70 °F
        datepicker a = openCalendar().get();
        dayMenu(a, 0, BMT);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView shown = dialog.findViewById(R.id.basaltemp);
        assertEquals("97.70F", shown.getText().toString());
        dialog.findViewById(R.id.sb2p).performClick();
        assertEquals("97.80F", shown.getText().toString());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singletonList(TODAY + " !ba! 36.556"), rows(DEFAULT_USER, "%!ba!%"));
        assertEquals("97.80F", today(a).getBMTText());
    }

    @Test
    public void bmtRulesInCelsius() {
        setPref("fahrenheit", "0");
        datepicker a = openCalendar().get();
        dayMenu(a, 0, BMT);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView shown = dialog.findViewById(R.id.basaltemp);
        dialog.findViewById(R.id.sb3p).performClick();
        assertEquals("36.51c", shown.getText().toString());
        for (int i = 0; i < 80; i++) dialog.findViewById(R.id.sb2p).performClick();
        assertEquals("42.00c", shown.getText().toString());
        for (int i = 0; i < 80; i++) dialog.findViewById(R.id.sb2m).performClick();
        assertEquals("35.00c", shown.getText().toString());
        dialog.findViewById(R.id.sb3m).performClick();
        assertEquals("35.00c", shown.getText().toString());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singletonList(TODAY + " !ba! 35.000"), rows(DEFAULT_USER, "%!ba!%"));
        assertEquals("35.00c", today(a).getBMTText());
    }

    @Test
    public void noteIsWrittenInTheNotepadAndDrawn() {
        ActivityController<datepicker> calendar = openCalendar();
        datepicker a = calendar.get();
        dayMenu(a, 0, NOTE);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(notepad.class.getName(), intent.getComponent().getClassName());
        assertEquals(TODAY + " !no!", intent.getStringExtra("datum"));

        calendar.pause();
        ActivityController<notepad> pad = Robolectric.buildActivity(notepad.class, intent).setup();
        ((EditText) pad.get().findViewById(R.id.note)).setText("cramps");
        pad.get().findViewById(R.id.notepadb1).performClick();
        assertTrue(pad.get().isFinishing());
        calendar.stop().restart().resume();
        pad.pause().stop().destroy();
        settle();

        assertEquals(Collections.singletonList(TODAY + " !no! cramps"), rows(DEFAULT_USER, "%!no!%"));
        assertTrue(today(a).isHasNote());
        // opened again, the notepad gets the note
        dayMenu(a, 0, NOTE);
        assertEquals("cramps", shadowOf(a).getNextStartedActivity().getStringExtra("lastnote"));
    }

    @Test
    public void clearDayDeletesEveryEntryOfTheDayAfterConfirmation() {
        datepicker a = openCalendar().get();
        dayMenu(a, 0, HAD_SEX);
        dayMenu(a, 0, START_PERIOD);
        dayMenu(a, 1, TOOK_PILL);
        dayMenu(a, 0, CLEAR_DAY);
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, rows(DEFAULT_USER, TODAY + "%").size());
        dayMenu(a, 0, CLEAR_DAY);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows(DEFAULT_USER, TODAY + "%").size());
        assertFalse(today(a).isHadSex());
        assertFalse(today(a).isStartPeriod());
        assertEquals(1, rows(DEFAULT_USER, "%!tp!%").size());
    }

    @Test
    public void optionsMenuOpensEachScreen() {
        ActivityController<datepicker> calendar = openCalendar();
        datepicker a = calendar.get();
        // a password set while the calendar is open: coming back from a menu screen doesn't ask for it
        DBHelper db = new DBHelper(a, DEFAULT_USER);
        db.SetPassword("Blue 42");
        db.close();
        String[][] expected = {
                {"" + R.id.menu_item_help, about.class.getName()},
                {"" + R.id.menu_item_chart, showlist.class.getName()},
                {"" + R.id.menu_item_preferences, PreferencesActivity.class.getName()},
                {"" + R.id.menu_item_reminders, RemindersActivity.class.getName()},
                {"" + R.id.upgrade_icon, SubscriptionsActivity.class.getName()},
        };
        for (String[] e : expected) {
            shadowOf(a).clickMenuItem(Integer.parseInt(e[0]));
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(e[1], i.getComponent().getClassName());
            if (!e[1].equals(SubscriptionsActivity.class.getName())) assertEquals(DEFAULT_USER, i.getStringExtra("db_table"));
            calendar.pause().stop().restart().resume();
            assertNull(shadowOf(a).getNextStartedActivity());
        }
        shadowOf(a).clickMenuItem(R.id.menu_item_community);
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("mydays.example", browser.getData().getHost());
        // the upgrade icon shows while there is no subscription
        assertTrue(upgradeIconShown(a));
    }

    @Test
    public void restorePurchasesUpdatesTheAdsRemovedState() {
        datepicker a = openCalendar().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_ad).getVisibility());
        try {
            // a subscription bought before this install: the store has it, the app's record is gone
            BillingClient.purchaseForTest(SubscriptionManager.MONTHLY_SUBSCRIPTION_SKU_ID, BillingClient.SkuType.SUBS);
            idle();
            a.getSharedPreferences(SubscriptionManager.IN_APP_PREFS, 0).edit().clear().commit();
            shadowOf(a).clickMenuItem(R.id.menu_item_retore);
            settle();
            assertTrue(SubscriptionManager.isAdsRemoved(a));
            assertEquals(View.GONE, a.findViewById(R.id.layout_ad).getVisibility());
            assertFalse(upgradeIconShown(a));

            // the subscription has ended
            BillingClient.clearPurchasesForTest();
            shadowOf(a).clickMenuItem(R.id.menu_item_retore);
            settle();
            assertFalse(SubscriptionManager.isAdsRemoved(a));
            assertTrue(upgradeIconShown(a));
        } finally {
            BillingClient.clearPurchasesForTest();
        }
    }

    @Test
    public void returnsToTheCalendarKeepOneBanner() {
        ActivityController<datepicker> calendar = openCalendar();
        for (int i = 0; i < 3; i++) {
            calendar.pause().stop().restart().resume();
            settle();
        }
        LinearLayout ad = calendar.get().findViewById(R.id.layout_ad);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals(1, ad.getChildCount());
    }

    // the rules the calendar rests on

    /** A day of a period after its start day: marked as such in its own month or in the next one. */
    private static boolean periodDay(CalendarDayView day) {
        return day.isDummyPeriodDay() || day.isPreNextPeriod();
    }

    @Test
    public void cycleAndPeriodLengthAveraging() {
        // starts 30 and 26 days apart, periods of 5 and 4 days: averages 28 and 4 (4.5 cut)
        AppStartSupport.storePeriodStartsUnlessAny(DEFAULT_USER, 66, 36, 10);
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication(), DEFAULT_USER);
        db.createRow(daysFromToday(-62) + " !ep!", "", "", "");
        db.createRow(daysFromToday(-33) + " !ep!", "", "", "");
        db.SetPeriodAutoCalc("1");
        db.SetPeriodLength("7");
        db.close();
        datepicker a = openCalendar().get();
        assertTrue(showDay(a, 18).isNextPeriod());
        for (int d = -10; d <= -7; d++) assertTrue("period day " + d, periodDay(showDay(a, d)));
        assertFalse(periodDay(showDay(a, -6)));

        // with averaging off, the stored lengths hold: cycle 25, period 7
        db = new DBHelper(RuntimeEnvironment.getApplication(), DEFAULT_USER);
        db.SetAutoCalc(0);
        db.SetCycleLength(25);
        db.SetPeriodAutoCalc("0");
        db.close();
        a = openCalendar().get();
        assertTrue(showDay(a, 15).isNextPeriod());
        assertFalse(showDay(a, 18).isNextPeriod());
        for (int d = -10; d <= -4; d++) assertTrue("period day " + d, periodDay(showDay(a, d)));
        assertFalse(periodDay(showDay(a, -3)));
    }
}
