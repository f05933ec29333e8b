/*
 * Shows an intro screen only on the first launch and then hands over to datepicker. A showedInfo
 * flag in SharedPreferences records that the intro was seen, so later launches and any restart of
 * this activity go straight to datepicker and finish.
 */
package com.pridevex.mydays;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class startad extends ThemedActivity {
	Button prov;
    SharedPreferences settings;
    String db_table;
    String langstring;
    public static final String PREFS_NAME = "My2PrefsFile";

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
	
	/**
	 * Returning to this activity after it was stopped never shows the intro again and forwards
	 * straight to datepicker instead.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		Intent intente = new Intent(startad.this, datepicker.class);
		startActivity(intente);
		finish();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.startad);

        // Restore preferences- first start?
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        boolean showedInfo = settings.getBoolean("showedInfo", false);            
        Log.d("My Days", "------ showedinfo:"+showedInfo);
        // a fresh install stores its version, so that an update doesn't take its data for the old UI's
        if (!DBHelper.isDatabaseExists(this)) AppUpgradeHandler.setAppVersion(this);
        // finish() does not end onCreate, so the flag write and button setup below still run on
        // this path.
        if(showedInfo) {
        	Intent intente = new Intent(startad.this, datepicker.class);
        	startActivity(intente);         
        	finish(); 
        } 
        
        // The flag is written on the first run, so the next launch takes the branch above.
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("showedInfo", true);    
        // Commit the edits!
        editor.commit();
        
        prov = (Button) findViewById(R.id.adButton);    
        // The button is the only way forward from the intro on the first run.
        prov.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                                // Load next intent then exit
                                Intent i = new Intent(startad.this, datepicker.class);
                                startActivity(i);
                                finish();
                        }
                });
    }	

}
