/*
 * Backs up the LAST_ADD_TIME shared-preferences file and the ContactDB file using Android's backup
 * helpers. Each is registered under its own key.
 */
package com.pridevex.mydays;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.util.Log;

public class MyBackupAgent extends BackupAgentHelper{
	static final String PREFS_TEST = "LAST_ADD_TIME";

	@Override
	public void onCreate() {
		SharedPreferencesBackupHelper prefHelper = new SharedPreferencesBackupHelper(this, PREFS_TEST);
		addHelper("MyDaysSharedPrefs", prefHelper);
	
		// FileBackupHelper resolves names against the files directory, so this relative path
		// reaches the databases directory.
		FileBackupHelper hosts = new FileBackupHelper(this, "../databases/ContactDB");
		addHelper("MyDaysDatabase", hosts);
		
		Log.d("MyDays Backup", "Adding backupagent...");
	  }
}
