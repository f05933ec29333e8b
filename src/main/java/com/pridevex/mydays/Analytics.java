package com.pridevex.mydays;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Static wrapper around FirebaseAnalytics. Every public call initialises the shared instance
 * first, so callers never set it up themselves. Event, parameter and user property names are kept
 * here as constants.
 */
public class Analytics {

    ////////////////////////////////////////
    // screen name
    ////////////////////////////////////////
    private final static String PARAM_NAME_SCREEN_NAME = "screen_name";

    ////////////////////////////////////////
    // event name
    ////////////////////////////////////////
    private final static String EVENT_NAME_SCREEN_START = "screen_start";
    private final static String EVENT_NAME_SCREEN_STOP = "screen_stop";

    /**
     * Firebase accepts event names of at most 40 characters made of letters, digits and
     * underscores. That is why several names are shortened, e.g. "_rem" or "_sp", and new names
     * must stay within that limit.
     */
    public final static String EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_COLOR_THEME = "pref_item_click_color_theme";
    public final static String EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_COLOR_LEGEND = "pref_item_click_color_legend";
    public final static String EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_CYCLE_LENGTH = "pref_item_click_cycle_length";
    public final static String EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_PERIOD_LENGTH = "pref_item_click_period_length";
    public final static String EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_BMT = "pref_item_click_bmt";
    public final static String EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_WEIGHT = "pref_item_click_weight";
    public final static String EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_CHOOSE_LANGUAGE = "pref_item_click_choose_language";
    public final static String EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_WEEK_START_DAY = "pref_item_click_week_start_day";
    public final static String EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_DAYS_MULTICOLOR = "pref_item_click_days_multicolor";
    public final static String EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_MONTHS_SLIDER = "pref_item_click_months_slider";

    public final static String EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_TOGGLE_INFO_BAR_AND_ADS = "pref_item_click_toggle_ads";
    public final static String EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_REMOVE_ADS = "pref_item_click_remove_ads";
    public final static String EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_CHANGE_COLORS = "pref_item_click_change_colors";
    public final static String EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_SET_PASSWORD = "pref_item_click_set_password";
    public final static String EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_BACKUP_VIA_EMAIL = "pref_item_click_backup_via_email";
    public final static String EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_USER_MANAGEMENT = "pref_item_click_user_management";
    public final static String EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_LONG_PRESS_ON_DATE = "pref_item_click_long_press_date";
    public final static String EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_SAVE_DATA_TO_SDCARD = "pref_item_click_save_to_sdcard";
    public final static String EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_LOAD_DATA_FROM_SDCARD = "pref_item_click_load_from_sdcard";
    public final static String EVENT_NAME_PREFERENCES_SCREEN_ITEM_CLICKED_ANONYMOUS_RESEARCH = "pref_item_click_research";

    public final static String EVENT_NAME_ABOUT_SCREEN_CLICKED_PRO_INFO = "about_screen_clicked_pro_info";

    public final static String EVENT_NAME_MAIN_SCREEN_MENU_SHOWN = "main_screen_menu_shown";
    public final static String EVENT_NAME_MAIN_SCREEN_MENU_ITEM_CLICKED_PREFERENCES = "main_menu_click_preferences";
    public final static String EVENT_NAME_MAIN_SCREEN_MENU_ITEM_CLICKED_CHART = "main_menu_click_chart";
    public final static String EVENT_NAME_MAIN_SCREEN_MENU_ITEM_CLICKED_HELP = "main_menu_click_help";
    public final static String EVENT_NAME_MAIN_SCREEN_MENU_ITEM_CLICKED_COMMUNITY = "main_menu_click_community";

    public final static String EVENT_NAME_MY_REMINDERS_BUTTON_CLICKED = "my_reminders_button_clicked";

    public final static String EVENT_NAME_ENABLE_INTELLIGENT_REMINDERS_BUTTON_CLICKED = "enable_intel_reminders_btn_click";
    public final static String EVENT_NAME_ADD_MISSING_DATA_BUTTON_CLICKED = "add_missing_data_flow_start";
    public final static String EVENT_NAME_SUBSCRIPTION_CREATED_WITH_MISSING_DATA = "subscription_with_missing_data";
    public final static String EVENT_NAME_T_AND_C_LINK_CLICKED = "t_and_c_link_clicked";

