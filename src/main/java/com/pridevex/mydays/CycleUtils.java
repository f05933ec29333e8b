/*
 * Computes the next predicted period start and ovulation date for one database and returns them as
 * Calendar objects. Each public getter reruns the whole chain: getperioddatas reads the stored
 * cycle length, calcperiodslength averages the gaps between recorded starts, getlastperiod fetches
 * the newest start, and nextperiods or nexteisprungs project forward from it into instance fields
 * that getCalendar then parses. The logic follows the static prediction code in ChrisClasses, with
 * two differences: state lives in the instance, and each projection keeps the first date in the
 * four-month window even when that date has already passed.
 */
package com.pridevex.mydays;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CycleUtils {
    private static final String TAG = "CycleUtils";

	  /**
	   * Created once in the constructor and used by every later query of this instance.
	   */
	  DBHelper dbHelper ;
	  private Cursor cursi;
	  private int mYear,mMonth;
	  int db_ccount,db_cpos;
	  String nextperiodestr,strongtimestr,nexteisprungstr;

	  Calendar cali;

      /**
       * Overwritten with the stored cycle length on every getperioddatas call; 28 only before the
       * first.
       */
      int periodrange=28;


	  public CycleUtils(Context context, String name)
	  {
		  dbHelper = new DBHelper(context, name);
	  }
	  
	  /**
	   * Recomputes all predictions and returns the next period start, or null when there is no
	   * recorded start, because the empty string fails to parse.
	   */
	  public Calendar getNextPeriodDate()
	  {
	      getperioddatas();
	      Log.d(TAG,"getNextPeriodDate() [nextperiodestr = " + nextperiodestr + "]");
	      return getCalendar(nextperiodestr);
	  }
	  
	  public Calendar getNextOvulationDate()
	  {
	      getperioddatas();
	      Log.d(TAG,"getNextOvulationDate() [nexteisprungstr = " + nexteisprungstr + "]");
	      return getCalendar(nexteisprungstr);
	  }
	  
	  /**
	   * Parses yyyy-MM-dd after trimming the formatters' trailing space; an empty or malformed
	   * string logs a warning and yields null.
	   */
	  private Calendar getCalendar(String datestr)
	  {
    	  SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
          try {
              Date date = format.parse(datestr.trim());
              Calendar c = Calendar.getInstance();
              c.setTimeInMillis(date.getTime());
              
              return c;
          } catch (ParseException e) {
              Log.w(TAG,"getCalendar: invalid date [" + datestr + "]");
              return null;
          }
	  }
	  
	  /**
	   * Refreshes periodrange, today's year and month, and both prediction strings; a non-numeric
	   * stored cycle length makes parseInt throw.
	   */
	  private void getperioddatas() {
		   String dummyint;
		   
			    dummyint=dbHelper.GetCycleLength();
		   periodrange = Integer.parseInt(dummyint);	   
		   
		    cali = Calendar.getInstance();
		    mYear = cali.get(Calendar.YEAR);
		    mMonth = cali.get(Calendar.MONTH);	    
		    
		      int periodlen = calcperiodslength();
		      nextperiods(getlastperiod(), mYear, mMonth, periodlen);
		      nexteisprungs(getlastperiod(), mYear, mMonth, periodlen);
		}
	 
	     private String preZeros(int ievar,int ilang)
		   {
			String esubstrings = "000000000000" + ievar;
			String neustr= esubstrings.substring(esubstrings.length() - ilang);
	   
			return neustr;
		   }
	     
	     private int datediff(String startdate, String enddate)
	     {
	   	    
	   	    java.sql.Date date1 = java.sql.Date.valueOf(startdate.trim());
	   	    Calendar cal1 = Calendar.getInstance();
	   	    cal1.setTime(date1);
	   	    
	   	    java.sql.Date date2 = java.sql.Date.valueOf(enddate.trim());
	   	    Calendar cal2 = Calendar.getInstance();
	   	    cal2.setTime(date2);
	   	    
	   		long l1 = cal1.getTimeInMillis();
	   		long l2 = cal2.getTimeInMillis();
	   		 long diff = Math.round((l2 - l1) / 86400000d);
	   		 
	   		 return (int) diff;
	     }	  
	  /**
	   * Average gap in days between consecutive recorded starts, in cursor order: starts on days
	   * 0, 28 and 58 give (28 + 30) / 2 = 29. Fewer than two starts, or auto calculation switched
	   * off, yields the stored periodrange.
	   */
	  private int calcperiodslength()
	    {
			   int periodlen = periodrange;
		   
		       	  cursi=dbHelper.SearchRows("startp LIKE '%!sp!%'");
		       	  db_ccount = cursi.getCount();
		       	  
		       	  int lastpday=0;
		       	  String lastdate="";
		       	  
		       	  int tslen=0;
		       	  
		       	  // With a single row there is no gap to measure, so the stored length stays.
		       	  if (db_ccount>1)
		       	  {
		           	  cursi.moveToFirst();
		       	  do  {
		         	  
		         	String spi=cursi.getString(cursi.getColumnIndexOrThrow("startp"));
		         	
		         	spi= spi.substring(0,spi.indexOf("!sp!"));
		         	
		         	// The first row only seeds lastdate, so n rows give n - 1 gaps.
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
		        	   periodlen=Math.round(tslen/(float)lastpday);
		         	   
		         	  }
		       	}
		  	   
			cursi.close();

			    // The stored length overrides the average whenever auto calculation is not set to
			    // 1.
			    if (dbHelper.GetAutoCalc()!=1) {
			    	periodlen=periodrange;
			    }	
			    
			    
		    
	    	return periodlen;
	    }   
	  
	   /**
	    * Steps from the last start in iprange-day jumps and keeps the first projection whose month
	    * lies between the current month and three months ahead. Unlike the static version it does
	    * not skip dates earlier this month that have already passed.
	    */
	   private void nextperiods(String nstmonat,int ijahr,int imonat,int iprange) {
	         nstmonat=nstmonat.trim();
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
	                if (  ((nwmonth==compmonth) || (nwmonth-1==compmonth) || 
	             		   (nwmonth-2==compmonth) || (nwmonth-3==compmonth) 
	             		   )
	             	   ) {
	         		                String monatstr=preZeros(xmonat+1,2);
	             	                String tagstr=preZeros(xtag,2);
	             	                String usstr=xjahr + "-" + monatstr + "-" + tagstr + " ";
	             	                
	             	               // lenterd locks in the first match; later projections in the
	             	               // window are only stepped over until the loop passes the
	             	               // window.
	             	               if (lenterd==false) {
	 		                           nextperiodestr=usstr;
	 		                           lenterd=true;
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
	    * Projects ovulation as the cycle midpoint (Math.round of iprange / 2, so 28 gives 14) and
	    * keeps the first one in the four-month window. It also sets strongtimestr to a range
	    * ending on that day.
	    */
	   private void nexteisprungs(String nstmonat,int ijahr,int imonat,int iprange) {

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
	         		                           lenterd=true;
	                         		             }
	 	            		             
	 	            		             Calendar caltd= (Calendar)cal1.clone();
	 	            		             
	 	            		             int ca3l;
	 	            		             
	 	            		             // Length of the range before ovulation: 5 days for cycles
	 	            		             // of 12 days or more, otherwise (iprange - 1) / 2.
	 	            		             if (iprange< 12) {
	 	            		            	 ca3l = (int)Math.floor((iprange-1)/ 2);	 	            		            
	 	            		             } else {
	 	            		            	 ca3l=5;
	 	            		             }
	 	            		             
	 	            		             
	 	            		             for(int i=0;i<ca3l;i++) {	
	 		            		             caltd.add(Calendar.DATE,-1);  
	 		            		             xjahr = caltd.get(caltd.YEAR);
	 		            		             xmonat = caltd.get(caltd.MONTH);
	 		            		             xtag = caltd.get(caltd.DAY_OF_MONTH);        		
	 		            		             
	 		            		             imonatstr=preZeros(xmonat+1,2);
	                         		             itagstr=preZeros(xtag,2);
	                         		             iusstr=xjahr + "-" + imonatstr + "-" + itagstr + " ";
	 		                        		             
	 		                        		             // Only on the first walked day: step forward to
	 		                        		             // capture the ovulation day as the range end, then
	 		                        		             // step back so the walk continues.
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
	 	            		        	   
	 	            		    // Prefixed once, giving "earliest day - ovulation day" with each
	 	            		    // date followed by a space.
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
	    * Returns the start date of the last row in the period-start query, or an empty string when
	    * none match; moveToLast makes the loop run once.
	    */
	   private String getlastperiod() {
	         String laststartpd="";

	        	  cursi=dbHelper.SearchRows("startp LIKE '%!sp!%'");
	        	  db_ccount = cursi.getCount();
	        	  if (db_ccount>0)
	        	  {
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
}
