/*
 * A custom Android View that draws a chart of about a month of daily numbers, taken from a
 * Calendar-keyed map, over a grid of day columns and value lines. Each onDraw stores the view size
 * and calls paint. paint first runs buildPoints, which fills the values table for a window ending
 * fromday days before today plus two days. It then queries the DBHelper once per column for
 * coloured marker circles, places cycle-based circles relative to the latest !sp! column, and
 * draws the value grid, a midline and the data polyline. Scroll gestures reach onScroll through
 * dispatchTouchEvent, change range or fromday, and invalidate so the next draw uses the new
 * window. The helper opened in the constructor is closed on detach.
 */
package com.pridevex.mydays;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.HashMap;

/**
 * 日付と数値の組みを表示するView。
 */
class ChartView extends View implements OnGestureListener{
    private Paint   mPaint = new Paint();
	/**
	 * Row i is one day: [i][0] holds the value as text or "---" when the map has no entry, and
	 * [i][1] holds the date as "yyyy-MM-dd". Only rows 0 to 33 are filled.
	 */
	private String[][] values;
	private float maxvalue,minvalue;
	/**
	 * range is the value span shown over the canvas height, centred on basevalue. highvalue and
	 * lowvalue start at 0 and 500 and are only ever widened in buildPoints, so they keep the
	 * extremes seen across all redraws.
	 */
	private float range =10,highvalue=0,lowvalue=500;float middlevalue=0;
	private int initrange;
	/**
	 * With 32 days the column step is width/31, in integer division.
	 */
	int monthdays=32;int dcount;
	float basevalue=99;
	int basemulti=1;
	Calendar nextperiodcal;
	float paintvalue=0;
	private Cursor cursi = null;int db_ccount=0,db_cpos=0;
    int spacecount,canvaswidth,canvasheight;
    private final int CIRCLE_RADIUS;
    private final int CIRCLE_VERTICAL_OFFSET_SMALL;
    private final int CIRCLE_VERTICAL_OFFSET_LARGE;
    private final int TEXT_SIZE_MONTH;
    private final int TEXT_SIZE_DATE;
    private final int TEXT_SIZE_VALUE;
    Calendar cali;long lastGesture = System.currentTimeMillis();
    private final HashMap<Calendar,Float> valuesMap;
    private Paint paint = mPaint;

    private final String langstring;
    /**
     * fromday is how many days the window is shifted back from today. Horizontal scrolls change it
     * by 3 and never take it below 0.
     */
    int fromday =0;int dummyint=0;int fahrenheit=0;
    Context co;private final DBHelper dbHelper;
    /**
     * starttopline is the base y for marker circles, and no grid line above it is drawn.
     */
    int starttopline =24;int cyclelength;
    int col_sp = Color.RED;
    int col_sp_post = 0x99FF0001;
    int col_ep = 0xFF847463;
    int col_hs = 0xAAFF00FF;
    int col_no = 0xAA3FD0FF;
    int col_es = 0xAAFFFF01;int col_es_pre= 0x55FFFF00;
    int col_tp = 0xAA0000FF;int col_actday = 0xFC00CC00;
    int col_ba = 0xFFFFFFFF;int col_we = 0xFFFFFFFF;
    private DashPathEffect pathEffect;
    private Path dashedPath = new Path();
    String unitsLabel;

