/*
 * Shows languages to choose from: seven built-in entries, followed by one entry for each file in
 * the external storage root whose name contains "mydayslang_". For each such file, the code
 * between its first "_" and ".xml" is loaded through ChrisClasses to read its display name.
 * Tapping an entry stores the code in its parentheses through the helper and closes the screen. As
 * in the user list, onCreate sets the static dbHelper and langstring before adding the fragment
 * that reads them.
 */
package com.pridevex.mydays;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;

public class listlanguages  extends ThemedActivity  {
	private String db_table="Default_User";
	public static class listlanguagesfragment extends ListFragment {
		private ArrayAdapter<String> mAdapter;
		ArrayList<HashMap<String, String>> list= new ArrayList<HashMap<String, String>>();
		int db_ccount,db_cpos,xstart,xend,countilein;
		TextView tdummy;
		String langstr;
		ArrayList<String> names=new ArrayList<String>();
		String[] namesList = names.toArray(new String[0]);
		
		/**
		 * Matches anywhere in the name, so "mydayslang_" need not be a prefix.
		 */
		protected FilenameFilter userScriptFilter =
        new FilenameFilter()
        {
            public boolean accept(File dir, String name)
            {
                return(name.contains("mydayslang_"));
            }
        };
       
        
        @Override
    	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {    
    		View v = inflater.inflate(R.layout.listlanguages, container, false);				
    		tdummy=(TextView)v.findViewById(R.id.header);
			tdummy.setText(ChrisClasses.GetXmlNr("pref_language",langstring,0));	
			return v;	
    	}

    	@Override
    	public void onViewCreated(View view, Bundle savedInstanceState) {
    		super.onViewCreated(view, savedInstanceState);    		
    		listlanguagefiles();
    		ListView listView = getListView();
    		registerForContextMenu(getListView());
    		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        		@Override
        		public void onItemClick(AdapterView<?> a, View v, final int position, long id)
        		 {    					
        			 final String cardselected=mAdapter.getItem(position);
        			 xstart=cardselected.indexOf("(");
        			 xend=cardselected.indexOf(")");
        			 // Used only if the entry has no parentheses; e.g. "Card: Name (pt)" gives
        			 // "pt".
        			 langstr="us";
        			 if (xstart !=-1 && xend!=-1)
        				 langstr=cardselected.substring(xstart+1, xend);
        			 dbHelper.SetLanguage(langstr);
        			 getActivity().finish();
        		}
    		});
    	}
   
    	public void listlanguagefiles()
    	{   
    		// File.list returns null when the directory cannot be read; the null check below
    		// covers that.
    		namesList=(Environment.getExternalStorageDirectory()).list(userScriptFilter);    		    		
    		names.add("English (en)");
			names.add("Deutsch (de)");
			names.add("Italiano (it)");
			names.add("Espa\u00f1ol (es)");
			names.add("French (fr)");
			names.add("Chinese (zhcn)");
			names.add("Chinese (zhtw)");
			countilein=0;    			
			if (namesList!=null)
				countilein=namesList.length;
			// Files are taken from last to first, so they appear after the built-ins in the
			// reverse of the order list returned.
			while (countilein>0)
			{					
					xstart =namesList[countilein-1].indexOf("_");
					xend=namesList[countilein-1].indexOf(".xml");
					langstr="";
					if (xstart !=-1 && xend!=-1)
					{
    					// Example: "mydayslang_pt.xml" has "_" at 10 and ".xml" at 13, so the code
    					// is "pt". A name lacking either part is skipped.
    					langstr=namesList[countilein-1].substring(xstart+1, xend); 
    					// The loaded file goes into the static langstring2 only so GetXmlNr can
    					// read its "language" entry; each file overwrites it.
    					langstring2=ChrisClasses.loadlanguage(langstr,getResources());
    					langstr="Card: "+ChrisClasses.GetXmlNr("language",langstring2, 0)+" ("+langstr+")";
    					names.add(langstr);
					}
				countilein=countilein-1;
			}
			namesList = names.toArray(new String[0]); 						
			mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,namesList);    	       	        	            
			setListAdapter(mAdapter);
			}    
    }
	
	private static DBHelper dbHelper;
	/**
	 * Static so the nested fragment can use them; onCreate sets them.
	 */
	private static String langstring,langstring2;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        langstring=getIntent().getStringExtra("languagestr");
        if (getIntent().getStringExtra("db_table")!=null)
        	db_table=getIntent().getStringExtra("db_table");
        dbHelper = new DBHelper(this,db_table);
        setTitle(ChrisClasses.GetXmlNr("pref_language",langstring,0));
        getSupportFragmentManager().beginTransaction().replace(R.id.listContainer, 
        		new listlanguagesfragment()).commit();    
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dbHelper.close();
    }
       
}
