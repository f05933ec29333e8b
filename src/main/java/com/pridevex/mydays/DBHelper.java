/*
 * Keeps the user's entries and settings in one SQLite database file, where each table holds entry
 * rows plus one settings row whose startp is "!prefs!". The constructor opens the file, creates
 * the current table if needed and makes sure the settings row exists; every later call acts on the
 * table named in DATABASE_TABLE, which changedbtable can switch. In the settings row, endp holds
 * the cycle length, sex holds the auto-calc flag, and reserve holds a string of <tag>value</tag>
 * pairs that SavePrefs and LoadPrefs rewrite and search for the many named getters and setters.
 * Backups written by saveDataToDestination use a line format that loaddata and loaddataanywhere
 * parse back after emptying the table, and checkbackupfile tests.
 */
package com.pridevex.mydays;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.lorvivel.android.utils.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class DBHelper
{
	/**
	 * Every DBHelper opens this same database file; instances differ only in the table they use.
	 */
	private static final String DATABASE_NAME = "ContactDB";
	/**
	 * Name of the table that all queries target; it is set by the constructor and changedbtable
	 * and concatenated straight into SQL text, so it has to be a valid SQLite identifier.
	 */
	private String DATABASE_TABLE = "Default_User";
	/**
	 * Opened in the constructor and held until close(); every method assumes it is still open.
	 */
	private SQLiteDatabase db;
	
	public DBHelper(Context ctx_, String DBName_)
	{
		db = ctx_.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		DATABASE_TABLE = DBName_;
		
   	    // The table is created only if missing, so an existing table keeps its rows.
   	    db.execSQL("create table IF NOT EXISTS " + DATABASE_TABLE + 
   	    		" (_id integer primary key autoincrement, " + 
   	    		"startp text not null," + 
   	    		"endp text not null," +
   	    		"sex text not null," +
   	    		"reserve text not null);");
   	    
   	    // Must run after the create statement, because it queries and inserts into this table.
   	    initPrefs();
	}

	/**
	 * Inserts the settings row only when no row with startp '!prefs!' is found. The defaults are
	 * cycle length 28 in endp, auto-calc 1 in sex and an empty tag string in reserve. A database
	 * error is logged, and the row may then stay missing.
	 */
	public void initPrefs()
	{
		// check if prefs exist - if not, put into database
		Cursor c = null;
		try
		{
			// Every settings accessor locates the settings row with this same literal condition.
			c =  db.query(DATABASE_TABLE, new String[] {"startp"}, "startp = '!prefs!'", null, null, null, null);
			if(c != null)
			{
				if(c.getCount() == 0) // not found - put it now
				{
					ContentValues cv = new ContentValues();
					cv.put("startp", "!prefs!");
					cv.put("endp", "" + 28);
					cv.put("sex", "" + 1);
					cv.put("reserve", "");
					db.insert(DATABASE_TABLE, null, cv);
				}
			}
		} catch(Exception e)
		{
			Log.e("Exception on query", e.toString());
		} finally
		{
			if(c != null)
				c.close();
		}
	}
	
	/**
	 * Updates every row whose startp is '!prefs!'. If no such row exists, nothing is written and
	 * no error is raised. The value is stored as text, so 30 becomes "30".
	 */
	public void SetCycleLength(int length_)
	{
		try {
			ContentValues cv = new ContentValues();
	      	cv.put("endp", "" + length_);
	      	db.update(DATABASE_TABLE, cv, "startp = '!prefs!'", null);
		} catch(Exception e)
		{
			Log.e("Exception on query", e.toString());
		}
	}
	
	/**
	 * Returns the text of endp from the first settings row. It returns "28" when the row is absent
	 * and "-1" when the query throws, and callers parse the string themselves.
	 */
	public String GetCycleLength()
	{
		String cyclelen = "28";
		Cursor c = null;
		try
		{
			c =  db.query(DATABASE_TABLE, new String[] {"endp"}, "startp = '!prefs!'", null, null, null, null);
			if(c != null)
			{
			    if(c.getCount() > 0)
			    {
			    	c.moveToFirst();
			    	cyclelen = c.getString(c.getColumnIndexOrThrow("endp"));
			    } 
			} else
				cyclelen = "28"; // should never be hit
		} catch(Exception e)
		{
			Log.e("Exception on query", e.toString());
			cyclelen = "-1";
		} finally
		{
			 if(c != null)
				 c.close();
		}
		return cyclelen;
	}
	
	/**
	 * Reads the sex column of the settings row and parses it as an int. An absent row keeps the
	 * default "1", which parses to 1. A query failure or non-numeric text returns -1.
	 */
	public int GetAutoCalc()
	{
		Cursor c = null;
		int autocalc;
		String autocalcstr = "1";
		try
		{
			c =  db.query(DATABASE_TABLE, new String[] {"sex"}, "startp = '!prefs!'", null, null, null, null);
			if(c != null)
			{
			    if(c.getCount() > 0)
			    {
			    	c.moveToFirst();
			    	autocalcstr = c.getString(c.getColumnIndexOrThrow("sex"));
			    } 
			} else
				autocalc = 1; // should never be hit
			autocalc = Integer.parseInt(autocalcstr);
		} catch(Exception e)
		{
			Log.e("Exception on query", e.toString());
			autocalc = -1;
		} finally
		{
			 if(c != null)
				 c.close();
		}
		
		return autocalc;
	}
	
	/**
	 * Writes the flag into the sex column of the settings row, so 0 becomes "0". Like
	 * SetCycleLength, it does nothing when the row is missing.
	 */
	public void SetAutoCalc(int autocalc_)
	{
		try {
			ContentValues cv = new ContentValues();
	      	cv.put("sex", "" + autocalc_);
	      	db.update(DATABASE_TABLE, cv, "startp = '!prefs!'", null);
		} catch(Exception e)
		{
			Log.e("Exception on query", e.toString());
		}
	}
	
	/**
	 * Finds the first <tag> and the first </tag> in the reserve string of the settings row and
	 * returns the text between them. If either is missing, or the row cannot be read and the
	 * string stays "-", strDefaultValue is returned.
	 */
	public String LoadPrefs(String strXMLTag, String strDefaultValue)
	{
		Cursor c = null;
		String strPrefs = "-";
		try
		{
			c =  db.query(DATABASE_TABLE, new String[] {"reserve"}, "startp = '!prefs!'", null, null, null, null);
			if(c != null)
			{
			    if(c.getCount() > 0)
			    {
			    	c.moveToFirst();
			    	strPrefs = c.getString(c.getColumnIndexOrThrow("reserve"));
			    } 
			}
		} catch(Exception e)
		{
			Log.e("Exception on query", e.toString());
		} finally
		{
			 if(c != null)
				 c.close();
		}
		String strSearch1 = "<"+strXMLTag+">";
		String strSearch2 = "</"+strXMLTag+">";

		int index1 = strPrefs.indexOf(strSearch1);
		int index2 = strPrefs.indexOf(strSearch2);
		if ((index1 == -1) || (index2 == -1))
			return strDefaultValue;

		// The start skips the opening tag, which is the tag length plus 2 for "<" and ">". For
		// example, with reserve "<polength>5</polength>" and tag "polength", index1 is 0 and
		// index2 is 11, so substring(0+8+2, 11) gives "5".
		String strBack = strPrefs.substring(index1+strXMLTag.length()+2, index2);
		return strBack;
	}

	/**
	 * Replaces or adds one tag in the reserve string. It reads the current string, cuts out any
	 * existing element for this tag, appends the new element at the end and writes the whole
	 * string back to the settings row.
	 */
	public void SavePrefs(String strXMLTag, String strValue)
	{
		Cursor c = null;
		String strPrefs = "-";
		// delete any existing tag with this value
		try
		{
			c =  db.query(DATABASE_TABLE, new String[] {"reserve"}, "startp = '!prefs!'", null, null, null, null);
			if(c.getCount() > 0)
			{
				c.moveToFirst();
				strPrefs = c.getString(c.getColumnIndexOrThrow("reserve"));
			}
		} catch(Exception e)
		{
			Log.e("Exception on query", e.toString());
		} finally
		{
			if(c!=null)
				c.close();
		}

		try
		{
			// now check if tag already exists and delete to make space for replacement
			String strSearch1 = "<"+strXMLTag+">";
			String strSearch2 = "</"+strXMLTag+">";
			int index1 = strPrefs.indexOf(strSearch1);
			int index2 = strPrefs.indexOf(strSearch2);
			if ((index1 != -1)&&(index2 != -1))
			{
				// The end index adds the tag length plus 3 for "</" and ">", so the whole element,
				// including both tags, is cut. With "<a>1</a><b>2</b>" and tag "a", index1 is 0
				// and index2 is 4, so substring(0, 8) is "<a>1</a>", which leaves "<b>2</b>".
				String strToBeReplaced = strPrefs.substring(index1,index2+strXMLTag.length()+3);
				// replace removes every occurrence of that exact element text, not only the first.
				strPrefs = strPrefs.replace(strToBeReplaced, "");
			}
				
			// The new element always goes at the end, so saving a=3 in the example above gives
			// "<b>2</b><a>3</a>", and tag order shifts with each save. The value is inserted as
			// given.
			strPrefs = strPrefs + "<" + strXMLTag + ">";
			strPrefs = strPrefs + strValue;
			strPrefs = strPrefs + "</" + strXMLTag + ">";

			ContentValues cv = new ContentValues();
	      	cv.put("reserve", "" + strPrefs);
	      	db.update(DATABASE_TABLE, cv, "startp = '!prefs!'", null);
		} catch(Exception e)
		{
			Log.e("Exception on query", e.toString());
		}
	}
	
	/**
	 * Each Set/Get pair from here on maps to one tag in the reserve string through SavePrefs and
	 * LoadPrefs. The second argument each getter passes is what it returns when that tag has never
	 * been saved.
	 */
	public void SetPassword(String strNewPass_)
	{
		SavePrefs("password", strNewPass_);
	}
	/**
	 * An empty string comes back when no "password" tag has been saved.
	 */
	public String GetPassword()
	{
		return LoadPrefs("password", "");
	}
	
	public void SetFullScroller(String strFS_)
	{
		SavePrefs("fullscroller", strFS_);
	}
	public String GetFullScroller()
	{
		return LoadPrefs("fullscroller", "0");
	}
	
	public void SetColorLegende(String strCL_)
	{
		SavePrefs("colorlegende", strCL_);
	}
	public String GetColorLegende()
	{
		return LoadPrefs("colorlegende", "1");
	}
	
	public void SetAdsActivated(String strADS_)
	{
		SavePrefs("adsactivated", strADS_);
	}
	public String GetAdsActivated()
	{
		return LoadPrefs("adsactivated", "1");
	}
	
	public void SetLanguage(String strLanguage_)
	{
		SavePrefs("language", strLanguage_);
	}
	/**
	 * Falls back to the device's current language code in lower case when no "language" tag is
	 * stored. For "zh" the country is appended, so a locale with language zh and country CN gives
	 * "zhcn".
	 */
	public String GetLanguage(Resources res_)
	{
		Configuration conf = res_.getConfiguration();
		String strLang;
		strLang = conf.locale.getLanguage().toLowerCase();
		if (strLang.compareTo("zh")==0)
			strLang=strLang+conf.locale.getCountry().toLowerCase();
		
		return LoadPrefs("language", strLang);
	}
	
	public void SetLongPressB(String bool_)
	{
		SavePrefs("longpressedb", bool_);
	}
	public String GetLongPressedB()
	{
		return LoadPrefs("longpressedb", "0");
	}
	
	public void SetPillAlarm(String bool_)
	{
		SavePrefs("pillalarm", bool_);
	}
	public String GetPillAlarm()
	{
		return LoadPrefs("pillalarm", "0");
	}

	public void SetAlarmTime(String strTime_)
	{
		SavePrefs("alarmtime", strTime_);
	}
	public String GetAlarmTime()
	{
		// The default "20:00" is returned as text, and parsing is left to callers.
		return LoadPrefs("alarmtime", "20:00");
	}
	
	public void SetPeriodAlarm(String strPer_)
	{
		SavePrefs("periodalarm", strPer_);
	}
	public String GetPeriodAlarm()
	{
		return LoadPrefs("periodalarm", "0");
	}
	
	public void SetOvulationAlarm(String strOv_)
	{
		SavePrefs("ovulationalarm", strOv_);
	}
	public String GetOvulationAlarm()
	{
		return LoadPrefs("ovulationalarm", "0");
	}

	public void SetPillAlarmDoneDate(String strPdd_)
	{
		SavePrefs("pillalarmdone", strPdd_);
	}
	public String GetPillAlarmDoneDate()
	{
		return LoadPrefs("pillalarmdone", "0");
	}
	
	public void SetPeriodAlarmDoneDate(String strP)
	{
		SavePrefs("periodalarmdone", strP);
	}
	public String GetPeriodAlarmDoneDate()
	{
		return LoadPrefs("periodalarmdone", "0");
	}
	
	public void SetOvulationAlarmDoneDate(String strO)
	{
		SavePrefs("ovulationalarmdone", strO);
	}
	public String GetOvulationAlarmDoneDate()
	{
		return LoadPrefs("ovulationalarmdone", "0");
	}
	
	/**
	 * Colour codes use one tag per key; key "3", for example, gives tag "colorcode_3". The caller
	 * supplies the default.
	 */
	public void SaveColorCode(String strCC_, String strN_)
	{
		SavePrefs("colorcode_" + strCC_, strN_);
	}
	public String GetColorCode(String strCC_, String strDef_)
	{
		return LoadPrefs("colorcode_" + strCC_, strDef_);
	}
	
	/**
	 * Uses the same keyed scheme as the colour codes, with prefix "actionact_".
	 */
	public void SaveActionActive(String strAA_, String strN_)
	{
		SavePrefs("actionact_" + strAA_, strN_);
	}
	public String GetActionActive(String strAA_, String strDef_)
	{
		return LoadPrefs("actionact_" + strAA_, strDef_);
	}
	
	public void SaveFahrenheit(String strFahrenheit_)
	{
		SavePrefs("fahrenheit", strFahrenheit_);
	}
	public String GetFahrenheit()
	{
		return LoadPrefs("fahrenheit", "1");
	}
	
	public void SaveWeightLbs(String strWeightLbs_)
	{
		SavePrefs("weightlbs", strWeightLbs_);
	}
	public String GetWeightLbs()
	{
		return LoadPrefs("weightlbs", "1");
	}
	
	public void SetMultiColor(String strMultiColor_)
	{
		SavePrefs("multicolor", strMultiColor_);
	}
	public String GetMultiColor()
	{
		return LoadPrefs("multicolor", "1");
	}
	
	public void SetLastBMT(String strBMT_)
	{
		SavePrefs("lastbmt", strBMT_);
	}
	
	public String GetLastBMT()
	{
		// The default has three decimals, but values saved by the app may use another format, as
		// SetLastWeight shows.
		return LoadPrefs("lastbmt", "36.500");
	}
	
	public String GetLastWeight()
	{
		return LoadPrefs("lastweight", "59.000");
	}
	
	/**
	 * Converts the float with String.valueOf, so 60.5f is stored as "60.5", while the default
	 * returned by GetLastWeight reads "59.000". Readers should parse the value rather than compare
	 * the text.
	 */
	public void SetLastWeight(float strWeight_)
	{
		SavePrefs("lastweight", String.valueOf(strWeight_));
	}
	
	public void SetTrialTime(String strTT_)
	{
		SavePrefs("hash", strTT_);
	}
	public String GetTrialTime()
	{
		// Stored under tag "hash"; "-1" means nothing has been saved.
		return LoadPrefs("hash", "-1");
	}

	public void SetPeriodLength(String strPL_)
	{
		SavePrefs("polength", strPL_);
	}
	public String GetPeriodLength()
	{
		return LoadPrefs("polength", "1");
	}	
	
	public void SetPeriodAutoCalc(String strPAC_)
	{
		SavePrefs("polauto", strPAC_);
	}
	public String GetPeriodAutoCalc()
	{
		return LoadPrefs("polauto", "0");
	}	
	
	public void SetStartWeek(String strSW_)
	{
		SavePrefs("startweek", strSW_);
	}
	public String GetStartWeek()
	{
		return LoadPrefs("startweek", "2");
	}
	
	/**
	 * Returns a cursor over the names of every table in the main database, internal tables
	 * included. The caller must close it, and null means the query threw.
	 */
	public Cursor listTables() {
	    try{
	      return db.query("sqlite_master", new String[] {"name"},"type='table'", null, null, null, null);
	    }catch(Exception e){
	      Log.e("Exception on query", e.toString());
	      return null;
	    }
	}
	
	public Cursor listTables2() {
	    try{
	    	// The subquery is passed as the table argument, which works because query() places
	    	// that text right after FROM. It adds temporary tables to the list.
	    	String from = "(SELECT * FROM sqlite_master UNION ALL SELECT * FROM sqlite_temp_master)";  
	    	// ORDER BY rides inside the where text because the orderBy argument is null.
	    	// sqlite_sequence and android_metadata are left out.
	    	String where = "type='table' and name!='sqlite_sequence' and name!='android_metadata' ORDER BY name"; 
	    	String[] projection = {"name"};  
	    	Cursor c = db.query(from, projection, where, null, null, null, null);  
	    	return c;
	    }catch(Exception e){
	      Log.e("Exception on query", e.toString());
	      return null;
	    }
	}
	
	/**
	 * Closing is skipped when db is null or already closed, so a second call does nothing.
	 */
	public void close()
	{
		if((db!=null) && (db.isOpen()))
			db.close();
	}
	
	/**
	 * Switches the target table for all later calls without creating that table or its settings
	 * row.
	 */
	public void changedbtable(String strDB_)
	{
		DATABASE_TABLE = strDB_;
	}
	
	//---insert a row into the database---
    public void createRow(String strStart, String strEnd, String strSex, String strReserve)
    {
    	// Inserts one row with all four text columns. Exceptions are logged. A null argument
    	// breaks a not-null column, and then insert adds nothing.
    	try
    	{
	      ContentValues cv = new ContentValues();
	      cv.put("startp", strStart);
	      cv.put("endp", strEnd);
	      cv.put("sex", strSex);
	      cv.put("reserve", strReserve);
	      db.insert(DATABASE_TABLE, null, cv);
    	} catch (Exception e)
    	{
    		Log.e("DBHelper", e.toString());
    	}
    }
	
	//---deletes a particular row---
    public void deleteRow(long rowId) 
    {
    	 // Deletes by _id without a try, so a database error reaches the caller. A rowId that
    	 // matches nothing changes nothing.
    	 db.delete(DATABASE_TABLE, "_id=" + rowId, null);
    }
    
    /**
     * Holds one row's columns as fetchRow returns them. Because it is an inner class, each
     * instance keeps a reference to its DBHelper.
     */
    class Row
    {
       public long rowId;
       public String startp;
       public String endp;
       public String sex;
       public String reserve;
    }
    
    //---retrieves a particular row---
    public Row fetchRow(long rowId) 
    {
           // A found row fills all fields. No match sets rowId to -1 with null strings. A thrown
           // exception leaves the Row as constructed, with rowId 0 and null strings, so callers
           // should test rowId.
           Row myRow = new Row();
    	   Cursor mCursor = null;
           try
           {
        	   // The distinct flag is true, and the column indexes 0 to 4 read below follow this
        	   // projection order.
        	   mCursor = db.query(true, DATABASE_TABLE,
        			   new String[] {"_id", "startp", "endp" ,"sex","reserve"},
        			   "_id=" + rowId, null, null, null, null, null);
        	   if (mCursor != null)
        	   {
        	       if(mCursor.getCount()>0)
        	       {
                       mCursor.moveToFirst();
                       myRow.rowId = mCursor.getLong(0);
                       myRow.startp = mCursor.getString(1);
                       myRow.endp = mCursor.getString(2);
                       myRow.sex = mCursor.getString(3);
                       myRow.reserve = mCursor.getString(4);
        	       } else
        	       {
        	              myRow.rowId = -1;
        	              myRow.startp = null;
        	              myRow.endp = null;
        	              myRow.sex = null;
        	              myRow.reserve = null;
        	       }
        	   }
           } catch (Exception e) 
           {
           	e.printStackTrace();
           } finally
           {
        	   if(mCursor!=null)
        		   mCursor.close();
           }
           
       return myRow;
}

    //---updates a row---
    public void updateRow(long rowId, String strStart, String strEnd, String strSex, String strReserve) 
    {
    	   // There is no try here, so errors from update reach the caller; only the row with that
    	   // _id changes.
    	   ContentValues cv = new ContentValues();
           cv.put("startp", strStart);
           cv.put("endp", strEnd);
           cv.put("sex", strSex);
           cv.put("reserve", strReserve);
           db.update(DATABASE_TABLE, cv, "_id=" + rowId, null);
    }

	/**
	 * Returns every row of the current table, settings row included, sorted by startp as text in
	 * ascending order. The caller closes the cursor; null means the query failed.
	 */
	public Cursor GetAllRows() 
    {
		try {
	        return db.query(
	        		DATABASE_TABLE, 
	        		new String[] {"_id","startp","endp","sex","reserve"}, 
	        		null, 
	        		null, 
	        		null, 
	        		null, 
	        		"startp");
		} catch(Exception e) 
		{
	      Log.e("Exception on query", e.toString());
	      return null;
		}
    }
    
    /**
     * Writes the current table to a file named after the table with ".myd" inside the given
     * directory. Returns 0 on success, including for an empty table, and -1 for a null argument, a
     * directory that is not writable, or any exception while writing.
     */
    public int saveDataToDestination(File fileToWriteTo_)
    {
        int filetype=-1;
        Cursor c = null;
        BufferedWriter out = null;

    	if(fileToWriteTo_ == null)
    		return filetype;
    	
        try
        {
          if (fileToWriteTo_.canWrite())
          {
             String fname;
             fname = fileToWriteTo_.getAbsolutePath();
             // For example, directory /sdcard and table Default_User give
             // /sdcard/Default_User.myd.
             fname = fname + File.separator + DATABASE_TABLE + ".myd";

              File file = new File(fname);
              FileWriter fstream = new FileWriter(file);
              out = new BufferedWriter(fstream, 1);
                
                // Rows come in descending startp text order, and the settings row is written
                // wherever it sorts.
                c = GetAllRowsDesc();
              
              int numRows = c.getCount();
                if (numRows > 0)
                 {
                       String data;
                    String ccc;
                  c.moveToFirst();
                    for (int i=0; i < numRows; ++i)
                    {
                     // Only startp of entry rows is written; their endp, sex and reserve are not
                     // saved, and loading restores them as empty strings.
                     data = c.getString(c.getColumnIndexOrThrow("startp"));
                     ccc = data;
                     if(ccc.compareTo("!prefs!")!=0)
                     {
                    	 out.write("<data>\n");
                    	 out.write(data+"\n");
                    	 out.write("</data>\n");
                     }
                        
                     if(ccc.compareTo("!prefs!")==0)
                     {
                      // Each settings value follows the tag name and one space, as in
                      // "<cyclelength 28/>". The fixed substring offsets 13, 12 and 9 in the
                      // loaders depend on exactly this spacing.
                      out.write("<cyclelength "+c.getString(c.getColumnIndexOrThrow("endp"))+"/>\n");
                      out.write("<cyclefixed "+c.getString(c.getColumnIndexOrThrow("sex"))+"/>\n");
                      out.write("<reserve "+c.getString(c.getColumnIndexOrThrow("reserve"))+"/>\n");
                     }

                     // Advances only while another row remains, so the cursor never moves past the
                     // last row inside the counted loop.
                     if (c.getPosition() < numRows - 1)
                     {
                    	 c.moveToNext();
                     }
                   }
                    out.flush();
                   c.close();
                   filetype = 0;
                 } else
                 {
                   Log.d("Dana","----- CANT do th write");
                   filetype = 0;
                 }      
          }
      }
      catch (Exception e)
      {
        Log.e("mydays","Could not write file " + e.getMessage());
        filetype = -1;
      } finally
      {
          // Closing both here also covers the exception path, where the close calls inside the try
          // were skipped.
          FileUtils.closeQuietly(out);
          if(c != null)
        	  c.close();
      }

    	return filetype;
    }
    
    
    /**
     * Restores the current table from the table's ".myd" file in the external storage root: it
     * deletes all rows, then rebuilds them from the file. Returns -1 for an empty file or a read
     * error, and 0 after a load. It also returns 0, without touching the table, when external
     * storage is not readable.
     */
    public int loaddata()
    {
      BufferedReader br = null;
      try
      {
          if (Environment.getExternalStorageDirectory().canRead())
          {
                String file = Environment.getExternalStorageDirectory().getAbsolutePath();
                String fname = DATABASE_TABLE + ".myd";
              file = file + File.separator + fname;
                FileReader fr = new FileReader(new File(file));
                br = new BufferedReader(fr);
                String zeile;
                String tsdata = "";
                String tsstartp = "";
                String tsendp   = "";
                String tsreserve = "";
                
                // The size check comes before TruncateTable, so an empty backup leaves existing
                // rows in place.
                if(new File(file).length()==0)
                {
                  Log.e("mydays","---Filesize = 0");
                  return -1;
                }

                // This also removes the settings row, which is recreated from the file at the end.
                // Settings accessors called in between find no row.
                TruncateTable();
                
                int datetoadd = 0; // 1-> a new date entry must be created
                int lineadded = 0; // 1-> the entry already has a line, the next one follows a newline
                // Checking "</data>" before appending keeps the closing line out of the entry.
                // Checking "<data>" after appending keeps the opening line out, since datetoadd is
                // still 0 at that point. Lines between the markers are joined with "\n", so a
                // block holding "a" and "b" is stored as "a\nb".
                while ((zeile = br.readLine()) != null)
                {
                  if(zeile.compareTo("</data>") == 0)
                  {
                    // close a new data object -> save it
                    createRow(tsdata, "", "", "");
                    datetoadd = 0;
                    lineadded = 0;
                  }
                  
                  if(datetoadd == 1)
                  {
                    if(lineadded == 1)
                      tsdata = tsdata + "\n";
                    
                    tsdata = tsdata + zeile;
                    lineadded = 1;
                  }
                  
                  if(zeile.compareTo("<data>") == 0)
                  {
                    tsdata = "";
                    datetoadd = 1;
                    lineadded = 0;
                  }
                  
                  if(zeile.indexOf("<cyclelength")==0)
                  {
                    // The offset skips the tag name and its trailing space: "<cyclelength " is 13
                    // characters, so "<cyclelength 28/>" yields "28". The same rule gives 12 for
                    // "<cyclefixed " and 9 for "<reserve ".
                    tsstartp = zeile.substring(13, zeile.indexOf("/>"));
                    tsdata = tsstartp;
                  }
                  if(zeile.indexOf("<cyclefixed")==0)
                  {
                    tsendp = zeile.substring(12, zeile.indexOf("/>"));
                    tsdata = tsendp;
                  }
                  
                  if(zeile.indexOf("<reserve")==0)
                  {
                    tsreserve = zeile.substring(9, zeile.indexOf("/>"));
                    tsdata = tsreserve;
                  }
                }
                
                // The settings row is added last with whatever values were parsed. A file without
                // these lines gives a settings row of empty strings.
                createRow("!prefs!", tsstartp, tsendp, tsreserve);
                
                return 0;
          } else
          {
            return 0; // external storage not readable
          }
      } catch (IOException e)
      {
        Log.e("mydays","Could not read file " + e.getMessage());
        return -1;
      } finally
      {
        FileUtils.closeQuietly(br);
      }
    }
    
    /**
     * Uses the same parser as loaddata but reads any path, with no check that storage is readable.
     * Any exception, including a missing file, returns -1. A failure after TruncateTable leaves
     * only the rows created up to that point.
     */
    public int loaddataanywhere(String strFile_)
    {
      BufferedReader br = null;
      try
      {
              String file = strFile_;
                FileReader fr = new FileReader(new File(file));
                br = new BufferedReader(fr);
                String zeile;
                String tsdata = "";
                String tsstartp = "";
                String tsendp   = "";
                String tsreserve = "";
                
                if(new File(file).length()==0)
                {
                  Log.e("mydays","---Filesize = 0");
                  return -1;
                }

                TruncateTable();
                
                int datetoadd = 0; // 1-> a new date entry must be created
                int lineadded = 0; // 1-> the entry already has a line, the next one follows a newline
                while ((zeile = br.readLine()) != null)
                {
                  if(zeile.compareTo("</data>") == 0)
                  {
                    // close a new data object -> save it
                    createRow(tsdata, "", "", "");
                    datetoadd = 0;
                    lineadded = 0;
                  }
                  
                  if(datetoadd == 1)
                  {
                    if(lineadded == 1)
                      tsdata = tsdata + "\n";
                    
                    tsdata = tsdata + zeile;
                    lineadded = 1;
                  }
                  
                  if(zeile.compareTo("<data>") == 0)
                  {
                    tsdata = "";
                    datetoadd = 1;
                    lineadded = 0;
                  }
                  
                  if(zeile.indexOf("<cyclelength")==0)
                  {
                    tsstartp = zeile.substring(13, zeile.indexOf("/>"));
                    tsdata = tsstartp;
                  }
                  if(zeile.indexOf("<cyclefixed")==0)
                  {
                    tsendp = zeile.substring(12, zeile.indexOf("/>"));
                    tsdata = tsendp;
                  }
                  
                  if(zeile.indexOf("<reserve")==0)
                  {
                    tsreserve = zeile.substring(9, zeile.indexOf("/>"));
                    tsdata = tsreserve;
                  }
                }
                
                createRow("!prefs!", tsstartp, tsendp, tsreserve);
                
                return 0;
      } catch (Exception e)
      {
        Log.e("mydays","Could not read file " + e.getMessage());
        return -1;
      } finally
      {
        FileUtils.closeQuietly(br);
      }
    }
    
    /**
     * Accepts a file as a backup when some line starts with "<reserve" and has "/>" after the tag.
     * It returns 0 at the first such line without reading further, and -1 for an empty or
     * unreadable file or when no such line exists. The table is never touched.
     */
    public int checkbackupfile(String strFile_)
    {
      BufferedReader br = null;
      try
      {
            String file = strFile_;
                FileReader fr = new FileReader(new File(file));
                br = new BufferedReader(fr);
                String zeile;
                
                if(new File(file).length()==0)
                {
                  Log.e("mydays","---Filesize = 0");
                  return -1;
                }

                while ((zeile = br.readLine()) != null)
                {
                  if(zeile.indexOf("<reserve")==0)
                  {
                    // fails for a reserve line without "/>"
                    zeile.substring(9, zeile.indexOf("/>"));
                    return 0; // return - we got reserve prefs, so it is valid file
                  }
                }
                
                // then it is not a valid file
                return -1;
      } catch (Exception e)
      {
        Log.e("mydays","Could not read file " + e.getMessage());
        return -1;
      } finally
      {
        FileUtils.closeQuietly(br);
      }
    }
    
    /**
     * Same as GetAllRows but descending by startp text; saveDataToDestination relies on this
     * order.
     */
    public Cursor GetAllRowsDesc() 
    {
        try
        {
        	return db.query(
            		DATABASE_TABLE, 
            		new String[] {"_id","startp","endp","sex","reserve"}, 
            		null, 
            		null, 
            		null, 
            		null, 
            		"startp DESC");
        } catch(Exception e) 
        {
          Log.e("Exception on query", e.toString());
          return null;
        }
    }
    
    /**
     * strWhere is raw SQL placed after WHERE, and null deletes every row, settings row included.
     * Returns the number of rows deleted, or -1 on error.
     */
    public int DeleteRows(String strWhere)
	{
		int count = 0;
		try
		{
			count = db.delete(DATABASE_TABLE, strWhere, null);
		} catch (Exception e)
		{
			Log.e("Exception on query", e.toString());
			count = -1;
		}

		return count;
	}
	
	/**
	 * strCol is matched against _id, and only startp is changed. Returns the number of rows
	 * updated; errors reach the caller.
	 */
	public int UpdateRows(String strCol, String strVal)
    {
        ContentValues args = new ContentValues();
        args.put("startp", strVal);
        return db.update(DATABASE_TABLE, args, "_id=" + strCol, null);
    }
	
    public Cursor SearchRows(String strSearchD)
	{
		try {
	        // strSearchD is a raw WHERE clause such as "_id > 5". The caller must close the
	        // returned cursor.
	        return db.query(DATABASE_TABLE, new String[] {"_id","startp","endp","sex","reserve"}, strSearchD , null, null, null, "startp");
		} catch(Exception e) {
	      Log.e("Exception on query", e.toString());
	      return null;
		}
	}
    
    public Cursor SearchRowsDesc(String strSearchD)
	{
		try {
	        // Same as SearchRows but sorted by startp in descending order.
	        return db.query(DATABASE_TABLE, new String[] {"_id","startp","endp","sex","reserve"}, strSearchD , null, null, null, "startp DESC");
		} catch(Exception e) {
	      Log.e("Exception on query", e.toString());
	      return null;
		}
	}
    
    /**
     * Drops any named table in the database, not only the current one. DATABASE_TABLE is not
     * changed, so later calls on a dropped current table fail.
     */
    public void DropTable(String strTable)
    {
    	db.execSQL("DROP TABLE IF EXISTS " + strTable);
    }
    
    public void TruncateTable()
    {
        // Removes all rows, including the settings row, so a new settings row must be inserted
        // before the settings accessors are used again. The table itself and its autoincrement
        // counter remain.
        db.execSQL("DELETE from " + DATABASE_TABLE);
    }
    
    public static boolean isDatabaseExists(Context pCtx_)
    {
       // Only checks that the file exists on disk, without opening or creating it, so it works
       // before any DBHelper exists.
       File dbFile  = pCtx_.getDatabasePath(DATABASE_NAME);
       boolean exists = dbFile.exists();
       return exists;
    }

    // strXML_ : strXMLTag + " " + strSearch , example "button test"
    public String GetXmlNr(String strXML_, String strTemp_, int nrtag_)
    {
    	// Returns the content of the nrtag_-th element whose opening text starts with "<" plus
    	// strXML_. The content ends at the next closing tag built from strXML_ up to its first
    	// blank, and "!NULL!" signals that nothing was found.
    	int starttag = 0;
    	int startvalue = 0;
    	int endtag = 0;
    	int tagcount=0;
    	String quest1 = "<";
    	String quest2 = ">";
    	String quest3 = "</";
    	
    	String strXMLTag = strXML_;
    	int blankpos = strXML_.indexOf(" ");
		
		// only 1 Tag to found?
    	if(blankpos != -1)
    		strXMLTag = strXML_.substring(0, blankpos);
			
    		// user searchs for 3rd button? so we need to search the 3rd <button tag
    		do { 
    			// With strXML_ "button test", strTemp_ "<button test>A</button><button
    			// test>B</button>" and nrtag_ 2, pass 1 finds the tag at 0 and sets starttag to 1.
    			// Pass 2 drops one character and finds the second tag at 22, so starttag becomes
    			// 23. ">" is then at 34 and "</button>" at 36, which gives "B". An nrtag_ of 0 or
    			// 1 both select the first match, because the body runs at least once.
    			tagcount ++;
    				   
    			// Each pass cuts strTemp_ just past the previous match, so later indexes are
    			// relative to the shortened string.
    			strTemp_ = strTemp_.substring(starttag);
    			// The opening search uses the full strXML_, text after the blank included, while
    			// the closing search uses only the tag name.
    			starttag = strTemp_.indexOf(quest1+strXML_);
    			if(starttag < 0)
    				return "!NULL!"; // not found - indicate this with this value (cant be astring returned from search)
    			else
    				starttag ++;
    			   
    		    // were searching in this temp string, to cut off the 1st...
    		}while(tagcount < nrtag_);
    		   
    		startvalue = strTemp_.indexOf(quest2, starttag);
    			
    		if(startvalue < 0)
    			return "!NULL!"; // invalid xml?
    		
    		// try to search with </button>  
    		endtag = strTemp_.indexOf(quest3+strXMLTag+quest2, startvalue);
       
    		if(endtag < 0)
    			return "!NULL!";
           
    		String strCutted = strTemp_.substring(startvalue+1, endtag);
        
    		return strCutted; // found it
    }
}