    public ChartView(Context co, String dbName, String langstring, String unitsLabel, float basevalue, float range, int initrange, HashMap<Calendar,Float> valuesMap){
        super(co);
        this.langstring=langstring;
        this.unitsLabel=unitsLabel;
        this.basevalue=basevalue;this.range=range;this.initrange=initrange;
        this.valuesMap = valuesMap;
        // create an effect to render our dashed lines
        pathEffect = new DashPathEffect(new float[] {
        		getResources().getDimensionPixelSize(R.dimen.dashed_line_dot1),
        		getResources().getDimensionPixelSize(R.dimen.dashed_line_dot2),
        		getResources().getDimensionPixelSize(R.dimen.dashed_line_dot3) }, 0);
        gestureScanner = new GestureDetector(this);

        this.co=co;
        dbHelper = new DBHelper(this.co,dbName);
        col_actday = ThemeServices.getThemeColor(this.getContext(), R.attr.todayBackgroundColor);
        // The stored colour is parsed as hex and 0xFF000000 is added to make it opaque, so
        // "FF0000" becomes 0xFFFF0000.
        col_sp = Integer.parseInt(dbHelper.GetColorCode("sp", ChrisClasses.def_col_sp), 16)+0xFF000000;
        col_ep = Integer.parseInt(dbHelper.GetColorCode("ep", ChrisClasses.def_col_ep), 16)+0xFF000000;
        col_sp_post = Integer.parseInt(dbHelper.GetColorCode("np", ChrisClasses.def_col_np), 16)+0xFF000000;
        col_hs = Integer.parseInt(dbHelper.GetColorCode("hs", ChrisClasses.def_col_hs), 16)+0xFF000000;
        col_es_pre = Integer.parseInt(dbHelper.GetColorCode("hf", ChrisClasses.def_col_hf), 16)+0xFF000000;
        col_es = Integer.parseInt(dbHelper.GetColorCode("ov", ChrisClasses.def_col_ov), 16)+0xFF000000;
        col_tp = Integer.parseInt(dbHelper.GetColorCode("tp", ChrisClasses.def_col_tp), 16)+0xFF000000;
        col_no = Integer.parseInt(dbHelper.GetColorCode("no", ChrisClasses.def_col_no), 16)+0xFF000000;
        col_ba = Integer.parseInt(dbHelper.GetColorCode("ba", ChrisClasses.def_col_ba), 16)+0xFF000000;
        col_we = Integer.parseInt(dbHelper.GetColorCode("we", ChrisClasses.def_col_we), 16)+0xFF000000;
    	cyclelength = ChrisClasses.GetCycleLength(co,dbName);
        mPaint.setAntiAlias(true); mPaint.setDither(true);

        // resources
        CIRCLE_RADIUS = getResources().getDimensionPixelSize(R.dimen.chart_circle_radius);
        CIRCLE_VERTICAL_OFFSET_SMALL = getResources().getDimensionPixelSize(R.dimen.chart_circle_vertical_offset_small);
        CIRCLE_VERTICAL_OFFSET_LARGE = getResources().getDimensionPixelSize(R.dimen.chart_circle_vertical_offset_large);
        TEXT_SIZE_MONTH = getResources().getDimensionPixelSize(R.dimen.chart_text_size_month);
        TEXT_SIZE_DATE = getResources().getDimensionPixelSize(R.dimen.chart_text_size_date);
        TEXT_SIZE_VALUE = getResources().getDimensionPixelSize(R.dimen.chart_text_size_temperature);
		}

