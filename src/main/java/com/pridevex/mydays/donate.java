/*
 * Shows the pro-version text in the chosen language followed by the site address, rendered as HTML
 * with web URLs turned into links.
 */
package com.pridevex.mydays;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

public class donate extends ThemedActivity {
	TextView about;
	String langstring;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.donate);
		
		langstring = getIntent().getStringExtra("languagestr");
		
		about = (TextView) findViewById(R.id.donate);
		
		String help; 
		help = ChrisClasses.GetXmlNr("help_proversion", langstring, 0)+ "www.app-maker.example/mydays" ;
	

		about.setLinksClickable(true);
		// The mask must be in place before setText, because links are found when the text is set.
		about.setAutoLinkMask(android.text.util.Linkify.WEB_URLS);
        about.setLinkTextColor(0xAA3FD0FF);
        
        // Html.fromHtml renders any markup in the translated text before the URLs are linked.
        about.setText(Html.fromHtml(help));
	}
}