    public final static String EVENT_NAME_RESET_CUSTOM_COLORS = "reset_custom_colors";
    public final static String EVENT_NAME_SHOW_WEIGHT_CHART = "show_weight_chart";
    public final static String EVENT_NAME_SHOW_BMT_CHART = "show_bmt_chart";

    public final static String EVENT_NAME_DATE_CLICKED_AFTER_TODAY = "date_clicked_after_today";
    public final static String EVENT_NAME_DATE_CLICKED_BEFORE_TODAY = "date_clicked_before_today";
    public final static String EVENT_NAME_DATE_CLICKED_TODAY = "date_clicked_today";

    public final static String EVENT_NAME_DATE_MENU_ITEM_CLICKED_START_PERIOD_ADD = "date_menu_item_start_period_add";
    public final static String EVENT_NAME_DATE_MENU_ITEM_CLICKED_START_PERIOD_REMOVE = "date_menu_item_start_period_rem";
    public final static String EVENT_NAME_DATE_MENU_ITEM_CLICKED_END_PERIOD_ADD = "date_menu_item_end_period_add";
    public final static String EVENT_NAME_DATE_MENU_ITEM_CLICKED_END_PERIOD_REMOVE = "date_menu_item_end_period_rem";

    public final static String EVENT_NAME_DATE_MENU_ITEM_CLICKED_BMT = "date_menu_item_bmt";
    public final static String EVENT_NAME_DATE_MENU_ITEM_CLICKED_WEIGHT = "date_menu_item_weight";
    public final static String EVENT_NAME_DATE_MENU_ITEM_CLICKED_NOTE = "date_menu_item_note";

    public final static String EVENT_NAME_DATE_MENU_ITEM_CLICKED_HAD_SEX_ADD = "date_menu_item_had_sex_add";
    public final static String EVENT_NAME_DATE_MENU_ITEM_CLICKED_HAD_SEX_REMOVE = "date_menu_item_had_sex_rem";

    public final static String EVENT_NAME_DATE_MENU_ITEM_CLICKED_TOOK_PILL_ADD = "date_menu_item_took_pill_add";
    public final static String EVENT_NAME_DATE_MENU_ITEM_CLICKED_TOOK_PILL_REMOVE = "date_menu_item_took_pill_rem";

    public final static String EVENT_NAME_DATE_MENU_ITEM_CLICKED_CLEAR_DAY = "date_menu_item_clear_day";

    public final static String EVENT_NAME_LIST_SCREEN_MENU_SHOWN = "list_screen_menu_shown";
    public final static String EVENT_NAME_LIST_SCREEN_MENU_SELECTION_CLICKED = "list_screen_menu_selection";
    public final static String EVENT_NAME_LIST_SCREEN_MENU_SELECTION_ALL = "list_screen_menu_selection_all";
    public final static String EVENT_NAME_LIST_SCREEN_MENU_SELECTION_START_PERIOD = "list_screen_menu_selection_sp";
    public final static String EVENT_NAME_LIST_SCREEN_MENU_SELECTION_END_PERIOD = "list_screen_menu_selection_ep";
    public final static String EVENT_NAME_LIST_SCREEN_MENU_SELECTION_BMT = "list_screen_menu_selection_bmt";
    public final static String EVENT_NAME_LIST_SCREEN_MENU_SELECTION_NOTE = "list_screen_menu_selection_note";
    public final static String EVENT_NAME_LIST_SCREEN_MENU_SELECTION_TOOK_PILL = "list_screen_menu_selection_tp";
    public final static String EVENT_NAME_LIST_SCREEN_MENU_SELECTION_HAD_SEX = "list_screen_menu_selection_hs";
    public final static String EVENT_NAME_LIST_SCREEN_MENU_SEND_AS_EMAIL_CLICKED = "list_screen_menu_send_as_email";