	/**
	 * Pads by prefixing twelve zeros and keeping the last digits characters, so (7, 2) gives "07"
	 * and (123, 2) gives "23".
	 */
	public String _preZeros(int inZeros,int digits) {
        String inZerosStr="000000000000"+inZeros;
        inZerosStr=inZerosStr.substring(inZerosStr.length()-digits);
		return inZerosStr;
	}
    private void buildPoints()
    {
    	values = new String[80][2];
    	Calendar cali = Calendar.getInstance();
    	// The time is cleared so the lookup key is midnight and can equal map keys stored for the
    	// start of a day.
    	cali.set(Calendar.HOUR_OF_DAY,0);cali.set(Calendar.MINUTE,0);
    	cali.set(Calendar.SECOND,0);cali.set(Calendar.MILLISECOND,0);
    	// With fromday 0, row 0 is 31 days ago, row 31 is today and row 33 is two days ahead.
    	cali.add(Calendar.DATE, -(fromday+31));
    	for (int i=0;i<34;i++)
    		{
    		int dyear =cali.get(Calendar.YEAR);
    		int dmonth =cali.get(Calendar.MONTH);
    		int dday =cali.get(Calendar.DAY_OF_MONTH);
    		String searchdate = dyear+"-"+_preZeros(dmonth+1, 2)+"-"+_preZeros(dday, 2);
    		values[i][1] = searchdate;
			// The lookup uses the Calendar itself as the key, so a hit needs an equal Calendar and
			// not just the same date.
			Float result = valuesMap.get(cali);
			if(result != null) {
				values[i][0] = String.valueOf(result);
				highvalue = Math.max(highvalue, result);
				lowvalue = Math.min(lowvalue, result);
			}
			else {
				values[i][0] = "---";
			}
    		cali.add(Calendar.DATE, 1);
    		}
    }
    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	// Releases the database helper created in the constructor.
    	dbHelper.close();
    }
    @Override
    protected void onDraw(Canvas canvas) {
    	canvaswidth=this.getWidth(); canvasheight=this.getHeight();
    	paint(canvas);
    }
    
    public void paint(Canvas canvas){
        buildPoints();

        // For basevalue 36.5 and range 2, the chart spans 35.5 at the bottom to 37.5 at the top.
        maxvalue=basevalue+range/2;
        minvalue=basevalue-range/2;
        canvas.translate(0, 5);

		canvas.drawColor(Color.WHITE);
		dcount=0; spacecount=1;
        // secday stays -1000 until a period start has been found
        int posi, secday=-1000;
        String dateval, datestr, expstr="";float shiftb; 
        // date values
        for (int datei=0;datei<=canvaswidth;datei+=canvaswidth/(monthdays-1))
        	{
        	dcount++;
        	try {
        	// LIKE matches any row whose startp text contains this column's date string.
        	this.cursi = dbHelper.SearchRowsDesc("startp LIKE '%"+values[dcount-1][1]+"%'");
            db_ccount=cursi.getCount();            
            if (db_ccount >0){
		        this.cursi.moveToFirst();
		        // The position is recorded before moving, so the loop ends after handling the row
		        // at index count-1.
		        do {
			        String test = this.cursi.getString(this.cursi.getColumnIndexOrThrow("startp"));
			            if (test.indexOf("!sp!") != -1) {
                            paint.setColor(col_sp);
                            canvas.drawCircle(datei, starttopline + CIRCLE_VERTICAL_OFFSET_SMALL, CIRCLE_RADIUS, paint);
                            // secday keeps the most recent column, scanning left to right, that
                            // has an !sp! marker.
                            secday=dcount;
			            }
		                if (test.indexOf("!hs!") != -1)  {
                            paint.setColor(col_hs);
                            canvas.drawCircle(datei, starttopline + CIRCLE_VERTICAL_OFFSET_LARGE, CIRCLE_RADIUS, paint);
		                }

		                if (test.indexOf("!no!") != -1)  {
                            paint.setColor(col_no);
                            canvas.drawCircle(datei, starttopline + CIRCLE_VERTICAL_OFFSET_LARGE, CIRCLE_RADIUS, paint);
		                }

		            	db_cpos = this.cursi.getPosition();
			            this.cursi.moveToNext();
		            } while( db_cpos < db_ccount-1);
    	        }
    	      }catch (Exception e) {e.printStackTrace();}finally {if (this.cursi != null) {this.cursi.close();}}
            // For cyclelength 28, midday is 27/2 = 13.
            int midday = (int) Math.floor((cyclelength - 1) / 2);
            dummyint=midday;
            boolean esPreDrawn=false;
    			 // With secday 3 and midday 13, columns 12 to 16 (dcount above 11 and up to 16)
    			 // get the col_es_pre circle.
    			 if (secday != -1000 && dcount > (midday + secday - 5)  && dcount <= midday + secday)
	     			{
	                    paint.setColor(col_es_pre);
                        canvas.drawCircle(datei, starttopline + CIRCLE_VERTICAL_OFFSET_SMALL, CIRCLE_RADIUS, paint);
                        esPreDrawn=true;
	     			}
    			 // The column right after that run, 17 in the example, gets col_es. esPreDrawn is
    			 // reset for each column.
    			 if (secday != -1000 && dcount == dummyint + secday +1 && !esPreDrawn)
	     			{
	                    paint.setColor(col_es);
                        canvas.drawCircle(datei, starttopline + CIRCLE_VERTICAL_OFFSET_SMALL, CIRCLE_RADIUS, paint);
	     			}
        	dateval=values[dcount-1][1];
	        String[] splitstr = dateval.split("-");
            // spacecount runs 2, 3, 4, 5 and then resets, so columns 5, 10, 15 and so on get a
            // gray line and date labels, while the others get a light gray line.
            if (spacecount==5) {spacecount=1;
		            mPaint.setStrokeWidth(0);
		            mPaint.setColor(Color.GRAY);
		            canvas.drawLine(datei, starttopline,datei, canvasheight, mPaint);
            	
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(TEXT_SIZE_DATE);
        datestr=splitstr[2]+".";
        shiftb=mPaint.measureText(datestr);
        // The day number is centred on the column and drawn twice, below the month row and near
        // the bottom edge.
        canvas.drawText(datestr, datei-shiftb/2, TEXT_SIZE_MONTH+TEXT_SIZE_DATE*1.5f, mPaint);
        canvas.drawText(datestr, datei-shiftb/2, canvasheight-TEXT_SIZE_DATE, mPaint);
            	} else {spacecount++;
	            mPaint.setStrokeWidth(0);
	            mPaint.setColor(Color.LTGRAY);
	            canvas.drawLine(datei, starttopline,datei, canvasheight, mPaint);}
	        
            // Month names:
            mPaint.setColor(Color.BLACK);
            mPaint.setTextSize(TEXT_SIZE_MONTH);
            mPaint.setFakeBoldText(false);
	        splitstr = values[dcount-1][1].split("-");
            // The first column always differs from the initial expstr, and later columns match
            // only when the month changes. Each new month gets its name and a thick full-height
            // line.
            if (expstr.compareTo(splitstr[1]) != 0) {
            dateval=" " +ChrisClasses.StrMonth(Integer.parseInt(splitstr[1]), this.langstring);
            canvas.drawText(dateval, datei, TEXT_SIZE_MONTH, mPaint);
            expstr=splitstr[1];
            mPaint.setStrokeWidth(2);
            mPaint.setColor(Color.BLACK);
            canvas.drawLine(datei, 0, datei, canvasheight, mPaint);
            }
            mPaint.setFakeBoldText(false);
	        }
        
        // dcount is reused here as the label counter, starting at maxvalue rounded up and dropping
        // by one per labelled line.
        dcount=(int)Math.ceil(maxvalue);
    	int styler=0;
        // horizontal value lines
		for (float datei=(maxvalue-dcount)*(canvasheight/(maxvalue-minvalue));datei<=canvasheight;datei+=(canvasheight/(maxvalue-minvalue)/4))
        	{
        	// styler cycles 0, -3, -2, -1. That gives a black labelled line at each whole value, a
        	// gray line at each half, and light gray lines at the quarters.
        	if (styler==0) {
                mPaint.setStrokeWidth(1);
                mPaint.setColor(Color.BLACK);
                mPaint.setTextSize(TEXT_SIZE_VALUE);
                if(starttopline<=datei) canvas.drawLine(0, datei, canvaswidth, datei, mPaint);
                if(starttopline<=datei) canvas.drawText(dcount+unitsLabel, 0, datei-TEXT_SIZE_VALUE/3, mPaint);
                dcount--;
                styler=-4;
            	} else if (styler==-2) {
                mPaint.setStrokeWidth(0);
                mPaint.setColor(Color.GRAY);
                if(starttopline<=datei) canvas.drawLine(0, datei, canvaswidth, datei, mPaint);} else {
                    mPaint.setStrokeWidth(0);
                    mPaint.setColor(Color.LTGRAY);
                    if(starttopline<=datei) canvas.drawLine(0, datei, canvaswidth, datei, mPaint);
                }
		styler++;
        	}
      
        mPaint.setStrokeWidth(1);
        mPaint.setColor(Color.GREEN);
        mPaint.setStrokeWidth(0);
        mPaint.setStrokeWidth(1);
        mPaint.setColor(Color.GREEN);
            // The green line sits halfway between the highest and lowest values recorded so far.
            middlevalue=(highvalue+lowvalue)/2;
            paintvalue=(maxvalue-middlevalue)*(canvasheight/((maxvalue-minvalue)));
            canvas.drawLine(0, paintvalue, canvaswidth, paintvalue, mPaint);

	    	mPaint.setStrokeWidth(3);
            mPaint.setColor(Color.BLUE);
            dcount=0; paintvalue=0;
        	// posi marks that no point has been drawn yet. lopv and lastpointx hold the last drawn
        	// point, and lastx holds the previous column's x.
        	posi=1;float lopv=0;float lastx=0;float lastpointx=0;
        	boolean dashbol=false;
            for (float datei=0;datei<=canvaswidth;datei+=canvaswidth/(monthdays-1))
            	{
            	boolean novalue;
                	// A "---" row keeps the previous paintvalue and only sets novalue.
                	if (values[dcount][0].compareTo("---") != 0)
	            		{
		        	paintvalue = (maxvalue-Float.valueOf(values[dcount][0]))*(canvasheight/((maxvalue-minvalue)));
		        	novalue=false;
	            		}else{novalue=true;}
		        	// Without a shift, only the first 32 rows are plotted.
		        	if (dcount < monthdays || fromday > 0) {
		        	if (dashbol) {
			        	mPaint.setColor(Color.RED);
			            mPaint.setStrokeWidth(2);
		        		} else { 
				        mPaint.setColor(Color.BLUE);
		                mPaint.setStrokeWidth(3);
		                mPaint.setPathEffect(null);
		        	}
		        	if (!novalue) {
		            // The first value starts the line at itself, so its segment has zero length.
		            if(posi==1) {lopv=paintvalue; lastx=datei; lastpointx=datei; posi=0;}
		            // days without a value are bridged by a dashed line
		            if (dashbol) {
    	            	    dashedPath.reset();
    	            	    dashedPath.moveTo(lastpointx, lopv);
    	            	    dashedPath.lineTo(datei, paintvalue);
    	                    mPaint.setPathEffect(pathEffect);
    	    	            mPaint.setStyle(Paint.Style.STROKE);
    	            	    canvas.drawPath(dashedPath, mPaint);
		            } else {
		            	// A solid blue segment joins the previous column's x to the current point.
		            	// The previous column held a value, because dashbol is false.
		            	canvas.drawLine(lastx, lopv, datei, paintvalue, mPaint);
		            }
		            mPaint.setStrokeWidth(3);
		            mPaint.setColor(Color.BLACK);
		            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		            canvas.drawPoint(datei, paintvalue, mPaint );
	        		    lopv=paintvalue;
	        		    lastpointx=datei;
	        		    dashbol=false;
		        	} else {dashbol=true;}
		        	}
		        dcount++;
		        lastx=datei;
            	}
        // Clears the dash effect so it does not leak into the next draw.
        mPaint.setPathEffect(null);
    	}
    private GestureDetector gestureScanner;


	/**
	 * A vertical drag changes range and a horizontal drag changes fromday, and each change
	 * redraws. It returns false, so nothing is reported as consumed.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		boolean yvalue=false;
		if (Math.abs(distanceY) > Math.abs(distanceX)) yvalue=true;
		if (yvalue == true) {
		 // A downward drag of more than 10 px grows range by 2, capped at initrange, which shows a
		 // wider value span. An upward drag shrinks it to no less than 2.
		 if(distanceY < -10) {range+=2; if (range>=initrange)range=initrange;
         invalidate();
		 } else if(distanceY > 10) {range-=2; if (range<2)range=2;
         invalidate();}
		}	else if(distanceX > -1 && yvalue==false) {fromday-=3; if (fromday<0) fromday=0;
		    invalidate();
            } else if(distanceX < 1) {fromday+=3;
		    invalidate();
            }

		return false;
	}
    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
     // pass the events to the gesture detector 
     // before leting the parent to handle it
     gestureScanner.onTouchEvent(me);
     // The detector sees each event first, and normal dispatch then continues.
     return super.dispatchTouchEvent(me);
   }
	public boolean onDown(MotionEvent e) {
		return false;
	}
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}
	public void onLongPress(MotionEvent e) {
	}
	public void onShowPress(MotionEvent e) {
	}
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // Returning true claims the down event, so the rest of the gesture keeps coming to this
	    // view.
	    return true;
	}
}
