package com.lorvivel.android.database;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.utils.SyncAlarmScheduler;
import com.lorvivel.internal.DatabaseCorruptionHandler;
import com.lorvivel.internal.DatabaseHelper;
import com.lorvivel.internal.PreferenceStorageFactory;
import com.lorvivel.internal.SecurePreferences;

import java.util.TimeZone;

import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteOpenHelper;

/**
 * Extends the open helper from the org.sqlite.database bindings rather than
 * android.database.sqlite, so every callback below receives
 * org.sqlite.database.sqlite.SQLiteDatabase. onDowngrade is not overridden, so the base class
 * decides what happens when the stored version is higher than DATABASE_VERSION.
 */
public class LorvivelDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Changes in this number trigger the onUpgrade callback.
     */
    private static final int DATABASE_VERSION = 107;

    /**
     * Only a file name. The constructor resolves it through Context.getDatabasePath into the app's
     * databases directory and passes the absolute path to the base class.
     */
    private static final String DATABASE_NAME = "lorvivel_db.db";

    /**
     * Kept as one string because onCreate and the upgrade blocks for versions below 79 and 83 all
     * execute it. It uses IF NOT EXISTS, so running it twice on the same file, for example during
     * an upgrade from 78, leaves the first table in place and does nothing the second time.
     */
    public final String geofencingSchema = "create table if not exists geofencing(id integer primary key autoincrement, timestamp  integer, is_entrance integer, user_location_lat real, user_location_lon real, related_node_id text, accuracy real, user_distance_from_center real )";


    /**
     * Set in the constructor and read in onConfigure through its prefs, cipher and context
     * members. onConfigure runs only when the base class opens the file, which comes after
     * construction, so the field is already assigned by then.
     */
    public SecurePreferences prefs;

    /**
     * The base constructor gets the absolute path, no cursor factory, the fixed version and a
     * DatabaseCorruptionHandler as the error handler. The file is opened later through the base
     * class's getter methods, which is when onConfigure and then onCreate or onUpgrade run.
     */
    public LorvivelDatabaseHelper(Context context) {
        super(context, context.getDatabasePath(DATABASE_NAME).getAbsolutePath(), null, DATABASE_VERSION,new DatabaseCorruptionHandler(context));
        PreferenceStorageFactory.getStorage(context,"SomeValue");
        prefs = SecurePreferences.getInstance(context);
    }

    /**
     * Sums the row counts of all tables listed in sqlite_master.
     */
    public static long sumTableSizes(Context context) {

        // Selects the name column from sqlite_master rows whose type is 'table', then adds
        // DatabaseHelper.countRows for each name. Because many tables use AUTOINCREMENT, SQLite
        // keeps a sqlite_sequence table, and its rows are counted too. For example, tables with 3,
        // 5 and 0 rows plus a sqlite_sequence holding 2 rows give 10.
        String selectStatement = "name";
        String selectFrom= "table";
        // The argument is a non-empty literal, so isEmpty returns false and control always goes to
        // the else branch.
        if(TextUtils.isEmpty("sqlite_master")) {
            com.lorvivel.android.utils.Logger.log(context, com.lorvivel.android.utils.Logger.Level.ERROR,
                    com.lorvivel.android.utils.Logger.Category.DATABASE,
                    com.lorvivel.android.utils.Logger.Type.DEFAULT, "DBProviderHelper", "query()", "Params or table name cannot be empty, query is ignored");
        } else {
            // The query goes through the content provider URI from DatabaseHelper, not through a
            // database object held by this helper.
            Uri currentTableUri = DatabaseHelper.buildTableUri(context, "sqlite_master", null, null, null);
            // Only IllegalArgumentException from the query is caught below. Any other runtime
            // exception from the resolver propagates to the caller.
            try {
                // The type is bound as a selection argument rather than written into the SQL, so
                // the selection reads type = ? with 'table' supplied separately.
                Cursor cursor = context.getContentResolver().query(currentTableUri, new String[]{selectStatement}, "type" + " = ?", new String[]{selectFrom}, null);

                // The total is a long, so it does not overflow an int even if the row counts of
                // many tables add up past the int range.
                long sum=0l;
                // A null cursor, which a content resolver can return, skips the loop and returns
                // 0.
                if(cursor!=null){
                    try {
                        // moveToFirst returns false on an empty result, so no tables give a total
                        // of 0 without entering the loop.
                        if (cursor.moveToFirst()) {
                            while (!cursor.isAfterLast()) {
                                try {
                                    // Reads the column by name. If the projection lacked name,
                                    // getColumnIndex would return -1, getString would throw, and
                                    // the catch below would end the loop.
                                    String s= cursor.getString(cursor.getColumnIndex("name"));
                                    // Each call is a separate content-provider row count, so the
                                    // cost grows with the number of tables.
                                    sum +=DatabaseHelper.countRows(context,s);
                                    // Advancing stays inside the try after countRows. If countRows
                                    // throws, the cursor does not move, but the break that follows
                                    // prevents the loop from retrying the same row forever.
                                    cursor.moveToNext();
                                } catch (Exception e) {
                                    // Nothing is logged here. The break stops at the first failing
                                    // table, so sum keeps only the counts gathered before it. With
                                    // tables of 4 and 6 rows and a third that throws, the result
                                    // is 10.
                                    e.toString();
                                    break;

                                }
                            }
                        }
                    } catch (Exception e) {
                        // Catches failures from moveToFirst or isAfterLast outside the inner loop.
                        // The sum collected so far is still returned after the finally block.
                        e.toString();
                    }finally {
                        // Runs on success and on every caught failure, so the cursor is released
                        // before the method returns.
                        cursor.close();
                    }
                }
                 // Reached with a partial or full sum, or 0 when the cursor was null.
                 return sum;

            } catch (IllegalArgumentException e) {
                // Logs through the same Logger with the DATABASE category and then falls through
                // to return 0.
                Logger.logException(context, Logger.Level.ERROR, Logger.Category.DATABASE, "DBProviderHelper", "query", e);
            }


        }
        // Reached only through the logging branch or after an IllegalArgumentException, so in both
        // cases callers cannot tell a failure from a database with no rows.
        return 0l;
    }

    /**
     * Runs at open time, before onCreate or onUpgrade, so the credential must be applied here
     * before any schema statement touches the file. Any exception inside is caught, printed, and
     * followed by the base onConfigure, in which case no key statement runs.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        try {
            // Stays null when no timestamp has been stored in either format, which sends control
            // to the first-launch branch below.
            String dbCredential = null;
            // The CRT_TMSP_MIGRATE flag selects the storage format of CRT_TMSP. When it is true,
            // the value is an encrypted string. When it is false, the older long form is read.
            if (prefs.prefs.getBoolean("CRT_TMSP_MIGRATE", false)) {
                String encryptedCredential = prefs.prefs.getString("CRT_TMSP", null);
                // decrypt receives whatever getString returned, including null when the key is
                // absent.
                dbCredential = prefs.cipher.decrypt(encryptedCredential);
            } else {
                // -1 is the sentinel for a missing value, since getLong returns the supplied
                // default when the key is absent.
                long creationTimestamp = prefs.prefs.getLong("CRT_TMSP", -1L);
                if (creationTimestamp != -1L) {
                    // Rewrites a stored long through setCreationTimestamp as its decimal string.
                    // For example, a stored 1500 becomes "1500", and the same string is used as
                    // the credential for this open.
                    prefs.setCreationTimestamp(String.valueOf(creationTimestamp));
                    dbCredential = String.valueOf(creationTimestamp);
                }
            }
            // No value in either format means nothing was stored yet. The current time in
            // milliseconds becomes the credential and is saved, so later opens read the same value
            // back and build the same key.
            if (dbCredential == null) { // App's first launch
                dbCredential = String.valueOf(System.currentTimeMillis());
                prefs.setCreationTimestamp(dbCredential);
            }
            // The database key is built from the Android ID and the creation timestamp
            String androidId = android.provider.Settings.Secure.getString(prefs.context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            // A StringBuffer assembles the statement text. The credential is appended after the
            // Android ID with no separator, so an ID "abc" and a credential "1500" give the quoted
            // value abc1500.
            StringBuffer buffer = new StringBuffer("PRAGMA");
            // The rekey form is chosen when SyncAlarmScheduler.isSqliteFile returns true for the
            // file path, and the key form otherwise. Both put the combined value inside single
            // quotes.
            buffer.append(SyncAlarmScheduler.isSqliteFile(db.getPath()) ? " rekey " : " key ").append("='").append(androidId).append(dbCredential).append("'");
            // Executed before any other statement on this connection, which is why it sits in
            // onConfigure rather than in onCreate.
            db.execSQL(buffer.toString());
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure, the base configuration still runs so that the open can continue, but
            // without a key statement.
            super.onConfigure(db);
        }
    }

    /**
     * Called only when the file has no schema version yet. In the Android open helper this runs
     * inside a transaction, so one failing statement rolls back the whole schema and leaves the
     * version unset. The tables created here should match what a file reaches through onUpgrade,
     * or new installs and upgraded installs will differ.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // AUTOINCREMENT on the integer primary key makes SQLite never reuse an id, even after
        // deletes, by keeping the highest id in sqlite_sequence.
        db.execSQL("create table if not exists geofences(id integer primary key autoincrement, lorvivel_id text ,lat real ,lng real ,radius integer ,transition_type integer ,expiration_duration integer ,geofence_type integer ,geofence_node1 text ,geofence_node2 text ,rule_id text)");

        db.execSQL("create table if not exists dashboard(id integer primary key autoincrement,position integer , title text not null)");


        db.execSQL("create table if not exists args(id integer primary key autoincrement,arg text , type text , arg_owner_id integer)");
        db.execSQL("create table if not exists constraints(id integer primary key autoincrement,operator text , first_value text , second_value text , arg_id integer)");

        // Columns declared text or integer get TEXT or INTEGER affinity under SQLite's type rules,
        // so values are converted on insert where possible.
        db.execSQL("create table if not exists device_events(id integer primary key autoincrement,tech_name text , human_name text , device_id integer)");
        db.execSQL("create table if not exists deice_actions(id integer primary key autoincrement,action text , human text , device_id integer)");

        db.execSQL("create table if not exists device_triggers(id integer primary key autoincrement,tech_name text , operators text , human_name text , device_id integer)");




        // The name and types of each table are also written out again in onUpgrade. A change here
        // needs a matching upgrade block for existing files.
        db.execSQL("create table if not exists rule_templates(id integer primary key autoincrement, device_id integer ,rule_id integer ,name text ,recommended integer)");


        db.execSQL("create table if not exists rule_trigger_templates(id integer primary key autoincrement,trigger text , device_id integer , default_operator text , default_first_value integer , default_second_value integer , device_2_id integer , rule_id text)");

        db.execSQL("create table if not exists rule_action_tamplate(id integer primary key autoincrement,device_id integer , default_command text , default_arguments text , rule_id integer)");

        db.execSQL("create table if not exists rules(id integer primary key autoincrement ,rule_id text ,name text)");

        db.execSQL("create table if not exists rule_triggers(id integer primary key autoincrement,action text , node_id text , operator text , first_value text , second_value text , node_2_id text , rule_row_id integer , rule_id integer)");

        db.execSQL("create table if not exists rule_actions(id integer primary key autoincrement,node_id text , command text , rule_row_id integer , arguments text , rule_id text)");


        db.execSQL("create table if not exists lifeline_summary_items(id integer primary key autoincrement,item_type integer , percent REAL , total_minutes integer)");


        // Columns declared REAL get REAL affinity, so integer coordinates inserted here are stored
        // as floating point.
        db.execSQL("create table if not exists lifeline_items(id integer primary key autoincrement,item_type integer , node_id text , display_title text , timestamp integer , activity_minutes integer , detected_activity integer , semantic_icon text , displayed_data text , start_time integer , latidude REAL , longditude REAL , item_id text , display_image text , imge_sync_to_server integer , activity_type integer , is_from_activity_recognition integer, display_value text , display_units text)");


        db.execSQL("create table if not exists recognition(id integer primary key autoincrement,activity_type integer , name text , synced_with_server text , subActivityList text , timezone text , confidence integer , source text , probable_activities text , timestamp integer)");

        db.execSQL("create table if not exists correlations(id integer primary key autoincrement,correlation_id text , first_node_id text , second_node_id text , first_type text , second_type text)");
        // Inserts that leave synced_with_server out store the text 'no', because of the column
        // default.
        db.execSQL("create table if not exists location_loging(id integer primary key autoincrement,orig_timestamp integer, timestamp  integer , synced_with_server TEXT DEFAULT 'no', location_json_data text)");
        // The primary key is a text column and not the rowid alias. A second insert with the same
        // google_place_id conflicts under the default abort handling.
        db.execSQL("create table if not exists google_places(google_place_id text primary key,timestamp  integer , image_ur text)");

        // rssi is declared int, which contains INT and so gets INTEGER affinity, the same as the
        // integer columns.
        db.execSQL("create table if not exists bluetooth_devices(id integer primary key autoincrement,name text,adress text,type integer,synced_with_server text,rssi int,column_json_bundle text)");
        db.execSQL("create table if not exists bluetooth_detected_devices(id integer primary key autoincrement,name text,adress text,type integer,rssi integer,timezone text , timestamp integer,column_json_bundle text,column_bond_state text)");


        db.execSQL("create table if not exists visible_access_points(id integer primary key autoincrement,timestamp  integer , column_json_bundle text)");

        db.execSQL("create table if not exists visible_devices_in_network(id integer primary key autoincrement,timestamp  integer , location_json_data text)");

        db.execSQL("create table if not exists event_subsribers(id integer primary key autoincrement,app_id text,column_description text,subscription_identifier text,event_id text,lorvivel_id text)");


        db.execSQL("create table if not exists events_definitions(id integer primary key autoincrement,column_description text,name text,relevancy_timespan integer,duplication_avoidence_timespan integer,event_id text,column_display_name text,column_third_body_notification_text text,lorvivel_id text,column_push_notification_text text,requires_node_id integer,type text, column_default_notification_text text,predefined_params text, permisisons text, parent_event_lorvivel_id text)");

        // last_notificaiton_seen is declared long. Under SQLite's affinity rules that name matches
        // none of INT, CHAR, CLOB, TEXT, BLOB, REAL, FLOA or DOUB, so it gets NUMERIC affinity. A
        // stored "12" becomes the integer 12, and "abc" stays text.
        db.execSQL("create table if not exists subscriptions(id integer primary key autoincrement,ownerId text,ownerType text,subscriberType text,subscriberId text,resourceId text,column_json_bundle text,resourceType text,lorvivel_id text,note text,node_id text, nodeName text, mute integer,created_at integer, updated_at integer, state text, column_condition text,source text, adaptive_message text,last_notificaiton_seen long, sum_appearances integer)");

        // Holds one JSON bundle per row. The autoincrement id gives the rows a fixed insertion
        // order.
        db.execSQL("create table if not exists table_network_pending_commands(id integer primary key autoincrement,column_json_bundle text)");

        db.execSQL("create table if not exists table_steps_logging(id integer primary key autoincrement,timestamp  integer , steps_trigger text , steps_count integer, steps_filtering integer)");

        db.execSQL("create table if not exists table_feedbacks_history(id integer primary key autoincrement,timestamp  integer , start_time integer , end_time integer , modified_event text , request_id text , original_event text)");

        // lorvivel_id is UNIQUE. Under the default conflict handling, a second insert with the same
        // value fails.
        db.execSQL("create table if not exists notifications_history_table(id integer primary key autoincrement,timestamp  integer , event_definition_lorvivel_id text , event_name text , message text , lorvivel_id text UNIQUE , node_id text , node_image text , nodeName text , owner_image text , onwer_name text , owner_lorvivel_id text , owner_phone text , subscriberId text , subscription_id text , direction text , is_seen integer)");


        db.execSQL("create table if not exists event_params(id integer primary key autoincrement,event_definition_lorvivel_id text , event_code text , type text,name text)");

        db.execSQL("create table if not exists subscription_metadatas(id integer primary key autoincrement,event_definition_lorvivel_id text , node_id text , metadata_type text , metadata_name text , nodeName text,subscriberId text,ownerId text,subscription_id text)");


        // The four timestamp columns and server_status are integer affinity, so millisecond values
        // fit in SQLite's 64-bit integers.
        db.execSQL("create table if not exists events_collection_log(id integer primary key autoincrement,event_name text , timestamp  integer , detection_timestamp  integer , received_timestamp  integer , server_status integer)");

        // The primary key is geofence_daily_tracker_id, and id is an ordinary integer column here,
        // so the same id can appear in many rows. The time stamp is declared long and so gets
        // NUMERIC affinity.
        db.execSQL("create table if not exists daily_geofence_tracker(geofence_daily_tracker_id integer primary key autoincrement, id integer ,transition_type integer ,geofence_type integer ,geofence_daily_tracker_time_stamp long )");

        db.execSQL("create table if not exists device_state(id integer primary key autoincrement,timestamp integer , state_name text , state_value text , source text )");
        db.execSQL("create table if not exists device_idle(id integer primary key autoincrement,timestamp  integer , device_idle_mode  integer)");
        // lorvivel_id is UNIQUE here as well, so a repeated value conflicts on insert.
        db.execSQL("create table if not exists capabilities(id integer primary key autoincrement,lorvivel_id text UNIQUE , name text, column_display_name text, column_description text, image_ur text)");
        // Holds mode text with a timestamp. No constraint stops repeated modes.
        db.execSQL("create table if not exists running_mode(id integer primary key autoincrement,mode text , timestamp integer )");


        db.execSQL("create table if not exists events(id integer primary key autoincrement,event_name text , timestamp integer , detection_timestamp integer , location_json_data text , eventSimulation integer )");

        // Free-form log rows. The timestamp is integer and the rest is text.
        db.execSQL("create table if not exists logs(id integer primary key autoincrement,timestamp integer, category text, source text, content text )");


        // The same statement as the upgrade blocks use, so new and upgraded files get an identical
        // geofencing table.
        db.execSQL(geofencingSchema);


        // The key is named _id, the column name that Android's CursorAdapter requires, unlike most
        // tables here, which use id.
        db.execSQL("CREATE TABLE IF NOT EXISTS lorvivel_engagements (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,timestamp INTEGER,feature_name TEXT,instance_id TEXT,action TEXT,value TEXT,trigger TEXT,sdk_version TEXT,app_version TEXT,type INTEGER,data_1 TEXT,data_2 TEXT,data_3 TEXT )");

        db.execSQL("CREATE TABLE IF NOT EXISTS monitoring (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,triggered_at INTEGER,trigger TEXT,action TEXT,action_id TEXT,type TEXT,result TEXT,ext_info TEXT,data_1 TEXT,data_2 TEXT,data_3 TEXT )");

        // This and the next five CREATE TABLE statements lack IF NOT EXISTS and would throw if the
        // table already existed. onCreate runs only on a file without a schema, so they do not
        // conflict here.
        db.execSQL("CREATE TABLE transit (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,type TEXT,state TEXT,real_time INTEGER,timestamp INTEGER )");


        db.execSQL("CREATE TABLE awareness (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,type TEXT,state TEXT,real_time INTEGER,timestamp INTEGER )");


        db.execSQL("CREATE TABLE screen_state (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,state TEXT,source TEXT,timestamp INTEGER )");


        db.execSQL("CREATE TABLE charging_state (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,state TEXT,source TEXT,timestamp INTEGER )");



        db.execSQL("CREATE TABLE airplane_mode_state (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,state TEXT,source TEXT,timestamp INTEGER )");


        // Same column layout as the statement in the upgrade block below 107, which drops and
        // recreates this table.
        db.execSQL("CREATE TABLE bluetooth_connected (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,timestamp INTEGER,event_type TEXT,name TEXT,mac TEXT,device TEXT,type TEXT,uuids TEXT,new_connected_device INTEGER )");



        // cred_id is a plain integer, and column_value holds text. Neither column is unique.
        db.execSQL("create table if not exists cred(id integer primary key autoincrement, cred_id integer ,column_value text )");

        // value_type selects how a row is read, with value_array and param_value as text columns.
        // No constraint ties them together.
        db.execSQL("CREATE TABLE IF NOT EXISTS lorvivel_user_attributes (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,value_type INTEGER,value_array TEXT,param_name TEXT,param_value TEXT)");

        // This table and the next use identical column lists. Only their names differ.
        db.execSQL("CREATE TABLE IF NOT EXISTS lorvivel_discovered_networks (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,timestamp INTEGER,nuid TEXT,gateway_ip TEXT,gateway_mac TEXT,dns_ip TEXT)");


        db.execSQL("CREATE TABLE IF NOT EXISTS lorvivel_discovered_devices (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,timestamp INTEGER,nuid TEXT,gateway_ip TEXT,gateway_mac TEXT,dns_ip TEXT)");

    }


    /**
     * Blocks run top to bottom inside the open helper's transaction, and each block fires when
     * oldVersion is below its threshold. An upgrade from 20 therefore replays every block from 21
     * up to 107 in order, and a failing statement rolls back the lot. newVersion is always
     * DATABASE_VERSION (107) when the open helper calls this, so the newVersion checks in the
     * early blocks always pass. A new version needs a new block at the end with the next
     * threshold.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // CREATE with IF NOT EXISTS, so the block is harmless if the table is already present.
        if (oldVersion < 2 && newVersion >= 2) {
            db.execSQL("create table if not exists visible_devices_in_network(id integer primary key autoincrement,timestamp  integer , location_json_data text)");
        }
        if (oldVersion < 3 && newVersion >= 3) {
            // ADD COLUMN with a default gives every existing row the value 'no' without rewriting
            // the rows.
            db.execSQL("ALTER TABLE recognition ADD COLUMN synced_with_server TEXT DEFAULT 'no'");
        }

        if (oldVersion < 4 && newVersion >= 4) {
            // Existing rows read '[]' in the new column, and new rows get it unless they supply
            // their own value.
            db.execSQL("ALTER TABLE recognition ADD COLUMN subActivityList TEXT DEFAULT '[]'");
        }

        if (oldVersion < 5 && newVersion >= 5) {
            db.execSQL("create table if not exists event_subsribers(id integer primary key autoincrement,app_id text,column_description text,subscription_identifier text,event_id text,lorvivel_id text)");
        }
        if (oldVersion < 6 && newVersion >= 6) {
            db.execSQL("create table if not exists events_definitions(id integer primary key autoincrement,column_description text,name text,relevancy_timespan integer,duplication_avoidence_timespan integer,event_id text,column_display_name text,column_third_body_notification_text text,lorvivel_id text,column_push_notification_text text,requires_node_id integer,type text, column_default_notification_text text,predefined_params text, permisisons text, parent_event_lorvivel_id text)");
        }
        if (oldVersion < 7 && newVersion >= 7) {
            db.execSQL("create table if not exists table_network_pending_commands(id integer primary key autoincrement,column_json_bundle text)");
        }


        if (oldVersion < 8 && newVersion >= 8) {
            // Drop followed by create loses every row in events_definitions. The same pair repeats
            // at thresholds 19, 20, 22, 23, 36, 37, 38 and 45, and a drop alone happens below 104.
            // A file at version 7 runs all ten, ending with the table dropped.
            db.execSQL("drop table if exists events_definitions;");
            db.execSQL("create table if not exists events_definitions(id integer primary key autoincrement,column_description text,name text,relevancy_timespan integer,duplication_avoidence_timespan integer,event_id text,column_display_name text,column_third_body_notification_text text,lorvivel_id text,column_push_notification_text text,requires_node_id integer,type text, column_default_notification_text text,predefined_params text, permisisons text, parent_event_lorvivel_id text)");
        }
        if (oldVersion < 10 && newVersion >= 10) {
            db.execSQL("create table if not exists table_steps_logging(id integer primary key autoincrement,timestamp  integer , steps_trigger text , steps_count integer, steps_filtering integer)");
        }

        // Existing bluetooth_detected_devices rows read 'none' for the new bond-state column.
        if (oldVersion < 12 && newVersion >= 12) {
            db.execSQL("ALTER TABLE bluetooth_detected_devices ADD COLUMN column_bond_state TEXT DEFAULT 'none'");
        }

        if (oldVersion < 14 && newVersion >= 14) {
            db.execSQL("ALTER TABLE bluetooth_devices ADD COLUMN synced_with_server TEXT DEFAULT 'no'");
        }


        if (oldVersion < 15 && newVersion >= 15) {
            db.execSQL("create table if not exists table_feedbacks_history(id integer primary key autoincrement,timestamp  integer , start_time integer , end_time integer , modified_event text , request_id text , original_event text)");
        }

        // The default is the device's time zone ID at the moment the upgrade runs, concatenated
        // into the SQL. On a device set to UTC, every existing row reads 'UTC'.
        if (oldVersion < 16 && newVersion >= 16) {
            String currentDeviceTimeZone = TimeZone.getDefault().getID();

            db.execSQL("ALTER TABLE recognition ADD COLUMN timezone TEXT DEFAULT '" + currentDeviceTimeZone + "'");
            db.execSQL("ALTER TABLE bluetooth_detected_devices ADD COLUMN timezone TEXT DEFAULT '" + currentDeviceTimeZone + "'");
        }

        // Only oldVersion 16 satisfies both bounds. Files below 15 get request_id from the create
        // statement in the block for version 15, which already lists that column.
        if (oldVersion < 17 && oldVersion > 15 && newVersion >= 17) {
            db.execSQL("ALTER TABLE table_feedbacks_history ADD COLUMN request_id TEXT DEFAULT 'none'");
        }

        if (oldVersion < 19 && newVersion >= 19) {
            db.execSQL("drop table if exists events_definitions;");
            db.execSQL("create table if not exists events_definitions(id integer primary key autoincrement,column_description text,name text,relevancy_timespan integer,duplication_avoidence_timespan integer,event_id text,column_display_name text,column_third_body_notification_text text,lorvivel_id text,column_push_notification_text text,requires_node_id integer,type text, column_default_notification_text text,predefined_params text, permisisons text, parent_event_lorvivel_id text)");
        }

        if (oldVersion < 20 && newVersion >= 20) {
            db.execSQL("drop table if exists events_definitions;");
            db.execSQL("create table if not exists events_definitions(id integer primary key autoincrement,column_description text,name text,relevancy_timespan integer,duplication_avoidence_timespan integer,event_id text,column_display_name text,column_third_body_notification_text text,lorvivel_id text,column_push_notification_text text,requires_node_id integer,type text, column_default_notification_text text,predefined_params text, permisisons text, parent_event_lorvivel_id text)");

        }
        if (oldVersion < 21 && newVersion >= 21) {
            // Adds related_node_id to nodes and then creates subscriptions if it is missing.
            db.execSQL("ALTER TABLE nodes ADD COLUMN related_node_id TEXT DEFAULT 'none'");
            db.execSQL("create table if not exists subscriptions(id integer primary key autoincrement,ownerId text,ownerType text,subscriberType text,subscriberId text,resourceId text,column_json_bundle text,resourceType text,lorvivel_id text,note text,node_id text, nodeName text, mute integer,created_at integer, updated_at integer, state text, column_condition text,source text, adaptive_message text,last_notificaiton_seen long, sum_appearances integer)");

        }


        if (oldVersion < 22 && newVersion >= 22) {

            db.execSQL("drop table if exists events_definitions;");
            db.execSQL("create table if not exists events_definitions(id integer primary key autoincrement,column_description text,name text,relevancy_timespan integer,duplication_avoidence_timespan integer,event_id text,column_display_name text,column_third_body_notification_text text,lorvivel_id text,column_push_notification_text text,requires_node_id integer,type text, column_default_notification_text text,predefined_params text, permisisons text, parent_event_lorvivel_id text)");

        }

        if (oldVersion < 23 && newVersion >= 23) {

            db.execSQL("drop table if exists events_definitions;");
            db.execSQL("create table if not exists events_definitions(id integer primary key autoincrement,column_description text,name text,relevancy_timespan integer,duplication_avoidence_timespan integer,event_id text,column_display_name text,column_third_body_notification_text text,lorvivel_id text,column_push_notification_text text,requires_node_id integer,type text, column_default_notification_text text,predefined_params text, permisisons text, parent_event_lorvivel_id text)");

            db.execSQL("drop table if exists subscriptions;");
            db.execSQL("create table if not exists subscriptions(id integer primary key autoincrement,ownerId text,ownerType text,subscriberType text,subscriberId text,resourceId text,column_json_bundle text,resourceType text,lorvivel_id text,note text,node_id text, nodeName text, mute integer,created_at integer, updated_at integer, state text, column_condition text,source text, adaptive_message text,last_notificaiton_seen long, sum_appearances integer)");

        }

        if (oldVersion < 24 && newVersion >= 24) {

            db.execSQL("drop table if exists subscriptions;");
            db.execSQL("create table if not exists subscriptions(id integer primary key autoincrement,ownerId text,ownerType text,subscriberType text,subscriberId text,resourceId text,column_json_bundle text,resourceType text,lorvivel_id text,note text,node_id text, nodeName text, mute integer,created_at integer, updated_at integer, state text, column_condition text,source text, adaptive_message text,last_notificaiton_seen long, sum_appearances integer)");

        }

        // The recreated nodes table makes lorvivel_id UNIQUE, so after this block duplicate ids
        // conflict on insert.
        if (oldVersion < 25 && newVersion >= 25) {

            db.execSQL("drop table if exists nodes;");
            db.execSQL("create table if not exists nodes(id integer primary key autoincrement, vendor text, node_type text, page_id integer ,type integer ,lorvivel_id text UNIQUE ,node_data text ,pending integer, sent integer, device_id text, image_path text, image_sync_to_serve integer, auth_url text, related_node_id text, server_status integer, server_response_code integer, server_response_timestamp integer, isMe integer, created_at long, server_last_update integer)");

        }

        // Creates lables_definitions for files below 26. The block below recreates it only when
        // oldVersion is exactly 26.
        if (oldVersion < 26 && newVersion >= 26) {

            db.execSQL("create table if not exists lables_definitions(id integer primary key autoincrement,column_value text,column_display_name text,lorvivel_id text,column_priority integer,column_thoumb_url text,image_ur text,node_type text)");


        }
        // Uses equality, so an upgrade from 25 skips this block, because the block above has just
        // created the table.
        if (oldVersion == 26 && newVersion >= 27) {

            db.execSQL("drop table if exists lables_definitions;");
            db.execSQL("create table if not exists lables_definitions(id integer primary key autoincrement,column_value text,column_display_name text,lorvivel_id text,column_priority integer,column_thoumb_url text,image_ur text,node_type text)");


        }

        // Creates the history table only for files below 28. The range block that follows handles
        // files at 28 and 29.
        if (oldVersion < 28 && newVersion >= 28) {

            db.execSQL("create table if not exists notifications_history_table(id integer primary key autoincrement,timestamp  integer , event_definition_lorvivel_id text , event_name text , message text , lorvivel_id text UNIQUE , node_id text , node_image text , nodeName text , owner_image text , onwer_name text , owner_lorvivel_id text , owner_phone text , subscriberId text , subscription_id text , direction text , is_seen integer)");


        }
        // oldVersion of 28 or more is required because older files had the table created by the
        // block above. Only upgrades that start at 28 or 29 drop and recreate
        // notifications_history_table and clear its rows.
        if (oldVersion>=28 && oldVersion < 30 && newVersion >= 30) {

            db.execSQL("drop table if exists notifications_history_table;");
            db.execSQL("create table if not exists notifications_history_table(id integer primary key autoincrement,timestamp  integer , event_definition_lorvivel_id text , event_name text , message text , lorvivel_id text UNIQUE , node_id text , node_image text , nodeName text , owner_image text , onwer_name text , owner_lorvivel_id text , owner_phone text , subscriberId text , subscription_id text , direction text , is_seen integer)");
        }
        // Runs only when oldVersion is exactly 30. This block drops and recreates subscriptions and
        // loses its rows.
        if (oldVersion >=30 && oldVersion < 31 && newVersion>=31){
            db.execSQL("drop table if exists subscriptions;");
            db.execSQL("create table if not exists subscriptions(id integer primary key autoincrement,ownerId text,ownerType text,subscriberType text,subscriberId text,resourceId text,column_json_bundle text,resourceType text,lorvivel_id text,note text,node_id text, nodeName text, mute integer,created_at integer, updated_at integer, state text, column_condition text,source text, adaptive_message text,last_notificaiton_seen long, sum_appearances integer)");

        }

        // Recreates lables_definitions for every file below 32, so files from 26 to 31 lose its
        // rows here.
        if (oldVersion < 32 && newVersion >= 32) {

            db.execSQL("drop table if exists lables_definitions;");
            db.execSQL("create table if not exists lables_definitions(id integer primary key autoincrement,column_value text,column_display_name text,lorvivel_id text,column_priority integer,column_thoumb_url text,image_ur text,node_type text)");


        }

        // Another drop and recreate of subscriptions. Counting the blocks for 23, 24, 30 only, 33,
        // 59 and 60, a file at 22 drops the table five times, because the block for 30 needs an
        // oldVersion of exactly 30.
        if (oldVersion < 33 && newVersion >= 33) {

            db.execSQL("drop table if exists subscriptions;");
            db.execSQL("create table if not exists subscriptions(id integer primary key autoincrement,ownerId text,ownerType text,subscriberType text,subscriberId text,resourceId text,column_json_bundle text,resourceType text,lorvivel_id text,note text,node_id text, nodeName text, mute integer,created_at integer, updated_at integer, state text, column_condition text,source text, adaptive_message text,last_notificaiton_seen long, sum_appearances integer)");

        }


        // IF NOT EXISTS, so this is a no-op where event_params is already present.
        if (oldVersion < 34 && newVersion >= 34) {

            db.execSQL("create table if not exists event_params(id integer primary key autoincrement,event_definition_lorvivel_id text , event_code text , type text,name text)");
        }

        if (oldVersion < 35 && newVersion >= 35) {

            db.execSQL("create table if not exists subscription_metadatas(id integer primary key autoincrement,event_definition_lorvivel_id text , node_id text , metadata_type text , metadata_name text , nodeName text,subscriberId text,ownerId text,subscription_id text)");
        }

        // The blocks for 36, 37 and 38 are identical, so a file at 35 rebuilds events_definitions
        // three times in a row.
        if (oldVersion < 36 && newVersion >= 36) {

            db.execSQL("drop table if exists events_definitions;");
            db.execSQL("create table if not exists events_definitions(id integer primary key autoincrement,column_description text,name text,relevancy_timespan integer,duplication_avoidence_timespan integer,event_id text,column_display_name text,column_third_body_notification_text text,lorvivel_id text,column_push_notification_text text,requires_node_id integer,type text, column_default_notification_text text,predefined_params text, permisisons text, parent_event_lorvivel_id text)");

        }
        if (oldVersion < 37 && newVersion >= 37) {

            db.execSQL("drop table if exists events_definitions;");
            db.execSQL("create table if not exists events_definitions(id integer primary key autoincrement,column_description text,name text,relevancy_timespan integer,duplication_avoidence_timespan integer,event_id text,column_display_name text,column_third_body_notification_text text,lorvivel_id text,column_push_notification_text text,requires_node_id integer,type text, column_default_notification_text text,predefined_params text, permisisons text, parent_event_lorvivel_id text)");

        }

        if (oldVersion < 38 && newVersion >= 38) {

            db.execSQL("drop table if exists events_definitions;");
            db.execSQL("create table if not exists events_definitions(id integer primary key autoincrement,column_description text,name text,relevancy_timespan integer,duplication_avoidence_timespan integer,event_id text,column_display_name text,column_third_body_notification_text text,lorvivel_id text,column_push_notification_text text,requires_node_id integer,type text, column_default_notification_text text,predefined_params text, permisisons text, parent_event_lorvivel_id text)");

        }
        if (oldVersion < 39 && newVersion >= 39) {

            db.execSQL("drop table if exists event_subsribers;");
            db.execSQL("create table if not exists event_subsribers(id integer primary key autoincrement,app_id text,column_description text,subscription_identifier text,event_id text,lorvivel_id text)");

        }
        // Besides rebuilding event_subsribers, this block drops authorized_apps, and the IF EXISTS
        // clause keeps that step quiet when the table is absent.
        if (oldVersion < 40 && newVersion >= 40) {

            db.execSQL("drop table if exists event_subsribers;");
            db.execSQL("create table if not exists event_subsribers(id integer primary key autoincrement,app_id text,column_description text,subscription_identifier text,event_id text,lorvivel_id text)");
            db.execSQL("drop table if exists authorized_apps;");

        }
        // From here on, guards compare only oldVersion, because newVersion is always at least 107.
        if (oldVersion < 42) {

            db.execSQL("drop table if exists event_subsribers;");
            db.execSQL("create table if not exists event_subsribers(id integer primary key autoincrement,app_id text,column_description text,subscription_identifier text,event_id text,lorvivel_id text)");

        }
        // Rebuilds both tables, so step logs and subscribers stored before 43 are cleared.
        if (oldVersion < 43) {

            db.execSQL("drop table if exists table_steps_logging;");
            db.execSQL("create table if not exists table_steps_logging(id integer primary key autoincrement,timestamp  integer , steps_trigger text , steps_count integer, steps_filtering integer)");

            db.execSQL("drop table if exists event_subsribers;");
            db.execSQL("create table if not exists event_subsribers(id integer primary key autoincrement,app_id text,column_description text,subscription_identifier text,event_id text,lorvivel_id text)");

        }

        if (oldVersion < 45) {
            db.execSQL("drop table if exists events_definitions;");
            db.execSQL("create table if not exists events_definitions(id integer primary key autoincrement,column_description text,name text,relevancy_timespan integer,duplication_avoidence_timespan integer,event_id text,column_display_name text,column_third_body_notification_text text,lorvivel_id text,column_push_notification_text text,requires_node_id integer,type text, column_default_notification_text text,predefined_params text, permisisons text, parent_event_lorvivel_id text)");

        }

        // The blocks for 46 and 48 are identical, so files below 46 rebuild visible_access_points
        // twice.
        if (oldVersion < 46) {

            db.execSQL("drop table if exists visible_access_points;");
            db.execSQL("create table if not exists visible_access_points(id integer primary key autoincrement,timestamp  integer , column_json_bundle text)");

        }


        // misc_events is dropped again below 57 and 62. Each drop uses IF EXISTS, so repeats are
        // no-ops once the table is gone.
        if (oldVersion < 47) {

            db.execSQL("drop table if exists misc_events;");


        }

        if (oldVersion < 48) {

            db.execSQL("drop table if exists visible_access_points;");
            db.execSQL("create table if not exists visible_access_points(id integer primary key autoincrement,timestamp  integer , column_json_bundle text)");

        }

        // Creates events_collection_log for files below 50. The block below 86 drops it without
        // recreating it.
        if (oldVersion < 50 && newVersion >= 50) {

            db.execSQL("create table if not exists events_collection_log(id integer primary key autoincrement,event_name text , timestamp  integer , detection_timestamp  integer , received_timestamp  integer , server_status integer)");


        }
        // Rows of location_loging are lost. The recreated table's synced_with_server defaults to
        // 'no'.
        if (oldVersion < 51) {

            db.execSQL("drop table if exists location_loging;");
            db.execSQL("create table if not exists location_loging(id integer primary key autoincrement,orig_timestamp integer, timestamp  integer , synced_with_server TEXT DEFAULT 'no', location_json_data text)");

        }
        // The same nodes definition as the block for 25. Any file below 55 loses its node rows
        // here, and the block below 105 drops the table.
        if (oldVersion < 55) {

            db.execSQL("drop table if exists nodes;");
            db.execSQL("create table if not exists nodes(id integer primary key autoincrement, vendor text, node_type text, page_id integer ,type integer ,lorvivel_id text UNIQUE ,node_data text ,pending integer, sent integer, device_id text, image_path text, image_sync_to_serve integer, auth_url text, related_node_id text, server_status integer, server_response_code integer, server_response_timestamp integer, isMe integer, created_at long, server_last_update integer)");


        }

        if (oldVersion < 57) {
            db.execSQL("drop table if exists misc_events;");
        }
        if (oldVersion < 59) {

            db.execSQL("drop table if exists subscriptions;");
            db.execSQL("create table if not exists subscriptions(id integer primary key autoincrement,ownerId text,ownerType text,subscriberType text,subscriberId text,resourceId text,column_json_bundle text,resourceType text,lorvivel_id text,note text,node_id text, nodeName text, mute integer,created_at integer, updated_at integer, state text, column_condition text,source text, adaptive_message text,last_notificaiton_seen long, sum_appearances integer)");
        }

        if (oldVersion < 60) {

            db.execSQL("drop table if exists subscriptions;");
            db.execSQL("create table if not exists subscriptions(id integer primary key autoincrement,ownerId text,ownerType text,subscriberType text,subscriberId text,resourceId text,column_json_bundle text,resourceType text,lorvivel_id text,note text,node_id text, nodeName text, mute integer,created_at integer, updated_at integer, state text, column_condition text,source text, adaptive_message text,last_notificaiton_seen long, sum_appearances integer)");

        }

        // recognition is rebuilt again below 77 with the same columns, so files below 61 empty it
        // twice.
        if (oldVersion < 61) {

            db.execSQL("drop table if exists recognition;");
            db.execSQL("create table if not exists recognition(id integer primary key autoincrement,activity_type integer , name text , synced_with_server text , subActivityList text , timezone text , confidence integer , source text , probable_activities text , timestamp integer)");
        }
        if (oldVersion < 62) {
            db.execSQL("drop table if exists misc_events;");
        }


        // The device_idle rebuilds below 65, 81 and 83 all use one definition. Each clears the
        // stored rows.
        if (oldVersion < 65) {
            db.execSQL("drop table if exists device_idle;");
            db.execSQL("create table if not exists device_idle(id integer primary key autoincrement,timestamp  integer , device_idle_mode  integer)");
        }
        // The blocks for 66 and 68 are identical, so files below 66 recreate device_state twice.
        if (oldVersion < 66) {
            db.execSQL("drop table if exists device_state;");
            db.execSQL("create table if not exists device_state(id integer primary key autoincrement,timestamp integer , state_name text , state_value text , source text )");
        }
        if (oldVersion < 68) {
            db.execSQL("drop table if exists device_state;");
            db.execSQL("create table if not exists device_state(id integer primary key autoincrement,timestamp integer , state_name text , state_value text , source text )");
        }
        if (oldVersion < 69) {
            db.execSQL("drop table if exists devices;");

        }


        // Creates capabilities with a UNIQUE lorvivel_id. The block for 73 rebuilds it, and the
        // block below 103 drops it.
        if (oldVersion < 70) {
            db.execSQL("create table if not exists capabilities(id integer primary key autoincrement,lorvivel_id text UNIQUE , name text, column_display_name text, column_description text, image_ur text)");
        }


        if (oldVersion < 71) {
            db.execSQL("create table if not exists running_mode(id integer primary key autoincrement,mode text , timestamp integer )");
        }

        if (oldVersion < 73) {

            db.execSQL("drop table if exists capabilities;");
            db.execSQL("create table if not exists capabilities(id integer primary key autoincrement,lorvivel_id text UNIQUE , name text, column_display_name text, column_description text, image_ur text)");
        }

        // Renames autorized_apps to authorized_apps. No IF EXISTS applies to ALTER TABLE, so
        // SQLite raises an error if the source table is absent.
        if (oldVersion < 74) {
            db.execSQL("ALTER TABLE autorized_apps RENAME TO authorized_apps");
        }

        // bluetooth_devices is recreated here, and the block below 86 drops it again.
        if (oldVersion < 75) {
            db.execSQL("drop table if exists bluetooth_devices;");
            db.execSQL("create table if not exists bluetooth_devices(id integer primary key autoincrement,name text,adress text,type integer,synced_with_server text,rssi int,column_json_bundle text)");
        }

        if (oldVersion < 76) {
            db.execSQL("create table if not exists events(id integer primary key autoincrement,event_name text , timestamp integer , detection_timestamp integer , location_json_data text , eventSimulation integer )");
        }
        if (oldVersion < 77) {

            db.execSQL("drop table if exists recognition;");
            db.execSQL("create table if not exists recognition(id integer primary key autoincrement,activity_type integer , name text , synced_with_server text , subActivityList text , timezone text , confidence integer , source text , probable_activities text , timestamp integer)");

        }


        // IF NOT EXISTS, so files that already have logs keep their rows.
        if (oldVersion < 78) {

            db.execSQL("create table if not exists logs(id integer primary key autoincrement,timestamp integer, category text, source text, content text )");

        }

        // The schema uses IF NOT EXISTS, so the repeat in the block for 83 leaves an existing
        // geofencing table untouched.
        if (oldVersion < 79) {
            db.execSQL(geofencingSchema);
        }

        if (oldVersion < 81) {
            db.execSQL("drop table if exists device_idle;");
            db.execSQL("create table if not exists device_idle(id integer primary key autoincrement,timestamp  integer , device_idle_mode  integer)");

        }

        if (oldVersion < 83) {
            db.execSQL(geofencingSchema);

            db.execSQL("drop table if exists device_idle;");
            db.execSQL("create table if not exists device_idle(id integer primary key autoincrement,timestamp  integer , device_idle_mode  integer)");

        }

        // Creates the engagements table for files below 84. The block for 89 drops and recreates
        // it, so rows stored before 89 are cleared.
        if (oldVersion< 84){
            db.execSQL("CREATE TABLE IF NOT EXISTS lorvivel_engagements (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,timestamp INTEGER,feature_name TEXT,instance_id TEXT,action TEXT,value TEXT,trigger TEXT,sdk_version TEXT,app_version TEXT,type INTEGER,data_1 TEXT,data_2 TEXT,data_3 TEXT )");
        }
        if (oldVersion< 85){
            db.execSQL("drop table if exists table_network_pending_commands;");
            db.execSQL("create table if not exists table_network_pending_commands(id integer primary key autoincrement,column_json_bundle text)");

        }
        // Drops tables without recreating them. The IF EXISTS clause keeps these drops quiet on
        // files that never had the tables.
        if (oldVersion< 86){
            db.execSQL("drop table if exists events_collection_log;");
            db.execSQL("drop table if exists bluetooth_devices;");

            db.execSQL("drop table if exists ratatouille_events;");
        }
        // The lower bound matches the misc_events drop below 62. Files under 62 had the table
        // dropped there, and only files from 62 to 86 reach this delete. For example, at 70 the
        // rows are deleted, and at 50 this block is skipped.
        if (oldVersion >= 62 && oldVersion< 87){
            db.execSQL("delete from misc_events");
        }
        if (oldVersion<88){
            db.execSQL("CREATE TABLE IF NOT EXISTS monitoring (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,triggered_at INTEGER,trigger TEXT,action TEXT,action_id TEXT,type TEXT,result TEXT,ext_info TEXT,data_1 TEXT,data_2 TEXT,data_3 TEXT )");
        }
        if (oldVersion<89){
            db.execSQL("DROP TABLE IF EXISTS lorvivel_engagements");
            db.execSQL("CREATE TABLE IF NOT EXISTS lorvivel_engagements (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,timestamp INTEGER,feature_name TEXT,instance_id TEXT,action TEXT,value TEXT,trigger TEXT,sdk_version TEXT,app_version TEXT,type INTEGER,data_1 TEXT,data_2 TEXT,data_3 TEXT )");
        }
        // These CREATE TABLE statements lack IF NOT EXISTS, so they succeed only on files that do
        // not already have these five tables. The block also rebuilds table_steps_logging and
        // drops two more tables.
        if (oldVersion < 99) {

            db.execSQL("CREATE TABLE transit (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,type TEXT,state TEXT,real_time INTEGER,timestamp INTEGER )");


            db.execSQL("CREATE TABLE awareness (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,type TEXT,state TEXT,real_time INTEGER,timestamp INTEGER )");

            db.execSQL("CREATE TABLE screen_state (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,state TEXT,source TEXT,timestamp INTEGER )");

            db.execSQL("CREATE TABLE charging_state (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,state TEXT,source TEXT,timestamp INTEGER )");
            db.execSQL("CREATE TABLE airplane_mode_state (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,state TEXT,source TEXT,timestamp INTEGER )");


            db.execSQL("drop table if exists table_steps_logging;");
            db.execSQL("create table if not exists table_steps_logging(id integer primary key autoincrement,timestamp  integer , steps_trigger text , steps_count integer, steps_filtering integer)");

            db.execSQL("drop table if exists ratatouille_logging;");
            db.execSQL("drop table if exists ratatouille_events;");

        }
        // bluetooth_connected is created without IF NOT EXISTS, and cred with it. For any file
        // below 100, the block below 107 then drops and recreates bluetooth_connected.
        if (oldVersion < 100) {

            db.execSQL("CREATE TABLE bluetooth_connected (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,timestamp INTEGER,event_type TEXT,name TEXT,mac TEXT,device TEXT,type TEXT,uuids TEXT,new_connected_device INTEGER )");



            db.execSQL("create table if not exists cred(id integer primary key autoincrement, cred_id integer ,column_value text )");

        }

        if (oldVersion < 101) {

            db.execSQL("CREATE TABLE IF NOT EXISTS lorvivel_user_attributes (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,value_type INTEGER,value_array TEXT,param_name TEXT,param_value TEXT)");

            }

        // Both network tables use IF NOT EXISTS and share one column layout.
        if (oldVersion < 102) {

            db.execSQL("CREATE TABLE IF NOT EXISTS lorvivel_discovered_networks (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,timestamp INTEGER,nuid TEXT,gateway_ip TEXT,gateway_mac TEXT,dns_ip TEXT)");


            db.execSQL("CREATE TABLE IF NOT EXISTS lorvivel_discovered_devices (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,timestamp INTEGER,nuid TEXT,gateway_ip TEXT,gateway_mac TEXT,dns_ip TEXT)");

        }

        // Drops four tables that earlier blocks created or rebuilt, so after this block, upgraded
        // files keep none of them.
        if (oldVersion < 103) {

            db.execSQL("drop table if exists misc_events;");
            db.execSQL("drop table if exists devices;");
            db.execSQL("drop table if exists authorized_apps;");
            db.execSQL("drop table if exists capabilities;");


        }

        // Drops events_definitions with no recreate, which is the final state of the chain of
        // rebuilds above.
        if (oldVersion < 104){

            db.execSQL("drop table if exists events_definitions;");

        }

        // Drops nodes with no recreate, which ends the rebuilds from the blocks for 25 and 55.
        if (oldVersion < 105){

            db.execSQL("drop table if exists nodes;");

        }

        // Drops lables_definitions with no recreate, which ends the rebuilds from the blocks for
        // 26, 27 and 32.
        if (oldVersion < 106){

            db.execSQL("drop table if exists lables_definitions;");

        }

        // The final threshold equals DATABASE_VERSION. Dropping first lets the CREATE TABLE
        // without IF NOT EXISTS succeed on files that already had bluetooth_connected, and the
        // table's rows are lost.
        if (oldVersion < 107){

            db.execSQL("drop table if exists bluetooth_connected;");
            db.execSQL("CREATE TABLE bluetooth_connected (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,timestamp INTEGER,event_type TEXT,name TEXT,mac TEXT,device TEXT,type TEXT,uuids TEXT,new_connected_device INTEGER )");

        }



    }


}