    public final static String EVENT_NAME_REMINDER_CANCEL_FROM_NOTIFICATION = "reminder_cancel_notify";
    public final static String EVENT_NAME_REMINDER_DONE_FROM_NOTIFICATION = "reminder_done_notify";
    public final static String EVENT_NAME_REMINDER_SNOOZE_FROM_NOTIFICATION = "reminder_snooze_notify";

    public final static String EVENT_NAME_REMINDER_CANCEL_FROM_DIALOG = "reminder_cancel_dlg";
    public final static String EVENT_NAME_REMINDER_DONE_FROM_DIALOG = "reminder_done_dlg";
    public final static String EVENT_NAME_REMINDER_SNOOZE_FROM_DIALOG = "reminder_snooze_dlg";

    public final static String EVENT_NAME_REMINDER_DAYS_BEFORE_SET = "_reminder_days_before";
    public final static String EVENT_NAME_REMINDER_REPEAT_SET = "_reminder_repeat";
    public final static String EVENT_NAME_REMINDER_HOOK_SHOWN = "rem_hook_shown";
    public final static String EVENT_NAME_REMINDER_HOOK_ACCEPTED = "rem_hook_accepted";
    public final static String EVENT_NAME_REMINDER_HOOK_CANCELED = "rem_hook_canceled";
    public final static String EVENT_NAME_REMINDER_HOOK_DISMISSED = "rem_hook_dismissed";

    public final static String EVENT_NAME_LORVIVEL_INIT = "lorvivel_authenticate_init";
    public final static String EVENT_NAME_LORVIVEL_AUTHENTICATE_STARTED = "lorvivel_authenticate_started";
    public final static String EVENT_NAME_LORVIVEL_AUTHENTICATE_START_1 = "lorvivel_authenticate_start_1";
    public final static String EVENT_NAME_LORVIVEL_AUTHENTICATE_START_2 = "lorvivel_authenticate_start_2";
    public final static String EVENT_NAME_LORVIVEL_AUTHENTICATE_SUCCESS = "lorvivel_authenticate_success";
    public final static String EVENT_NAME_LORVIVEL_AUTHENTICATE_FAILURE = "lorvivel_authenticate_failure";
    public final static String EVENT_NAME_LORVIVEL_INTRO_CONTINUE = "lorvivel_intro_continue";
    public final static String EVENT_NAME_LORVIVEL_INTRO_LATER = "lorvivel_intro_later";
    public final static String EVENT_NAME_LORVIVEL_INTEL_INTRO_CONTINUE = "lorvivel_intel_intro_continue";
    public final static String EVENT_NAME_LORVIVEL_INTEL_INTRO_CANCEL = "lorvivel_intel_intro_cancel";

    public final static String EVENT_LORVIVEL_ERROR = "lorvivel_wrong_number_error";
    public final static String EVENT_PHONE_NUMBER_INPUT_FIELD_FOCUS = "lorvivel_phone_number_input_field_focus";
    public final static String EVENT_LORVIVEL_SUCCESS = "lorvivel_connect_success";
    public final static String EVENT_CLICK_PUSH_PERIOD_32_DAYS = "cta_click_logged_32_days";
    public final static String EVENT_CLICK_PUSH_NEVER_LOGGED = "cta_click_never_logged";
    public final static String EVENT_FLAG_TAPPED = "lorvivel_flag_tapped";
    public final static String EVENT_NAME_LORVIVEL_PUSH_RECEIVED = "lorvivel_push_received";



