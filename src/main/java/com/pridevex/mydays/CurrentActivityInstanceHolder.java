package com.pridevex.mydays;

import android.app.Activity;

public class CurrentActivityInstanceHolder {
	//Holds the instance of the current activity of the application
	
    public static Activity MyActivity;
     
    /**
     * The field is static, so every holder instance shares this one activity.
     */
    public void setActivity(Activity mCon) {
        MyActivity = mCon;
    }    
     
    public Activity getMyActivity() {
        return MyActivity;
    }    
 

    public static void setNextAlarm()
    {
    }
    
    
    
}
