/*
 * Builds a basal temperature chart. onCreate scans rows whose startp text holds a "!ba!" marker
 * and parses the date before the marker and the temperature after it. Each value is converted to
 * Fahrenheit when the stored setting is 1, and the date-to-value map goes to ChartView with the
 * axis settings. The helper is kept in a static field and also in ownHelper, so onDestroy closes
 * it only if no later instance has replaced it. The options menu offers one reset that relaunches
 * the same intent.
 */
package com.pridevex.mydays;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class basal extends GraphicsActivity {

	public static final int ONE_ID = Menu.FIRST+1;
  	/**
  	 * Static, so these values are shared by every instance and overwritten by each onCreate.
  	 */
  	static String db_table,langstring;
  	private static DBHelper dbHelper;
  	private DBHelper ownHelper;

	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		
    	super.onCreate(savedInstanceState);
		    	 
		db_table = getIntent().getStringExtra("db_table");
		langstring = getIntent().getStringExtra("languagestr");
		String xy,ycolname;
		float mi;
		int step;
		int fah;

		dbHelper=new DBHelper(this,db_table);
		ownHelper = dbHelper;

		fah = Integer.parseInt(dbHelper.GetFahrenheit());

		// Sets the chart axis: Fahrenheit starts at 97 with step 10, and Celsius starts at 36 with
		// step 6. The 4 passed to ChartView is the same for both.
		if (fah == 1)
		{ xy="F";mi=97.f;	step=10;
		}
        else
        { xy="c";mi=36.f;step=6;}


		float teil;
		
		// Keys are parsed Calendars, so two rows with the same date give equal keys, and the later
		// row read replaces the earlier value.
		HashMap<Calendar, Float> xtemp = new HashMap<Calendar, Float>();
		Float b;
		
		Cursor cursor = null;
		
    	try{

			cursor = dbHelper.SearchRowsDesc("startp LIKE '%!ba!%'");

	    	while(cursor.moveToNext())
		 	{
	    	 	ycolname=cursor.getString(cursor.getColumnIndexOrThrow("startp"));
	    	 	// The value starts five characters after the marker's start, past the
	    	 	// four-character "!ba!" and one more character; "<date>!ba! 36.5" yields "36.5".
	    	 	teil=Float.parseFloat( ycolname.substring( ycolname.indexOf("!ba!")+5 ) );
	    	 	
	    	 	
	    		int tm_= ycolname.indexOf("!ba!");
				SimpleDateFormat myFormat = null;
				Calendar cal = null;
		        myFormat = new SimpleDateFormat("yyyy-MM-dd");
		        cal = Calendar.getInstance();
		        try { 
		        	// A date that fails to parse is only logged, and the Calendar keeps the
		        	// current time it got from getInstance.
		        	cal.setTime(myFormat.parse(ycolname.substring(0, tm_).trim()));
		        } catch (ParseException e) {
		            e.printStackTrace();
		        }    	 	
		  	    		
		    	// Values are treated as Celsius and converted row by row; for example, 36.5
		    	// becomes 36.5*9/5+32 = 97.7.
		    	if (Integer.parseInt(dbHelper.GetFahrenheit())==1) // Fahrenheit?
		    	{	b=Float.valueOf( teil*9/5+32 );
		    		
		    	}
		    	else
		    	{	b=Float.valueOf( teil);
		    	}

	 	    	xtemp.put(cal, b);

	    	}

    	}
    	catch (Exception e)
        {
            // Any exception, such as an unparsable number, ends the scan, but points read before
            // it are still charted.
            Log.e("MyDays",e.toString());
        }
		finally
		{
			// cursor stays null if SearchRowsDesc throws, hence the check.
			if(cursor!= null)
				cursor.close();
		}

		 setContentView(new ChartView(this,db_table,langstring,xy,mi,4,step,xtemp));

		 this.setTitle(ChrisClasses.GetXmlNr("me_bchart", langstring, 0));

   }

	@Override
	protected void onDestroy() {
		// Reset View starts a new instance, which may assign the static dbHelper before this one
		// is destroyed; the identity check leaves that newer helper open.
		if (dbHelper != null && dbHelper == ownHelper) {
			dbHelper.close();
			dbHelper = null;
		}
		super.onDestroy();
	}

	        public void onCreateContextMenu1(ContextMenu menu, View v,
	                        ContextMenu.ContextMenuInfo menuInfo) {
	                populateMenu(menu);
	        }

	        @Override
	        public boolean onCreateOptionsMenu(Menu menu) {
	                populateMenu(menu);
	                return super.onCreateOptionsMenu(menu);
	        }

	        @Override
	        public boolean onOptionsItemSelected(MenuItem item) {
	                return applyMenuChoice(item) || super.onOptionsItemSelected(item);
	        }

	        public boolean onContextItemSelected1(MenuItem item) {
	                return applyMenuChoice(item) || super.onContextItemSelected(item);
	        }

	        private void populateMenu(Menu menu) {
	                // Cleared first so repeated calls keep just the one item.
	                menu.clear();
	                menu.add(0, ONE_ID, 0, "Reset View").setIcon(R.drawable.chart);
	        }

	        private boolean applyMenuChoice(MenuItem item) {
	                switch (item.getItemId()) {
	                
		                case ONE_ID:
		                    // Restart the activity to reset the view.
		                    Intent i = this.getIntent();
		                    i.putExtra("db_table", db_table);
		                    i.putExtra("languagestr", langstring);
		                    startActivity(i);
		                    
		                    dbHelper.close();             		
		                    finish();
		                	return true;

	                
	                }
	                return false;
	        }
}