    ////////////////////////////////////////
    // user properties
    ////////////////////////////////////////
    private final static String USER_PROPERTY_PREF_DAYS_MULTICOLOR = "pref_days_multicolor";
    /**
     * Firebase limits user property names to 24 characters and their values to 36 characters.
     */
    private final static String USER_PROPERTY_PREF_ANONYMOUS_RESEARCH = "pref_anonymous_research";
    private final static String USER_PROPERTY_PREF_LONG_PRESS_DATE = "pref_long_press_date";
    private final static String USER_PROPERTY_PREF_WEIGHT_UNIT = "pref_weight_unit";
    private final static String USER_PROPERTY_PREF_BMT_UNIT = "pref_bmt_unit";
    private final static String USER_PROPERTY_PREF_MONTH_SLIDER = "pref_month_slider";
    private final static String USER_PROPERTY_PREF_START_WEEK_DAY = "pref_start_week_day";
    private final static String USER_PROPERTY_PREF_LANGUAGE = "app_language";
    private final static String USER_PROPERTY_PREF_CURRENT_THEME = "current_theme_index";
    private final static String USER_PROPERTY_PREF_LEGEND_VISIBLE = "pref_legend_visible";
    public final static String USER_PROPERTY_PREF_AUTO_CYCLE_LENGTH = "pref_auto_cycle_length";
    public final static String USER_PROPERTY_PREF_AUTO_PERIOD_LENGTH = "pref_auto_period_length";
    public static final String USER_PROPERTY_IN_APP_USERS_COUNT = "in_app_users_count";
    public static final String USER_PROPERTY_NUM_OF_CUSTOM_COLORS = "num_of_custom_colors";

    public static final String USER_PROPERTY_HAS_LORVIVEL_BASED_PERIOD_REMINDER = "lorvivel_period_reminder";
    public static final String USER_PROPERTY_HAS_LORVIVEL_BASED_OVULATION_REMINDER = "lorvivel_ovulate_reminder";
    public static final String USER_PROPERTY_HAS_LORVIVEL_BASED_PILL_REMINDER = "lorvivel_pill_reminder";

    public static final String USER_PROPERTY_HAS_TIME_BASED_PERIOD_REMINDER = "time_period_reminder";
    public static final String USER_PROPERTY_HAS_TIME_BASED_OVULATION_REMINDER = "time_ovulate_reminder";
    public static final String USER_PROPERTY_HAS_TIME_BASED_PILL_REMINDER = "time_pill_reminder";

    public static final String USER_PROPERTY_PERIOD_REMINDER_DETAILS = "period_reminder_details";
    /**
     * At exactly 24 characters, this name is already at the limit for user property names.
     */
    public static final String USER_PROPERTY_OVULATION_REMINDER_DETAILS = "ovulate_reminder_details";
    public static final String USER_PROPERTY_PILL_REMINDER_DETAILS = "pill_reminder_details";

    public final static String PARAM_NAME_REMINDER_TYPE = "reminder_type";
    public final static String PARAM_NAME_REMINDER_TRIGGER_TYPE = "reminder_trigger_type";
    public final static String PARAM_NAME_REMINDER_IS_REPEATING = "reminder_repeating";
    public final static String PARAM_NAME_REMINDER_DAYS_BEFORE = "reminder_days_before";
    public final static String PARAM_NAME_REMINDER_DETAILS = "reminder_details";

    public static final String PARAM_NAME_LORVIVEL_AUTHENTICATE_FAILURE_REASON = "authenticate_error";



