/*
 * Lists the user tables the helper reports, shows each name with underscores turned to spaces, and
 * lets the user open, add or delete one. onCreate stores the table name, the language string and a
 * DBHelper in static fields before adding the nested fragment, which reads those fields directly,
 * so that order must hold. Tapping a row starts datepicker for that table and closes this screen.
 * A long press asks before dropping the table and clearing its reminders. The options menu opens a
 * name dialog whose OK button builds a helper for the new name and reloads the list.
 */
package com.pridevex.mydays;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class listdatabases extends ThemedActivity {
    /**
     * Menu item ids are offset from Menu.FIRST; only ONE_ID is added to the menu and handled here.
     */
    public static final int ONE_ID = Menu.FIRST+1;
    public static final int TWO_ID = Menu.FIRST+2;
    public static final int BETA_ID = Menu.FIRST+3;
    public static final int MAX_ID = Menu.FIRST+4;
    /**
     * Static, so it outlives the activity: when a later launch has no db_table extra, the value
     * from an earlier launch stays, starting at Default_User. The fragment also reads it as the
     * current table, which may not be deleted.
     */
    private static String db_table="Default_User";
    private listdatabasesfragment listdatabasesFragment;	
    /**
     * Shared with the fragment for listing and dropping tables; onCreate and createnewdb replace
     * it, and onDestroy closes whichever one is held then.
     */
    private static DBHelper dbHelper;
    private static String langstring;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        // Language string used by every GetXmlNr lookup for titles, buttons and messages, here and
        // in the fragment.
        langstring=getIntent().getStringExtra("languagestr");
        if (getIntent().getStringExtra("db_table")!=null)
        	db_table=getIntent().getStringExtra("db_table");
        dbHelper = new DBHelper(listdatabases.this,db_table);
    	setTitle(ChrisClasses.GetXmlNr("pref_users",langstring,0));    	        		 
    	listdatabasesFragment = new listdatabasesfragment();    	
        // The fragment is added only after the statics above are set, because its onViewCreated
        // lists tables through dbHelper.
        getSupportFragmentManager().beginTransaction().replace(R.id.listContainer, listdatabasesFragment).commit();
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		dbHelper.close();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	populateMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = applyMenuChoice(item);    	
        if (!result) result = super.onOptionsItemSelected(item);
        return result;
    }
    
    /**
     * Same routing as onOptionsItemSelected, but it falls back to the superclass context-menu
     * handler.
     */
    public boolean onContextItemSelected1(MenuItem item) {
    	boolean result = applyMenuChoice(item);    	
        if (!result) result = super.onContextItemSelected(item);
        return result;
    }
    
    private void populateMenu(Menu menu) {    	
    	int drawablebutton=R.drawable.addgreenbutton;    	   	
    	menu.add(Menu.NONE, ONE_ID, Menu.NONE, 
    			ChrisClasses.GetXmlNr("pref_newuser_add",langstring,0)).setIcon(drawablebutton);        	    		
    }

    private boolean applyMenuChoice(MenuItem item) {
    	switch (item.getItemId()) {        
        case ONE_ID:     
        	// Dialog id 2 is built in onCreateDialog; as a managed dialog the activity creates it
        	// on its first showing and reuses it afterwards, so text typed earlier stays in the
        	// field.
        	showDialog(2);        	        	
            return true;
        }
        return false;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	switch (id) {
       case 2:
    	   LayoutInflater factory = LayoutInflater.from(this);
    	   // Inflated without a parent because the AlertDialog takes it as its content view.
    	   final View textEntryView = factory.inflate(R.layout.apikey, null);    	   
    	   final EditText dapikeyfield=((EditText)textEntryView.findViewById(R.id.api_edit));
    	   // Filters input as it is typed: beforeTextChanged saves the whole text, and
    	   // onTextChanged checks the whole new text and puts the saved text back if any character
    	   // is not allowed.
    	   dapikeyfield.addTextChangedListener(new TextWatcher()
    	   {
    		       public void afterTextChanged(Editable s) {}
    		       public void beforeTextChanged(CharSequence s, int start,int count, int after) {         
    		           // Saved on each change, including the reset below, so it holds the text
    		           // from just before the change being checked.
    		           CurrentWord = s.toString();//capture what text was present
    		       }

    		       // Only letters a-z, A-Z and spaces are accepted
    		       private boolean IsValid(CharSequence tempval)
    		       {
    		           // Empty input passes, since the loop body never runs.
    		           for ( int loop = 0; loop < tempval.length(); loop++ ) { 
    		        	   char checkval = tempval.charAt(loop);
    		        	   if ((checkval >= 'a' && checkval <= 'z') || (checkval >= 'A' && checkval <= 'Z') || checkval==' ')
    		        		   ;
    		        	   else
    		        		   return false; 
    		           }
    		           return true;
    		       }

    		       public void onTextChanged(CharSequence s, int start,
    		               int before, int count) { 

    		           boolean isValid = IsValid(s);
    		           // Example: with "Ann" in the field, typing "3" gives "Ann3", which fails,
    		           // so the field is set back to "Ann" with the cursor at start, 3, where the
    		           // digit went. setText fires this watcher again, and that pass finds "Ann"
    		           // valid and stops.
    		           if (isValid == false)//reset the last input
    		           {
    		        	   dapikeyfield.setText(CurrentWord);
    		        	   // start is an offset into the old text, so it is never past the end of
    		        	   // the restored text.
    		        	   dapikeyfield.setSelection(start);
    		           }      
    		       }

    		       String CurrentWord;//The one before it was changed
    		});
    	   
    	   return new AlertDialog.Builder(listdatabases.this)

           .setIcon(R.drawable.alert_dialog_icon)
           .setTitle(ChrisClasses.GetXmlNr("pref_newuser_add",langstring,0))
           .setView(textEntryView)
           .setPositiveButton(ChrisClasses.GetXmlNr("ok",langstring,0), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
            	   		String stringEntered=((EditText)((Dialog)dialog).findViewById(R.id.api_edit)).getText().toString();
            	   		//Remember that this can contain only characters:a-z, A-Z, spaces!!!
            	   		if(TextUtils.isEmpty(stringEntered.trim())) {
            	   		    Toast.makeText(listdatabases.this, R.string.cant_create_user_with_empty_name,Toast.LENGTH_SHORT).show();
            	   		    return;
            	   		}            	   		
            	   		// Table names keep underscores in place of spaces, e.g. "Jane Doe" becomes
            	   		// "Jane_Doe"; listdbtables turns them back for display.
            	   		stringEntered=stringEntered.replace(" ", "_");
            	   		//Here we need to create a new table/database with the name entered by the user after replacing nasty spaces with _ chars
            	   		createnewdb(stringEntered);
            	   	    // Rebuilds the list from whatever tables the helper reports after
            	   	    // createnewdb.
            	   	    listdatabasesFragment.listdbtables();
            	   }            	   
           })
           .setNegativeButton(ChrisClasses.GetXmlNr("cancel",langstring,0), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
               }
           })
           .create();	    	
       }
       // Any other dialog id gets no dialog.
       return null;	
       }
    
    /**
     * Replaces the shared helper with one bound to the new name, so the fragment's later
     * listTables2 and DropTable calls go through it. db_table is not changed, so the current user
     * stays the same.
     */
    public void createnewdb(String db_table_new)
    {    	
    	dbHelper = new DBHelper(this,db_table_new);    	
    }

    /**
     * Static nested fragment: it reaches the activity only through the static db_table, dbHelper
     * and langstring and through getActivity().
     */
    public static class listdatabasesfragment extends ListFragment {
        /**
         * Backing list of the adapter; the adapter's add, remove and clear change it.
         */
        private ArrayList<String> mStrings = new ArrayList<String>();
        private ArrayAdapter<String> mAdapter;
        int db_ccount,db_cpos;
        private Cursor cursi;
        TextView tdummy;
        ArrayList<HashMap<String, String>> list= new ArrayList<HashMap<String, String>>();
        ImageView splashimage;
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        	
        	View v = inflater.inflate(R.layout.listdatabases, container, false);             
        	tdummy=(TextView)v.findViewById(R.id.header);
            tdummy.setText(ChrisClasses.GetXmlNr("pref_newuser_head",langstring,0));
            Button showusermenu=(Button)v.findViewById(R.id.showusermenu);
            showusermenu.setOnClickListener(new View.OnClickListener() { 
            	public void onClick(View v) {
            		// Opens the same options menu as the action bar, giving access to the add-user
            		// dialog.
            		getActivity().openOptionsMenu(); 
            		}
            	});
            return v;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Created before listdbtables runs, since that method clears and fills this adapter.
            mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,mStrings);
            setListAdapter(mAdapter);
            ListView listView = getListView();
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Turns the display name back into the table name, e.g. "Default User" to
                    // "Default_User".
                    String selectedDatabase = mAdapter.getItem(position).replace(" ", "_");
                    Intent dpick = new Intent(getActivity(), datepicker.class);
                    dpick.putExtra("db_table",selectedDatabase);                        
                    // With CLEAR_TOP, if a datepicker is already in the task, the activities above
                    // it are closed and the intent goes to that datepicker; finish then closes
                    // this list.
                    dpick.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(dpick);
                    getActivity().finish();

                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                	final String selectedUser = mAdapter.getItem(position);
                    final String selectedDatabase = selectedUser.replace(" ", "_");                    
                    
                    // The table in use and Default_User are protected; only other tables reach the
                    // confirm dialog.
                    if (db_table.equals(selectedDatabase)) {
                    	Toast.makeText(getActivity(), R.string.cant_delete_current_user,Toast.LENGTH_SHORT).show();
                    }
                    else 
                    if (selectedDatabase.equals("Default_User")) {
                    	Toast.makeText(getActivity(), R.string.cant_delete_default_user,Toast.LENGTH_SHORT).show();
                    }
                    else {
	                    new AlertDialog.Builder(getActivity())
	                    .setMessage(ChrisClasses.GetXmlNr("pref_newuser_del",langstring,0))
	                    .setPositiveButton(ChrisClasses.GetXmlNr("yes",langstring,0), 
	                    new DialogInterface.OnClickListener() {
	                    	public void onClick(DialogInterface dialog, int which) {
	                    		// The reminders are read before the table goes: their first read
	                    		// copies the old alarm settings out of the table and would create it
	                    		// again. Then the table is dropped, the reminders are cleared and the
	                    		// entry leaves the list.
	                    		RemindersManager remindersManager = new RemindersManager(getActivity(), selectedDatabase);
	                    		dbHelper.DropTable(selectedDatabase);
	                    		remindersManager.clearAllReminders(getActivity());
	                    		// Removes the display form, with spaces, because that is what the
	                    		// adapter holds.
	                    		mAdapter.remove(selectedUser);
	                    	}
	                    })
	                    .setNegativeButton(ChrisClasses.GetXmlNr("no",langstring,0), new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int whichButton) {
	                        }
	                    })
	                    .show();
                    }
                    // Returning true consumes the long press, so no item click follows it.
                    return true;
                }
            });
            listdbtables();

        }
       
        /**
         * Refills the adapter from the "name" column of the listTables2 cursor. Returns the last
         * name read, with spaces, or an empty string when no row was read.
         */
        public String listdbtables()
        {
        	// Cleared first so a reload after adding a user does not duplicate entries.
        	mAdapter.clear();
            String s= "";
            try
            {   
            	cursi = dbHelper.listTables2();
            	
                if(cursi != null)
                {                       	
                	db_ccount=cursi.getCount();
                	// Without this check an empty cursor would reach getString inside the endless
                	// loop and throw.
                	if (db_ccount > 0) {                		
                		// The loop has no end condition and stops when the position reaches the
                		// last row. Example: with 3 rows it reads positions 0, 1 and 2, and the
                		// break fires at 2 because 2 >= 3 - 1.
                		for (cursi.moveToFirst();true;cursi.moveToNext()){//MAIN LOOP
                			s = cursi.getString(
                            cursi.getColumnIndexOrThrow("name"));                        
                			s=s.replace("_", " ");
                			mAdapter.add(s);
                			db_cpos=cursi.getPosition();
                			if(db_cpos>=db_ccount-1) break;
                		}
                	}
                }
            }
            catch(Exception e)
            {
            // A failure, such as a missing "name" column, is only logged; entries added before it
            // stay in the list.
            Log.e("MyDays", e.toString());
            }
            finally
            {
            if (cursi != null) {
            	cursi.close();
            }
            }
			return(s);
        }
    }
    
}
