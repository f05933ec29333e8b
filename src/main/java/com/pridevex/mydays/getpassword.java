/*
 * Gates one user table behind a password. The expected password and the table name arrive as
 * intent extras, and the OK button compares the typed text with that password. A match opens
 * datepicker with the "password" extra set to "confirmed" and closes this screen; a mismatch only
 * shows a localized toast. The options menu switches to listdatabases and passes the language and
 * table along.
 */
package com.pridevex.mydays;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class getpassword extends ThemedActivity {
	TextView tdummy;
	String langstring, db_table, pwset;
	EditText epw1;
        public static final int ONE_ID = Menu.FIRST+1;
	    @Override  
	    public void onCreate(Bundle savedInstanceState) {  
	        super.onCreate(savedInstanceState);  
	        setContentView(R.layout.enterpassword);

			langstring = getIntent().getStringExtra("languagestr");
			
			tdummy=(TextView)findViewById(R.id.header);
			tdummy.setText(ChrisClasses.GetXmlNr("epassword", langstring, 0));
			
			// Button Ok
			Button okButton = (Button) findViewById(R.id.ok);							  
			epw1= (EditText) findViewById(R.id.pw);
			
			pwset = getIntent().getStringExtra("password");
			db_table = getIntent().getStringExtra("db_table");
			
	    	// Underscores in the table name are shown as spaces, so "my_table" gives the title
	    	// "LOGIN - my table".
	    	setTitle("LOGIN - " + db_table.replace("_", " "));
				
			okButton.setOnClickListener(new View.OnClickListener()
              		{  
          			@Override  
          			public void onClick(View v)
          			{ 

          				// compareTo returns 0 only for an exact, case-sensitive match with no
          				// trimming, so a trailing space counts as wrong.
          				if ( epw1.getText().toString().compareTo(pwset) != 0 ) // i.e. password wrong
          				{
          					Toast.makeText(getpassword.this, ChrisClasses.GetXmlNr("pw_wrong", langstring, 0), Toast.LENGTH_SHORT).show(); 
          				}
          				
          				else
          				{

          					// Only the confirmation extra is passed; db_table and the language are
          					// not forwarded to datepicker.
          					Intent i = new Intent(getpassword.this, datepicker.class);
          					
          			        i.putExtra("password", "confirmed");
          					
          					startActivity(i);
          					finish();
          				}



          			}  
          		});  
          		            
	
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
                // Adds the single change-user item; unlike basal, the menu is not cleared first.
                menu.add(0,ONE_ID, 0, ChrisClasses.GetXmlNr("change_user", langstring, 0)).setIcon(R.drawable.cyclelength);
        }

        private boolean applyMenuChoice(MenuItem item) {
                switch (item.getItemId()) {
                
	                case ONE_ID:
	                {
	                	// Passes the current table and language along, and finish removes the
	                	// login screen from the back stack.
	                	Intent intent = new Intent(getpassword.this,listdatabases.class);
	        			intent.putExtra("languagestr", langstring);
	        			intent.putExtra("db_table", db_table);
						startActivity(intent);
	        			finish();
	                	return true;
	                }
                
                }
                return false;
        }
}