    /**
     * Created on first use by init() and kept for the life of the process. Only init() assigns it.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;


    static final String TYPE_INAPP_PRESSED_REMOVE_ADS = "inapp_remove_ads_";
    static final String TYPE_INAPP_BOUGHT_YEARLY = "inapp_buy_yearly_";
    static final String TYPE_INAPP_BOUGHT_QUARTER = "inapp_buy_quarter_";
    static final String TYPE_INAPP_BOUGHT_MONTHLY = "inapp_buy_monthly_";
    static final String TYPE_INAPP_PRESSED_NEVER_SHOW_AGAIN = "inapp_never_again_";
    static final String TYPE_INAPP_PRESSED_NO_THANKS = "inapp_no_thanks_";
    static final String TYPE_INAPP_USER_PRESSED_UPGRADE_ICON = "inapp_upgrade_icon_";



    final static String TYPE_ENABLE_LOCATION_DIALOG_1 = "locdialog1_btn_enablelocation";
    final static String TYPE_USER_REJECTED_LOC_PERMISSION = "locdialog1_location_off";
    final static String TYPE_USER_GRANT_LOC_PERMISSION = "locdialog1_location_on";
    final static String TYPE_USER_OPTED_OUT_LOCATION = "locdialog1_location_opt_out";
    final static String TYPE_USER_REJECTED_LOC_PERMISSION_DIALOG_2 = "locdialog2_location_opt_out";
    final static String TYPE_USER_GRANT_LOC_PERMISSION_DIALOG_2 = "locdialog2_location_on";
    final static String TYPE_USER_PRESSED_LATER_ON_DIALOG2 = "locdialog2_btn_later";
    final static String TYPE_USER_PRESSED_DIRECT_TO_SETTINGS = "locdialog2_btn_settings";
    final static String TYPE_BACK_PRESS_ON_PERMISSION_DIALOG = "locdialog1_btn_back";
    final static String TYPE_BACK_PRESS_ON_PERMISSION_DIALOG2 = "locdialog2_btn_back";
    final static String TYPE_PERMISISON_DIALOG_OPEN = "locdialog1_open";
    final static String TYPE_PERMISSION_DIALOG2_OPEN = "locdialog2_open";

    final static String TYPE_CONTACTS_PERMISSION_ACCEPTED = "contact_perm_accepted";
    final static String TYPE_CONTACTS_PERMISSION_DENIED = "contact_perm_denied";




    /**
     * The screen name becomes part of the event name and is also sent as a parameter; e.g. "main"
     * gives "screen_start_main". The prefix "screen_start_" is 13 characters, so a screen name
     * longer than 27 characters pushes the event name past 40.
     */
    public static void logScreenStart(Context context, String screenName) {
        Bundle params = new Bundle();
        params.putString(PARAM_NAME_SCREEN_NAME, screenName);
        logEvent(context, EVENT_NAME_SCREEN_START + "_" + screenName, params);
    }


    /**
     * Works like logScreenStart, but the "screen_stop_" prefix is 12 characters, so screen names
     * up to 28 characters fit.
     */
    public static void logScreenStop(Context context, String screenName) {
        Bundle params = new Bundle();
        params.putString(PARAM_NAME_SCREEN_NAME, screenName);
        logEvent(context, EVENT_NAME_SCREEN_STOP + "_" + screenName, params);
    }


    /**
     * Logs the event with no parameters, passing a null bundle on unchanged.
     */
    public static void logEvent(Context pContext, String pEventName) {
        logEvent(pContext, pEventName, null);
    }

    /**
     * Initialises on every call because any entry point may be the first one used. After the first
     * call this is only a null check.
     */
    public static void logEvent(Context pContext, String pEventName, Bundle pParams) {
        init(pContext);
        mFirebaseAnalytics.logEvent(pEventName, pParams);
    }


