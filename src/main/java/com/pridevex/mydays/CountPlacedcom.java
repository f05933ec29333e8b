/*
 * Sends one integer count to a remote counter endpoint with an HTTP GET on a background thread.
 * The first line of the reply goes into serverResponse. URL and IO failures are only logged.
 * onPostExecute adds nothing beyond the default.
 */
package com.pridevex.mydays;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

class CountPlacedcom extends AsyncTask<Integer, Void, Void>
{
	String serverResponse = "";
	
	    @Override
	    protected Void doInBackground(Integer... params)
	    {
			try {
			// Exactly one argument is expected; only params[0] is read.
			int placedcomcounter=params[0];
			URL server = new URL("http://counter.example/counter/placed_counter.php?count="+placedcomcounter);
			Log.d("MyDays Ads", "before reading placedcounter from mydays server");
			BufferedReader in = new BufferedReader
			(new InputStreamReader(server.openStream()));
			Log.d("MyDays Ads", "after bufferread");
			
			try {
			// readLine returns null for an empty body, so serverResponse can become null and is
			// logged as "null".
			serverResponse=in.readLine();
			
			Log.d("MyDays Ads", "stri from server:"+serverResponse);
			
			} finally {
			in.close();
			}
			} catch (MalformedURLException e) {
				Log.i("MyDays Ads", "MalformedURLException (count placed.com");
			} catch (IOException e) {
				Log.i("MyDays Ads", "IOException (count placed.com)");
			}
			// After a caught exception, serverResponse keeps its earlier value, which is initially
			// the empty string.
			Log.d("MyDays Ads", "Got count placed confirmation: "+serverResponse);
	        
	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
	    }
	}
