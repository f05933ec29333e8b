/*
 * Provides static helpers for a cycle-tracking app: looking up named strings in a language text,
 * formatting numbers and dates, and predicting the next period and ovulation dates from stored
 * period-start rows. The prediction methods share static state. A caller sets dbHelper.
 * getperioddatas then reads the stored cycle length, calcperiodslength averages the gaps between
 * recorded starts, getlastperiod fetches the newest start, and nextperiods and nexteisprungs
 * project forward from it, writing their results into the static string fields.
 * GetNextPeriodInDays and GetNextOvulationInDays open and close the helper around that sequence
 * and turn the resulting date into a day count from today. Because results live in static fields,
 * each call overwrites what the previous one left.
 */
package com.pridevex.mydays;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import com.lorvivel.android.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class ChrisClasses {

	/**
	 * Row count and current position of the most recent cursor walk; the do-while loops compare
	 * them to stop after the last row.
	 */
	static int db_ccount;
	static int db_cpos;
	/**
	 * Set by nexteisprungs to a range of the form "start - end", running from a few days before
	 * the first projected ovulation in the window up to that day. It is not reset there, so it
	 * keeps its old value when the window holds no date.
	 */
	static String strongtimestr;
	/**
	 * yyyy-MM-dd of the chosen next period start, or empty when there is no recorded start;
	 * getperioddatas trims the trailing space.
	 */
	static String nextperiodestr;
	static String nexteisprungstr;
	/**
	 * Cycle length in days that getperioddatas last used; 28 until the first call.
	 */
	static int periodenlaenge=28;
	/**
	 * Cycle length parsed from DBHelper.GetCycleLength. calcperiodslength falls back to it when
	 * there are fewer than two starts or auto calculation is off.
	 */
	static int periodrange=28;

	/**
	 * Six-digit RGB hex strings without a leading '#'; the static initializer below fills them.
	 */
	static String def_col_no,def_col_ba,def_col_ep,def_col_np,def_col_sp,def_col_tp,def_col_hs,def_col_hf,def_col_ov,def_col_we;
    /**
     * Result holder for the two day-count methods: -1 when no date was predicted, otherwise the
     * number of days until that date.
     */
    static int dummyint2;
	/**
	 * Shared cursor; each query method reassigns it and closes it.
	 */
	private static Cursor cursi;
	/**
	 * Must be set to an open helper before getperioddatas, calcperiodslength or getlastperiod is
	 * called.
	 */
	static DBHelper dbHelper ;


	static {

 //default color hex values
	 def_col_no="40B7F2";
	 def_col_ba="67AE6C";
	 def_col_ep="7C4100";
	 def_col_np="A86F6F";
	 def_col_sp="FF5353";
	 def_col_tp="7566D8";
	 def_col_we="37AD99";
	 def_col_hs="D866CF";
	 def_col_hf="687201";
	 def_col_ov="BBBB12";

	}

	/**
	 * Returns the inner text of the pIndex-th element written as <string name="pNr">…</string> in
	 * theString. It returns "!NULL!" when the opening tag, its closing '>' or the end tag is
	 * missing.
	 */
	public static String GetXmlNr(String pNr,String theString,int pIndex)
	{
		// The closing quote in the pattern keeps a name such as "mo1" from also matching "mo10".
		String whichten="string name=\"" + pNr + "\"";
		// whichten has a space right after "string", so the end tag is always "</string>", without
		// the name attribute.
		String whichend="</" + (whichten.indexOf(" ") != -1 ? whichten.substring(0,whichten.indexOf(" ")) : whichten) + ">";
		int nextpos=0;

		int cindx=0;
		String mystr;
		// an index of 0 or 1 both return the first match
		do
		{
			cindx=cindx+1;
			// Each pass drops everything up to the end tag of the previous match, so the positions
			// below are relative to the shortened string; with pIndex 2 the second pass returns
			// the second matching element.
			theString=theString.substring(nextpos);
			int fndpos=theString.indexOf("<"+whichten);

			if (fndpos<0) {
				return "!NULL!";
			}

			int tagendpos=theString.indexOf(">",fndpos);

			if (tagendpos<0) {
				return "!NULL!";
			}

			int myendpos=theString.indexOf(whichend, tagendpos);

			if (myendpos<0) {
				return "!NULL!";
			}

			mystr=theString.substring(tagendpos+1, myendpos);
			nextpos=whichend.length()+myendpos;
    	} while (cindx<pIndex);
		return mystr;
	}

	/**
	 * Returns the whole language text for wlanguage. It prefers mydayslang_<code>.xml in the root
	 * of external storage and otherwise uses the bundled raw resource, where unknown codes get the
	 * English one.
	 */
	public static String loadlanguage(String wlanguage,Resources pres)
	   {
	     String mystrf="";
	     boolean lfound=false;
	     FileReader xfileReader = null;
	    try {
	        File sdCard = Environment.getExternalStorageDirectory();

	         if (sdCard.canRead()) {
	        File rdfile = new File(sdCard,"mydayslang_" + wlanguage + ".xml");
	        xfileReader = new FileReader(rdfile);
	        // lfound is set only once the reader has opened, so a missing file falls through to
	        // the bundled resource; a read failure after this point leaves the result empty and
	        // skips that fallback.
	        lfound=true;

	        BufferedReader xbufReader = new BufferedReader(xfileReader);

	        StringBuilder xsb = new StringBuilder();
	        int c;

	        while ((c = xbufReader.read()) != -1 ) {
	            xsb.append((char)c);
	        } //while
	        mystrf=xsb.toString();
	         }  //canread

	    } catch (Exception e) {

	    } finally {
	        FileUtils.closeQuietly(xfileReader);
	    }
	    if  (lfound==false) {
	    	InputStream inputStream=null;

	    	if (wlanguage.compareTo("de")==0) {
	    	     inputStream = pres.openRawResource(R.raw.mydayslang_de);
	    	}
	    	else
	    	{
		    	if (wlanguage.compareTo("en")==0) {
		    	     inputStream = pres.openRawResource(R.raw.mydayslang_en);
		    	}
		    	else
		    	{
			    	if (wlanguage.compareTo("it")==0) {
			    	     inputStream = pres.openRawResource(R.raw.mydayslang_it);
			    	}
			    	else
			    	{
				    	if (wlanguage.compareTo("es")==0) {
				    	     inputStream = pres.openRawResource(R.raw.mydayslang_es);
				    	}
				    	else
				    	{
					    	if (wlanguage.compareTo("fr")==0) {
				    	     inputStream = pres.openRawResource(R.raw.mydayslang_fr);
					    	}
					    	else
					    	{
					    		if (wlanguage.compareTo("zhcn")==0) {
					    	     inputStream = pres.openRawResource(R.raw.mydayslang_zhcn);
					    	    }
					    		else
						    	{
						    		if (wlanguage.compareTo("zhtw")==0) {
						    	     inputStream = pres.openRawResource(R.raw.mydayslang_zhtw);
						    	    }
						    		else {
							    	     inputStream = pres.openRawResource(R.raw.mydayslang_en);
						    		}
						    	}

					    	}
				    	}
			    	}
		    	}
	    	}

	    InputStream isr = inputStream;

	     try {

	            // The buffer is sized from available(), so at most that many bytes are returned;
	            // they are decoded with the platform default charset.
	            final int available = isr.available();
	            final byte[] bytes = new byte[available];
	            while (isr.read(bytes) != -1) {}
	            mystrf =  new String(bytes);


	        } catch (IOException e) {
	            Log.e("multi", e.getMessage(), e);

	        } finally {
		        if (isr != null) {
			        try {
		                isr.close();
		                } catch (IOException ignored) { }
		            }
		    }

	     } //lfound

    	  return mystrf;
	   }

	   /**
	    * Left-pads ievar with zeros to ilang characters by keeping the tail of a 12-zero prefix
	    * plus the number, for example (7, 2) gives "07". Numbers longer than ilang lose their
	    * leading digits: (123, 2) gives "23".
	    */
	   public String _preZeros(int ievar,int ilang)
	   {
		String esubstrings = "000000000000" + ievar;
		String neustr= esubstrings.substring(esubstrings.length() - ilang);

		return neustr;
	   }



	   /**
	    * Formats xf with exactly xdec decimals, for example 2.0 with 2 decimals gives "2.00".
	    */
	   public static String floattostring(float xf,int xdec)
	   {
		   float xfn=Round(xf,xdec);

		   // The small nudge makes Float.toString print enough decimals for the cut below: 2.0
		   // becomes "2.00001", so substring(0, 4) yields "2.00" instead of running past the end
		   // of "2.0".
		   xfn=xfn + 0.00001f;
		   String fstr=Float.toString(xfn);
		   int pos=fstr.indexOf(".");
		   fstr=fstr.substring(0, pos + xdec + 1);

		   return fstr;
	   }

	   /**
	    * Scales by 10^dNum, rounds to the nearest whole number with Math.round, then scales back:
	    * 3.14159 with 2 gives 314.159, then 314, then 3.14.
	    */
	   public static float Round(float Rval, int dNum){

		      float p = (float)Math.pow(10,dNum);

		      Rval = Rval * p;

		      float tmp = Math.round(Rval);

		      return (float)tmp/p; 

		 }

	   /**
	    * Builds a fresh helper and runs getperioddatas, then counts the days from today to
	    * nextperiodestr. It returns -1 when there is no recorded start and 0 when the date is
	    * today, in the past, or more than 100 days ahead.
	    */
	   public static int GetNextPeriodInDays(Context context,String name){
		   dummyint2=-1;

		   Calendar today = Calendar.getInstance();
		     int mYear = today.get(Calendar.YEAR);
		     int mMonth = today.get(Calendar.MONTH);
		     int mDay = today.get(Calendar.DAY_OF_MONTH);

		     dbHelper = new DBHelper(context,name);
		     getperioddatas();
		     dbHelper.close();
		     String xdate1str=nextperiodestr;
  	         if (xdate1str.length()>5) {

 	              java.sql.Date xdate1 = java.sql.Date.valueOf(xdate1str);
	              Calendar cal1 = Calendar.getInstance();
	              cal1.setTime(xdate1);
	              int mYearb = cal1.get(Calendar.YEAR);
	              int mMonthb = cal1.get(Calendar.MONTH);
	              int mDayb = cal1.get(Calendar.DAY_OF_MONTH);
	              dummyint2=0;
  	             int dcount=100;
  	             // Walks back from the predicted date one day at a time for up to 100 steps; the
  	             // step that lands on today is the distance. For a date 3 days ahead the third
  	             // step has dcount 97, which gives 100 - 97 = 3.
  	             while (dcount>0) {
  	            	dcount=dcount-1;

 	                 cal1.add(Calendar.DAY_OF_MONTH, -1);
		              mYearb = cal1.get(Calendar.YEAR);
		              mMonthb = cal1.get(Calendar.MONTH);
		              mDayb = cal1.get(Calendar.DAY_OF_MONTH);

	            	if ((mYear==mYearb) && (mMonth==mMonthb) && (mDay==mDayb)) {
	            		dummyint2=100-dcount;
	            	}
  	             }
  	         }

	     return dummyint2;
	   }

	   /**
	    * Returns the averaged or stored cycle length without touching the prediction strings. A
	    * non-numeric stored length makes parseInt throw before the helper is closed.
	    */
	   public static int GetCycleLength(Context context,String name){
		   String dummyint;
		   dbHelper = new DBHelper(context,name);
  		   dummyint=dbHelper.GetCycleLength(); 
  		   periodrange=Integer.parseInt(dummyint);
  		   
  		   int periodlen = calcperiodslength();
  		   dbHelper.close();
		   return periodlen;
	   }

	   /**
	    * Same day-count walk as GetNextPeriodInDays, applied to the predicted ovulation date in
	    * nexteisprungstr.
	    */
	   public static int GetNextOvulationInDays(Context context,String name){
		   dummyint2=-1;
		   Calendar today = Calendar.getInstance();
		     int mYear = today.get(Calendar.YEAR);
		     int mMonth = today.get(Calendar.MONTH);
		     int mDay = today.get(Calendar.DAY_OF_MONTH);

            dbHelper = new DBHelper(context,name);
		     getperioddatas();
		     dbHelper.close();
		     String xdate1str=nexteisprungstr;
  	         if (xdate1str.length()>5) {

 	              java.sql.Date xdate1 = java.sql.Date.valueOf(xdate1str);
	              Calendar cal1 = Calendar.getInstance();
	              cal1.setTime(xdate1);
	              int mYearb = cal1.get(Calendar.YEAR);
	              int mMonthb = cal1.get(Calendar.MONTH);
	              int mDayb = cal1.get(Calendar.DAY_OF_MONTH);
	              dummyint2=0;
	              int dcount=100;
	              while (dcount>0) {
	            	dcount=dcount-1;

	                 cal1.add(Calendar.DAY_OF_MONTH, -1);
		              mYearb = cal1.get(Calendar.YEAR);
		              mMonthb = cal1.get(Calendar.MONTH);
		              mDayb = cal1.get(Calendar.DAY_OF_MONTH);

	            	if ((mYear==mYearb) && (mMonth==mMonthb) && (mDay==mDayb)) {
	            		dummyint2=100-dcount;
	            	}
	              }
  	         }

		return dummyint2;

	   }

	   /**
	    * Needs an open dbHelper. It refreshes periodrange and periodenlaenge, clears both
	    * prediction strings, then lets nextperiods and nexteisprungs refill them from the newest
	    * recorded start.
	    */
	   public static void getperioddatas() {
		   String dummyint;

			    dummyint=dbHelper.GetCycleLength();
		   periodrange = Integer.parseInt(dummyint);

		   Calendar today = Calendar.getInstance();
		     int mYear = today.get(Calendar.YEAR);
		     int mMonth = today.get(Calendar.MONTH);
		      int periodlen = calcperiodslength();

		      nextperiodestr="";
		      nexteisprungstr="";
		      periodenlaenge=periodlen;

		      // getlastperiod runs its query once for each call, so the database is read twice
		      // here.
		      nextperiods(getlastperiod(), mYear, mMonth, periodlen);
		      nexteisprungs(getlastperiod(), mYear, mMonth, periodlen);

		      // The formatters append a trailing space to each date, and java.sql.Date.valueOf in
		      // the callers needs it removed.
		      nextperiodestr=nextperiodestr.trim();
		      nexteisprungstr=nexteisprungstr.trim();



		}



		/**
		 * Static twin of _preZeros, used by the date formatting below.
		 */
		static String preZeros(int ievar, int ilang) {
			String esubstrings = "000000000000" + ievar;
			String neustr = esubstrings.substring(esubstrings.length() - ilang);

			return neustr;
		}


	   /**
	    * Whole days from startdate to enddate, both yyyy-MM-dd; a different format makes
	    * java.sql.Date.valueOf throw.
	    */
	   public static int datediff(String startdate, String enddate)
	   {


		    java.sql.Date date1 = java.sql.Date.valueOf(startdate.trim());
		    Calendar cal1 = Calendar.getInstance();
		    cal1.setTime(date1);

		    java.sql.Date date2 = java.sql.Date.valueOf(enddate.trim());
		    Calendar cal2 = Calendar.getInstance();
		    cal2.setTime(date2);

			long l1 = cal1.getTimeInMillis();
			long l2 = cal2.getTimeInMillis();
			 // Rounding instead of truncating absorbs daylight-saving shifts: a 23- or 25-hour
			 // span still counts as 1 day.
			 long diff = Math.round((l2 - l1) / 86400000d);

			 return (int) diff;
	   }

       /**
        * Averages the day gaps between consecutive recorded starts, taken in cursor order, and
        * falls back to periodrange with fewer than two starts. Exceptions are printed and leave
        * the value reached so far.
        */
       public static int calcperiodslength()
       {
		   int periodlen = periodrange;


           try {
         	  cursi=dbHelper.SearchRows("startp LIKE '%!sp!%'");
         	  db_ccount = cursi.getCount();

         	  int lastpday=0;
         	  String lastdate="";

         	  int tslen=0;

         	  if (db_ccount>1)
         	  {
             	  cursi.moveToFirst();

         	  do  {

           	String spi=cursi.getString(cursi.getColumnIndexOrThrow("startp"));

           	// The LIKE filter guarantees "!sp!" is present; the text before it is the start date.
           	spi= spi.substring(0,spi.indexOf("!sp!"));

           	// The first row only seeds lastdate, so n rows produce n - 1 gaps.
           	if (lastdate!="")
           	{
               tslen=tslen+ datediff(lastdate, spi);
               lastpday=lastpday+ 1;
           	}
		    lastdate=spi;

		    db_cpos=cursi.getPosition();
		    cursi.moveToNext();
           } while (db_cpos<db_ccount-1);

          	if (lastpday>0) {
          	   // Example: starts on days 0, 28 and 58 give gaps 28 and 30, so 58 / 2 = 29.
          	   periodlen=Math.round(tslen/(float)lastpday);

            }
       	}
           } catch (Exception e) {
          	  e.printStackTrace();
           }

			finally {
			   if (cursi!=null) {
				   cursi.close();
			   }
			}

		   // When auto calculation is off, the stored length wins even if an average was computed.
		   if (dbHelper.GetAutoCalc()!=1) {
			   periodlen=periodrange;
		   }


       	return periodlen;
       }




	   /**
	    * Projects period starts from nstmonat in steps of iprange days (iprange must be positive
	    * for the loop to advance). It keeps in nextperiodestr the first projection in the window
	    * from the current month to three months ahead whose date is not before now, or the last
	    * one seen in the window if none is.
	    */
	   public static void nextperiods(String nstmonat,int ijahr,int imonat,int iprange) {
		      Calendar xdate = Calendar.getInstance();

	            nstmonat=nstmonat.trim();
	             // Months as a single running index (year * 12 + month), so the window check works
	             // across year ends.
	             int compmonth=imonat + (12 * ijahr);
	             nextperiodestr="";

	          if (nstmonat!="") {
	              java.sql.Date date1 = java.sql.Date.valueOf(nstmonat);
	              Calendar cal1 = Calendar.getInstance();
	              cal1.setTime(date1);
	              cal1.add(Calendar.DATE, +iprange);
	              int xjahr = cal1.get(cal1.YEAR);
	              int xmonat = cal1.get(cal1.MONTH);
	              int xtag = cal1.get(cal1.DAY_OF_MONTH);

	              boolean lenterd=false;
	              do {
	            	   int nwmonth = xmonat + (xjahr * 12);
	                   // True when the projected month lies in the current month or one of the
	                   // next three.
	                   if (  ((nwmonth==compmonth) || (nwmonth-1==compmonth) ||
	                		   (nwmonth-2==compmonth) || (nwmonth-3==compmonth)
	                		   )
	                	   ) {
	            		                String monatstr=preZeros(xmonat+1,2);
	                	                String tagstr=preZeros(xtag,2);
	                	                String usstr=xjahr + "-" + monatstr + "-" + tagstr + " ";

	                	               if (lenterd==false) {
	    		                           nextperiodestr=usstr;
              	        	             java.sql.Date xdate1 = java.sql.Date.valueOf(nextperiodestr.trim());
              	        	             Calendar cal2 = Calendar.getInstance();
              	        	             cal2.setTime(xdate1);
	    		                           // xdate holds the current moment including time of day,
	    		                           // so a projection for today (midnight) still counts as
	    		                           // past and the search moves on to the next cycle.
	    		                           lenterd=xdate.getTimeInMillis() > cal2.getTimeInMillis() ? false : true;
	                	               }
	                   }

		              cal1.add(Calendar.DATE, +iprange);
		              xjahr = cal1.get(cal1.YEAR);
		              xmonat = cal1.get(cal1.MONTH);
		              xtag = cal1.get(cal1.DAY_OF_MONTH);

	              } while (!(xmonat + (xjahr * 12) > (compmonth + 3)));
	                }

	   }

	   /**
	    * Projects ovulation days as the midpoint of each cycle, choosing nexteisprungstr with the
	    * same window and not-before-now rule as nextperiods. It also builds strongtimestr from the
	    * first projection in the window.
	    */
	   public static void nexteisprungs(String nstmonat,int ijahr,int imonat,int iprange) {


            Calendar xdate = Calendar.getInstance();

            boolean lenterd=false;
            boolean lfirsentry=false;
            boolean lstrongprefixed=false;

	        nexteisprungstr="";
	        nstmonat=nstmonat.trim();
	        int compmonth=imonat + (12 * ijahr);

	        if (nstmonat!="") {
	            java.sql.Date date1 = java.sql.Date.valueOf(nstmonat);
	            Calendar cal1 = Calendar.getInstance();
	            Calendar cal3 = Calendar.getInstance();
	            cal1.setTime(date1);
	            // Math.round on the half-length: 28 gives 14, 29 gives 15.
	            cal1.add(Calendar.DATE, +Math.round(iprange/(float)2));
	            int xjahr = cal1.get(cal1.YEAR);
	            int xmonat = cal1.get(cal1.MONTH);
	            int xtag = cal1.get(cal1.DAY_OF_MONTH);

	            lfirsentry=false;

	            do {
	          	   int nwmonth = xmonat + (xjahr * 12);
                   if (  ((nwmonth==compmonth) || (nwmonth-1==compmonth) ||
                		   (nwmonth-2==compmonth) || (nwmonth-3==compmonth)
                		   )
                	   ) {
	            		             String imonatstr=preZeros(xmonat+1,2);
                		             String itagstr=preZeros(xtag,2);
                		             String iusstr=xjahr + "-" + imonatstr + "-" + itagstr + " ";

                		             if (lenterd==false) {
			    		                           nexteisprungstr=iusstr;
	                        	        	             java.sql.Date xdate1 = java.sql.Date.valueOf(nexteisprungstr.trim());
	                        	        	             Calendar cal2 = Calendar.getInstance();
	                        	        	             cal2.setTime(xdate1);
		    		                           lenterd=xdate.getTimeInMillis() > cal2.getTimeInMillis() ? false : true;
                		             }

	            		             Calendar caltd= (Calendar)cal1.clone();

	            		             int ca3l;

	            		             // Number of days before ovulation covered by strongtimestr: 5
	            		             // for cycles of 12 days or more, otherwise (iprange - 1) / 2,
	            		             // for example 4 for a 9-day cycle.
	            		             if (iprange< 12) {
	            		            	 ca3l = (int)Math.floor((iprange-1)/ 2);
	            		             } else {
	            		            	 ca3l=5;
	            		             }


	            		             // Overwriting xjahr, xmonat and xtag here does not disturb
	            		             // the outer loop, because they are reloaded from cal1 after
	            		             // the step below.
	            		             for(int i=0;i<ca3l;i++) {
		            		             caltd.add(Calendar.DATE,-1);
		            		             xjahr = caltd.get(caltd.YEAR);
		            		             xmonat = caltd.get(caltd.MONTH);
		            		             xtag = caltd.get(caltd.DAY_OF_MONTH);

	            		             imonatstr=preZeros(xmonat+1,2);
	            		             itagstr=preZeros(xtag,2);
	            		             iusstr=xjahr + "-" + imonatstr + "-" + itagstr + " ";

	            		             // On the very first day of the walk it steps forward again to
	            		             // record the ovulation day itself as the range end, then
	            		             // restores caltd.
	            		             if (lfirsentry==false) {
                		            	 caltd.add(Calendar.DATE,+1);
		            		             xjahr = caltd.get(caltd.YEAR);
		            		             xmonat = caltd.get(caltd.MONTH);
		            		             xtag = caltd.get(caltd.DAY_OF_MONTH);


			            		         imonatstr=preZeros(xmonat+1,2);
		            		             itagstr=preZeros(xtag,2);
		            		             iusstr=xjahr + "-" + imonatstr + "-" + itagstr + " ";
		            		             strongtimestr=iusstr;
		            		             caltd.add(Calendar.DATE,-1);

		            		             lfirsentry=true;
	            		             }


	            		   }

	            		    // After the walk iusstr holds the earliest day, so the first
	            		    // projection yields "start - end", for example ovulation day minus 5,
	            		    // then "- ", then the ovulation day.
	            		    if (lstrongprefixed==false) {
	            		    strongtimestr=iusstr + "- " + strongtimestr;
	            		    lstrongprefixed=true;
	            		         }


	            	 }

	            	 cal1.add(Calendar.DATE, +iprange);
		          xjahr = cal1.get(cal1.YEAR);
		          xmonat = cal1.get(cal1.MONTH);
		          xtag = cal1.get(cal1.DAY_OF_MONTH);

	            } while (!(xmonat+(xjahr*12)>(compmonth+3)));
	          }


		   	 }


	   /**
	    * Returns the start date from the last row of the period-start query, or an empty string
	    * when there are none.
	    */
	   public static String getlastperiod() {
	         String laststartpd="";

	        	  cursi=dbHelper.SearchRows("startp LIKE '%!sp!%'");
	        	  db_ccount = cursi.getCount();
	        	  if (db_ccount>0)
	        	  {
	            	  // After moveToLast the loop runs once, because db_cpos already equals
	            	  // db_ccount - 1.
	            	  cursi.moveToLast();
	        	  do  {

	          	       String spi=cursi.getString(cursi.getColumnIndexOrThrow("startp"));

	          	spi= spi.substring(0,spi.indexOf("!sp!"));

	          	       laststartpd=spi;


					    db_cpos=cursi.getPosition();
					    cursi.moveToNext();
	          } while (db_cpos<db_ccount-1);
	        	}

	        	cursi.close();

	           return laststartpd;
	   }

		/**
		 * Maps Calendar.DAY_OF_WEEK numbering (1 Sunday to 7 Saturday) to the localized name from
		 * pstrings; other values give an empty string.
		 */
		public String StrDay(int day,String pstrings){
		      switch(day){
		      //Sunday
		      case 1:
		      	return GetXmlNr("dsun",pstrings,0);
		      //Monday
		      case 2:
		      	return GetXmlNr("dmon",pstrings,0);
		      //Tuesday
		      case 3:
		        return GetXmlNr("dtue",pstrings,0);
		      //Wednesday
		      case 4:
		        return GetXmlNr("dwed",pstrings,0);
		      //Thursday
		      case 5:
		        return GetXmlNr("dthu",pstrings,0);
		      //Friday
		      case 6:
		        return GetXmlNr("dfri",pstrings,0);
		      //Saturday
		      case 7:
		        return GetXmlNr("dsat",pstrings,0);
		      }
		      return "";
		    }

		 /**
		  * Here day is a month number from 1 to 12, so a Calendar.MONTH value needs 1 added first;
		  * other values give an empty string.
		  */
		 public static String StrMonth(int day,String pstrings){
			 switch(day){

		      case 1:
		      	return GetXmlNr("mo1",pstrings,0);
		      case 2:
		      	return GetXmlNr("mo2",pstrings,0);
		      case 3:
		        return GetXmlNr("mo3",pstrings,0);
		      case 4:
		        return GetXmlNr("mo4",pstrings,0);
		      case 5:
		        return GetXmlNr("mo5",pstrings,0);
		      case 6:
		        return GetXmlNr("mo6",pstrings,0);
		      case 7:
		        return GetXmlNr("mo7",pstrings,0);
		      case 8:
		        return GetXmlNr("mo8",pstrings,0);
		      case 9:
		        return GetXmlNr("mo9",pstrings,0);
		      case 10:
		        return GetXmlNr("mo10",pstrings,0);
		      case 11:
		        return GetXmlNr("mo11",pstrings,0);
		      case 12:
		        return GetXmlNr("mo12",pstrings,0);
		      }
		      return "";
		    }



}
