/*
 * Drives the main month calendar of a cycle-tracking app. It reads day entries for the current
 * user's table through DBHelper, predicts the next period starts, ovulation days and fertile days
 * from them, and paints a 42-cell month grid. Each entry is a row whose startp text is 'yyyy-MM-dd
 * !xx!', optionally followed by a value, and drawcal, the prediction methods and the day dialogs
 * all match rows by that text. drawcal is the hub: it recomputes predictions and walks the cells
 * in order, while shared flag and counter fields carry state from one cell to the next, and
 * setCalendarDayViewProperties turns those fields into view state. Lifecycle methods run the
 * password gate, rebuild the screen after other screens return, track subscription status, and
 * handle banner and interstitial ads paced by a remote configuration that MyTask reads.
 */
package com.pridevex.mydays;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.Purchase;
import com.pridevex.mydays.gdpr.CountryDetector;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.lorvivel.standalonesdk.engagement.EngagementFeatureAction;

import java.net.URL;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The gesture listener lets swipes change the month and a tap near the header return to today; the
 * rewarded-video callbacks further down have empty bodies.
 */
public class datepicker extends BaseActivity implements GestureDetector.OnGestureListener, RewardedVideoListener
{
    /**
     * Constant gate in presageFallBack; because it is true, that method records the ad show time
     * whenever it gets past its dialog check.
     */
    static final boolean isKitKat = true;
    /**
     * Local broadcast action; the receiver that onCreate registers after opening a reminder popup
     * redraws the current month once on this action and then unregisters itself.
     */
    public static final String ACTION_REFRESH_CALENDAR = "com.pridevex.mydays.REFRESH_CALENDAR";
    /**
     * Intent action that makes onCreate open the in-app reminder popup; onCreate clears the action
     * after reading it so the same intent does not open the popup again.
     */
    public static final String ACTION_OPEN_FROM_REMINDER = "com.pridevex.mydays.OPEN_FROM_REMINDER";
    private static final String TAG = "datepicker";
    /**
     * Placement name passed to IronSource.showInterstitial once an interstitial has loaded.
     */
    private static final String PLACEMENT_ID = "MainScreen";
    /**
     * Lower bound in kilograms for the weight dialog's minus buttons; the plus buttons have no
     * upper bound.
     */
    private static final float MIN_WEIGHT_KG = 20f;
    private static final long MAX_REQUEST_FOR_LOCATION_PERMISSION = 1440000;
    private static final String PREF_NAME_ALREADY_SHOWN_INTELLIGENT_REMINDERS_INTRO = "alreadyShownIntelligentRemindersIntroduction";
    /**
     * Fallback version string; onCreate replaces it with the package versionName, which MyTask
     * sends as the version query parameter and the help screen receives as an extra.
     */
    String versionid = "2.0";
    /**
     * Read from the R.integer.proversion resource in onCreate; a value of 1 turns adsactivated
     * off, and applyMenuChoice passes the value on to the screens it opens.
     */
    int proversion = 0;
    int mListenerRefId = -1;
    /**
     * 1 when ads may be used at all; onResume checks it before it queries the subscription state.
     */
    int adsactivated = 0;
    /**
     * Computed in onCreate and onRestart: 1 only when adsactivated is 1, the display is in its
     * natural rotation and a network is connected. It gates the banner and the interstitial shown
     * before the reminders screen.
     */
    int showads;
    /**
     * Parsed from the legacy Build.VERSION.SDK string; startupdatewidget compares it and the
     * preferences screen receives it as an extra.
     */
    int sdk_version = Integer.parseInt(Build.VERSION.SDK);
    Hashtable metaData = new Hashtable();
    /**
     * Filled by initscreen with the view for each id in draws; drawcal reads every cell through
     * this map, so initscreen has to run again after each setContentView, which setview performs.
     */
    private Hashtable<Integer, CalendarDayView> calendarDaysViews = new Hashtable<Integer, CalendarDayView>();
    /**
     * Predicted period start dates for the shown month and the three months after it, each
     * formatted 'yyyy-MM-dd ' with a trailing space so it compares equal to the date strings
     * drawcal builds.
     */
    private ArrayList<String> nextperioden = new ArrayList<String>();
    /**
     * Predicted ovulation dates, in the same 'yyyy-MM-dd ' format and four-month window as
     * nextperioden.
     */
    private ArrayList<String> nexteisprung = new ArrayList<String>();
    /**
     * High-fertility days: for each predicted ovulation, the days just before it (at most five),
     * in the same string format.
     */
    private ArrayList<String> nexteisprungb = new ArrayList<String>();
    /**
     * While a recorded period has no end marker yet, drawcal stores one entry per drawn cell as
     * 'cell-today-sp-hs-tp-no-ba-basal-we-weight', so those cells can be repainted as period days
     * once an end marker is met.
     */
    private ArrayList<String> fillperiods = new ArrayList<String>();

    int dialogback = -1;
    String lastactbtext = "";
    int actfahrenheit = 0;
    int colorlegende = 0;
    String actdayofcycle = "";
    /**
     * Launch counter kept in this activity's preferences by app_openend.
     */
    int openedID = 0;
    boolean focusactice = false;

    /**
     * Default ARGB colors. Before any calendar is drawn, setview overwrites all of these except
     * col_tcln and col_bgln with the user's stored color codes and theme colors.
     */
    int col_sp = -65536;
    int col_sp_post = -1711341567;
    int col_ep = -8096669;
    int col_hs = -1426128641;
    int col_no = -1438658305;
    int col_es = -1426063615;
    int col_es_pre = 1442840320;
    int col_tp = -1442840321;
    int col_actday = -67056640;
    int col_ba = -1;
    int col_we = -1;
    int col_tc = -1;
    int col_tcln = -1145324613;
    int col_bgln = -1717986919;
    /**
     * First weekday of the grid in Calendar.DAY_OF_WEEK numbering, where 1 is Sunday and 2 is
     * Monday; setview loads it from the stored setting.
     */
    int startwkday = 2;
    /**
     * Spill-over counter consumed by setCalendarDayViewProperties. A positive value flags that
     * many following cells as post-last-month period days, a negative value flags that many as
     * pre-next-period days, and an end marker resets it to 0.
     */
    int restoflastmonthpdays = 0;
    /**
     * 1 while a recorded period start has no end marker yet among the cells drawn so far; drawcal
     * then collects cells into fillperiods.
     */
    int startcountfilldummyperiods = 0;
    String dtitle = "";
    String lastnote = "";
    String bastr = "";
    String westr = "";
    /**
     * Configured cycle length in days; calcperiodslength returns it when auto calculation is off
     * or when fewer than two starts are recorded.
     */
    int periodrange = 28;
    String cyclelength = "28";
    /**
     * Name of the user's table; DBHelper reads and writes this table, and the title shows the name
     * with underscores turned into spaces.
     */
    String db_table = "Default_User";
    /**
     * Period length in days used to paint dummy period days; drawcal replaces it with the recorded
     * average when period auto calculation is on.
     */
    int perioddays = 7;
    /**
     * Countdowns of cells still to mark as dummy period and dummy pre-period days. They are set
     * when drawcal meets a recorded or a predicted start and are decremented per cell in
     * setCalendarDayViewProperties; -1 means no run is active.
     */
    int dummyperioddays = 0;
    int dummypreperioddays = 0;
    /**
     * Time of the last month change by scrolling; onScroll ignores further scrolls for 1200 ms
     * after it.
     */
    long lastGesture = System.currentTimeMillis();
    /**
     * Labels of the day dialog list. The index of each label must equal the matching LIST_ITEM_*
     * constant, because setdialog replaces labels by that index.
     */
    ArrayList<String> names;
    String[] namesList = (names = new ArrayList<String>()).toArray(new String[0]);
    String nextperiodestr = "";
    int pillalarmactivated = 0;
    int periodalarmactivated = 0;
    int ovulationalarmactivated = 0;
    String selectedlang = "us";
    String langstring = "";
    int tdstd = 0, tdssp = 0, tdsnp = 0, tdsep = 0, tdshs = 0, tdshf = 0, tdsov = 0, tdstp = 0, tdsno = 0, tdsba = 0, tdswe = 0;
    int trialendyear = 2009;
    int trialendmonth = 5;
    ArrayList<String> wkdays;
    String[] daysList = (wkdays = new ArrayList<String>()).toArray(new String[0]);
    /**
     * 1 by default. Code that opens one of this app's own screens sets it to 0 first, so onRestart
     * rebuilds the calendar instead of checking the password again; onRestart sets it back to 1 at
     * its end.
     */
    int rememberonrestartdonothing = 1;
    /**
     * Predicted next period, ovulation and fertile-window strings that the chart screen receives.
     * They are captured only while the matching calc* flag is true, and code that changes entries
     * resets both the strings and the flags so the next prediction run captures fresh values.
     */
    String initial_nextperiodestr = "";
    String initial_nexteisprungstr = "";
    String initial_nextstrongtimestr = "";
    boolean calcnexteisprung = true;
    boolean calcnextperiode = true;
    boolean calcnextstrongtime = true;

    String adMob_Medi = "YOUR_ADMOB_BANNER_UNIT_ID";
    String adMob_Medi_inter = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID";

    int show_interstitial = 0;
    int btnwidth = 48;
    int btnheight = 48;
    int nobannerads = 0;
    int placedcomcounter = 0;

    /**
     * Interstitial network code that MyTask parses from the remote configuration; 4 is used when
     * parsing fails.
     */
    int adnetwork = 4;
    /**
     * 0 normally, 1 when MyTask defers an interstitial to the next onStop, and 2 once onStop has
     * shown it, so the deferred ad appears at most once per activity.
     */
    int showinterstitialatend = 0;
    /**
     * Set to 1 when a menu entry or the note dialog opens another screen; onStop then skips the
     * deferred interstitial, and onResume clears it.
     */
    int pressedintlink = 0;
    String nexteisprungstr;
    Calendar nextperiodcal;
    String strongtimestr;
    /**
     * Basal dialog state shared by the dialog builder and its step buttons: the current
     * temperature in the displayed unit, then the clamp bounds and unit suffix for that unit.
     */
    float ftemp;
    int minvorpoint;
    int maxvorpoint;
    String celfarstr;
    /**
     * Time in milliseconds at which MyTask last checked ad pacing; presageFallBack saves it as the
     * last full-screen ad time.
     */
    long currentAdTime = 0L;
    /**
     * Cycle length before onRestart reloads it; a change triggers a widget update.
     */
    int oldperiodrange;
    int daybgcolor;
    String[] Sstring;
    float dummyfba;
    String dummystrba;
    int firstappstart;
    String lastuser;
    String startlang;
    long trialtime;
    View megaview;
    Calendar cali;
    /**
     * Scratch row count and position shared by every cursor loop. Each loop stores getPosition()
     * before moveToNext() and stops once the stored position reaches db_ccount - 1, so each row is
     * visited exactly once.
     */
    int db_ccount;
    int db_cpos;

    private DBHelper dbHelper;
    private GestureDetector gestureScanner;
    /**
     * View ids of the 42 day cells, six rows of seven, in reading order; a cell's index in this
     * array is the grid position that drawcal and fillperiods use.
     */
    static private int[] draws = new int[] {
            R.id.cmd_door_0, R.id.cmd_door_1, R.id.cmd_door_2, R.id.cmd_door_3, R.id.cmd_door_4,
            R.id.cmd_door_5, R.id.cmd_door_6, R.id.cmd_door_7, R.id.cmd_door_8, R.id.cmd_door_9,
            R.id.cmd_door_10, R.id.cmd_door_11, R.id.cmd_door_12, R.id.cmd_door_13, R.id.cmd_door_14,
            R.id.cmd_door_15, R.id.cmd_door_16, R.id.cmd_door_17, R.id.cmd_door_18, R.id.cmd_door_19,
            R.id.cmd_door_20, R.id.cmd_door_21, R.id.cmd_door_22, R.id.cmd_door_23, R.id.cmd_door_24,
            R.id.cmd_door_25, R.id.cmd_door_26, R.id.cmd_door_27, R.id.cmd_door_28, R.id.cmd_door_29,
            R.id.cmd_door_30, R.id.cmd_door_31, R.id.cmd_door_32, R.id.cmd_door_33, R.id.cmd_door_34,
            R.id.cmd_door_35, R.id.cmd_door_36, R.id.cmd_door_37, R.id.cmd_door_38, R.id.cmd_door_39,
            R.id.cmd_door_40, R.id.cmd_door_41
    };
    /**
     * Same 42 cell ids in the same order as draws.
     */
    private static int[] calendarDaysViewsIds = new int[] {
            R.id.cmd_door_0, R.id.cmd_door_1, R.id.cmd_door_2, R.id.cmd_door_3, R.id.cmd_door_4,
            R.id.cmd_door_5, R.id.cmd_door_6, R.id.cmd_door_7, R.id.cmd_door_8, R.id.cmd_door_9,
            R.id.cmd_door_10, R.id.cmd_door_11, R.id.cmd_door_12, R.id.cmd_door_13, R.id.cmd_door_14,
            R.id.cmd_door_15, R.id.cmd_door_16, R.id.cmd_door_17, R.id.cmd_door_18, R.id.cmd_door_19,
            R.id.cmd_door_20, R.id.cmd_door_21, R.id.cmd_door_22, R.id.cmd_door_23, R.id.cmd_door_24,
            R.id.cmd_door_25, R.id.cmd_door_26, R.id.cmd_door_27, R.id.cmd_door_28, R.id.cmd_door_29,
            R.id.cmd_door_30, R.id.cmd_door_31, R.id.cmd_door_32, R.id.cmd_door_33, R.id.cmd_door_34,
            R.id.cmd_door_35, R.id.cmd_door_36, R.id.cmd_door_37, R.id.cmd_door_38, R.id.cmd_door_39,
            R.id.cmd_door_40, R.id.cmd_door_41
    };
    /**
     * Header cells of the seven weekday columns; setview labels them starting from startwkday.
     */
    private static int[] calendarDayHeaders = new int[] {
        R.id.cmd_door_t1, R.id.cmd_door_t2, R.id.cmd_door_t3, R.id.cmd_door_t4, R.id.cmd_door_t5, R.id.cmd_door_t6,
        R.id.cmd_door_t7
    };

    public static final int ONE_ID = 2;
    public static final int TWO_ID = 3;
    public static final int THREE_ID = 4;
    public static final int FOUR_ID = 5;
    public static final int DONATE_ID = 6;
    public static final int LENGTH_ID = 7;
    public static final int EXPORT_ID = 8;
    public static final int IMPORT_ID = 9;
    public static final int PASSWORD_ID = 10;
    public static final int PILLALARM_ID = 11;
    public static final int FULLSCROLLER_ID = 12;
    public static final int PERIODALARM_ID = 13;
    public static final int PREFERENCES_ID = 14;
    public static final int BASAL_ID = 15;
    public static final int COMMUNITY_ID = 16;

    View btn_vor;
    View btn_back;
    View donate_bt;
    View start_bt;
    TextView selMonth;

    LinearLayout adlayout;
    Resources resources;
    private int mDay;
    private int mMonth;
    private int mYear;
    private int aDay;
    private int aMonth;
    private int aYear;

    private static long lastTimeShowAddWasCalled = 0L;
    private static long latestRequestForPermissionTime = 0L;
    private long locationPermissionRequestTimestamp = 0;
    private static final String LAST_INTERSTITIAL_SHOWN_AT = "last_interstitial_shown_at";

    /**
     * Preferences holding LAST_FULLSCREEN_ADD_TIME, the time MyTask uses to space interstitials.
     */
    SharedPreferences preferences_adtime;
    SharedPreferences.Editor editor_adtime;

    private static final String IS_FIRST_RUN = "is_first_run";

    private static final String UNITY_GAME_ID = "YOUR_UNITY_GAME_ID";
    private static final Boolean UNITY_TEST_MODE = false;

    /**
     * Notified on every drawcal so the platform backup service knows the data may have changed.
     */
    BackupManager backupManager;

    private SubscriptionManager mInAppAPurchaseManager;
    private SubscriptionManager mSubscriptionManager;

    /**
     * For each character at index i, adds i + 195 plus the character's digit value. Example: "12"
     * gives (0 + 195 + 1) + (1 + 195 + 2) = 394. Any non-digit character makes Integer.parseInt
     * throw NumberFormatException.
     */
    public int getchecksumi(String checkstr) {
        int returns = 0;
        String item = "0";
        for (int i=0; i<checkstr.length(); i++) {
            item = checkstr.substring(i, i+1);
            returns += i+195+ Integer.parseInt(item);
        }
        return returns;
    }

    /**
     * Increments a launch counter in this activity's private preferences; commit writes
     * synchronously.
     */
    public void app_openend() {
        SharedPreferences settings= this.getPreferences(MODE_PRIVATE);
        openedID = settings.getInt("openedID", 0);
        settings.edit().putInt("openedID", openedID + 1).commit();
        Log.d("xxxxx", "---- how often opened: " + openedID);

    } // app_openend end

    /**
     * Appends twelve zeros and keeps the first anzstellen - 1 characters, so postZeros(5, 3) takes
     * "5000000000000" and returns "50". An anzstellen below 1, or above the padded length plus
     * one, throws StringIndexOutOfBoundsException.
     */
    String postZeros(int valtoconvert, int anzstellen) {
        String valtoconvertstr = valtoconvert + "000000000000";
        String returns = valtoconvertstr.substring(0,anzstellen-1);
        return returns;
    }

