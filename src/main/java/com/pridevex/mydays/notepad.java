/*
 * Edits the note for one date in the given user table; the date, current text and language come as
 * intent extras. A note is a row whose startp is the date, a space and the text, so saving and
 * deleting both find it by a LIKE prefix match on the date. Saving updates the first matching row
 * or creates one, deleting removes every matching row, and both close the screen. LinedEditText is
 * the text field from the layout and draws a rule under each line of text.
 */
package com.pridevex.mydays;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class notepad  extends ThemedActivity {
	private DBHelper dbHelper;
	int db_ccount,db_cpos;
	String datumstr,lastnote,langstring,db_table="Default_User";
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		dbHelper.close();
	}
       
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db_table=getIntent().getStringExtra("db_table");
        datumstr=getIntent().getStringExtra("datum");
        lastnote=getIntent().getStringExtra("lastnote");
        langstring=getIntent().getStringExtra("languagestr");
        // The title drops the last four characters of the date string.
        setTitle(ChrisClasses.GetXmlNr("note",langstring,0)+" - "+datumstr.substring(0,datumstr.length()-4));	
    	dbHelper = new DBHelper(this,db_table);
        setContentView(R.layout.notepad);
        final LinedEditText mText = (LinedEditText)findViewById(R.id.note);
        mText.setText(lastnote);
        Button saveBtn = (Button) findViewById(R.id.notepadb1);
        saveBtn.setText(ChrisClasses.GetXmlNr("ok", langstring,0));
        Button delbtn= (Button) findViewById(R.id.notepadb2);  
        delbtn.setText(ChrisClasses.GetXmlNr("delnote",langstring,0));
		saveBtn.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View view) {
		        editnote(datumstr, mText.getText().toString());
		        finish();
		    }
		});
		delbtn.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View view) {
		        // sqlEscapeString quotes the pattern so a quote in the date cannot end the
		        // literal. The trailing % matches any startp that begins with the date.
		        String mystring="startp LIKE " + DatabaseUtils.sqlEscapeString(datumstr + "%");
		    	// Deletes every matching row, not just one.
		    	dbHelper.DeleteRows(mystring);
		        finish();
		    }
		});
    }    
    
    /**
     * string1 is the date and string2 the note text.
     */
    private void editnote(String string1, String string2) {                	
        Cursor cursi = null;
        try
        {                      
       	    String mystring="startp LIKE " + DatabaseUtils.sqlEscapeString(string1 + "%");
            cursi=dbHelper.SearchRows(mystring); 
        	if(cursi != null)
            {                       	
            		startManagingCursor(cursi);            	
            		db_ccount=cursi.getCount();            	
            		if (db_ccount !=0) 
            		{                    		
                        cursi.moveToFirst();
                        int id_index = cursi.getColumnIndexOrThrow("_id");
                        String currentId = cursi.getString(id_index);
                        // Only the first matching row is updated and any others are left alone;
                        // the stored value again starts with the date, so later searches find it.
                        dbHelper.UpdateRows(currentId, string1+" "+string2);            		
                    }
                    else {
                    	// With no row for this date, a new one is made; the empty strings fill
                    	// createRow's other three arguments.
                    	dbHelper.createRow(string1+" "+string2,   "", "","");
                    	}
            	}            	
            }
            catch(Exception e)
            {
                // Errors are only logged, and the caller still calls finish, so a failed save
                // closes the screen with no message.
                Log.e("MyDays", e.toString());
            }
            finally
            {
                if (cursi != null) {
                    cursi.close();
                }
            }
    }
    
    public static class LinedEditText extends EditText {
        private Rect mRect;
        private Paint mPaint;

        // This constructor is used by LayoutInflater
        public LinedEditText(Context context, AttributeSet attrs) {
            super(context, attrs);

            // Allocated once here so onDraw, which runs on every redraw, creates no objects.
            mRect = new Rect();
            mPaint = new Paint();
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(0xFFEEDDDD);
        }

       

        @Override
        protected void onDraw(Canvas canvas) {
            // Only lines that hold text are ruled; empty space below the last line gets none.
            int count = getLineCount();
            Rect r = mRect;
            Paint paint = mPaint;

            for (int i = 0; i < count; i++) {
                // getLineBounds fills r with the line's box and returns its baseline; the rule is
                // drawn one pixel below it, across the box's width.
                int baseline = getLineBounds(i, r);

                canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint);
            }

            // The rules are drawn before super.onDraw, so the text is painted over them.
            super.onDraw(canvas);
        }
    }
}
