/*
 * Lets the user step the cycle length for one table between 15 and 99 days and toggle automatic
 * cycle-length calculation. Every press and toggle writes to the DBHelper at once, so there is no
 * confirm step and leaving the screen keeps the last value. i_last holds the working length,
 * seeded from the stored value, and the two step buttons wrap it at the ends of the range.
 * Toggling the checkbox also reports the stored setting as an analytics user property.
 */
package com.pridevex.mydays;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

public class setcycle extends ThemedActivity {
	private DBHelper dbHelper;
	String actbtext;
	Button bback, bvor;
	TextView tcycle,tdummy;
	int i_last;
	String cyclelength="28";
	/**
	 * Used as the table name when the intent carries no db_table extra.
	 */
	String db_table = "Default_User";
	CheckBox autocycle;
	String langstring;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		dbHelper.close();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setcycle);

        langstring = getIntent().getStringExtra("languagestr");

        bback=(Button) findViewById(R.id.bback);
        bvor=(Button) findViewById(R.id.bvor);
        tcycle=(TextView) findViewById(R.id.tcycle);
        autocycle = (CheckBox) findViewById(R.id.autocycle);
        tdummy=(TextView) findViewById(R.id.header);
        tdummy.setText(ChrisClasses.GetXmlNr("pref_setcycleinfo",langstring,0));

        tdummy=(TextView) findViewById(R.id.autocycle);
        tdummy.setText(ChrisClasses.GetXmlNr("pref_autocycle",langstring,0));

        if (getIntent().getStringExtra("db_table")!=null) {
		    db_table = getIntent().getStringExtra("db_table");
        }
		// Underscores in the table name become spaces only for the title; the DBHelper gets the
		// raw name.
		setTitle(ChrisClasses.GetXmlNr("pref_cyclehead", langstring,0) +" - " +db_table.replace("_", " "));

		dbHelper = new DBHelper(this, db_table);

        cyclelength = dbHelper.GetCycleLength();
		tcycle.setText(cyclelength + " " + ChrisClasses.GetXmlNr("days",langstring,0));
		// Integer.parseInt throws NumberFormatException if the stored length is not a plain
		// decimal number.
		i_last=Integer.parseInt(cyclelength);

        if (dbHelper.GetAutoCalc()==1){
            autocycle.setChecked(true);
        } else{
            autocycle.setChecked(false);
        }

        autocycle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (autocycle.isChecked()) {
                  dbHelper.SetAutoCalc(1);
                } else {
                    dbHelper.SetAutoCalc(0);
                }
                // Reads the flag back from the store rather than from the checkbox, so analytics
                // gets the value that was saved.
                Analytics.setUserProperty(setcycle.this,
                        "pref_auto_cycle_length",
                        String.valueOf(dbHelper.GetAutoCalc()));
            }
        });

        bback.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		i_last=i_last-1;
	    		// Stepping down from 15 wraps to 99, e.g. 15, 14 becomes 99; a stored length below
	    		// 15 also jumps to 99 on the first press.
	    		if (i_last<15){
	    			i_last=99;
	    		}
                actbtext = i_last +" " +ChrisClasses.GetXmlNr("days",langstring,0);
                tcycle.setText(actbtext);
				dbHelper.SetCycleLength(i_last);
	    	}
    	});
    	bvor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	    		i_last=i_last+1;
	    		// Stepping up from 99 wraps to 15, e.g. 99, 100 becomes 15.
	    		if (i_last>99){
	    			i_last=15;
	    		}
	    		actbtext=i_last +" " +ChrisClasses.GetXmlNr("days",langstring,0);
				tcycle.setText(actbtext);
				dbHelper.SetCycleLength(i_last);
			}
         });
    }
}