    /**
     * Runs when the activity returns after being stopped. rememberonrestartdonothing separates a
     * return from one of this app's screens (0) from any other return (1).
     */
    @Override
    public void onRestart() {
        super.onRestart();

        // for doing something after restart of the app!
        Log.d("JKJ", "----- in RESTART");

        // Today is read again so the today highlight and the predictions use the current date,
        // even if the activity was stopped across a date change.
        cali = Calendar.getInstance();
        aYear = cali.get(Calendar.YEAR);
        aMonth = cali.get(Calendar.MONTH);
        aDay = cali.get(Calendar.DAY_OF_MONTH);

        // A nonzero value means the user came back from outside the app, so the banner is
        // refreshed and the password screen is shown again when a password is set.
        if (rememberonrestartdonothing != 0) {

            if(showads == 1 && !SubscriptionManager.isAdsRemoved(this)) {
                advertisings_ban(false);
            } else {
                hideAdsBannerContainer();
            }

            Log.i("---PASSWORD-Main:", "--rememberstupid != 0");
            Log.i("---PASSWORD-Main:", "get string password 2!!! --");
            // An empty stored password skips the gate; otherwise getpassword receives the
            // password, table and language, and this activity finishes.
            String lastpassword = dbHelper.GetPassword();
            Log.i("---PASSWORD-Main:", "get password 2!!! --");
            if (lastpassword.length() != 0) {
                Intent i = new Intent(this, getpassword.class);
                i.putExtra("password", lastpassword);
                i.putExtra("db_table", db_table);
                i.putExtra("languagestr",langstring);
                startActivity(i);
                datepicker.this.finish();
            }

        } else {

            // 0 means one of this app's screens, such as preferences, was open. Everything it
            // could have changed is reloaded: language, cycle and period lengths, alarms, colors
            // and layout.
            Log.i("---PASSWORD-Main:", "--rememberstupid = 0");

            selectedlang = dbHelper.GetLanguage(resources);
            // A changed language is loaded and pushed to the widgets.
            if (startlang.compareTo(selectedlang) != 0) {
                Resources resources = getResources();
                langstring = ChrisClasses.loadlanguage(selectedlang,resources);
                startlang = selectedlang;
                startupdatewidget();
            }

            // Clearing the cached strings and raising the calc* flags makes nextperiods and
            // nexteisprungs capture new initial_* values around today's month.
            initial_nextperiodestr = "";
            initial_nexteisprungstr = "";
            initial_nextstrongtimestr = "";
            calcnexteisprung = true;
            calcnextperiode = true;
            calcnextstrongtime = true;

            oldperiodrange = periodrange;
            periodrange = Integer.parseInt(dbHelper.GetCycleLength());
            String lastpstr = getlastperiod();
            int periodslengths = calcperiodslength();
            nextperiods(lastpstr, aYear, aMonth, periodslengths);
            nexteisprungs(lastpstr, aYear, aMonth, periodslengths);
            perioddays = Integer.parseInt(dbHelper.GetPeriodLength());
            if (periodrange != oldperiodrange) startupdatewidget();
            checkallalarms();
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            int netconnected = 0;
            if (networkInfo != null && networkInfo.isConnected()) netconnected = 1;
            // Ads are shown only in ROTATION_0, the device's natural orientation, and only with a
            // connected network.
            int orientation = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
            showads = 0;
            if (adsactivated == 1 && orientation == Surface.ROTATION_0 && netconnected == 1) showads = 1;
            Log.d("---Check:", "------OnRestart adsact:"+adsactivated+"  int:"+netconnected+" orient:"+orientation+" pro:"+proversion+" ads:"+showads);
            // setview calls setContentView, which replaces every view, so initscreen must follow
            // it to rebind the buttons and day cells before drawcal paints them.
            setview();
            initscreen();
            setTitle("My Days - " + db_table.replace("_", " "));
            drawcal(mMonth, mYear);
            if(showads == 1 && !SubscriptionManager.isAdsRemoved(this)) {
                advertisings_ban(false);
            } else {
                hideAdsBannerContainer();
            }

        }
        Log.i("---PASSWORD-Main:", "--rememberstupid = 1");
        // Restored to 1 so the next restart counts as a return from outside, unless an internal
        // screen resets it again.
        rememberonrestartdonothing = 1;

    } // end of onRestart

    /**
     * Sets up ads, the user table and the language, runs the password gate, checks alarms, and
     * builds and draws the calendar for today's month. It then handles a launch from a reminder
     * and registers the network and messaging hooks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // IronSource is initialized for the interstitial and banner units before any banner or
        // interstitial call in this activity.
        IronSource.init(this, "YOUR_IRONSOURCE_APP_KEY", IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.BANNER);

        IronSource.isInterstitialPlacementCapped("");
        Log.i("OnCreate", "Called" );

        //you will get all of the logs info
        IronSource.setAdaptersDebug(true);
        CountryDetector detector = new CountryDetector();
        detector.getCountry( this );

        firstappstart = 1;

        // A value of 1 in the proversion integer resource turns ads off entirely.
        proversion = getResources().getInteger(R.integer.proversion);
        if (proversion == 1) {
            adsactivated = 0;
        } else {
            adsactivated = 1;
        }

        backupManager = new BackupManager(this);

        // preferences for saving infos for ad-presentations
        preferences_adtime = getSharedPreferences("LAST_ADD_TIME",MODE_PRIVATE);
        editor_adtime = preferences_adtime.edit();

        Log.d("JKJ", "----- in onCreate datepicker");

        Context context = getBaseContext();
        PackageManager pm = context.getPackageManager();
        try
        {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionid = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Today's date, used for the today highlight and for predictions around the current month.
        cali=Calendar.getInstance();
        aYear=cali.get(Calendar.YEAR);
        aMonth=cali.get(Calendar.MONTH);
        aDay=cali.get(Calendar.DAY_OF_MONTH);

        gestureScanner = new GestureDetector(this);

        // The last opened table is remembered in activity preferences; a db_table extra in the
        // launching intent overrides it and becomes the new remembered table.
        SharedPreferences settings= this.getPreferences(MODE_PRIVATE);
        lastuser = settings.getString("lastuser", "-");
        if (lastuser != "-") {
            db_table = lastuser;
        }

        String opentable = getIntent().getStringExtra("db_table");
        if (opentable != null) {
            db_table = opentable;
            settings.edit().putString("lastuser", db_table).commit();
        }

        // DBHelper is bound to db_table here, and every later query in this class goes to that
        // table unless checkalarms switches it.
        dbHelper = new DBHelper(this, db_table);

        resources = getResources();

        selectedlang = dbHelper.GetLanguage(resources);
        startlang = selectedlang;
        langstring = ChrisClasses.loadlanguage(selectedlang, resources);
        perioddays = Integer.parseInt(dbHelper.GetPeriodLength());

        // The getpassword screen passes "confirmed" when it relaunches this activity; any other
        // value, or none, leads to the stored password check.
        String lastpassword = getIntent().getStringExtra("password");
        if (lastpassword == null) lastpassword = "";

        if (lastpassword.compareTo("confirmed") != 0) {
            lastpassword = dbHelper.GetPassword();
            if (lastpassword.length() != 0) {
                Intent i = new Intent(this, getpassword.class);
                i.putExtra("password", lastpassword);
                i.putExtra("db_table", db_table);
                i.putExtra("languagestr",langstring);
                // finish() only schedules the close, so the rest of onCreate still runs for this
                // instance.
                startActivity(i);
                datepicker.this.finish();
            }
        }

        // checkallalarms switches DBHelper across all tables and then points it back at db_table,
        // so it runs after dbHelper exists and before the first draw.
        checkallalarms();

        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        int netconnected = 0;
        if (networkInfo != null && networkInfo.isConnected()) netconnected = 1;

        Log.d("mydays", "netinfo: "+ networkInfo);

        int orientation = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
        Log.d("--check", "-----SDK: "+sdk_version);

        showads = 0;

        if (adsactivated == 1 && orientation == Surface.ROTATION_0 && netconnected == 1) showads = 1;

        Log.d("---Check:", "------OnCreate adsact:"+adsactivated+"  int:"+netconnected+" orient:"+orientation+" pro:"+proversion+" ads:"+showads);
        // Order matters here: setview sets the layout and colors, initscreen binds the new views,
        // and periodrange must be loaded before drawcal, whose calcperiodslength falls back to it.
        setview();
        initscreen();
        setTitle("My Days - " + db_table.replace("_", " "));
        periodrange = Integer.parseInt(dbHelper.GetCycleLength());
        drawcal(aMonth, aYear);

        Log.d("mydays", "networkactive: "+netconnected + "  showads: "+showads);

        prepareAdMob();

        // With ads, advertisings_ban(true) loads the banner and lets MyTask decide about the
        // introduction; without ads, the introduction is shown directly.
        if(showads == 1 && !SubscriptionManager.isAdsRemoved(this)) {
            advertisings_ban(true);
        } else {
            hideAdsBannerContainer();
            showLorvivelIntroduction();
        }

        // checking intent for action
        // they might be opening from a reminder
        Log.d(TAG, "onCreate: getIntent().getAction() = [" + getIntent().getAction() + "]");
        // The action is cleared before anything else, so a later recreation with this same intent
        // does not open the reminder popup a second time.
        if(getIntent()!=null && getIntent().getAction() != null && getIntent().getAction().equals(ACTION_OPEN_FROM_REMINDER)) {
            getIntent().setAction(null);
          FragmentManager fragmentManager = getSupportFragmentManager();

          // The tag lookup avoids a second popup when the fragment manager already holds one.
          Fragment reminderPopup = fragmentManager.findFragmentByTag("reminderPopup");
          if(reminderPopup == null) {
              Log.d(TAG, "onCreate() called with: getIntent() = [" + "Open from reminder [" + getIntent().toUri(0) + "]" + "]");
              ReminderInAppDialogFragment reminderInAppDialogFragment = new ReminderInAppDialogFragment();
              // setReminderProperties reports whether the intent carried usable reminder data;
              // only then is the popup shown.
              boolean wasLaunchedSuccessfully = reminderInAppDialogFragment.setReminderProperties(this, getIntent());
              if(wasLaunchedSuccessfully) {
                  // Any earlier refresh receiver is removed first so that only one stays
                  // registered. The new one redraws the current month once when the popup
                  // broadcasts ACTION_REFRESH_CALENDAR and then removes itself; onStop also
                  // removes it.
                  unregisterRefreshCalendarReceiver();
                  mRefreshCalendarReceiver = new BroadcastReceiver() {
                      @Override
                      public void onReceive(Context context, Intent intent) {
                          Calendar calendar = Calendar.getInstance();
                          drawcal(calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
                          unregisterRefreshCalendarReceiver();
                      }
                  };
                  LocalBroadcastManager.getInstance(this).registerReceiver(mRefreshCalendarReceiver, new IntentFilter(ACTION_REFRESH_CALENDAR));

                  reminderInAppDialogFragment.show(getSupportFragmentManager(), "reminderPopup");
              }
          }
        }

        // The network receiver registered here is unregistered in onDestroy.
        registerNetworkReceiver();
        LorvivelConnection.getInstance().registerFcm();
        LorvivelConnection.getInstance().setAppOpenAttributes(this);
    } // end of onCreate

    private void activatePlaced() {
        // Check if device is not proversion
        if (proversion == 1)
            return;

        // Check for permission
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private NetworkStateReceiver networkStateReceiver;

    /**
     * Registers for CONNECTIVITY_ACTION broadcasts. When the network becomes available and the
     * "subscribe_successful" flag in its own preferences file is false, the event subscription is
     * retried. A missing flag counts as true, so only a stored false triggers a retry.
     */
    private void registerNetworkReceiver()
    {
        networkStateReceiver = new NetworkStateReceiver();
        networkStateReceiver.addListener(new NetworkStateReceiver.NetworkStateReceiverListener() {
            @Override
            public void networkAvailable()
            {
                SharedPreferences prefs = getSharedPreferences("Lorvivel_Prefs", MODE_PRIVATE);
                boolean didSubscribeLorvivel = prefs.getBoolean("subscribe_successful", true);
                if(!didSubscribeLorvivel)
                {
                    // The flag is set before subscribeLorvivelEvents is called, so a burst of
                    // connectivity broadcasts leads to a single call each time the flag was
                    // cleared.
                    prefs.edit().putBoolean("subscribe_successful", true).apply();
                    RemindersService.subscribeLorvivelEvents(datepicker.this);
                }
            }

            @Override
            public void networkUnavailable()
            {
                Log.d("INTERNET", "I'm dancing with myself");
            }
        });
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkStateReceiver, intentFilter);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    /**
     * Updates user properties from the current table and starts the screen timer that onStop ends
     * with logScreenStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Analytics.updateGeneralUserProperties(this, dbHelper);
        Analytics.logScreenStart(this, "main_screen");
    }

    /**
     * The container is looked up on every call, because setview replaces the content view and an
     * older reference would point to a detached view.
     */
    private void hideAdsBannerContainer() {
        adlayout = (LinearLayout) findViewById(R.id.layout_ad);
        adlayout.setVisibility(View.GONE);
    }


    /**
     * Starts loading an interstitial and installs a listener that shows it under PLACEMENT_ID once
     * it is ready; nothing is shown if loading fails. The listener is registered globally with
     * IronSource, so each call replaces the previous one.
     */
    public void showall_interstitials(int anetzint) {
        try {

            IronSource.loadInterstitial();
            IronSource.setInterstitialListener(new InterstitialListener() {
                @Override
                public void onInterstitialAdReady() {
                    IronSource.showInterstitial(PLACEMENT_ID);
                }

                @Override
                public void onInterstitialAdLoadFailed(IronSourceError ironSourceError)
                {
                }

                @Override
                public void onInterstitialAdOpened() {
                }

                @Override
                public void onInterstitialAdClosed() {
                }

                @Override
                public void onInterstitialAdShowSucceeded() {
                }

                @Override
                public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
                }

                @Override
                public void onInterstitialAdClicked() {
                }
            });
        } // end of try

