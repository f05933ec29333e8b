/*
 * Edits the period alarm settings for one table: whether it is on, whether it repeats, and a
 * days-before count. onCreate parses the stored space-separated "activated repeat days" string
 * into the two checkboxes and the days button. The button steps the count through 0..8. Confirm
 * writes the three fields back in the same order, overwrites the alarm's done date and closes.
 */
package com.pridevex.mydays;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class setperiodalarm extends ThemedActivity {
	private DBHelper dbHelper;
	String db_table = "";
	TextView dayst, header, about;
	Button bconfirm, brepeat, bdaysbefore;
	CheckBox crepeat, activated;
	/**
	 * periodrepeatalarm starts at 1, so with nothing stored the repeat box is checked;
	 * periodalarmactivated keeps the int default 0.
	 */
	int periodnotification, periodrepeatalarm = 1;
	String[] Sstring;
	String dummystr, dummystr2;
	int periodalarmactivated, periodbeforedays, pillnotification, dummyint=1;
	EditText epw1, epw2;
	String langstring;
	/**
	 * Days-before count shown when no setting is stored.
	 */
	int daysbefore=3;

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		dbHelper.close();
	}


	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setperiodalarm);

        langstring = getIntent().getStringExtra("languagestr");

        bconfirm = (Button) findViewById(R.id.ok);

        crepeat = (CheckBox)findViewById(R.id.repeat);
        crepeat.setText(ChrisClasses.GetXmlNr("pref_reptillperiod", langstring,0));
        activated = (CheckBox)findViewById(R.id.activated);
        activated.setText(ChrisClasses.GetXmlNr("pref_alarmactivated", langstring,0));
        header = (TextView) findViewById(R.id.header);
        header.setText(ChrisClasses.GetXmlNr("pref_periodalarm", langstring,0));
        
        bdaysbefore=(Button) findViewById(R.id.daysbefore);
        bdaysbefore.setText(ChrisClasses.GetXmlNr("pref_alarm_daysb", langstring,0));
        
        
		db_table = getIntent().getStringExtra("db_table");
		setTitle(ChrisClasses.GetXmlNr("pref_periodalarm", langstring,0) +" - " +db_table.replace("_", " "));
		dbHelper = new DBHelper(this, db_table);

		dummystr=dbHelper.GetPeriodAlarm();
		// Strings of three characters or fewer, including empty, leave the defaults; "0 1 2" gives
		// inactive, repeating, 2 days.
		if (dummystr.length()>3) {	//1 1 0  (activated, repeat, day)
			Sstring=dummystr.split(" ");
			periodalarmactivated = Integer.parseInt(Sstring[0]);
			periodrepeatalarm = Integer.parseInt(Sstring[1]);
			daysbefore=Integer.parseInt(Sstring[2]);
		}
		
		if (periodalarmactivated==1){
			activated.setChecked(true);
		}
		if (periodrepeatalarm==1){
			crepeat.setChecked(true);
		}
		
		bdaysbefore.setText(daysbefore + " " +ChrisClasses.GetXmlNr("pref_alarm_daysb", langstring,0));
		
        bdaysbefore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	daysbefore=daysbefore+1;
            	// After 8 the count wraps to 0, so presses from the default run 3, 4 ... 8, 0.
            	if (daysbefore>8)
            		daysbefore=0;
            	
        		bdaysbefore.setText(daysbefore + " " +ChrisClasses.GetXmlNr("pref_alarm_daysb", langstring,0));              
            }
        });
        
        
        
        bconfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (activated.isChecked()){
            		dummystr="1";
            	} else {
            		dummystr="0";
            	}

            	if (crepeat.isChecked()){
            		dummystr=dummystr + " 1";            		
            	} else {
            		dummystr=dummystr + " 0";            		
            	}

            	// The order activated, repeat, days must match the parse in onCreate; e.g. active,
            	// repeating, 3 days saves "1 1 3".
            	dummystr=dummystr + " " + daysbefore;
            	
            	dbHelper.SetPeriodAlarm(dummystr);
        		// Each confirm resets the recorded done date to one fixed value.
        		dbHelper.SetPeriodAlarmDoneDate("2000.1.1");

			    finish();
            }
        });
        
    }
}
