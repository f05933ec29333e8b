/*
 * Shows a TimePicker preset to the alarm time stored in the given table and saves the picked time
 * back when OK is pressed. onCreate reads the stored "hour:minute" string, splits it at the colon
 * and sets each part on the picker, keeping the picker's own value for a part that fails to parse.
 * The OK handler formats the picked time with a two-digit minute, stores it and finishes the
 * activity.
 */
package com.pridevex.mydays;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

public class setalarmtime extends ThemedActivity {
    /**
     * Opened in onCreate for the table passed in the Intent and closed in onDestroy.
     */
    private DBHelper dbHelper;
    TextView setalarmtime_2 ;
    CheckBox activated;
    EditText epw1;
    EditText epw2;
    String dummystr;
    String dummystr2;
    String langstring;
    String db_table = "";
    TimePicker timealarm;
    int pillalarmactivated = 0;
    int dummyint = 1;

    @Override
    public void onDestroy() {
        super.onDestroy();
        dbHelper.close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setalarmtime);

        langstring = getIntent().getStringExtra("languagestr");

        Button ok        = findViewById(R.id.ok);
        activated = findViewById(R.id.activated);
        timealarm = findViewById(R.id.timealarm);

        db_table = getIntent().getStringExtra("db_table");
        dbHelper=new DBHelper(this, db_table);

        setalarmtime_2 = findViewById(R.id.header);
        setalarmtime_2.setText(ChrisClasses.GetXmlNr("pref_setalarmtime", langstring, 0));
        // Underscores in the table name show as spaces in the title, e.g. "A_B" shows as "A B".
        setTitle(ChrisClasses.GetXmlNr("pref_setalarmtime", langstring, 0) + " - " + db_table.replace("_"," "));

        dummystr=dbHelper.GetAlarmTime();
        // Only strings longer than three characters are applied; "7:05" gives hour 7 and minute 5,
        // while a shorter value leaves the picker at its current time.
        if (dummystr.length()>3){
            int doppelpunktpos=dummystr.indexOf(":");

            // The current hour is taken first so a NumberFormatException below leaves the picker
            // unchanged instead of setting a wrong value.
            dummyint = timealarm.getCurrentHour();
            try{dummyint=Integer.parseInt(dummystr.substring(0,doppelpunktpos));}
            catch(NumberFormatException nfe){Log.e("int hour Exception:" ,nfe.toString()); }
            timealarm.setCurrentHour(dummyint);

            dummyint = timealarm.getCurrentMinute();
            try{dummyint=Integer.parseInt(dummystr.substring(doppelpunktpos+1));}
            catch(NumberFormatException nfe){Log.e("int minute Exception:" ,nfe.toString()); }
            timealarm.setCurrentMinute(dummyint);
        }

        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Minutes of 9 or less get a leading zero so the stored form is always two minute
                // digits, e.g. 7 and 5 give "7:05"; the hour is not padded.
                if (timealarm.getCurrentMinute()<=9) {
                    dummystr2="0";
                } else {
                    dummystr2="";
                }
                String alarmTime=timealarm.getCurrentHour() + ":" + dummystr2 + timealarm.getCurrentMinute();
                dbHelper.SetAlarmTime(alarmTime);
                finish();
            }
        });
    }
}