    /**
     * Synchronized so that threads logging at the same time assign the field only once. The
     * context from the first call is the one handed to FirebaseAnalytics.getInstance.
     */
    private static synchronized void init(Context pContext) {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(pContext);
        }
    }


    /**
     * Values are always strings. Numeric settings are converted with Integer.toString by the
     * callers below.
     */
    public static void setUserProperty(Context pContext, String pPropertyName, String pPropertyValue) {
        init(pContext);

        mFirebaseAnalytics.setUserProperty(pPropertyName, pPropertyValue);
    }



    /**
     * Refreshes the settings-based user properties from the given database. Any exception stops
     * the sequence, so properties after the failing call keep their previous values. The error is
     * only printed.
     */
    public static void updateGeneralUserProperties(Context pContext, DBHelper pDataBase) {
        try {
            // The row count of the cursor from listTables2 is reported as the number of in-app
            // users.
            Cursor tables = pDataBase.listTables2();
            try {
                setUserProperty(pContext, USER_PROPERTY_IN_APP_USERS_COUNT, Integer.toString(tables.getCount()));
            } finally {
                tables.close();
            }
            setUserProperty(pContext, USER_PROPERTY_PREF_CURRENT_THEME, Integer.toString(ThemeServices.getThemeIndex(pContext)));
            setUserProperty(pContext, USER_PROPERTY_PREF_LANGUAGE, pDataBase.GetLanguage(pContext.getResources()));
            setUserProperty(pContext, USER_PROPERTY_PREF_AUTO_CYCLE_LENGTH, Integer.toString(pDataBase.GetAutoCalc()));
            setUserProperty(pContext, USER_PROPERTY_PREF_AUTO_PERIOD_LENGTH, pDataBase.GetPeriodAutoCalc());
            // Only the first character is checked: "1" reports "F" and anything else reports "C".
            // An empty string makes substring throw, which ends the whole update in the catch
            // below.
            setUserProperty(pContext, USER_PROPERTY_PREF_BMT_UNIT, (pDataBase.GetFahrenheit().substring(0,1).equals("1") ? "F" : "C"));
            // Uses the same first-character rule: "1" reports "Pound", otherwise "Kg".
            setUserProperty(pContext, USER_PROPERTY_PREF_WEIGHT_UNIT, (pDataBase.GetWeightLbs().substring(0,1).equals("1") ? "Pound" : "Kg"));
            setUserProperty(pContext, USER_PROPERTY_PREF_DAYS_MULTICOLOR, pDataBase.GetMultiColor());
            setUserProperty(pContext, USER_PROPERTY_PREF_START_WEEK_DAY, pDataBase.GetStartWeek());
            setUserProperty(pContext, USER_PROPERTY_PREF_MONTH_SLIDER, pDataBase.GetFullScroller());
            setUserProperty(pContext, USER_PROPERTY_PREF_LEGEND_VISIBLE, pDataBase.GetColorLegende());
            setUserProperty(pContext, USER_PROPERTY_PREF_LONG_PRESS_DATE, pDataBase.GetLongPressedB());

            // Runs last, so it is skipped whenever an earlier property fails.
            updateNumberOfCustomColorsUserProperty(pContext, pDataBase);
        } catch (Exception e ) {
            // failures while logging are only printed
            e.printStackTrace();
        }
    }


    /**
     * Counts how many of the 13 colour keys return a value other than their default, so the result
     * is always 0 to 13. For example, if only "sp" and "we" differ, the value sent is "2". This
     * method has no try/catch of its own, so direct callers receive any exception.
     */
    public static void updateNumberOfCustomColorsUserProperty(Context pContext, DBHelper pDataBase) {
        setUserProperty(pContext, USER_PROPERTY_NUM_OF_CUSTOM_COLORS, Integer.toString(0
                + (isCustomColor(pDataBase, "sp", ChrisClasses.def_col_sp) ?1:0)
                + (isCustomColor(pDataBase, "ov", ChrisClasses.def_col_ov) ?1:0)
                + (isCustomColor(pDataBase, "hf", ChrisClasses.def_col_hf) ?1:0)
                + (isCustomColor(pDataBase, "ep", ChrisClasses.def_col_ep) ?1:0)
                + (isCustomColor(pDataBase, "np", ChrisClasses.def_col_np) ?1:0)
                + (isCustomColor(pDataBase, "hs", ChrisClasses.def_col_hs) ?1:0)
                + (isCustomColor(pDataBase, "tp", ChrisClasses.def_col_tp) ?1:0)
                + (isCustomColor(pDataBase, "ba", ChrisClasses.def_col_ba) ?1:0)
                + (isCustomColor(pDataBase, "we", ChrisClasses.def_col_we) ?1:0)
                + (isCustomColor(pDataBase, "no", ChrisClasses.def_col_no) ?1:0)
                + (isCustomColor(pDataBase, "td", "") ?1:0)
                + (isCustomColor(pDataBase, "days", "") ?1:0)
                + (isCustomColor(pDataBase, "daystext", "") ?1:0)
        ));
    }

    /**
     * A colour counts as custom when the returned code differs from the given default. The
     * comparison is exact and case-sensitive.
     */
    private static boolean isCustomColor(DBHelper pDataBase, String pColorCodeKey, String pDefaultColor) {
        return !(pDataBase.GetColorCode(pColorCodeKey, pDefaultColor).equals(pDefaultColor));
    }

}