        catch (Exception e)
        {
            e.printStackTrace();
        }
    } // end of showall_interstitials



    /**
     * Delegates straight to presageFallBack.
     */
    private void showPresageInterstitial() {
        Log.i("MyDays Ads", "-------- Ask for Oregy Interstitial with fallback to Applovin");
        presageFallBack();
    }



    /**
     * Does nothing while isDialogShowing returns true; otherwise runs the given runnable, if one
     * was passed.
     */
    private void showOregyInterstitial(Runnable initializeFallbackIfNeeded) {
        if (isDialogShowing())
            return;

        if (initializeFallbackIfNeeded != null)
            initializeFallbackIfNeeded.run();
    }


    public void close_mydays()
    {
        Log.i("close", "Close my days called");

        datepicker.this.finish();
    } // end of close_mydays

    /**
     * Loads the banner on the calling thread, then starts MyTask, which reads the remote ad
     * configuration off the main thread and may hide the banner again. isFromFirstRun decides
     * whether MyTask shows the introduction.
     */
    public void advertisings_ban(final boolean isFromFirstRun)
    {
        loadIronSourceBanner();

        new MyTask().execute(isFromFirstRun);

    } // end of advertisings_ban

    /**
     * Each call creates a new banner; removeAllViews drops the one from an earlier call, so the
     * container never holds two.
     */
    private void loadIronSourceBanner()
    {
        IronSourceBannerLayout banner= IronSource.createBanner(this, ISBannerSize.BANNER);
        adlayout = (LinearLayout)findViewById( R.id.layout_ad );
        adlayout.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        adlayout.removeAllViews(); // the banner of an earlier return to the calendar
        adlayout.addView(banner, 0, layoutParams);
        // set the banner listener
        banner.setBannerListener(new BannerListener() {
            @Override
            public void onBannerAdLoaded() {
            }

            @Override
            public void onBannerAdLoadFailed(IronSourceError ironSourceError) {
            }

            @Override
            public void onBannerAdClicked() {
            }

            @Override
            public void onBannerAdScreenPresented() {
            }

            @Override
            public void onBannerAdScreenDismissed() {
            }

            @Override
            public void onBannerAdLeftApplication() {
            }
        });
        IronSource.loadBanner(banner);
    }

    /**
     * Binds the month buttons and all day cells of the current layout and rebuilds the dialog
     * labels; it must run after every setview.
     */
    public void initscreen()
    {
        /* Add a click listener to the buttons */
        btn_back = findViewById(R.id.prevMonth);
        btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // A month of -1 is accepted: drawcal hands it to Calendar.set, which rolls month
                // -1 over to December of the previous year, and reads the normalized year and
                // month back.
                drawcal(mMonth - 1, mYear);
            }
        });

        selMonth = (TextView)findViewById(R.id.currMonth);

        btn_vor = findViewById(R.id.nextMonth);
        btn_vor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                drawcal(mMonth + 1, mYear);
            }
        });

        // Binds all 42 cells. The long-press setting is read for each cell: a first character of
        // "1" opens the day dialog through the context menu on long press, anything else opens it
        // on a plain tap.
        for (int i=0;i<=41;i++) {
            CalendarDayView btn_door = (CalendarDayView)findViewById(draws[i]);
            calendarDaysViews.put(draws[i], btn_door);
            if (Integer.parseInt(dbHelper.GetLongPressedB().substring(0,1)) == 1) {
                this.registerForContextMenu(btn_door);
            } else {
                btn_door.setOnClickListener(myOcl);
            }
        }

        // The list is rebuilt in LIST_ITEM_* order; setdialog later swaps single labels between
        // add and remove or edit wording.
        names.clear();
        names.add(ChrisClasses.GetXmlNr("startp", langstring, 0));
        names.add(ChrisClasses.GetXmlNr("endp", langstring, 0));
        names.add(ChrisClasses.GetXmlNr("hadsex", langstring, 0));
        names.add(ChrisClasses.GetXmlNr("tookp", langstring, 0));
        names.add(getString(R.string.weight));
        names.add(ChrisClasses.GetXmlNr("basal", langstring, 0));
        names.add(ChrisClasses.GetXmlNr("note", langstring, 0));
        names.add(ChrisClasses.GetXmlNr("cleard", langstring, 0));
        namesList = names.toArray(new String[0]);

    }

    /**
     * Left-pads with zeros and keeps the last anzstellen characters, so preZeros(7, 2) gives "07".
     * A value with more digits is cut from the left, so preZeros(123, 2) gives "23".
     */
    String preZeros(int valtoconvert, int anzstellen) {
        String valtoconvertstr = "000000000000" + valtoconvert;
        String returns = valtoconvertstr.substring(valtoconvertstr.length()-anzstellen);
        return returns;
    }

    /**
     * Averages the gaps in days between consecutive recorded period starts, in the order the
     * cursor returns them, rounded to the nearest day. Example: starts 28 and then 30 days apart
     * give (28 + 30) / 2 = 29. Fewer than two starts, a failed query or auto calculation switched
     * off give periodrange instead.
     */
    public int calcperiodslength() {
        int returns = periodrange;
        Cursor m_coutCursor = null;
        int calcperiodrange = 0;
        int rep = 0;
        try {
            m_coutCursor = dbHelper.SearchRows("startp LIKE '%!sp!%'");
            db_ccount = m_coutCursor.getCount();
            if (db_ccount > 1) {
                m_coutCursor.moveToFirst();
                String tmpstr = "";
                String lastpstr = "";
                String lastperiodstr = "";
                int tmpint = 0;
                do {
                    // A start row reads 'yyyy-MM-dd !sp!'; the text before the marker is the date,
                    // with the space that datediff trims.
                    lastpstr = m_coutCursor.getString(m_coutCursor.getColumnIndexOrThrow("startp"));
                    tmpint = lastpstr.indexOf("!sp!");
                    tmpstr = lastpstr.substring(0, tmpint);
                    if (lastperiodstr != "") {
                        calcperiodrange = calcperiodrange + datediff(lastperiodstr, tmpstr);
                        rep = rep + 1;
                    }
                    lastperiodstr = tmpstr;
                    db_cpos = m_coutCursor.getPosition();
                    m_coutCursor.moveToNext();
                } while (db_cpos<db_ccount-1);
                // Float division followed by Math.round, so an average of 28.5 becomes 29.
                if (rep > 0) returns = Math.round((float) calcperiodrange/rep);
            }
        }
        catch (Exception e) {
            Log.e("MyDays", e.toString());
        }
        finally {
            if (m_coutCursor != null) m_coutCursor.close();
        }
        // The auto-calc setting is checked only after the query; with it off, the computed average
        // is discarded.
        if (dbHelper.GetAutoCalc() != 1) returns = periodrange;
        return returns;
    }

    /**
     * Fills nextperioden with predicted starts Lastp + n × alanrange (n ≥ 1) that fall in month
     * maddMonth of maddYear or the three months after it, and sets nextperiodestr to the first of
     * them. Example: a last start on the 10th of a 31-day month with range 28 gives a first
     * prediction on the 7th of the following month. alanrange must be positive, or the date never
     * advances and the loop does not end; an empty Lastp leaves the list empty.
     */
    public void nextperiods(String Lastp, int maddYear, int maddMonth, int alanrange) {
        Lastp = Lastp.trim();
        boolean checked = false;
        // Months are compared as year * 12 + month, so the window crosses year ends without extra
        // cases.
        int tmpint = maddYear*12+(maddMonth);
        nextperioden.clear();
        nextperiodestr = "";
        if (Lastp != "") {
            Date dt = Date.valueOf(Lastp);
            Calendar pcal = Calendar.getInstance();
            pcal.setTime(dt);
            Calendar acals = Calendar.getInstance();
            pcal.add(Calendar.DAY_OF_MONTH, alanrange);
            int t1 = pcal.get(Calendar.YEAR);
            int t2 = pcal.get(Calendar.MONTH);
            int t3 = pcal.get(Calendar.DAY_OF_MONTH);
            while (t1*12+(t2) <= tmpint+3) {
                if ((t1*12+(t2) == tmpint) || (t1*12+(t2)-1 == tmpint) || (t1*12+(t2)-2 == tmpint) || (t1*12+(t2)-3 == tmpint)) {
                    String oldstr = t1+"-"+preZeros(t2+1,2)+"-"+preZeros(t3,2) + " ";
                    // Only the earliest window dates are checked against now.
                    // initial_nextperiodestr is captured while calcnextperiode is true, and if
                    // that date is already past, the flag is raised again so the next prediction
                    // replaces it. The date sits at midnight while now has a time of day, so a
                    // prediction for today counts as past.
                    if (checked == false) {
                        nextperiodestr = oldstr;
                        if (calcnextperiode == true) {
                            initial_nextperiodestr = oldstr;
                            calcnextperiode = false;
                        }
                        dt = Date.valueOf(initial_nextperiodestr.trim());
                        Calendar acalnp = Calendar.getInstance();
                        acalnp.setTime(dt);
                        if (acals.getTimeInMillis() > acalnp.getTimeInMillis()) {
                            checked = false;
                            calcnextperiode = true;
                        } else {
                            checked = true;
                        }
                    }
                    nextperioden.add(oldstr);
                }
                pcal.add(Calendar.DAY_OF_MONTH, alanrange);
                t1 = pcal.get(Calendar.YEAR);
                t2 = pcal.get(Calendar.MONTH);
                t3 = pcal.get(Calendar.DAY_OF_MONTH);
            }
        }
    }


    /**
     * Predicts ovulation at Lastp + round(blanrange / 2) and every blanrange days after, within
     * the same four-month window as nextperiods, and adds the days before each ovulation to
     * nexteisprungb. Example: range 28 puts ovulation 14 days after the start; range 29 gives
     * Math.round(14.5f) = 15. The first confirmed ovulation also sets strongtimestr and, once per
     * reset, the initial_* strings.
     */
    public void nexteisprungs(String Lastp, int naddYear, int naddMonth, int blanrange) {
        Calendar acals = Calendar.getInstance();
        Lastp = Lastp.trim();

        boolean checked = false;
        boolean checkedstrongtime = false;
        boolean checkedstrongtimerange = false;

        int tmpint = naddYear*12+(naddMonth);
        nexteisprung.clear();
        nexteisprungstr = "";
        nexteisprungb.clear();

        if (Lastp != "") {
            Date dt = Date.valueOf(Lastp);
            Calendar cal = Calendar.getInstance();
            cal.setTime(dt);
            int add_days = Math.round(blanrange/2.0f);
            cal.add(Calendar.DAY_OF_MONTH, add_days);
            int t1 = cal.get(Calendar.YEAR);
            int t2 = cal.get(Calendar.MONTH);
            int t3 = cal.get(Calendar.DAY_OF_MONTH);

            while (t1*12+(t2) <= tmpint+3) {
                if ((t1*12+(t2) == tmpint) || (t1*12+(t2)-1 == tmpint) || (t1*12+(t2)-2 == tmpint) || (t1*12+(t2)-3 == tmpint)) {
                    String oldstr = t1+"-"+preZeros(t2+1,2)+"-"+preZeros(t3,2) + " ";
                    if (checked == false) {
                        nexteisprungstr = oldstr;
                        if ((calcnexteisprung == true)) {
                            initial_nexteisprungstr = oldstr;
                            calcnexteisprung = false;
                        }
                        dt = Date.valueOf(initial_nexteisprungstr.trim());
                        Calendar acalei = Calendar.getInstance();
                        acalei.setTime(dt);
                        if (acals.getTimeInMillis() > acalei.getTimeInMillis()) {
                            checked = false;
                            calcnexteisprung = true;
                        } else {
                            checked = true;
                        }
                    }
                    nexteisprung.add(oldstr);
                    // The fertile run before each ovulation lasts 5 days for cycles of 12 days or
                    // more, otherwise (blanrange - 1) / 2 in integer division, e.g. 4 for a 10-day
                    // cycle.
                    int strengsttage;
                    Calendar hcal = (Calendar)cal.clone();
                    if (blanrange < 12) {
                        strengsttage = (int) Math.floor((blanrange-1)/2);
                    } else {
                        strengsttage = 5;
                    }
                    for (int i = 0; i < strengsttage; i++) {
                        hcal.add(Calendar.DAY_OF_MONTH, -1);
                        t1 = hcal.get(Calendar.YEAR);
                        t2 = hcal.get(Calendar.MONTH);
                        t3 = hcal.get(Calendar.DAY_OF_MONTH);
                        oldstr = t1 + "-" + preZeros(t2 + 1, 2) + "-" + preZeros(t3, 2) + " ";
                        nexteisprungb.add(oldstr);
                        // For the first confirmed ovulation, the step forward and back reads the
                        // ovulation day itself into strongtimestr and leaves hcal where the
                        // countdown expects it.
                        if (checkedstrongtime == false && checked) {
                            hcal.add(Calendar.DAY_OF_MONTH, 1);
                            t1 = hcal.get(Calendar.YEAR);
                            t2 = hcal.get(Calendar.MONTH);
                            t3 = hcal.get(Calendar.DAY_OF_MONTH);
                            oldstr = t1 + "-" + preZeros(t2 + 1, 2) + "-" + preZeros(t3, 2) + " ";
                            strongtimestr = oldstr;
                            hcal.add(Calendar.DAY_OF_MONTH, -1);
                            checkedstrongtime = true;
                        }
                    }
                    // After the loop, oldstr holds the earliest fertile day, so the range reads
                    // from that day to ovulation; with ovulation on the 21st and 5 fertile days it
                    // reads 'yyyy-MM-16 - yyyy-MM-21 '.
                    if (checkedstrongtimerange == false && checked) {
                        strongtimestr = oldstr+"- "+strongtimestr;
                        if (calcnextstrongtime == true) {
                            initial_nextstrongtimestr = strongtimestr;
                            calcnextstrongtime = false;
                        }
                        checkedstrongtimerange = true;
                    }

                }
                // The fertile-day loop overwrote t1 to t3, so they are recomputed from cal before
                // the loop test.
                cal.add(Calendar.DAY_OF_MONTH, blanrange);
                t1 = cal.get(Calendar.YEAR);
                t2 = cal.get(Calendar.MONTH);
                t3 = cal.get(Calendar.DAY_OF_MONTH);
            }


        }


    }

    /**
     * Returns the date of the last start row in cursor order, or "" when there is none, and sets
     * actdayofcycle to the 1-based day of the current cycle. Example: a last start on the 1st with
     * today the 10th of the same month gives "10"; with no start, actdayofcycle becomes "".
     */
    public String getlastperiod() {
        Calendar lcal = Calendar.getInstance();
        String oldest_date = "";
        String returns = "";
        String strdate = "";
        Cursor m_coutCursor = null;
        try {
            m_coutCursor = dbHelper.SearchRows("startp LIKE '%!sp!%'");
            db_ccount = m_coutCursor.getCount();
            if (db_ccount > 0) {
                // After moveToLast the loop body runs once: the stored position equals db_ccount -
                // 1, which ends the loop.
                m_coutCursor.moveToLast();
                do {
                    oldest_date = m_coutCursor.getString(m_coutCursor.getColumnIndexOrThrow("startp"));
                    int tmpint = oldest_date.indexOf("!sp!");
                    strdate = oldest_date.substring(0,tmpint);
                    returns = strdate;
                    db_cpos = m_coutCursor.getPosition();
                    m_coutCursor.moveToNext();
                } while (db_cpos<db_ccount-1);
            }
        } catch (Exception e) {
            Log.e("MyDays", e.toString());
        } finally {
            if (m_coutCursor != null) m_coutCursor.close();
        }
        int t1 = lcal.get(Calendar.YEAR);
        int t2 = lcal.get(Calendar.MONTH);
        int t3 = lcal.get(Calendar.DAY_OF_MONTH);
        String str_today = t1+"-"+preZeros(t2+1,2)+"-"+preZeros(t3,2) + " ";

        if(returns == "") {
            actdayofcycle = "";
        } else {
            int cycletage = datediff(returns, str_today)+1;
            actdayofcycle = "" + cycletage;
        }

        return returns;

    }

    /**
     * Returns the date of the first start row in cursor order, or "" when there is none or the
     * query fails.
     */
    public String getfirstperiod() {
        String oldest_date = "";
        String returns = "";
        String strdate = "";
        Cursor m_coutCursor = null;
        try {
            m_coutCursor = dbHelper.SearchRows("startp LIKE '%!sp!%'");
            db_ccount = m_coutCursor.getCount();
            if (db_ccount > 0) {
                m_coutCursor.moveToFirst();
                oldest_date = m_coutCursor.getString(m_coutCursor.getColumnIndexOrThrow("startp"));
                int tmpint = oldest_date.indexOf("!sp!");
                strdate = oldest_date.substring(0, tmpint);
                returns = strdate;
            }
        } catch (Exception e) {
            Log.e("MyDays", e.toString());
        } finally {
            if (m_coutCursor != null) m_coutCursor.close();
        }
        return returns;

    }


    /**
     * Averages recorded period lengths, start to end inclusive, walking start and end rows in the
     * order SearchRowsDesc returns them. An end row is held until the next start row pairs with
     * it; a start with no pending end is skipped. Example: an end on the 5th followed by a start
     * on the 1st counts 4 + 1 = 5 days. Integer division truncates, and defret is returned when
     * nothing pairs up.
     */
    public int calcaverageperiod(int defret) {
        int periodlenth = 0;
        int periodount = 0;
        int returns = defret;
        String endpstr = "";
        String startpstr = "";
        String strdate = "";
        Cursor m_coutCursor = null;
        try {
            m_coutCursor = dbHelper.SearchRowsDesc("startp LIKE '%!sp!%' or startp LIKE '%!ep!%'");
            if (m_coutCursor != null) {
                db_ccount = m_coutCursor.getCount();
                if (db_ccount > 0) {
                    m_coutCursor.moveToFirst();
                    do {
                        strdate = m_coutCursor.getString(m_coutCursor.getColumnIndexOrThrow("startp"));
                        if (strdate.indexOf("!ep!") != -1) {
                            endpstr = strdate.substring(0,strdate.indexOf("!ep!"));
                            strdate = endpstr;
                        }
                        if (strdate.indexOf("!sp!") != -1) {
                            startpstr = strdate.substring(0,strdate.indexOf("!sp!"));
                            if (endpstr != "") {
                                periodlenth = periodlenth + datediff(startpstr, endpstr)+1;
                                endpstr = "";
                                periodount = periodount + 1;
                            }
                        }
                        db_cpos = m_coutCursor.getPosition();
                        m_coutCursor.moveToNext();
                    } while (db_cpos<db_ccount-1);
                    if ((periodlenth > 0) && (periodount > 0)) returns = periodlenth / periodount;
                }
            }
        } catch (Exception e) {
            Log.e("MyDays", e.toString());
        } finally {
            if (m_coutCursor != null) m_coutCursor.close();
        }
        return returns;
    }


    /**
     * Returns whole days from st1 to st2, negative when st2 is earlier. Both are parsed as local
     * midnights by java.sql.Date.valueOf, which throws IllegalArgumentException on text that is
     * not a yyyy-mm-dd date. Rounding rather than truncating keeps a 23- or 25-hour day across a
     * daylight-saving change counted as one day.
     */
    public static int datediff(String st1, String st2) {
        st1 = st1.trim();
        st2 = st2.trim();
        Date dt = Date.valueOf(st1);
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(dt);
        dt = Date.valueOf(st2);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(dt);
        long milliseconds1 = cal1.getTimeInMillis();
        long milliseconds2 = cal2.getTimeInMillis();
        long diff = milliseconds2 - milliseconds1;
        long diffDays = Math.round(diff / (24 * 60 * 60 * 1000d));
        int result = (int) diffDays;
        return result;
    }


    /**
     * Works out how many days of a period that began in the previous month run into month
     * naddMonth of naddYear. A recorded start in the previous month gives a negative count, or 0
     * if an end marker follows it in that month. Without such a start, a start projected from
     * lastpstr in steps of blanrange gives a positive count. drawcal stores the result in
     * restoflastmonthpdays.
     */
    public int restoflastmonthperiod(String lastpstr, int naddYear, int naddMonth, int blanrange) {
        int returns = 0;
        int fillDummys = 0;
        lastpstr = lastpstr.trim();
        if (lastpstr != "") {
            int periodyear = naddYear;
            // The month before January is December of the previous year.
            int periodmonth = naddMonth - 1;
            if (naddMonth == 0) periodmonth = 11;
            if (naddMonth == 0) periodyear = naddYear - 1;
            int periodendday = 0;
            Cursor m_coutCursor = null;
            try {
                // The filter matches the previous month's 'yyyy-MM' text together with the start
                // marker; the last matching row is used.
                m_coutCursor = dbHelper.SearchRows("startp LIKE '%" + periodyear + "-" + preZeros(periodmonth + 1, 2) + "%' and startp LIKE '%!sp!%'");
                db_ccount = m_coutCursor.getCount();
                if (db_ccount > 0) {
                    m_coutCursor.moveToLast();
                    String strstr = m_coutCursor.getString(m_coutCursor.getColumnIndexOrThrow("startp"));
                    int tmpint;
                    Sstring = strstr.split(" ");
                    Sstring = Sstring[0].split("-");
                    periodendday = Integer.parseInt(Sstring[2]);
                    Date dt = Date.valueOf(periodyear + "-" + (periodmonth + 1) + "-" + "01");
                    Calendar cal1 = Calendar.getInstance();
                    cal1.setTime(dt);
                    int tpage = cal1.getActualMaximum(Calendar.DAY_OF_MONTH);
                    // Days left after the month ends: perioddays - (days in month - start day) -
                    // 1. Example: a start on the 28th of a 31-day month with 7 period days gives 7
                    // - 3 - 1 = 3, i.e. the 1st to the 3rd of the next month.
                    returns = perioddays - (tpage - periodendday) - 1;
                    if (returns >= 0) {
                        returns = 0 - returns;
                        startcountfilldummyperiods = 1;
                        fillperiods.clear();
                        tmpint = strstr.indexOf("!ep!");
                        // tmpint comes from the start row, so unless that row also carries an end
                        // marker the query below looks up the latest start or end row of the
                        // previous month; if that row is an end, the period finished there and
                        // nothing spills over.
                        if (tmpint == -1) {
                            m_coutCursor.close();
                            m_coutCursor = dbHelper.SearchRows("startp LIKE '%" + periodyear + "-" + preZeros(periodmonth + 1, 2) + "%' and " + "(startp LIKE '%!sp!%' or startp LIKE '%!ep!%')");
                            db_ccount = m_coutCursor.getCount();
                            if (db_ccount > 0) {
                                m_coutCursor.moveToLast();
                                strstr = m_coutCursor.getString(m_coutCursor.getColumnIndexOrThrow("startp"));
                                tmpint = strstr.indexOf("!ep!");
                                if (tmpint != -1) {
                                    fillDummys = 1;
                                    returns = 0;
                                }
                            }
                        }
                    } else {
                        returns = 0;
                    }
                }
            } catch (Exception e) {
                Log.e("MyDays", e.toString());
            } finally {
                if (m_coutCursor != null) m_coutCursor.close();
            }

            // No recorded spill-over: starts are projected from lastpstr in steps of blanrange
            // until the target month is reached, and if the step before landed in the previous
            // month, its spill-over is computed. Example: a projected start on the 28th of a
            // 29-day previous month with 5 period days gives 5 - (29 - 28) - 1 = 3 days, the 1st
            // to the 3rd.
            if ((returns == 0) && (fillDummys == 0)) {

                Date dt = Date.valueOf(lastpstr);
                Calendar acals = Calendar.getInstance();
                acals.setTime(dt);
                int t1 = acals.get(Calendar.YEAR);
                int oldt1 = 0;
                int t2 = acals.get(Calendar.MONTH);
                int oldt2 = 0;
                int t3 = acals.get(Calendar.DAY_OF_MONTH);
                int tmpint = naddYear * 12 + (naddMonth);
                while (t1 * 12 + (t2) < tmpint) {
                    acals.add(Calendar.DAY_OF_MONTH, blanrange);
                    oldt1 = t1;
                    t1 = acals.get(Calendar.YEAR);
                    oldt2 = t2;
                    t2 = acals.get(Calendar.MONTH);
                    t3 = acals.get(Calendar.DAY_OF_MONTH);
                }

                if ((oldt1 * 12 + oldt2) == tmpint - 1) {
                    acals.add(Calendar.DAY_OF_MONTH, 0 - blanrange);
                    t3 = acals.get(Calendar.DAY_OF_MONTH);
                    int tpage = acals.getActualMaximum(Calendar.DAY_OF_MONTH);
                    returns = perioddays - (tpage - t3) - 1;
                }

                // A projected period that ends inside the previous month gives a negative value,
                // clamped to 0 here.
                if (returns < 0) returns = 0;
            }

        }
        return returns;
    }


    /**
     * Draws month mMnth of mYAr, where out-of-range months roll into the neighboring year,
     * recomputes the predictions for it and paints all 42 cells. Cells are processed in order, and
     * state set at one cell (counters, fillperiods, the tds* flags) shapes the cells after it.
     */
    private void drawcal(int mMnth, int mYAr) {
        // Every draw marks data as changed for backup; edits made on this screen all finish with a
        // redraw.
        backupManager.dataChanged();
        Log.d("MyDays Backup","Data Changed");

        // With period auto calculation on, perioddays becomes the average of recorded start-to-end
        // lengths, or keeps its value when none pair up.
        if (dbHelper.GetPeriodAutoCalc().compareTo("1") == 0) perioddays = calcaverageperiod(perioddays);

        /* Some variables for drawing the calendar */
        mDay = cali.get(Calendar.DAY_OF_MONTH);
        // Day 1 of the previous month; its length numbers the previous-month cells of the first
        // row.
        cali.set(mYAr, mMnth - 1, 1);
        int free_days = cali.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Calendar is lenient, so mMnth of -1 or 12 rolls into the neighboring year; mYear and
        // mMonth take the normalized values.
        cali.set(mYAr, mMnth, 1);
        int tage = cali.getActualMaximum(Calendar.DAY_OF_MONTH);
        mYear = cali.get(Calendar.YEAR);
        mMonth = cali.get(Calendar.MONTH);
        mDay = cali.get(Calendar.DAY_OF_MONTH);
        cali.set(mYear, mMonth, 1);
        // Count of leading previous-month cells: DAY_OF_WEEK (1 is Sunday) shifted by startwkday,
        // mod 7. Example: startwkday 2 (Monday) and a month starting on Thursday (5) give (5 + 7 -
        // 2) % 7 = 3 cells.
        int startingDay = cali.get(Calendar.DAY_OF_WEEK);
        int korr = startingDay + 7 - startwkday;
        startingDay = (korr % 7);
        cali.set(mYear, mMonth, 1);

        /* Just fill in the label for the current month */
        selMonth.setText(ChrisClasses.StrMonth(mMonth + 1, langstring) + " " + formatYearForMonthHeader(mYear));


        // The two steps leave cali on the first of the following month.
        cali.add(Calendar.MONTH, -1);
        cali.add(Calendar.MONTH, 2);

        // Predictions are built around the shown month, so the lists cover it and the three months
        // after it.
        int calcperiodslength = calcperiodslength();
        String lastpstr = getlastperiod();
        nextperiods(lastpstr, mYear, mMonth, calcperiodslength);
        nexteisprungs(lastpstr, mYear, mMonth, calcperiodslength);

        restoflastmonthpdays = 0;
        startcountfilldummyperiods = 0;
        // Spill-over only applies to periods longer than one day.
        if (perioddays > 1) restoflastmonthpdays = restoflastmonthperiod(lastpstr, mYear, mMonth, calcperiodslength);

        // A month starting on the grid's first weekday gets a full leading row of previous-month
        // days instead of none.
        if (startingDay == 0) startingDay = 7;
        // first day of the previous month shown in the first row
        int starttageanz = free_days - startingDay+1;
        // -1 means no countdown is running. Example for starttageanz: a 31-day previous month with
        // 3 leading cells starts at 29, so those cells show 29, 30 and 31.
        dummyperioddays = -1;
        dummypreperioddays = -1;
        fillperiods.clear();


        // One color set is shared by all cells of this draw; the inactive background is the active
        // one darkened in HSV.
        CalendarDayView.DayViewCalendarColors colors = new CalendarDayView.DayViewCalendarColors();
        colors.color_bmt = col_ba;
        colors.color_weight = col_we;
        colors.color_end_period = col_ep;
        colors.color_had_sex = col_hs;
        colors.color_high_fertility = col_es_pre;
        colors.color_next_period = col_sp_post;
        colors.color_note = col_no;
        colors.color_ovulation = col_es;
        colors.color_start_period = col_sp;
        colors.color_took_pill = col_tp;
        colors.color_today_background = col_actday;
        colors.color_active_day_background = ThemeServices.getColorByUserOrThemeValue(dbHelper, this, "days", R.attr.activeDayBackgroundColor);
        colors.color_active_day_text_color = ThemeServices.getColorByUserOrThemeValue(dbHelper, this, "daystext", R.attr.activeDayTextColor);
        colors.color_inactive_day_background = getInactiveDayBackgroundColorRGB(colors.color_active_day_background);

        int anztagi = 1;
        int enddays = 1;
        int epfound = 0;
        for (int i=0;i<=41;i++) {


            // The per-cell flags are cleared first because setCalendarDayViewProperties reads them
            // as shared fields.
            tdstd = 0;tdssp = 0;tdsnp = 0;tdsep = 0;tdshs = 0;tdshf = 0;tdsov = 0;tdstp = 0;tdsno = 0;tdsba = 0;tdswe = 0;

            // The map must already be filled by initscreen for the current layout.
            CalendarDayView day_happen = calendarDaysViews.get(draws[i]);
            day_happen.setColors(colors);
            daybgcolor = 0;
            String checked;
            int daynum;
            // Leading and trailing cells show neighbor-month numbers, are inactive and get hint
            // "1"; only cells with hint "0" open the day dialog.
            if (i < startingDay ) {
                day_happen.setActiveDay(false);
                checked = "1";
                daynum = starttageanz + i;
            } else if (i >= tage + startingDay) {
                day_happen.setActiveDay(false);
                checked = "1";
                daynum = enddays;
                enddays = enddays + 1;
            } else {
                day_happen.setActiveDay(true);
                daynum = anztagi;
                anztagi = anztagi + 1;
                if (aDay == daynum && aYear == mYear && aMonth == mMonth ) { tdstd = 1; } else { tdstd = 0; }
                // Built with the trailing space used by every prediction list, so equality
                // comparison works.
                String datestr = mYear+"-"+ preZeros(mMonth+1,2) +"-"+ preZeros(daynum,2) + " ";
                // Later matches overwrite daybgcolor, so the priority runs ovulation, then fertile
                // day, then predicted start, then recorded entries.
                for (int j=0;j<nexteisprung.size(); j++) {
                    if (nexteisprung.get(j).compareTo(datestr) == 0) {
                        daybgcolor = col_es;
                        tdsov = 1;
                    }
                }
                for (int j=0;j<nexteisprungb.size(); j++) {
                    if (nexteisprungb.get(j).compareTo(datestr) == 0) {
                        daybgcolor = col_es_pre;
                        tdshf = 1;
                    }
                }
                for (int j=0;j<nextperioden.size(); j++) {
                    if (nextperioden.get(j).compareTo(datestr) == 0) {
                        daybgcolor = col_sp_post;
                        tdsnp = 1;
                        // A predicted start begins a run of perioddays dummy pre-period cells,
                        // counting this one.
                        dummypreperioddays = perioddays;
                    }
                }



                Cursor m_coutCursor = null;
                try {
                    // The LIKE matches every entry type for this day. With several rows, the last
                    // row's marker decides the background, while each type still sets its own
                    // flag.
                    m_coutCursor = dbHelper.SearchRows("startp LIKE '%" + datestr + "%'");
                    db_ccount = m_coutCursor.getCount();
                    if (db_ccount > 0) {
                        m_coutCursor.moveToFirst();
                        do {
                            String strstr = m_coutCursor.getString(m_coutCursor.getColumnIndexOrThrow("startp"));
                            int tmpint = strstr.indexOf("!sp!");
                            if (tmpint != -1) {
                                daybgcolor = col_sp;
                                tdssp = 1;
                                // A recorded start begins a run of perioddays dummy period cells
                                // that includes this one, because setCalendarDayViewProperties
                                // decrements before painting, and starts collecting cells into
                                // fillperiods. Example: perioddays 5 with a start on the 10th
                                // marks the 10th to the 14th.
                                dummyperioddays = perioddays;
                                fillperiods.clear();
                                startcountfilldummyperiods = 1;
                            } else {
                                tmpint = strstr.indexOf("!ep!");
                                if (tmpint != -1) {
                                    daybgcolor = col_ep;
                                    Log.d("mydays", "ep = 1: ");
                                    tdsep = 1;
                                    epfound = 1;
                                    // Collection stops before the fillperiods step below, so the
                                    // end cell itself is not collected.
                                    startcountfilldummyperiods = 0;
                                } else {
                                    tmpint = strstr.indexOf("!hs!");
                                    if (tmpint != -1) {
                                        daybgcolor = col_hs;
                                        tdshs = 1;
                                    } else {
                                        tmpint = strstr.indexOf("!tp!");
                                        if (tmpint != -1) {
                                            daybgcolor = col_tp;
                                            tdstp = 1;
                                        } else {
                                            tmpint = strstr.indexOf("!no!");
                                            if (tmpint != -1) {
                                                daybgcolor = col_no;
                                                tdsno = 1;
                                            } else {
                                                tmpint = strstr.indexOf("!ba!");
                                                if (tmpint != -1) {
                                                    daybgcolor = col_ba;
                                                    tdsba = 1;
                                                    // A stored value follows its marker and one space,
                                                    // hence the offset of 5.
                                                    bastr = strstr.substring(strstr.indexOf("!ba!") + 5, strstr.length());
                                                } else {
                                                    tmpint = strstr.indexOf("!we!");
                                                    if (tmpint != -1) {
                                                        daybgcolor = col_we;
                                                        tdswe = 1;
                                                        westr = strstr.substring(strstr.indexOf("!we!") + 5, strstr.length());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            db_cpos = m_coutCursor.getPosition();
                            m_coutCursor.moveToNext();
                        } while (db_cpos < db_ccount - 1);
                    }
                }
                catch (Exception e) {
                    Log.e("MyDays", e.toString());
                }
                finally {
                    if (m_coutCursor != null) m_coutCursor.close();
                }

                // Snapshot of this cell's flags and values for a later replay.
                if ((startcountfilldummyperiods == 1) && (perioddays>1)) fillperiods.add(i+"-"+tdstd+"-"+tdssp+"-"+tdshs+"-"+tdstp+"-"+tdsno+"-"+tdsba+"-"+bastr+"-"+tdswe+"-"+westr);

                setCalendarDayViewProperties(day_happen);

                // The multicolor setting is read from the database for every active cell: "0"
                // paints a single background color, anything else lets the view draw its flags
                // itself.
                String multicmulticolor = dbHelper.GetMultiColor();
                checked = "0";
                if (multicmulticolor.compareTo("0") == 0) {

                    day_happen.setMultiColor(false, daybgcolor);
                } else {
                    day_happen.setMultiColor(true, 0);

                    // After an end marker, every cell collected since the start is repainted as a
                    // period day with its stored flags and with prediction flags cleared. Example:
                    // a start on the 10th and an end on the 16th repaint the 10th to the 15th,
                    // even when perioddays is 3.
                    if (epfound == 1) {
                        if (fillperiods.size() > 0) {

                            for (int pcounter = 0; pcounter < fillperiods.size(); pcounter++) {
                                Sstring = fillperiods.get(pcounter).split("-");

                                if (Sstring[1].compareTo("1") == 0) { // today
                                    tdstd = 1;
                                } else {
                                    tdstd = 0;
                                }

                                if (Sstring[2].compareTo("1") == 0) {
                                    tdssp = 1;
                                } else {
                                    tdssp = 0;
                                }

                                tdsnp  = 0;
                                tdsep  = 0;

                                if (Sstring[3].compareTo("1") == 0) {
                                    tdshs = 1;
                                } else {
                                    tdshs = 0;
                                }

                                tdshf  = 0;
                                tdsov  = 0;

                                if (Sstring[4].compareTo("1") == 0) {
                                    tdstp = 1;
                                } else {
                                    tdstp = 0;
                                }

                                if (Sstring[5].compareTo("1") == 0) {
                                    tdsno = 1;
                                } else {
                                    tdsno = 0;
                                }

                                if (Sstring[6].compareTo("1") == 0) {
                                    tdsba = 1;
                                    bastr = Sstring[7];
                                } else {
                                    tdsba = 0;
                                }

                                if (Sstring[8].compareTo("1") == 0) {
                                    tdswe = 1;
                                    westr = Sstring[9];
                                } else {
                                    tdswe = 0;
                                }
                                // Set to 1 so setCalendarDayViewProperties marks just this
                                // replayed cell and drops back to 0.
                                dummyperioddays = 1;
                                // Sstring[0] is the stored cell index, which maps back to its view
                                // through draws.
                                CalendarDayView day_happen_dum = calendarDaysViews.get(draws[Integer.parseInt(Sstring[0])]);
                                setCalendarDayViewProperties(day_happen_dum);

                            }
                        }
                        // The collection is closed only here, in multicolor mode; with a single
                        // color the collected cells are never replayed.
                        fillperiods.clear();
                        startcountfilldummyperiods = 0;
                        epfound = 0;
                    }
                }
            }

            day_happen.setText("" + daynum);
            // Hint "0" marks in-month cells for the click handlers, hint "1" neighbor-month cells.
            day_happen.setHint(checked);

        } // /for


    }

    /**
     * year % 1000 keeps the last three digits with no padding, so a year ending in 024 shows "'24"
     * and one ending in 124 shows "'124".
     */
    private String formatYearForMonthHeader(int mYear) {
        return "'" + (mYear % 1000);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Copies the tds* flags into the cell and consumes one step of each running counter. An end
     * marker stops every run before the counters are read, so the end day and later cells are not
     * flagged by them.
     */
    public void setCalendarDayViewProperties(CalendarDayView day_happen) {
        day_happen.setToday(tdstd != 0);
        day_happen.setStartPeriod(tdssp == 1);
        day_happen.setHighFertility(tdshf == 1);
        day_happen.setOvulation(tdsov == 1);
        day_happen.setNextPeriod(tdsnp == 1);
        day_happen.setEndPeriod(tdsep == 1);
        if (tdsep == 1) {
            dummyperioddays = -1;
            dummypreperioddays = -1;
            restoflastmonthpdays = 0;
        }
        // A positive spill-over counts down toward 0 and a negative one counts up; each call
        // consumes one day.
        if (restoflastmonthpdays > 0) {
            day_happen.setPostLastMonthPeriod(true);
            restoflastmonthpdays--;
        } else {
            day_happen.setPostLastMonthPeriod(false);
        }
        if (restoflastmonthpdays < 0) {
            day_happen.setPreNextPeriod(true);
            restoflastmonthpdays++;
        } else {
            day_happen.setPreNextPeriod(false);
        }
        if (dummyperioddays >= 1) {
            dummyperioddays = dummyperioddays - 1;
            day_happen.setDummyPeriodDay(true);
        } else {
            day_happen.setDummyPeriodDay(false);
        }
        if (dummypreperioddays >= 1) {
            dummypreperioddays = dummypreperioddays - 1;
            day_happen.setDummyPrePeriodDay(true);
        } else {
            day_happen.setDummyPrePeriodDay(false);
        }
        day_happen.setHadSex(tdshs == 1);
        day_happen.setTookPill(tdstp == 1);
        day_happen.setHasNote(tdsno == 1);
        if (tdsba == 1) {
            // Basal values are stored in Celsius. Fahrenheit display converts value × 9 / 5 + 32,
            // so 36.5 becomes 97.7 before formatting; Celsius display drops the last character of
            // the stored text and appends "c". bastr itself is replaced by the display string.
            if (Integer.parseInt(dbHelper.GetFahrenheit()) == 1) {
                bastr = ChrisClasses.floattostring(Float.valueOf(Float.valueOf(bastr).floatValue() * 9.0f / 5.0f + 32.0f), 2) + "F";
            } else {
                bastr = bastr.substring(0, bastr.length() - 1) + "c";
            }
            day_happen.setBMT(tdsba == 1, bastr);
        } else {
            day_happen.setBMT(false, null);
        }
        if (tdswe == 1) {
            // Weight is stored in kilograms; WeightUtils formats it using the settings read
            // through dbHelper.
            day_happen.setWeight(true, WeightUtils.getFormattedRoundWeight(dbHelper, Float.valueOf(westr)));
        } else {
            day_happen.setWeight(false, null);
        }
    }

    /**
     * Loads colors, sets the content view, fills or hides the legend and labels the weekday
     * headers; every view reference taken before this call is stale afterwards.
     */
    public void setview() {

        col_actday = ThemeServices.getColorByUserOrThemeValue(dbHelper, this, "td", R.attr.todayBackgroundColor);
        // Stored codes are hex strings. For a six-digit code, subtracting 16777216 (2 to the 24th)
        // keeps the same low 24 bits and sets the top byte to 0xFF, giving an opaque ARGB color.
        col_sp = Integer.parseInt(dbHelper.GetColorCode("sp", ChrisClasses.def_col_sp), 16) - 16777216;
        col_ep = Integer.parseInt(dbHelper.GetColorCode("ep", ChrisClasses.def_col_ep), 16) - 16777216;
        col_sp_post = Integer.parseInt(dbHelper.GetColorCode("np", ChrisClasses.def_col_np), 16) - 16777216;
        col_hs = Integer.parseInt(dbHelper.GetColorCode("hs", ChrisClasses.def_col_hs), 16) - 16777216;
        col_es_pre = Integer.parseInt(dbHelper.GetColorCode("hf", ChrisClasses.def_col_hf), 16) - 16777216;
        col_es = Integer.parseInt(dbHelper.GetColorCode("ov", ChrisClasses.def_col_ov), 16) - 16777216;
        col_tp = Integer.parseInt(dbHelper.GetColorCode("tp", ChrisClasses.def_col_tp), 16) - 16777216;
        col_no = Integer.parseInt(dbHelper.GetColorCode("no", ChrisClasses.def_col_no), 16) - 16777216;
        col_ba = Integer.parseInt(dbHelper.GetColorCode("ba", ChrisClasses.def_col_ba), 16) - 16777216;
        col_we = Integer.parseInt(dbHelper.GetColorCode("we", ChrisClasses.def_col_we), 16) - 16777216;
        col_tc = ThemeServices.getThemeColor(this, R.attr.todayTextColor);
        // Only the first character of the legend setting counts: 1 shows the legend, anything else
        // hides it.
        colorlegende = Integer.parseInt(dbHelper.GetColorLegende().substring(0, 1));

        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Replacing the content view drops the old cells, legend and ad container, which later
        // calls look up again.
        datepicker.this.setContentView(R.layout.main_legende);

        if (colorlegende == 1) {
            updateLegendItem(R.id.cctd, ChrisClasses.GetXmlNr("today", langstring, 0),col_tc, col_actday);
            updateLegendItem(R.id.ccsp, ChrisClasses.GetXmlNr("startp", langstring, 0),col_tc, col_sp);
            updateLegendItem(R.id.ccep, ChrisClasses.GetXmlNr("endp", langstring, 0),col_tc, col_ep);
            updateLegendItem(R.id.ccnp, ChrisClasses.GetXmlNr("nextp", langstring, 0), col_tc, col_sp_post);
            updateLegendItem(R.id.cchs, ChrisClasses.GetXmlNr("hadsex", langstring, 0), col_tc, col_hs);
            updateLegendItem(R.id.cchf, ChrisClasses.GetXmlNr("hfertil", langstring, 0), col_tc, col_es_pre);
            updateLegendItem(R.id.ccov, ChrisClasses.GetXmlNr("ovulat", langstring, 0), col_tc, col_es);
            updateLegendItem(R.id.cctp, ChrisClasses.GetXmlNr("tookp", langstring, 0), col_tc, col_tp);
            updateLegendItem(R.id.ccno, ChrisClasses.GetXmlNr("note", langstring, 0), col_tc, col_no);
            updateLegendItem(R.id.ccba, ChrisClasses.GetXmlNr("basal", langstring, 0), col_tc, col_ba);
            updateLegendItem(R.id.ccwe, getString(R.string.weight), col_tc, col_we);
        } else {
            findViewById(R.id.layoutLegend).setVisibility(View.GONE);
        }

        startwkday = Integer.parseInt(dbHelper.GetStartWeek());
        // A local list shadows the wkdays field; index 0 is a placeholder so that indices 1 to 7
        // line up with DAY_OF_WEEK.
        ArrayList<String> wkdays = new ArrayList<String>();
        wkdays.add("---");
        wkdays.add(ChrisClasses.GetXmlNr("dsun", langstring, 0));
        wkdays.add(ChrisClasses.GetXmlNr("dmon", langstring, 0));
        wkdays.add(ChrisClasses.GetXmlNr("dtue", langstring, 0));
        wkdays.add(ChrisClasses.GetXmlNr("dwed", langstring, 0));
        wkdays.add(ChrisClasses.GetXmlNr("dthu", langstring, 0));
        wkdays.add(ChrisClasses.GetXmlNr("dfri", langstring, 0));
        wkdays.add(ChrisClasses.GetXmlNr("dsat", langstring, 0));

        for (int i = 0; i < 7; i++) {

            CalendarDayOfWeekHeaderView headerForDay = (CalendarDayOfWeekHeaderView) findViewById(calendarDayHeaders[i]);

            // Example with startwkday 2: the columns get 2 to 7 (Monday to Saturday) and then (2 +
            // 6) % 7 = 1, Sunday. A result of 0 stands for Saturday, hence the mapping to 7.
            int weekdayNum = ((startwkday + i)%7);
            if (weekdayNum == 0) {
                weekdayNum = 7;
            }
            headerForDay.setText(wkdays.get(weekdayNum));
            headerForDay.setTextColor(ThemeServices.getThemeColor(this, R.attr.calendarDayHeaderTextColor));
        }
    }

    private void updateLegendItem(int layoutId, String label, int color, int backgroundColor) {
        TextView labelView = (TextView) findViewById(layoutId);
        labelView.setText(label);
        labelView.setTextColor(color);
        labelView.setBackgroundColor(backgroundColor);
    }

    /**
     * Removing the managed dialog here makes the next showDialog build it again in onCreateDialog,
     * so its title, labels and values match the day tapped last.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        removeDialog(id);
    }


    /**
     * Ids for showDialog; onCreateDialog builds one dialog per id.
     */
    private static final int DIALOG_LIST = 3;
    private static final int DIALOG_BASAL = 5;
    private static final int DIALOG_WEIGHT = 6;

    /**
     * Positions in the day dialog list; they must match the order in which initscreen fills names.
     */
    private static final int LIST_ITEM_START_PERIOD = 0;
    private static final int LIST_ITEM_END_PERIOD = LIST_ITEM_START_PERIOD + 1;
    private static final int LIST_ITEM_HAD_SEX = LIST_ITEM_END_PERIOD + 1;
    private static final int LIST_ITEM_TOOK_PILL = LIST_ITEM_HAD_SEX + 1;
    private static final int LIST_ITEM_WEIGHT = LIST_ITEM_TOOK_PILL + 1;
    private static final int LIST_ITEM_BMT = LIST_ITEM_WEIGHT + 1;
    private static final int LIST_ITEM_NOTE = LIST_ITEM_BMT + 1;
    private static final int LIST_ITEM_CLEAR_DAY = LIST_ITEM_NOTE + 1;

    /**
     * Long-press path, used when the long-press setting is on. Instead of filling the context
     * menu, it opens the same day dialog as myOcl; a hint of "41" opens the options menu instead.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        TextView actday = (TextView)v;
        String actbtext = actday.getText().toString();
        String ischecked = actday.getHint().toString();
        lastactbtext = actbtext;
        lastclickedbutton = actday;
        Log.d("MyDays", "onCreateContextMenu");
        if (ischecked.equals("41")) {

            openOptionsMenu();
        } else {
            if (ischecked == "0") {
                String addstr = ChrisClasses.GetXmlNr("add", langstring, 0);
                String removestr = ChrisClasses.GetXmlNr("remove", langstring, 0);
                String startpstr = ChrisClasses.GetXmlNr("startp", langstring, 0);
                // Each setdialog call queries the day for one marker, so opening the dialog costs
                // seven database lookups.
                setdialog("!sp!", LIST_ITEM_START_PERIOD, addstr + " '" + startpstr + "'", removestr + " '" + startpstr + "'");

                String endpstr = ChrisClasses.GetXmlNr("endp", langstring, 0);
                setdialog("!ep!", LIST_ITEM_END_PERIOD, addstr + " '" + endpstr + "'", removestr + " '" + endpstr + "'");
                
                String hadsexstr = ChrisClasses.GetXmlNr("hadsex", langstring, 0);
                setdialog("!hs!", LIST_ITEM_HAD_SEX, addstr + " '" + hadsexstr + "'", removestr + " '" + hadsexstr + "'");

                String tookpstr = ChrisClasses.GetXmlNr("tookp", langstring, 0);
                setdialog("!tp!", LIST_ITEM_TOOK_PILL, addstr + " '" + tookpstr + "'", removestr + " '" + tookpstr + "'");

                String weightstr = getString(R.string.weight);
                String editstr = ChrisClasses.GetXmlNr("viewedit", langstring, 0);
                setdialog("!we!", LIST_ITEM_WEIGHT, addstr + " '" + weightstr + "'", editstr + " '" + weightstr + "'");

                String basalstr = ChrisClasses.GetXmlNr("basal", langstring, 0);
                editstr = ChrisClasses.GetXmlNr("viewedit", langstring, 0);
                setdialog("!ba!", LIST_ITEM_BMT, addstr + " '" + basalstr + "'", editstr + " '" + basalstr + "'");

                String notestr = ChrisClasses.GetXmlNr("note", langstring, 0);
                editstr = ChrisClasses.GetXmlNr("viewedit", langstring, 0);
                setdialog("!no!", LIST_ITEM_NOTE, addstr + " '" + notestr + "'", editstr + " '" + notestr + "'");

                // The dialog takes an array copy of names, so it is taken again after setdialog
                // changed labels.
                namesList = names.toArray(new String[0]);
                int acday = Integer.parseInt(lastactbtext);
                // Title such as "05-<month name>-<year>", with the month name taken from the
                // language pack.
                dtitle = preZeros(acday,2)+"-"+ChrisClasses.StrMonth(mMonth + 1, langstring) + "-" + mYear;
                if(!isFinishing()) {
                    showDialog(DIALOG_LIST);
                }

            }
        }
    }

    /**
     * Tap path when the long-press setting is off: the same dialog as onCreateContextMenu, plus an
     * analytics event that classifies the day as before, after or equal to today.
     */
    public View.OnClickListener myOcl = new View.OnClickListener() {
        public void onClick(View view) {
            TextView btn = (TextView) view;
            String actbtext = btn.getText().toString();
            String ischecked = btn.getHint().toString();
            lastactbtext = actbtext;
            lastclickedbutton = btn;
            Log.d("MyDays", "OnClickListener: " + actbtext + " : " + ischecked);
            if (ischecked.equals("41")) {
                Log.d("in onclicklistener", "open the prefs");
                openOptionsMenu();
            } else {
                if (ischecked == "0") {
                    String addstr = ChrisClasses.GetXmlNr("add", langstring, 0);
                    String removestr = ChrisClasses.GetXmlNr("remove", langstring, 0);
                    String startpstr = ChrisClasses.GetXmlNr("startp", langstring, 0);
                    setdialog("!sp!", LIST_ITEM_START_PERIOD, addstr + " '" + startpstr + "'", removestr + " '" + startpstr + "'");

                    String endpstr = ChrisClasses.GetXmlNr("endp", langstring, 0);
                    setdialog("!ep!", LIST_ITEM_END_PERIOD, addstr + " '" + endpstr + "'", removestr + " '" + endpstr + "'");

                    String hadsexstr = ChrisClasses.GetXmlNr("hadsex", langstring, 0);
                    setdialog("!hs!", LIST_ITEM_HAD_SEX, addstr + " '" + hadsexstr + "'", removestr + " '" + hadsexstr + "'");

                    String tookpstr = ChrisClasses.GetXmlNr("tookp", langstring, 0);
                    setdialog("!tp!", LIST_ITEM_TOOK_PILL, addstr + " '" + tookpstr + "'", removestr + " '" + tookpstr + "'");

                    String weightstr = getString(R.string.weight);
                    String weighteditstr = ChrisClasses.GetXmlNr("viewedit", langstring, 0);
                    setdialog("!we!", LIST_ITEM_WEIGHT, addstr + " '" + weightstr + "'", weighteditstr + " '" + weightstr + "'");

                    String basalstr = ChrisClasses.GetXmlNr("basal", langstring, 0);
                    String basaleditstr = ChrisClasses.GetXmlNr("viewedit", langstring, 0);
                    setdialog("!ba!", LIST_ITEM_BMT, addstr + " '" + basalstr + "'", basaleditstr + " '" + basalstr + "'");

                    String notestr = ChrisClasses.GetXmlNr("note", langstring, 0);
                    String noteeditstr = ChrisClasses.GetXmlNr("viewedit", langstring, 0);
                    setdialog("!no!", LIST_ITEM_NOTE, addstr + " '" + notestr + "'", noteeditstr + " '" + notestr + "'");

                    namesList = names.toArray(new String[0]);
                    int acday = Integer.parseInt(lastactbtext);
                    dtitle = preZeros(acday, 2) + "-" + ChrisClasses.StrMonth(mMonth + 1, langstring) + "-" + mYear;
                    Calendar realcal = Calendar.getInstance();
                    // Dates are packed as year * 10000 + month * 100 + day with 0-based months on
                    // both sides, so ordering holds: the 5th of February of year Y packs as Y *
                    // 10000 + 105.
                    int realtoday = realcal.get(Calendar.YEAR) * 10000 + realcal.get(Calendar.MONTH) * 100 + realcal.get(Calendar.DATE);
                    int clickedday = mYear * 10000 + mMonth * 100 + acday;
                    if (clickedday < realtoday) Analytics.logEvent(datepicker.this, "date_clicked_before_today");
                    if (clickedday > realtoday) Analytics.logEvent(datepicker.this, "date_clicked_after_today");
                    if (clickedday == realtoday) Analytics.logEvent(datepicker.this, "date_clicked_today");
                    if(!isFinishing()) {
                        showDialog(DIALOG_LIST);
                    }
                }
            }
        }
    }; // onClicklistener

    /**
     * Sets the label at index what to removeact when the tapped day already has a row for marker
     * datum, and to action otherwise. The prefix pattern 'yyyy-MM-dd !xx!%' also matches rows that
     * carry a value after the marker.
     */
    private void setdialog(String datum, int what, String action, String removeact) {
        int acday = Integer.parseInt(lastactbtext);
        String datestring = mYear+"-"+ preZeros(mMonth+1,2) +"-"+ preZeros(acday,2) + " " + datum;
        Cursor m_coutCursor = null;
        try {
            m_coutCursor = dbHelper.SearchRows("startp LIKE '" + datestring + "%'");
            db_ccount = m_coutCursor.getCount();
            if (db_ccount != 0) {
                names.set(what, removeact);
            } else {
                names.set(what, action);
            }
        }
        catch (Exception e) {
            Log.e("MyDays", e.toString());
        }
        finally {
            if (m_coutCursor != null)
                m_coutCursor.close();
        }
    }

    /**
     * Cell last tapped or long-pressed; the dialog handlers pass it to changedate and editnote.
     */
    TextView lastclickedbutton;

    /**
     * Toggles the entry whose startp equals datestring: an existing row is deleted and -1
     * returned, otherwise a row is created and 1 returned; 0 means the query failed before either
     * happened. The calendar is redrawn afterwards, which repaints the cell again.
     */
    private int changedate(TextView btn, String datestring, int dcol) {
        Cursor m_coutCursor = null;
        int returns = 0;
        try {
            m_coutCursor = dbHelper.SearchRows("startp LIKE '" + datestring + "'");
            db_ccount = m_coutCursor.getCount();
            if (db_ccount != 0) {
                btn.setBackgroundColor(0x66666666);
                dbHelper.DeleteRows("startp LIKE '" + datestring + "'");
                returns = -1;
            } else {
                btn.setBackgroundColor(dcol);
                dbHelper.createRow(datestring, "", "", "");
                returns = 1;
            }
            drawcal(mMonth, mYear);

        }
        catch (Exception e) {
            Log.e("MyDays", e.toString());
        }
        finally {
            if (m_coutCursor != null)
                m_coutCursor.close();
        }
        return returns;
    }

    /**
     * Stores 'datum mynote' in the first row starting with datum, or creates that row; readers
     * find the value after the marker at offset 5. Example: datum '2024-02-05 !we!' with 61.5
     * stores '2024-02-05 !we! 61.5'.
     */
    private void editnote(TextView btn, String datum, String mynote, int dcol) {
        Cursor m_coutCursor = null;
        try {
            m_coutCursor = dbHelper.SearchRows("startp LIKE '" + datum + "%'");
            db_ccount = m_coutCursor.getCount();
            if (db_ccount != 0) {
                m_coutCursor.moveToFirst();
                String strstr = m_coutCursor.getString(m_coutCursor.getColumnIndexOrThrow("_id"));
                dbHelper.UpdateRows(strstr, datum+" "+mynote);
            } else {
                String bastrdat = "";
                bastrdat = datum+" "+mynote;
                dbHelper.createRow(bastrdat, "", "", "");
            }
            drawcal(mMonth, mYear);

        }
        catch (Exception e) {
            Log.e("MyDays", e.toString());
        }
        finally {
            if (m_coutCursor != null && !m_coutCursor.isClosed())
                m_coutCursor.close();
        }
    }


    /**
     * Asks for confirmation, then deletes every row of the shown month whose text contains that
     * day's 'yyyy-MM-dd', recomputes the predictions with fresh initial_* values, updates the
     * widgets and redraws.
     */
    public void deletealldata(final String whatday) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(ChrisClasses.GetXmlNr("clear_day", langstring, 0))
                .setCancelable(false)
                .setPositiveButton(ChrisClasses.GetXmlNr("yes", langstring, 0), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String datestring = mYear+"-"+ preZeros(mMonth+1,2) +"-"+ whatday;
                        dbHelper.DeleteRows("startp LIKE '%" + datestring + "%'");
                        calcnexteisprung = true;
                        calcnextperiode = true;
                        calcnextstrongtime = true;
                        initial_nextperiodestr = "";
                        initial_nexteisprungstr = "";
                        initial_nextstrongtimestr = "";
                        String lastpstr = getlastperiod();
                        int periodslengths = calcperiodslength();
                        nextperiods(lastpstr, aYear, aMonth, periodslengths);
                        nexteisprungs(lastpstr, aYear, aMonth, periodslengths);
                        startupdatewidget();
                        drawcal(mMonth, mYear);

                    }
                })
                .setNegativeButton(ChrisClasses.GetXmlNr("no", langstring, 0), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds the three managed dialogs; because onPrepareDialog removes each one, this runs on
     * every showDialog. Exceptions are logged and null is returned.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        try {
            Dialog dialog = null;
            switch(id) {
                case DIALOG_LIST:
                    dialog = new AlertDialog.Builder(this)
                            .setTitle(dtitle)
                            .setItems(namesList, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The list dialog is removed on every choice so it is rebuilt
                                    // with current labels next time.
                                    removeDialog(id);
                                    int acday = Integer.parseInt(lastactbtext);
                                    if (which == LIST_ITEM_START_PERIOD) {
                                        LorvivelEngagementWrapper.triggerEngagementAttempt(getApplicationContext(), 3);
                                        // A day cannot hold both a start and an end; the check
                                        // shows its own toast when it refuses.
                                        if (alreadyHasOppositePeriosSwert(acday,"ep")) {
                                            LorvivelEngagementWrapper.triggerEngagement(getApplicationContext(), 3, EngagementFeatureAction.CLOSE);
                                        } else {
                                            String datestring = mYear+"-"+ preZeros(mMonth+1,2) +"-"+ preZeros(acday,2);
                                            String datestringsp = datestring+" !sp!";
                                            LorvivelCTAManager.init(datepicker.this).userEnteredPeriodData(datestring);
                                            // changedate toggles, so choosing this on a day that
                                            // already has a start removes that start.
                                            changedate(lastclickedbutton, datestringsp, col_sp);
                                            // Entries changed, so the cached initial_* predictions
                                            // are reset and recomputed around today's month, not
                                            // the shown one, before the widgets update.
                                            calcnexteisprung = true;
                                            calcnextperiode = true;
                                            calcnextstrongtime = true;
                                            initial_nextperiodestr = "";
                                            initial_nexteisprungstr = "";
                                            initial_nextstrongtimestr = "";
                                            int periodslengths = calcperiodslength();
                                            String lastpstr = getlastperiod();
                                            nextperiods(lastpstr, aYear, aMonth, periodslengths);
                                            nexteisprungs(lastpstr, aYear, aMonth, periodslengths);
                                            // perioddays is reloaded from the setting, since the
                                            // drawcal run inside changedate may have replaced it
                                            // with the recorded average.
                                            perioddays = Integer.parseInt(dbHelper.GetPeriodLength());
                                            startupdatewidget();
                                            showLorvivelCycleDialogIfNeeded();
                                            LorvivelEngagementWrapper.triggerEngagement(getApplicationContext(), 3, EngagementFeatureAction.SUCCESS);
                                        }

                                    } else {
                                        if (which == LIST_ITEM_END_PERIOD) {
                                            if (!alreadyHasOppositePeriosSwert(acday,"sp")) {
                                                int actionint = 0;
                                                String datestring = mYear + "-" + preZeros(mMonth + 1, 2) + "-" + preZeros(acday, 2) + " !ep!";
                                                perioddays = Integer.parseInt(dbHelper.GetPeriodLength());
                                                // Exact match for a start on the same day; the end
                                                // is toggled only when there is none.
                                                String datestring2 = "startp LIKE '" + mYear + "-" + preZeros(mMonth + 1, 2) + "-" + preZeros(acday, 2) + " !sp!'";

                                                Cursor m_coutCursor = null;
                                                try {
                                                    m_coutCursor = dbHelper.SearchRows(datestring2);
                                                    if (m_coutCursor != null) {
                                                        db_ccount = m_coutCursor.getCount();
                                                        if (db_ccount == 0) {
                                                            actionint = changedate(lastclickedbutton, datestring, col_ep);
                                                        }
                                                        // actionint stays 0 when a start exists or the query
                                                        // fails, and that is logged as a removal.
                                                        if (actionint > 0) {
                                                            LorvivelEngagementWrapper.triggerEngagementAttempt(getApplicationContext(), 4);
                                                            // Show reminder hook
                                                            showReminderHook(RemindersManager.ReminderType.Period);

                                                            Analytics.logEvent(datepicker.this, "date_menu_item_end_period_add");
                                                            LorvivelEngagementWrapper.triggerEngagement(getApplicationContext(), 4, EngagementFeatureAction.SUCCESS);
                                                        } else {
                                                            Analytics.logEvent(datepicker.this, "date_menu_item_end_period_rem");
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                } finally {
                                                    if (m_coutCursor != null)
                                                        m_coutCursor.close();
                                                }
                                            }
                                        } else {
                                            if (which == LIST_ITEM_HAD_SEX) {
                                                String datestring = mYear+"-"+ preZeros(mMonth+1,2) +"-"+ preZeros(acday,2) + " !hs!";
                                                int actionint = changedate(lastclickedbutton, datestring, col_hs);
                                                if (actionint > 0) {
                                                    LorvivelEngagementWrapper.triggerEngagementAttempt(getApplicationContext(), 5);
                                                    Analytics.logEvent(datepicker.this, "date_menu_item_had_sex_add");
                                                    LorvivelEngagementWrapper.triggerEngagement(getApplicationContext(), 5, EngagementFeatureAction.SUCCESS);
                                                } else {
                                                    Analytics.logEvent(datepicker.this, "date_menu_item_had_sex_rem");
                                                }
                                            } else {
                                                if (which == LIST_ITEM_TOOK_PILL) {
                                                    String datestring = mYear+"-"+ preZeros(mMonth+1,2) +"-"+ preZeros(acday,2) + " !tp!";
                                                    int actionint = changedate(lastclickedbutton, datestring, col_tp);
                                                    if (actionint > 0) {
                                                        LorvivelEngagementWrapper.triggerEngagementAttempt(getApplicationContext(), 7);
                                                        // Show reminder hook
                                                        showReminderHook(RemindersManager.ReminderType.DailyPill);

                                                        Analytics.logEvent(datepicker.this, "date_menu_item_took_pill_add");
                                                        LorvivelEngagementWrapper.triggerEngagement(getApplicationContext(), 7, EngagementFeatureAction.SUCCESS);
                                                    } else {
                                                        Analytics.logEvent(datepicker.this, "date_menu_item_took_pill_rem");
                                                    }
                                                } else {
                                                    if (which == LIST_ITEM_BMT) {
                                                        Analytics.logEvent(datepicker.this, "date_menu_item_bmt");
                                                        String datestring = mYear+"-"+ preZeros(mMonth+1,2) +"-"+ preZeros(acday,2) + " !ba!";
                                                        lastnote = "";
                                                        Cursor m_coutCursor = null;
                                                        try {
                                                            m_coutCursor = dbHelper.SearchRows("startp LIKE '" + datestring + "%'");
                                                            if (m_coutCursor != null) {
                                                                db_ccount = m_coutCursor.getCount();
                                                                if (db_ccount > 0) {
                                                                    m_coutCursor.moveToFirst();
                                                                    lastnote = m_coutCursor.getString(m_coutCursor.getColumnIndexOrThrow("startp"));
                                                                    lastnote = lastnote.substring(lastnote.indexOf("!ba!") + 5);
                                                                }
                                                                if(!isFinishing()) {
                                                                    showDialog(DIALOG_BASAL);
                                                                }

                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        } finally {
                                                            if (m_coutCursor != null)
                                                                m_coutCursor.close();
                                                        }
                                                    } else {
                                                        if (which == LIST_ITEM_NOTE) {
                                                            Analytics.logEvent(datepicker.this, "date_menu_item_note");
                                                            String datestring = mYear+"-"+ preZeros(mMonth+1,2) +"-"+ preZeros(acday,2) + " !no!";
                                                            lastnote = "";
                                                            Cursor m_coutCursor = null;
                                                            try {
                                                                m_coutCursor = dbHelper.SearchRows("startp LIKE '" + datestring + "%'");
                                                                if (m_coutCursor != null) {
                                                                    db_ccount = m_coutCursor.getCount();
                                                                    if (db_ccount > 0) {
                                                                        m_coutCursor.moveToFirst();
                                                                        lastnote = m_coutCursor.getString(m_coutCursor.getColumnIndexOrThrow("startp"));
                                                                        lastnote = lastnote.substring(lastnote.indexOf("!no!") + 5);
                                                                    }
                                                                    // Marks the note screen as an internal link:
                                                                    // onRestart then redraws instead of asking for the
                                                                    // password, and onStop skips the deferred
                                                                    // interstitial.
                                                                    rememberonrestartdonothing = 0;
                                                                    pressedintlink = 1;
                                                                    Intent i = new Intent(datepicker.this, notepad.class);
                                                                    i.putExtra("db_table", db_table);
                                                                    i.putExtra("lastnote", lastnote);
                                                                    i.putExtra("datum", mYear+"-"+preZeros(mMonth + 1, 2)+"-"+preZeros(acday, 2)+ " !no!");
                                                                    i.putExtra("languagestr",langstring);
                                                                    startActivity(i);

                                                                }
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            } finally {
                                                                if (m_coutCursor != null)
                                                                    m_coutCursor.close();
                                                            }
                                                        } else {
                                                            if (which == LIST_ITEM_WEIGHT) {
                                                                Analytics.logEvent(datepicker.this, "date_menu_item_weight");
                                                                String datestring = mYear+"-"+ preZeros(mMonth+1,2) +"-"+ preZeros(acday,2) + " !we!";
                                                                lastnote = "";
                                                                Cursor m_coutCursor = null;
                                                                try {
                                                                    m_coutCursor = dbHelper.SearchRows("startp LIKE '" + datestring + "%'");
                                                                    if (m_coutCursor != null) {
                                                                        db_ccount = m_coutCursor.getCount();
                                                                        if (db_ccount > 0) {
                                                                            m_coutCursor.moveToFirst();
                                                                            lastnote = m_coutCursor.getString(m_coutCursor.getColumnIndexOrThrow("startp"));
                                                                            lastnote = lastnote.substring(lastnote.indexOf("!we!") + 5);
                                                                        }
                                                                        if(!isFinishing()) {
                                                                            showDialog(DIALOG_WEIGHT);
                                                                        }

                                                                    }
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                } finally {
                                                                    if (m_coutCursor != null)
                                                                        m_coutCursor.close();
                                                                }
                                                            } else {
                                                                if (which == LIST_ITEM_CLEAR_DAY) {
                                                                    Analytics.logEvent(datepicker.this, "date_menu_item_clear_day");
                                                                    deletealldata(preZeros(acday, 2));
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            })
                            .create();
                    break;

                case DIALOG_BASAL: {
                    LayoutInflater factory = LayoutInflater.from(this);
                    final View bmtDialogView = factory.inflate(R.layout.setbasal, null);
                    final TextView basaltemp = (TextView)bmtDialogView.findViewById(R.id.basaltemp);
                    // No value for this day yet, so the dialog starts from the last saved BMT. The
                    // bounds are 35 to 42 in Celsius or 94 to 104 in Fahrenheit, applied by each
                    // step button.
                    if (lastnote == "") {
                        if (Integer.parseInt(dbHelper.GetFahrenheit()) == 1) {
                            ftemp = Float.valueOf(dbHelper.GetLastBMT())*9.0f/5.0f+32.0f;
                            celfarstr = "F";
                            maxvorpoint = 104;
                            minvorpoint = 94;
                        } else {
                            ftemp = Float.valueOf(dbHelper.GetLastBMT());
                            celfarstr = "c";
                            maxvorpoint = 42;
                            minvorpoint = 35;
                        }
                    } else {
                        // Stored values are Celsius; only the shown temperature is converted.
                        ftemp = Float.valueOf(lastnote);
                        if (Integer.parseInt(dbHelper.GetFahrenheit()) == 1) {
                            celfarstr = "F";
                            maxvorpoint = 104;
                            minvorpoint = 94;
                            ftemp = ftemp*9.0f/5.0f+32.0f;
                        } else {
                            celfarstr = "c";
                            maxvorpoint = 42;
                            minvorpoint = 35;
                        }
                    }
                    dummystrba = ChrisClasses.floattostring(ftemp, 2);
                    basaltemp.setText(dummystrba+celfarstr);
                    final Button btn1 = (Button) bmtDialogView.findViewById(R.id.sb2p);
                    btn1.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // Steps of 0.1 and 0.01 are clamped into the unit's bounds, so 41.95 +
                            // 0.1 = 42.05 becomes 42.
                            ftemp = (float)(ftemp+0.1);
                            ftemp = checkminmaxfloat(ftemp, minvorpoint, maxvorpoint);
                            basaltemp.setText(ChrisClasses.floattostring(ftemp, 2)+celfarstr);
                        }
                    });
                    final Button btn2 = (Button) bmtDialogView.findViewById(R.id.sb3p);
                    btn2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            ftemp = (float)(ftemp+0.01);
                            ftemp = checkminmaxfloat(ftemp, minvorpoint, maxvorpoint);
                            basaltemp.setText(ChrisClasses.floattostring(ftemp, 2)+celfarstr);
                        }
                    });
                    final Button btn3 = (Button) bmtDialogView.findViewById(R.id.sb2m);
                    btn3.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            ftemp = (float)(ftemp-0.1);
                            ftemp = checkminmaxfloat(ftemp, minvorpoint, maxvorpoint);
                            basaltemp.setText(ChrisClasses.floattostring(ftemp, 2)+celfarstr);
                        }
                    });
                    final Button btn4 = (Button) bmtDialogView.findViewById(R.id.sb3m);
                    btn4.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {

                            ftemp = (float)(ftemp-0.01);
                            ftemp = checkminmaxfloat(ftemp, minvorpoint, maxvorpoint);
                            basaltemp.setText(ChrisClasses.floattostring(ftemp, 2)+celfarstr);
                        }
                    });
                    return new AlertDialog.Builder(this)
                            .setIcon(R.drawable.alert_dialog_icon)
                            .setTitle(ChrisClasses.GetXmlNr("basal",langstring, 0))
                            .setView(bmtDialogView)

                            .setPositiveButton(ChrisClasses.GetXmlNr("ok", langstring, 0), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    int acday = Integer.parseInt(lastactbtext);
                                    String datestring = mYear+"-"+ preZeros(mMonth+1,2) +"-"+ preZeros(acday,2) + " !ba!";
                                    // Converted back to Celsius before saving with (F - 32) × 5 /
                                    // 9, so 97.7 saves as 36.5 within float precision.
                                    if (Integer.parseInt(dbHelper.GetFahrenheit()) == 1) ftemp = (ftemp-32.0f)*5.0f/9.0f;
                                    dbHelper.SetLastBMT(ChrisClasses.floattostring(ftemp, 3));
                                    editnote(lastclickedbutton, datestring, ChrisClasses.floattostring(ftemp, 3), col_hs);
                                }
                            })
                            .setNegativeButton(ChrisClasses.GetXmlNr("delentry", langstring, 0), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    int acday = Integer.parseInt(lastactbtext);
                                    String datestring = mYear+"-"+ preZeros(mMonth+1,2) +"-"+ preZeros(acday,2) + " !ba!";
                                    dbHelper.DeleteRows("startp LIKE '" + datestring + "%'");
                                    drawcal(mMonth, mYear);
                                }
                            })
                            .create();
                } // case basal end

                case DIALOG_WEIGHT: {
                    LayoutInflater factory = LayoutInflater.from(this);
                    final View weightDialogView = factory.inflate(R.layout.setweight, null);
                    final TextView txtWeight = (TextView)weightDialogView.findViewById(R.id.txtWeight);

                    // A one-element array lets the button listeners change the value while the
                    // variable itself stays final.
                    final float lastWeightValueKg[] = new float[] {
                            Float.valueOf(TextUtils.isEmpty(lastnote) ? dbHelper.GetLastWeight() : lastnote)
                    };

                    // The value is always kept in kilograms. With pounds selected each step is
                    // converted, so the large step adds 0.453592 kg (1 lb) and the small step
                    // 0.226796 kg (0.5 lb).
                    final float weightUnitFactor = (dbHelper.GetWeightLbs().equals("0") ? 1.0f : 0.453592f);

                    updateWeightDialogText(txtWeight, lastWeightValueKg[0]);

                    ((Button) weightDialogView.findViewById(R.id.btnWeightPlusLarge)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            lastWeightValueKg[0] += 1.0 * weightUnitFactor;
                            updateWeightDialogText(txtWeight, lastWeightValueKg[0]);
                        }
                    });

                    ((Button) weightDialogView.findViewById(R.id.btnWeightPlusSmall)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            lastWeightValueKg[0] += 0.5 * weightUnitFactor;
                            updateWeightDialogText(txtWeight, lastWeightValueKg[0]);
                        }
                    });

                    ((Button) weightDialogView.findViewById(R.id.btnWeightMinusSmall)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // Decreases never go below MIN_WEIGHT_KG; increases have no upper
                            // bound.
                            lastWeightValueKg[0] = Math.max(lastWeightValueKg[0] - 0.5f * weightUnitFactor, MIN_WEIGHT_KG);
                            updateWeightDialogText(txtWeight, lastWeightValueKg[0]);
                        }
                    });

                    ((Button) weightDialogView.findViewById(R.id.btnWeightMinusLarge)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            lastWeightValueKg[0] = Math.max(lastWeightValueKg[0] - 1.0f * weightUnitFactor, MIN_WEIGHT_KG);
                            updateWeightDialogText(txtWeight, lastWeightValueKg[0]);
                        }
                    });

                    return new AlertDialog.Builder(this)
                            .setIcon(R.drawable.alert_dialog_icon)
                            .setTitle(R.string.weight)
                            .setView(weightDialogView)

                            .setPositiveButton(ChrisClasses.GetXmlNr("ok", langstring, 0), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    int acday = Integer.parseInt(lastactbtext);
                                    String datestring = mYear+"-"+ preZeros(mMonth+1,2) +"-"+ preZeros(acday,2) + " !we!";
                                    // The weight is saved for the day and then stored as the last
                                    // weight, which pre-fills the dialog for days without a value.
                                    editnote(null, datestring, String.valueOf(lastWeightValueKg[0]), 0);
                                    dbHelper.SetLastWeight(lastWeightValueKg[0]);
                                }
                            })
                            .setNegativeButton(ChrisClasses.GetXmlNr("delentry", langstring, 0), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    int acday = Integer.parseInt(lastactbtext);
                                    String datestring = mYear+"-"+ preZeros(mMonth+1,2) +"-"+ preZeros(acday,2) + " !we!";
                                    dbHelper.DeleteRows("startp LIKE '" + datestring + "%'");
                                    drawcal(mMonth, mYear);
                                }
                            })
                            .create();
                }
            }

            return dialog;
        } catch (Exception e) {
            Log.e("MyDays", e.toString());
        }
        return null;
    }

    /**
     * Shown at most once per table: the flag key is db_table + "HAS_SEEN_PERIOD_DIALOG", and it is
     * saved only when "ok thanks" is tapped, so closing the dialog another way brings it back
     * after the next start entry. That tap chains to the reminders dialog.
     */
    private void showLorvivelCycleDialogIfNeeded() {
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (!preferences.getBoolean(db_table + "HAS_SEEN_PERIOD_DIALOG", false)) {
            int cycleLength = Integer.parseInt(dbHelper.GetCycleLength());
            if (dbHelper.GetAutoCalc() == 1) {
                cycleLength = calcPeriodsLength(dbHelper, cycleLength);
            }

            // A full-screen dialog without a title and with a transparent window, so the layout
            // draws its own background.
            final Dialog dialogPeriodCycle = new Dialog(this);
            dialogPeriodCycle.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogPeriodCycle.setContentView(R.layout.dialog_period_cycle);
            Window window = dialogPeriodCycle.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }

            final TextView txtCycle = (TextView) dialogPeriodCycle.findViewById(R.id.cycle_tv);
            txtCycle.setText(String.valueOf(cycleLength));
            TextView txtOkThanks = (TextView) dialogPeriodCycle.findViewById(R.id.ok_thanks);
            txtOkThanks.setPaintFlags(txtOkThanks.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            txtOkThanks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    preferences.edit().putBoolean(db_table + "HAS_SEEN_PERIOD_DIALOG", true).apply();
                    dialogPeriodCycle.dismiss();
                    showLorvivelRemindersDialog();
                }
            });

            dialogPeriodCycle.show();
        }
    }

    /**
     * Shows the reminders offer and, right away rather than on a tap, migrates the table's
     * reminders, switches on a repeating period reminder 3 days ahead with its hook enabled, and
     * schedules it.
     */
    private void showLorvivelRemindersDialog() {
        final Dialog dialogReminders = new Dialog(this);
        dialogReminders.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogReminders.setContentView(R.layout.dialog_reminders);
        Window window = dialogReminders.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        TextView txtOkThanks = (TextView) dialogReminders.findViewById(R.id.ok_thanks);
        txtOkThanks.setPaintFlags(txtOkThanks.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtOkThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogReminders.dismiss();
                showMyRemindersActivity();
            }
        });

        TextView txtTermsOfService = (TextView) dialogReminders.findViewById(R.id.terms_of_service);
        txtTermsOfService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.theneura.com/lorvivel-privacy-policy/"));
                startActivity(browserIntent);
            }
        });

        dialogReminders.show();

        RemindersActivity.migrateToSmartNotifications(this, db_table);
        RemindersManager reminderManager = new RemindersManager(this, db_table);
        RemindersManager.ReminderSettings periodSettings = reminderManager.getReminderSettings(RemindersManager.ReminderType.Period);
        boolean state = true;
        periodSettings.setActive(state);

        periodSettings.setDaysBefore(3);
        periodSettings.setRepeating(state);
        periodSettings.setShouldShowReminderHook(state);

        reminderManager.setReminderSettings(periodSettings);
        reminderManager.scheduleReminder(this, reminderManager.getCurrentUserName(), RemindersManager.ReminderType.Period.name());
    }

    /**
     * True when day acday of the shown month has a row that is exactly 'yyyy-MM-dd !swert!'; in
     * that case it also shows a toast, so callers only use the result. A query exception
     * propagates after the cursor is closed.
     */
    private boolean alreadyHasOppositePeriosSwert(int acday,String swert) {
       Cursor cursor = null;
       boolean rtn = false;
        try {
            String datestringsp = mYear+"-"+ preZeros(mMonth+1,2) +"-"+ preZeros(acday,2) + " !"+swert+"!";
            String queryString = "startp LIKE '" + datestringsp + "'";
             cursor = dbHelper.SearchRows(queryString);
            if (cursor.getCount() > 0) {
                Toast.makeText(this,R.string.cant_set_start_and_end_period_in_same_day,Toast.LENGTH_LONG).show();
                rtn = true;
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return rtn;
    }

    /**
     * Offers the hook when there are no settings for this reminder type yet, or when the hook is
     * wanted and the reminder is off.
     */
    void showReminderHook(RemindersManager.ReminderType hookType) {
        RemindersManager reminderManager = new RemindersManager(this, db_table);
        RemindersManager.ReminderSettings settings = reminderManager.getReminderSettings(hookType);
        if (settings == null || (settings.shouldShowReminderHook() && !settings.isActive())) {
            ReminderHookFragment hook = ReminderHookFragment.newInstance(db_table);
            hook.setReminderType(hookType);
            hook.show(getSupportFragmentManager(), "reminder_hook_fragment");
        }
    }

    /**
     * show can throw, for example once the activity state has been saved; such failures are
     * printed and the dialog is skipped.
     */
    void showReminderDialogForCTA(int event) {
        CTADialogFragment dialog = CTADialogFragment.getInstance(event, db_table);
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        try {
            dialog.show(getSupportFragmentManager(), "cta_dialog_fragment");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the reminders screen as an internal link, showing an interstitial first when ads
     * apply. NO_HISTORY keeps that screen off the back stack once the user leaves it.
     */
    private void showMyRemindersActivity() {
        rememberonrestartdonothing = 0;
        Intent i = new Intent(this, RemindersActivity.class);
        i.putExtra("db_table", db_table);
        i.putExtra("selectedlang", selectedlang);
        i.putExtra("languagestr",langstring);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (showads == 1 && !SubscriptionManager.isAdsRemoved(this)) showall_interstitials(0);
        startActivity(i);
    }

    private void updateWeightDialogText(TextView txtWeight, float weightValueKg) {
        txtWeight.setText(WeightUtils.getFormattedRoundWeight(dbHelper, weightValueKg));
    }

    /**
     * Asks the UpdateWidgets service to refresh the widgets for the current table, passing -1 as
     * the provider.
     */
    public void startupdatewidget(){

        if (sdk_version > 2) {
            Log.d("MyDays", "-startupdatewidget");
            Intent lbIntent = new Intent(this, com.pridevex.mydays.UpdateWidgets.class);
            lbIntent.putExtra("widgettableid", db_table);
            lbIntent.putExtra("provider", -1);
            startService(lbIntent);
        }
    }

    /**
     * Labels come from the language pack. The upgrade icon is made visible only while no valid
     * subscription is known, and invalidateOptionsMenu reruns this method after that state
     * changes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);

        setMenuItemText(menu, R.id.menu_item_help, ChrisClasses.GetXmlNr("me_help", langstring, 0));
        setMenuItemText(menu, R.id.menu_item_chart, ChrisClasses.GetXmlNr("me_list", langstring, 0));
        setMenuItemText(menu, R.id.menu_item_preferences, ChrisClasses.GetXmlNr("me_pref", langstring, 0));
        setMenuItemText(menu, R.id.menu_item_community, ChrisClasses.GetXmlNr("me_community", langstring, 0));
        setMenuItemText(menu, R.id.menu_item_retore, ChrisClasses.GetXmlNr("me_restore", langstring, 0));

        if(!userHasAValidSubscription)
            menu.findItem(R.id.upgrade_icon).setVisible(true);

        return super.onCreateOptionsMenu(menu);
    }

    private void setMenuItemText(Menu menu, int menuItemId, String text) {
        menu.findItem(menuItemId).setTitle(text);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            // Falls through to the default handling when applyMenuChoice returns false, which
            // includes the restore and upgrade cases after they have done their work.
            return applyMenuChoice(item) ||
                    super.onOptionsItemSelected(item);
    }

    /**
     * Returns true for the cases it fully handles; restore, upgrade and any unlisted id return
     * false.
     */
    private boolean applyMenuChoice(MenuItem item) {


        switch (item.getItemId()) {

            case R.id.menu_item_reminders:
                Analytics.logEvent(datepicker.this, "my_reminders_button_clicked");
                showMyRemindersActivity();
                return true;
            case R.id.menu_item_retore:
                 // The first getInstance registers callbacks that do nothing; the purchase-list
                 // request below carries the callback that stores the ad-free state and then
                 // refreshes the banner and the menu.
                 SubscriptionManager subscriptionManager = SubscriptionManager.getInstance(this, new SubscriptionManager.onAppPurchaseEvent() {
                            @Override
                            public void onBillingClientConnected() {

                            }

                            @Override
                            public void onPurchasesListIsUpdated(List<Purchase> purchases) {

                            }

                            @Override
                            public void onPurchaseFailed(int errorCode) {

                            }

                            @Override
                            public void onConsumeSuccessfully(String token) {

                            }

                            @Override
                            public void onConsumeFailed(int errorCode) {

                            }
                        });
                        subscriptionManager.getPurchases(new SubscriptionManager.onAppPurchaseEvent() {
                            @Override
                            public void onBillingClientConnected() {

                            }

                            @Override
                            public void onPurchasesListIsUpdated(List<Purchase> purchases) {
                                userHasAValidSubscription = SubscriptionManager.saveAdsRemoved(datepicker.this, purchases);
                                if (userHasAValidSubscription) hideAdsBannerContainer();
                                invalidateOptionsMenu();
                            }

                            @Override
                            public void onPurchaseFailed(int errorCode) {

                            }

                            @Override
                            public void onConsumeSuccessfully(String token) {

                            }

                            @Override
                            public void onConsumeFailed(int errorCode) {

                            }
                        });
                break;

            case R.id.menu_item_preferences:
                Analytics.logEvent(datepicker.this, "main_menu_click_preferences");
                LorvivelEngagementWrapper.triggerEngagementAttempt(getApplicationContext(), 2);
                // Internal links reset rememberonrestartdonothing so onRestart reloads the
                // settings, and set pressedintlink so onStop does not show the end-of-session
                // interstitial.
                rememberonrestartdonothing = 0;
                pressedintlink = 1;
                Intent i = new Intent(this, PreferencesActivity.class);
                i.putExtra("db_table", db_table);
                i.putExtra("proversion", proversion);
                i.putExtra("selectedlang", selectedlang);
                i.putExtra("languagestr", langstring);
                i.putExtra("sdk_version", sdk_version);
                startActivity(i);
                return true;


            case BASAL_ID:
                rememberonrestartdonothing = 0;
                pressedintlink = 1;
                Intent j = new Intent(datepicker.this, basal.class);
                j.putExtra("db_table", db_table);
                j.putExtra("proversion", proversion);
                j.putExtra("languagestr",langstring);
                startActivity(j);
                return true;
            case R.id.menu_item_help:
                Analytics.logEvent(datepicker.this, "main_menu_click_help");
                rememberonrestartdonothing = 0;
                pressedintlink = 1;
                Intent x = new Intent(datepicker.this, about.class);
                x.putExtra("proversion", proversion);
                x.putExtra("db_table", db_table);
                x.putExtra("versionid", versionid);
                x.putExtra("languagestr",langstring);
                startActivity(x);
                return true;
            case R.id.menu_item_chart:
                Analytics.logEvent(datepicker.this, "main_menu_click_chart");
                rememberonrestartdonothing = 0;
                pressedintlink = 1;
                Intent k = new Intent(this, showlist.class);
                k.putExtra("db_table", db_table);
                // The chart screen receives the current cycle estimate and the initial_*
                // prediction strings captured by nextperiods and nexteisprungs.
                k.putExtra("approxcycle", calcperiodslength());
                k.putExtra("actdayofcycle", actdayofcycle);
                k.putExtra("proversion", proversion);
                k.putExtra("nextperiode",initial_nextperiodestr);
                k.putExtra("nexteisprung",initial_nexteisprungstr);
                k.putExtra("strongtime",initial_nextstrongtimestr);
                k.putExtra("showwhat", 0);
                k.putExtra("languagestr",langstring);
                startActivity(k);
                return true;
            case R.id.menu_item_community:
                 Analytics.logEvent(datepicker.this, "main_menu_click_community");
                rememberonrestartdonothing = 0;
                pressedintlink = 1;
                Intent intent_lb = new Intent(Intent.ACTION_VIEW, Uri.parse("http://mydays.example/twitter/go.php"));
                startActivity(intent_lb);
                return true;
            // Logs both a detailed and a plain event, then opens the subscriptions screen;
            // clearing rememberonrestartdonothing makes onRestart redraw when the user comes back.
            case R.id.upgrade_icon: {
                Analytics.logEvent(datepicker.this, "inapp_upgrade_icon_"+SubscriptionManager.generateAnalyticsString(this));
                Analytics.logEvent(datepicker.this, "inapp_upgrade_icon_");
                LorvivelEngagementWrapper.triggerEngagementAttempt(this, 30);
                rememberonrestartdonothing = 0;
                Intent intent= new Intent(datepicker.this,SubscriptionsActivity.class);
                startActivity(intent);

                break;
            }

        }
        return false;
    }

    /**
     * A touch that starts inside a fixed box of raw pixel coordinates, x 100 to 250 and y 50 to
     * 90, jumps back to today's month.
     */
    @Override
    public boolean onDown(MotionEvent event) {
        Log.d("MyDays", "onDown: " + event);

        if (event.getX() > 100 && event.getX() < 250 ) {
            if (event.getY() > 50 && event.getY() < 90 ) {
                Log.d("MyDays","TOUCHED THE MONTH !!");
                drawcal(aMonth,aYear );
            }
        }

        return false;
    }

    /**
     * Touches that no child view consumed reach the gesture detector here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        return this.gestureScanner.onTouchEvent(me);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * arg2 is distanceX, the previous x minus the current x, so a finger moving right gives a
     * negative value and shows the previous month, while a leftward move shows the next. Moves of
     * 10 pixels or less are ignored, and after a change further scrolls wait 1200 ms, so one swipe
     * turns one month.
     */
    @Override
    public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
                            float arg3) {
        Log.d("MyDays", "onScroll " + arg2 + " FlingY: " + arg3);

        if (lastGesture + 1200 < System.currentTimeMillis()) {
            lastGesture = System.currentTimeMillis();

            if (arg2 < -10) {
                drawcal(mMonth - 1, mYear);
            } else {
                if (arg2 > 10) {
                    drawcal(mMonth + 1, mYear);
                }
            }

        }

        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * With the full-scroller setting on, every touch also goes to the detector before normal
     * dispatch, so swipes work over the day cells as well; the setting is read from the database
     * on each event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent arg0) {
        Log.d("MyDays", "DispatchTouchEvent");
        String das = dbHelper.GetFullScroller();
        int fuju = Integer.parseInt(das.substring(0, 1));
        if (fuju == 1) {
            this.gestureScanner.onTouchEvent(arg0);
        }
        return super.dispatchTouchEvent(arg0);
    }

    /**
     * Checks every table returned by listTables2 for an active pill, period or ovulation alarm; if
     * none has one, the RepeatingAlarm broadcast is cancelled. Returns the last table name read,
     * or "" when there are no tables.
     */
    public String checkallalarms() {
        Calendar nowcal = Calendar.getInstance();
        nowcal.get(Calendar.SECOND);

        String strstr = "";
        boolean hasalarms = false;
        Cursor m_coutCursor = null;
        try {
            m_coutCursor = dbHelper.listTables2();
            db_ccount = m_coutCursor.getCount();
            if (db_ccount > 0) {
                m_coutCursor.moveToFirst();
                do {
                    strstr = m_coutCursor.getString(m_coutCursor.getColumnIndexOrThrow("name"));
                    if (checkalarms(strstr) == 1) {
                        if (proversion>=0) hasalarms = true;
                    }
                    db_cpos = m_coutCursor.getPosition();
                    m_coutCursor.moveToNext();
                } while (db_cpos<db_ccount-1);

                // checkalarms left DBHelper on the last table it checked, so it is pointed back at
                // the current user's table.
                dbHelper.changedbtable(db_table);

                if (hasalarms == true) {
                    // no repeating alarm is scheduled here
                    new Intent(this,RepeatingAlarm.class);
                    SystemClock.elapsedRealtime();
                    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                } else {
                // Cancelling needs a PendingIntent equal to the scheduled one, with the same
                // component and request code 0.
                Intent intent = new Intent(this,RepeatingAlarm.class);
                int notificationRequestCode = 0;
                PendingIntent pendingIntent ;
                // From VERSION_CODES.S on, a PendingIntent must state its mutability, hence
                // FLAG_MUTABLE there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                    pendingIntent = PendingIntent.getBroadcast(this,
                            notificationRequestCode,
                            intent,
                            PendingIntent.FLAG_MUTABLE );
                }
                else {
                    pendingIntent = PendingIntent.getBroadcast(this,
                            notificationRequestCode,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                }
                AlarmManager am = (AlarmManager)getApplicationContext().getSystemService(ALARM_SERVICE);
                if (am!=null) {
                am.cancel(pendingIntent);
                }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (m_coutCursor != null)
                m_coutCursor.close();
        }
        return strstr;

    }


    /**
     * Switches dbHelper to dbname and returns 1 when the first character of any of the three alarm
     * settings is "1"; the caller has to switch the table back.
     */
    public int checkalarms(String dbname) {
        int returns = 0;
        dbHelper.changedbtable(dbname);
        pillalarmactivated = Integer.parseInt(dbHelper.GetPillAlarm().substring(0,1));
        periodalarmactivated = Integer.parseInt(dbHelper.GetPeriodAlarm().substring(0,1));
        ovulationalarmactivated =  Integer.parseInt(dbHelper.GetOvulationAlarm().substring(0,1));
        if ((pillalarmactivated == 1) || (periodalarmactivated == 1) || (ovulationalarmactivated == 1)) {
            returns = 1;
        }

        return returns;
    }


    /**
     * Scales each RGB channel by 1 + fraction and clamps it to 0..255, keeping alpha. Example: red
     * 200 with fraction 0.2 becomes 240; 230 would give 276, clamped to 255.
     */
    public static int lighter(int color, double fraction) {
        double d3 = 1.0D + fraction;
        int red = (int) Math.round(Color.red(color) * d3);
        int green = (int) Math.round(Color.green(color) * d3);
        int blue = (int) Math.round(Color.blue(color) * d3);
        if (red < 0)
            red = 0;
        else if (red > 255)
            red = 255;

        if (green < 0)
            green = 0;
        else if (green > 255)
            green = 255;

        if (blue < 0)
            blue = 0;
        else if (blue > 255)
            blue = 255;

        return Color.argb(Color.alpha(color), red, green, blue);
    }

    /**
     * Scales each channel by 1 - fraction, so 200 with 0.2 becomes 160; a fraction above 1 gives
     * negative values, clamped to 0.
     */
    public static int darker(int color, double fraction) {
        double d3 = 1.0D - fraction;
        int red = (int) Math.round(Color.red(color) * d3);
        int green = (int) Math.round(Color.green(color) * d3);
        int blue = (int) Math.round(Color.blue(color) * d3);
        if (red < 0)
            red = 0;
        else if (red > 255)
            red = 255;

        if (green < 0)
            green = 0;
        else if (green > 255)
            green = 255;

        if (blue < 0)
            blue = 0;
        else if (blue > 255)
            blue = 255;

        return Color.argb(Color.alpha(color), red, green, blue);
    }


    /**
     * The receiver from registerNetworkReceiver is removed before the activity goes away, and the
     * database is closed last.
     */
    @Override
    public void onDestroy() {
        if (networkStateReceiver != null)
            unregisterReceiver(networkStateReceiver);

        super.onDestroy();
        Log.d("devlog", "---Its onDestroy ");
        dbHelper.close();

    }


    /**
     * With ads possible, refreshes the subscription state: an active subscription hides the
     * banner, and either way the menu is rebuilt so the upgrade icon matches. The first resume
     * creates the manager and waits for the billing connection; later ones try the stored ad-free
     * flag first. pressedintlink is cleared so the next onStop counts as leaving the app unless a
     * link sets it again.
     */
    @Override
    protected void onResume ()
    {
        super.onResume();
        Log.d("mydays", "---Its onpause ");
        if(adsactivated == 1){
            if (mSubscriptionManager == null) {
                mSubscriptionManager = SubscriptionManager.getInstance(this, new SubscriptionManager.onAppPurchaseEvent() {
                    @Override
                    public void onBillingClientConnected() {
                        mSubscriptionManager.updateStatus(new SubscriptionManager.onUpdateStatusListener() {
                            @Override
                            public void userStatus(boolean isActive) {
                                if (!isActive) {
                                    userHasAValidSubscription = false;
                                    invalidateOptionsMenu();
                                } else {

                                    userHasAValidSubscription = true;
                                    hideAdsBannerContainer();
                                    invalidateOptionsMenu();
                                }
                            }
                        });
                    }

                    @Override
                    public void onPurchasesListIsUpdated(List<Purchase> purchases) {

                    }

                    @Override
                    public void onPurchaseFailed(int errorCode) {

                    }

                    @Override
                    public void onConsumeSuccessfully(String token) {

                    }

                    @Override
                    public void onConsumeFailed(int errorCode) {

                    }
                });
            }else{
                if (SubscriptionManager.isAdsRemoved(this)) {
                    userHasAValidSubscription = true;
                    hideAdsBannerContainer();
                    invalidateOptionsMenu();
                }else {
                    mSubscriptionManager = SubscriptionManager.getInstance(this, null);
                    mSubscriptionManager.updateStatus(new SubscriptionManager.onUpdateStatusListener() {
                        @Override
                        public void userStatus(boolean isActive) {
                            if (!isActive) {
                                userHasAValidSubscription = false;
                                invalidateOptionsMenu();
                            } else {
                                userHasAValidSubscription = true;
                                invalidateOptionsMenu();
                                hideAdsBannerContainer();
                            }
                        }
                    });
                }
            }


        }

        Log.d("devlog", "---Its onResume ");
        pressedintlink = 0;

        // Posted to run 100 ms later on the main thread instead of during onResume.
        final Handler handler = new Handler();
        final long DELAY_TIME_MILLI = 100;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showConsentAndLocPermission();
            }
        }, DELAY_TIME_MILLI);

        IronSource.onResume(this);

        CurrentActivityInstanceHolder.MyActivity = this;
        LorvivelCTAManager ctaManager = LorvivelCTAManager.init(this);
        Intent intent = getIntent();
        // The event is replaced by -1, so later resumes with this same intent pass -1 instead of
        // the original event.
        if (intent.hasExtra("CTA_EVENT")) {
            ctaManager.showCTAModalDialogIfNeeded(this, intent.getIntExtra("CTA_EVENT", -1));
            intent.putExtra("CTA_EVENT", -1);
        }
    }

    private void prepareAdMob(){
    }

    /**
     * The CTA manager is notified before the framework pause, IronSource after it.
     */
    @Override
    protected void onPause()
    {
        Log.d("mydays", "---Its onpause ");

        LorvivelCTAManager.activityOnPauseIsCalled();

        super.onPause();

        IronSource.onPause(this);

    }


    /**
     * A deferred interstitial is shown only when the stop was not caused by an internal link, then
     * marked 2 so it appears once.
     */
    @Override
    public void onStop() {
        Log.d("mydays", "---Its onstop ");
        super.onStop();
        if (showinterstitialatend == 1 && pressedintlink == 0) {
            Log.d("mydays", "---I guess its homebutton ");
            showall_interstitials(adnetwork);
            showinterstitialatend = 2;
        }
        unregisterRefreshCalendarReceiver();
        Analytics.logScreenStop(this, "main_screen");
    }

    private BroadcastReceiver mRefreshCalendarReceiver;

    /**
     * Can be called repeatedly: the field is nulled after use, and an error from unregistering is
     * ignored.
     */
    private void unregisterRefreshCalendarReceiver() {
        if(mRefreshCalendarReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mRefreshCalendarReceiver);
            } catch (Exception e) {
                // no problem here
            }
            mRefreshCalendarReceiver = null;
        }
    }

    /**
     * Rewarded-video callbacks required by RewardedVideoListener; all of them have empty bodies.
     */
    @Override
    public void onRewardedVideoAvailabilityChanged(boolean b) {
    }

    @Override
    public void onRewardedVideoAdClosed() {

    }

    @Override
    public void onRewardedVideoAdStarted() {

    }

    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {

    }

    @Override
    public void onRewardedVideoAdClicked(Placement placement) {

    }

    @Override
    public void onRewardedVideoAdEnded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {
    }


    /**
     * Rebuilds the screen without ads: setview replaces the layout, initscreen rebinds it and
     * drawcal repaints the shown month.
     */
    public void fallback() {
        Log.d("mydays", "--------- FALLLLLLLBACCCCCKKKKKKKKKKKKKKKKKKKK");

        showads = 0;
        setview();
        initscreen();

        drawcal(mMonth, mYear);
    }

    /**
     * Keeps hue and saturation and scales brightness by the theme's darkening factor, so
     * brightness 0.8 with factor 0.75 gives 0.6. HSVToColor returns an opaque color, so any alpha
     * of the active color is dropped.
     */
    private int getInactiveDayBackgroundColorRGB(int activeColor) {
        float[] hsv = new float[3];
        Color.colorToHSV(activeColor, hsv);
        float[] inactiveHsv = new float[3];
        inactiveHsv[0] = hsv[0];
        inactiveHsv[1] = hsv[1];
        float darkeningFactor = ThemeServices.getThemeFloatAttribute(this, R.attr.inactiveDayBackgroundColorDarkeningFactor);
        inactiveHsv[2] = hsv[2] * darkeningFactor;
        return Color.HSVToColor(inactiveHsv);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (featureId == 108 && menu != null) {
            Analytics.logEvent(this, "main_screen_menu_shown");
        }
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * setIntent makes getIntent return this intent, so onResume sees its CTA_EVENT extra.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Log.i("New_Intent", "received");
    }

    /**
     * Clamps to the range mintemp to maxtemp; if mintemp exceeds maxtemp, mintemp wins because it
     * is applied last.
     */
    public int checkminmax(int reti, int mintemp, int maxtemp) {
        if (reti > maxtemp) reti = maxtemp;
        if (reti < mintemp) reti = mintemp;
        return reti;

    }

    /**
     * Float version with integer bounds, used by the basal dialog's step buttons.
     */
    public float checkminmaxfloat(float reti, int mintemp, int maxtemp) {
        if (reti > maxtemp) reti = maxtemp;
        if (reti < mintemp) reti = mintemp;
        return reti;

    }
    /**
     * Runs in the background: reads the remote ad configuration, decides whether the banner stays,
     * shows the introduction when asked, and spaces interstitials by the time saved in
     * LAST_ADD_TIME. Work that touches views is posted with runOnUiThread.
     */
    private class MyTask extends AsyncTask<Boolean, Void, Void> {

        /**
         * Configuration fields separated by '*': interstitial network, minutes between
         * interstitials, registerplacedcom, banner mode and show-at-end. This default stays in
         * place when the request fails.
         */
        String stri = "1*2880*1*1*0";
        String testadsstr = "";


        @Override
        protected Void doInBackground(Boolean... params) {

            Log.d("MyDays Ads", "testads: " + db_table);

            // params[0] is the isFromFirstRun flag passed by advertisings_ban.
            boolean isFromFirstRun = params[0];
            try {
                // A table named "testads" adds a test flag to the request.
                if (db_table.compareTo("testads") == 0) testadsstr = "&testads=true";
                Uri.Builder builder = Uri.parse("http://ads.example/!mydays.club/!extras/mydays_std_adnetworks.php?version=" + versionid+testadsstr).buildUpon();
                URL url = new URL(builder.toString());

                Log.d("MyDays Ads", "before reading ad-value from mydays server: url: " + url);

                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .build();

                Call call = client.newCall(request);
                // execute blocks this background thread; any failure is swallowed and stri keeps
                // its default.
                Response response=call.execute();
                stri=  response.body().string();

            }
            catch (Exception e)
            {


            }
            adnetwork = 4;
            try {
                // Each field falls back to its own default when it is missing or not a number, so
                // "3*60" gives network 3, 60 minutes, and then 1, 1 and 0 for the rest.
                adnetwork = Integer.parseInt(stri.split("\\*")[0]);
            } catch(Exception e) {
                adnetwork = 4;
            }

            int periodBetAddsInMin = 48 * 60;
            try {
                periodBetAddsInMin = Integer.parseInt(stri.split("\\*")[1]);
            } catch(Exception e) {
                periodBetAddsInMin = 48 * 60;
            }

            int registerplacedcom = 1;
            try {
                registerplacedcom = Integer.parseInt(stri.split("\\*")[2]);
            } catch(Exception e) {
                registerplacedcom = 1;
            }

            int banneronoff = 1;
            try {
                banneronoff = Integer.parseInt(stri.split("\\*")[3]);
            } catch(Exception e) {
                banneronoff = 1;
            }

            int showadatend = 0;
            try {
                showadatend = Integer.parseInt(stri.split("\\*")[4]);
            } catch(Exception e) {
                showadatend = 0;
            }


            Log.d("MyDays Ads", "Got MyDays - AdString: " + stri);
            Log.i("MyDays Ads", "Result MyDays - Interstitials: " + adnetwork);
            Log.i("MyDays Ads", "Result MyDays - AdMinutes: " + periodBetAddsInMin);
            Log.i("MyDays Ads", "Result MyDays registerplacedcom: " + registerplacedcom);
            Log.i("MyDays Ads", "Result MyDays banneronoff: " + banneronoff);
            Log.i("MyDays Ads", "Result MyDays showadatend: " + showadatend);

            // A display wider than it is tall turns the banner off.
            if (getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels) {
                banneronoff = 0; // landscape view, no banner
                Log.i("MyDays Ads", "Landscape view banneronoff: " + banneronoff);

            }


            // Banner modes 1 and 2 keep the banner unless ads were removed; otherwise the screen
            // is rebuilt without it on the UI thread.
            if ((banneronoff == 1) || (banneronoff == 2)) {

                if(!SubscriptionManager.isAdsRemoved(datepicker.this)) {

                    nobannerads = 0;
                    try {
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {

                                Log.d("MyDays Ads", "------ load banner");

                            }
                        });
                        // The short sleep only gives the posted Runnable a head start; it does not
                        // wait for it to finish.
                        Thread.sleep(50);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                } else {
                    nobannerads = 1;
                    Log.d("MyDays Ads", "------ adlayout hide");
                    try {
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                // Rebuilds the layout without the banner and draws today's month,
                                // not the month that was shown.
                                setview();
                                initscreen();

                                hideAdsBannerContainer();

                                setTitle("My Days - " + db_table.replace("_", " "));
                                periodrange = Integer.parseInt(dbHelper.GetCycleLength());
                                drawcal(aMonth, aYear);

                            }
                        });
                        Thread.sleep(50);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }

            } // end of if banner on/off

            else {
                nobannerads = 1;
                Log.d("MyDays Ads", "------ adlayout hide");
                try {
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            setview();
                            initscreen();
                            hideAdsBannerContainer();
                            setTitle("My Days - " + db_table.replace("_", " "));
                            periodrange = Integer.parseInt(dbHelper.GetCycleLength());
                            drawcal(aMonth, aYear);

                        }
                    });
                    Thread.sleep(50);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }


            }


            if (registerplacedcom == 1) {

                // While the placedcom_popup flag is unset, nothing is shown; once it is set, a
                // first run shows the introduction.
                if (!getSharedPreferences("placed_com", MODE_PRIVATE).getBoolean("placedcom_popup", false)) {
                    try {
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {


                            }
                        });
                        Thread.sleep(50);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                } else if (isFromFirstRun) {
                    showLorvivelIntroduction();
                }

            }

            else {
                if(isFromFirstRun) {
                    showLorvivelIntroduction();
                }
            }


            // Minutes required between interstitials; 0 or less turns them off through the check
            // below.
            long min_hours = periodBetAddsInMin; // minutes that should pass between ads

            preferences_adtime=getSharedPreferences("LAST_ADD_TIME",MODE_PRIVATE);
            editor_adtime = preferences_adtime.edit();

            Calendar cal = Calendar.getInstance();
            currentAdTime = cal.getTime().getTime();
            long lastTimeAdd =preferences_adtime.getLong("LAST_FULLSCREEN_ADD_TIME", 0);

            // Ad never shown before
            if (lastTimeAdd == 0)
            {
                // Without a saved time, now is saved, so the first interstitial waits a full
                // period instead of appearing at once.
                editor_adtime.putLong("LAST_FULLSCREEN_ADD_TIME",currentAdTime );
                editor_adtime.commit();
                lastTimeAdd = currentAdTime;
            }

            // Whole minutes since the saved time. Example: with the default of 2880 minutes (48
            // hours), a saved time 50 hours ago gives 3000, and an interstitial is due.
            long timeofshow = (currentAdTime-lastTimeAdd)/60000;

            Log.i("MyDays Ads", String.format("time now/saved: %d/%d / diffinmin: %d / pinmin: %d", currentAdTime, lastTimeAdd, timeofshow, min_hours) + " / diffi: " + Long.toString((currentAdTime-lastTimeAdd)/1000) );
            Log.i("MyDays Ads", "periodBetAddsInMin: " + min_hours);


            if ((timeofshow >= min_hours) && (min_hours > 0))
            {

                // do not show directly, show it only when apps end countdown is active
                if (showadatend == 1) {


                    // Deferred: onStop shows it when the user leaves the app.
                    showinterstitialatend =1;
                    Log.i("MyDays Ads", "-------- delay interstitial till apps end");



                } else { // show interstitial now

                    showall_interstitials(adnetwork);
                    Log.i("MyDays Ads", "-------- show interstitial now");

                }



            }// end of time is enough - period is over - show ad


            return null;
        }


        /**
         * Returns the newer of the last known GPS and network fixes, whichever one exists, or
         * null. A SecurityException from a missing permission is printed and ends the lookup with
         * what was found so far.
         */
        private Location getCurrentLocation() {
            Location location = null;
            try {
                LocationManager mLocationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
                if (mLocationManager != null) {
                    location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    Location lastNetworkLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (location != null && lastNetworkLocation != null)
                    {
                        if (location.getTime() < lastNetworkLocation.getTime())
                        {
                            location = lastNetworkLocation;
                        }
                    } else if (lastNetworkLocation != null)
                    {
                        location = lastNetworkLocation;
                    }


                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            return location;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
        }
    }

    /**
     * Answers the base class's theme-change query with true.
     */
    @Override
    protected boolean shouldRestartActivityWhenThemeChanged() {
        return true;
    }

    public void showadmob_interstitial() {

    }

    private void showAdinCubeInterstitial(final Runnable continueAction){
    }


    private void useAdInCube() {

    }

    private void activateOpenSignalSdk() {

    }

    /**
     * Unless isDialogShowing returns true, saves currentAdTime as the last full-screen ad time,
     * which restarts MyTask's pacing; currentAdTime is 0 until MyTask has run.
     */
    private void presageFallBack() {
        if (isDialogShowing()) return;

            Log.i("MyDays Ads", "-------- Presage ad not found");

            if (isKitKat) {

                // save show time
            editor_adtime.putLong("LAST_FULLSCREEN_ADD_TIME", currentAdTime);
            editor_adtime.commit();
            Log.i("MyDays Ads", "-------- Applovin .. no ad is ready to display");

            try {
                runOnUiThread(new Runnable() {
                    public void run()
                    {
                        Log.i("MyDays Ads", "-------- Try to get an AdMob Interstitial");
                    }
                });
                Thread.sleep(50);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }

    }

    private void showLorvivelIntroduction() {
    }

    /**
     * Whether a valid subscription is known; set by onResume's status check and by the purchase
     * restore, and read by onCreateOptionsMenu.
     */
    private boolean userHasAValidSubscription = false;

}
