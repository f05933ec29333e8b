package com.pridevex.mydays;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Splash screen that opens the date picker once its image and layout are on screen.
 */
public class intro extends Activity{
	ImageView texti;
	RelativeLayout texti2;
	
	    /** Called when the activity is first created. */  
	    @Override  
	    public void onCreate(Bundle savedInstanceState) {  
	        super.onCreate(savedInstanceState);  
	        setContentView(R.layout.intro);
	        
	        texti2 = (RelativeLayout) findViewById(R.id.RelativeLayout01);
	        texti = (ImageView) findViewById(R.id.ImageView01);
	        
	        Thread t = new Thread(new Runnable() {  
	        	  
				@Override  
				public void run() {  
				    //wait until the title image and the layout are shown
		
				 while ( !texti.isShown() || !texti2.isShown()  ) { }  
					    
					     //to give it some more time, but not too much:					     
					    for (int waitAtLeastThisTime = 0;  waitAtLeastThisTime< 300000;waitAtLeastThisTime++ ) { }  
					       
					        	  // Direct to the datepicker activity:
					        	  Intent i = new Intent(intro.this, datepicker.class);  
					        		          startActivity(i);  
					        		          // Finishing the splash keeps Back from returning to
					        		          // it.
					        		          finish();
					    }  
					   });  
	        
	        t.start();
			
	
	}
}
