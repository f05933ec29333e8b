/*
 * Lets the user step the period length for one table between 1 and 10 days and toggle automatic
 * period-length calculation, with 1 shown as an off label instead of a day count. Each step press
 * and each toggle is written to the DBHelper at once, with the length stored as a decimal string.
 * i_last carries the working value between the two step buttons, which wrap at the ends of the
 * range. Toggling also reports the stored flag as an analytics user property.
 */
package com.pridevex.mydays;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

public class setpostperiod extends ThemedActivity {
	private DBHelper dbHelper;
	String actbtext;
	Button bback, bvor;
	TextView tplength,tdummy;
	int i_last;
	/**
	 * Replaced by the stored value in onCreate before it is read.
	 */
	String periodlength="28";
	String db_table = "Default_User";
	CheckBox autoperiodlength;
	String langstring;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		dbHelper.close();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setpostperiod);

        langstring = getIntent().getStringExtra("languagestr");
        
        bback=(Button) findViewById(R.id.bback);
        bvor=(Button) findViewById(R.id.bvor);
        tplength=(TextView) findViewById(R.id.tplength);
        autoperiodlength = (CheckBox) findViewById(R.id.autoperiod);
  
        tdummy=(TextView) findViewById(R.id.header);
        tdummy.setText(ChrisClasses.GetXmlNr("pref_setperiodinfo",langstring,0));

        tdummy=(TextView) findViewById(R.id.autoperiod);
        tdummy.setText(ChrisClasses.GetXmlNr("pref_autoplength",langstring,0));

        
        
        if (getIntent().getStringExtra("db_table")!=null) {
		    db_table = getIntent().getStringExtra("db_table");
        }
		setTitle(ChrisClasses.GetXmlNr("pref_periodhead", langstring,0) +" - " +db_table.replace("_", " "));
		dbHelper = new DBHelper(this, db_table);
		
        periodlength = dbHelper.GetPeriodLength();
        // A stored length of "1" shows the off label, padded with spaces, rather than a day count.
        if (periodlength.compareTo("1")==0){
    		tplength.setText( "  " + ChrisClasses.GetXmlNr("ploff",langstring,0) + "  ");
        } else {
    		tplength.setText(periodlength + " " +ChrisClasses.GetXmlNr("days", langstring,0));
        }
		// Integer.parseInt throws NumberFormatException if the stored length is not a plain
		// decimal number.
		i_last=Integer.parseInt(periodlength);

        // The auto flag is stored as the string "1" or "0"; any value other than "1" leaves the
        // box unchecked.
        if (dbHelper.GetPeriodAutoCalc().compareTo("1")==0){
        	autoperiodlength.setChecked(true);
        } else{
        	autoperiodlength.setChecked(false);
        }

        autoperiodlength.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (autoperiodlength.isChecked()) {
                    dbHelper.SetPeriodAutoCalc("1");
                } else {
                    dbHelper.SetPeriodAutoCalc("0");
                }
                Analytics.setUserProperty(setpostperiod.this,
                        "pref_auto_period_length", String.valueOf(dbHelper.GetPeriodAutoCalc()));
            }
        });

        bback.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		i_last=i_last-1;
	    		// Stepping below 1 wraps to 10, so from off the back button goes to 10 days.
	    		if (i_last<1){
	    			i_last=10;
	    		}
                actbtext = i_last +" " +ChrisClasses.GetXmlNr("days",langstring,0);
                // A value of 1 replaces the day text with the off label, matching the display
                // chosen in onCreate.
                if (i_last==1){
                    actbtext =ChrisClasses.GetXmlNr("ploff", langstring,0);
                }
                tplength.setText(actbtext);
				// Saved as a string, e.g. 7 is stored as "7".
				dbHelper.SetPeriodLength("" + i_last);
	    	}
    	});
    	bvor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	    		i_last=i_last+1;
	    		// Stepping above 10 wraps to 1, which shows as off.
	    		if (i_last>10){
	    			i_last=1;
	    		}
	    		actbtext=i_last +" " +ChrisClasses.GetXmlNr("days",langstring,0);
                if (i_last==1){
                    actbtext =ChrisClasses.GetXmlNr("ploff", langstring,0);
                }
				tplength.setText(actbtext);
				dbHelper.SetPeriodLength("" + i_last);
			}
         });
    }
}
