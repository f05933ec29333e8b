/*
 * Edits the ovulation alarm settings for one table: whether it is on, whether it repeats, and a
 * days-before count. onCreate loads a space-separated string of those three fields from the
 * DBHelper and sets the two checkboxes and the days button from it. The days button cycles its
 * count from 0 to 8. Confirm rebuilds the three-field string from the widgets, saves it,
 * overwrites the alarm's done date, then closes.
 */
package com.pridevex.mydays;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

public class setovulationalarm extends ThemedActivity {
	private DBHelper dbHelper;
	String db_table = "";
	TextView dayst, header, about;
	Button bconfirm, brepeat, bdaysbefore;
	CheckBox crepeat, activated;
	/**
	 * Starts at 1 so the repeat box is checked when no setting is stored, while the activated flag
	 * keeps the int default 0 and stays unchecked.
	 */
	int ovulationrepeatalarm = 1;
	String[] Sstring;
	String dummystr, dummystr2;
	int ovulationalarmactivated, ovulationbeforedays, dummyint=1;
	TimePicker timealarm;
	EditText epw1, epw2;
	String langstring;
	/**
	 * Days-before count shown when nothing is stored; the button keeps it within 0..8.
	 */
	int daysbefore=6;

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		dbHelper.close();
	}


	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setovulationalarm);

        langstring = getIntent().getStringExtra("languagestr");

        bconfirm = (Button) findViewById(R.id.ok);

        crepeat = (CheckBox)findViewById(R.id.repeat);
        crepeat.setText(ChrisClasses.GetXmlNr("pref_reptillperiod", langstring,0));
        activated = (CheckBox)findViewById(R.id.activated);
        activated.setText(ChrisClasses.GetXmlNr("pref_alarmactivated", langstring,0));
        header = (TextView) findViewById(R.id.header);
        header.setText(ChrisClasses.GetXmlNr("pref_ovulationalarm", langstring,0));
        
        bdaysbefore=(Button) findViewById(R.id.daysbefore);
        bdaysbefore.setText(ChrisClasses.GetXmlNr("pref_alarm_daysb", langstring,0));
        
        // The header field is reused here to fill the info text view.
        header = (TextView) findViewById(R.id.infotext);
        header.setText(ChrisClasses.GetXmlNr("pref_infoovulata", langstring,0));
        
		db_table = getIntent().getStringExtra("db_table");
		setTitle(ChrisClasses.GetXmlNr("pref_ovulationalarm", langstring,0) +" - " +db_table.replace("_", " "));
		dbHelper = new DBHelper(this, db_table);

		dummystr=dbHelper.GetOvulationAlarm();
		// A string of three characters or fewer, including an empty one, counts as no setting and
		// leaves the defaults; a stored "1 0 6" gives activated 1, repeat 0 and 6 days.
		if (dummystr.length()>3) {	//1 1 0  (activated, repeat, day)
			Sstring=dummystr.split(" ");
			ovulationalarmactivated = Integer.parseInt(Sstring[0]);
			ovulationrepeatalarm = Integer.parseInt(Sstring[1]);
			daysbefore=Integer.parseInt(Sstring[2]);
		}
		
		if (ovulationalarmactivated==1){
			activated.setChecked(true);
		}
		if (ovulationrepeatalarm==1){
			crepeat.setChecked(true);
		}
		
		bdaysbefore.setText(daysbefore + " " +ChrisClasses.GetXmlNr("pref_alarm_daysb", langstring,0));
		
        bdaysbefore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	daysbefore=daysbefore+1;
            	// After 8 the count wraps to 0, so presses run 6, 7, 8, 0, 1.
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

            	// The field order must match the parse in onCreate; activated, not repeating, 6
            	// days saves "1 0 6".
            	dummystr=dummystr + " " + daysbefore;
            	
            	dbHelper.SetOvulationAlarm(dummystr);
        		// Every confirm replaces the recorded done date with one fixed value, whatever was
        		// stored before.
        		dbHelper.SetOvulationAlarmDoneDate("2000.1.1");

			    finish();
            }
        });
        
    }
}
