/*
 * Builds the help and about screen from intent extras (language, table, version, pro flag) and
 * from per-user colour codes read through DBHelper, then wires three actions. onCreate requests
 * the Lorvivel user id once, and an asynchronous callback stores it in lorvivelUserID. The support
 * and deletion buttons reuse that cached value, or request it again if it has not arrived yet, and
 * both buttons share one press timestamp. Deletion runs on a worker thread because it reads the
 * advertising id, then posts the email chooser back to the UI thread. Revoking consent clears the
 * stored consent flags and returns to datepicker.
 */
package com.pridevex.mydays;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Screen showing version, translator credit, colour legend, privacy links and the support,
 * data-deletion and consent-revocation actions. The Lorvivel user id is fetched when the screen opens
 * and cached in lorvivelUserID.
 */
public class about extends ThemedActivity {
	/**
	 * Holds the main about text, which onCreate builds as HTML.
	 */
	TextView about_2;
	/**
	 * Opened in onCreate for this activity's table and closed in onDestroy; the colour legend
	 * reads its codes from it.
	 */
	private DBHelper dbHelper;
	Button prov, contact_support, delete_my_data, revoke_my_consent;
	/**
	 * db_table stays null when the intent has no "db_table" extra, and that null is handed to
	 * DBHelper as is.
	 */
	String langstring,db_table;
	/**
	 * bdummy is reassigned to each legend cell in turn, so after onCreate it only holds the last
	 * one set up.
	 */
	TextView tdummy, bdummy;
	/**
	 * Shared by the support and data-deletion buttons, so a press on either one within a second of
	 * a press on the other is ignored as well.
	 */
	long lastPressedAt = 0;
    /**
     * Appended as a plain URL under the Lorvivel credit, where web auto-linking makes it clickable.
     */
    public static final  String   LORVIVEL_PRIVACY_POLICY_URL ="https://www.theneura.com/lorvivel-privacy-policy/";
    /**
     * Written from LorvivelConnection callbacks and read by the button handlers and the deletion
     * thread; null or empty means no id has arrived yet.
     */
    String lorvivelUserID;

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Releases the helper created in onCreate whenever the activity is destroyed.
		dbHelper.close();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.about);

        // Started before any button exists, so the id is often already cached by the time the user
        // taps support or deletion.
        extractLorvivelUserId();

	    if (getIntent().getStringExtra("db_table")!=null)
		    db_table = getIntent().getStringExtra("db_table");
	    dbHelper=new DBHelper(this, db_table);

	    langstring = getIntent().getStringExtra("languagestr");

        contact_support    = (Button) findViewById(R.id.contact_support);
        contact_support.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                // Ignore presses that follow the previous one within a second.
                if (System.currentTimeMillis() - lastPressedAt <= 1000) {
                    return;
                } else {
                    lastPressedAt = System.currentTimeMillis();
                }
                if (TextUtils.isEmpty(lorvivelUserID)) {
                    // Wait until the user id is known and only then send the email.
                    LorvivelConnection.getInstance().getLorvivelUserId(new LorvivelConnection.onUserIdIsReady() {
                        @Override
                        public void userIdIsReady(String userID) {
                            // The id from the callback is passed directly, so the email does not
                            // depend on the field being written first.
                            contactSupport(userID);
                            lorvivelUserID = userID;
                        }
                    });
                } else {
                    // User id is already cached so no need to wait for a reply.
                    contactSupport(lorvivelUserID);
                }

            }
        });

        delete_my_data    = (Button) findViewById(R.id.delete_my_data);
        delete_my_data.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                // Ignore presses that follow the previous one within a second.
                if (System.currentTimeMillis() - lastPressedAt <= 1000) {
                    return;
                } else {
                    lastPressedAt = System.currentTimeMillis();
                }
                if (TextUtils.isEmpty(lorvivelUserID)) {
                    // Wait until the user id is known and only then send the email.
                    LorvivelConnection.getInstance().getLorvivelUserId(new LorvivelConnection.onUserIdIsReady() {
                        @Override
                        public void userIdIsReady(String userID) {
                            // Set before requestDataDeletion because its thread reads this field
                            // rather than taking the id as a parameter.
                            lorvivelUserID = userID;
                            requestDataDeletion();
                        }
                    });
                } else {
                    // User id is already cached so no need to wait for a reply.
                    requestDataDeletion();
                }

            }
        });

        revoke_my_consent    = (Button) findViewById(R.id.revoke_my_consent);
        revoke_my_consent.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
            // The reply is discarded, and the local reset below does not wait for it.
            LorvivelConnection.getInstance().forgetMe(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // Do nothing.
                    return true;
                }
            });

            SharedPreferences prefsPrivate = getSharedPreferences("Lorvivel_Prefs", MODE_PRIVATE);
		    SharedPreferences.Editor edit = prefsPrivate.edit();
		    // Resets the agreement flag, the sent marker and all four checkbox states to false.
		    edit.putBoolean("USER_AGREED", false);
		    edit.putBoolean("CONSENT_IS_SENT_SUCCESSFULLY", false);
            edit.putBoolean("USER_CHECKED_0", false);
            edit.putBoolean("USER_CHECKED_1", false);
            edit.putBoolean("USER_CHECKED_2", false);
            edit.putBoolean("USER_CHECKED_3", false);
		    // commit writes synchronously, so the cleared flags are stored before datepicker
		    // starts and this screen finishes.
		    edit.commit();

		    // finish removes this screen, so going back from datepicker does not return here.
		    Intent i = new Intent(about.this, datepicker.class);
            startActivity(i);
            finish();
            }
        });

	    tdummy = findViewById(R.id.colorindex);
	    // Every legend label comes from ChrisClasses.GetXmlNr with the language string from the
	    // intent.
	    tdummy.setText(ChrisClasses.GetXmlNr("help_colorcodeindex", langstring, 0));

	    prov    = findViewById(R.id.prov);
	    prov.setText(ChrisClasses.GetXmlNr("help_infopro", langstring, 0));

	    bdummy = findViewById(R.id.acctd);
         bdummy.setText(ChrisClasses.GetXmlNr("today", langstring, 0));
         // Only the today cell is coloured through ThemeServices, with the "td" key and a theme
         // attribute; the other cells parse stored hex codes directly.
         bdummy.setBackgroundColor(ThemeServices.getColorByUserOrThemeValue(dbHelper, this, "td", R.attr.todayBackgroundColor));

        bdummy = findViewById(R.id.accsp);
        bdummy.setText(ChrisClasses.GetXmlNr("startp", langstring, 0));
        // GetColorCode returns a hex string, with the ChrisClasses default as its second argument.
        // Parsing it in base 16 and subtracting 16777216 (0x1000000) sets the alpha byte to FF.
        // For example, "FF0000" gives 16711680, and minus 16777216 that is -65536, which is
        // 0xFFFF0000, opaque red. Each cell below uses the same pattern.
        bdummy.setBackgroundColor(Integer.parseInt(dbHelper.GetColorCode("sp",ChrisClasses.def_col_sp),16) - 16777216);

        bdummy = findViewById(R.id.accep);
        bdummy.setText(ChrisClasses.GetXmlNr("endp", langstring, 0));
        bdummy.setBackgroundColor(Integer.parseInt(dbHelper.GetColorCode("ep",ChrisClasses.def_col_ep),16) - 16777216);

        bdummy = findViewById(R.id.accnp);
        bdummy.setText(ChrisClasses.GetXmlNr("nextp", langstring, 0));
        bdummy.setBackgroundColor(Integer.parseInt(dbHelper.GetColorCode("np",ChrisClasses.def_col_np),16) - 16777216);

        bdummy = findViewById(R.id.acchs);
        bdummy.setText(ChrisClasses.GetXmlNr("hadsex", langstring, 0));
        bdummy.setBackgroundColor(Integer.parseInt(dbHelper.GetColorCode("hs",ChrisClasses.def_col_hs),16) - 16777216);

        bdummy = findViewById(R.id.acchf);
        bdummy.setText(ChrisClasses.GetXmlNr("hfertil", langstring, 0));
	    bdummy.setBackgroundColor(Integer.parseInt(dbHelper.GetColorCode("hf",ChrisClasses.def_col_hf),16) - 16777216);

        bdummy = findViewById(R.id.accov);
        bdummy.setText(ChrisClasses.GetXmlNr("ovulat", langstring, 0));
        bdummy.setBackgroundColor(Integer.parseInt(dbHelper.GetColorCode("ov",ChrisClasses.def_col_ov),16)- 16777216);

        bdummy = findViewById(R.id.acctp);
        bdummy.setText(ChrisClasses.GetXmlNr("tookp", langstring, 0));
        bdummy.setBackgroundColor(Integer.parseInt(dbHelper.GetColorCode("tp",ChrisClasses.def_col_tp),16) - 16777216);

        bdummy = findViewById(R.id.accno);
        bdummy.setText(ChrisClasses.GetXmlNr("note", langstring, 0));
        bdummy.setBackgroundColor(Integer.parseInt(dbHelper.GetColorCode("no",ChrisClasses.def_col_no),16) - 16777216);

	    bdummy = findViewById(R.id.accba);
	    bdummy.setText(ChrisClasses.GetXmlNr("basal", langstring, 0));
	    bdummy.setBackgroundColor(Integer.parseInt(dbHelper.GetColorCode("ba",ChrisClasses.def_col_ba),16) - 16777216);

        bdummy = findViewById(R.id.accwe);
        // The weight label comes from an Android string resource rather than from GetXmlNr.
        bdummy.setText(com.pridevex.mydays.R.string.weight);
        bdummy.setBackgroundColor(Integer.parseInt(dbHelper.GetColorCode("we",ChrisClasses.def_col_we),16) - 16777216);

	   this.setTitle(ChrisClasses.GetXmlNr("me_help", langstring, 0));

        prov.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Analytics.logEvent(about.this, "about_screen_clicked_pro_info");
                // Opens the pro-version page in whichever app handles ACTION_VIEW for this URL.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-site.example/!extras/redirectformydays.php?rd=12"));
                startActivity(browserIntent);
            }
        });

	 String dummyvers = "";

	 // Any non-zero "proversion" extra hides the pro info button and adds " Pro" to the version
	 // line.
	 if (getIntent().getIntExtra("proversion",0) != 0 ) {
		 	prov.setVisibility(View.GONE);
			dummyvers = " Pro";
		}

	 String versionid = getIntent().getStringExtra("versionid");

	   String help = "www.app-maker.example/mydays\n\n"
          + "<b>Version:</b> " + versionid + dummyvers+"\n\n";

	   // The translator credit is skipped when the translator string starts with "!". Otherwise
	   // the credit adds a title, the language, the translator's name and email, then a blank
	   // line.
	   if (ChrisClasses.GetXmlNr("translator", langstring, 0).substring(0, 1).compareTo("!") != 0)
		   help +=  ChrisClasses.GetXmlNr("ttranslat", langstring, 0) + " (" + ChrisClasses.GetXmlNr("language", langstring, 0)+")"+" :\n"
				   + ChrisClasses.GetXmlNr("translator", langstring, 0)+" - " + ChrisClasses.GetXmlNr("temail", langstring, 0) + "\n\n";


	   help += ChrisClasses.GetXmlNr("help_aboutinfo", langstring, 0) +"www.app-maker.example/mydays\n";

	   about_2 = (TextView)findViewById(R.id.about);
	   about_2.setLinksClickable(true);
       // The mask is set before setText because links are found when the text is set; this makes
       // the plain URLs in the text tappable.
       about_2.setAutoLinkMask(android.text.util.Linkify.WEB_URLS);
       about_2.setLinkTextColor(0xAA3FD0FF);
	   // Html.fromHtml treats newlines as plain whitespace, so each one is turned into <br> first
	   // to keep the line breaks.
	   help=help.replace("\n", "<br>");
	   about_2.setText(Html.fromHtml(help));

        TextView about_lorvivel = (TextView) findViewById(R.id.about_lorvivel);
        about_lorvivel.setLinksClickable(true);
        about_lorvivel.setAutoLinkMask(android.text.util.Linkify.WEB_URLS);
        about_lorvivel.setLinkTextColor(0xAA3FD0FF);
        String lorvivelMessage = "AI Powered by Lorvivel\n" + LORVIVEL_PRIVACY_POLICY_URL;
        lorvivelMessage=lorvivelMessage.replace("\n", "<br>");
        about_lorvivel.setText(Html.fromHtml(lorvivelMessage));

        TextView my_days_privacy_policy = (TextView) findViewById(R.id.my_days_privacy_policy);
        my_days_privacy_policy.setLinksClickable(true);
        my_days_privacy_policy.setAutoLinkMask(android.text.util.Linkify.WEB_URLS);
        my_days_privacy_policy.setLinkTextColor(0xAA3FD0FF);
        String myDaysMessage = "My Days Privacy Policy\n" + "http://app-site.example/info/privacy-policy/";
        myDaysMessage=myDaysMessage.replace("\n", "<br>");
        my_days_privacy_policy.setText(Html.fromHtml(myDaysMessage));

        TextView about_footer = (TextView) findViewById(R.id.about_footer);
        about_footer.setLinksClickable(true);
        about_footer.setAutoLinkMask(android.text.util.Linkify.WEB_URLS);
        about_footer.setLinkTextColor(0xAA3FD0FF);
        String about_footer_msg = "\n\n(c) 2011 www.app-maker.example\n\n";
        about_footer_msg=about_footer_msg.replace("\n", "<br>");
        about_footer.setText(Html.fromHtml(about_footer_msg));

    }

    /**
     * Builds a support email whose body ends with a Base64 block and hands it to the system
     * chooser. The block encodes "LorvivelId:<id> Timestamp:<millis> MyDays version: 4.0.9", using
     * the current time in milliseconds.
     */
    private void contactSupport(String userID) {
        String base64LorvivelUserId = "";
        String description = "LorvivelId:" + userID + " Timestamp:" + System.currentTimeMillis() + " MyDays version: 4.0.9";
        try {
            byte[] data = description.getBytes("UTF-8");
            // Base64.DEFAULT wraps output at 76 characters and ends it with a newline, so the
            // block can span several lines. If encoding throws, the empty string is appended
            // instead.
            base64LorvivelUserId = Base64.encodeToString(data, Base64.DEFAULT);
        } catch (Exception e) {
            Log.e("Base64", e.toString());
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle email messages.
        sendIntent.setType("message/rfc822");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String [] {"support@app-maker.example"});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Help needed");

        String emailMessageExtraText = "Please specify your issues:";
        emailMessageExtraText += "\n\n\n\n\n\n";
        emailMessageExtraText += "Don\u2019t edit the text under this line\n";
        emailMessageExtraText += "_______________________________________\n";
        emailMessageExtraText += base64LorvivelUserId;
        sendIntent.putExtra(Intent.EXTRA_TEXT, emailMessageExtraText);

        try {
            // The chooser asks for an email app each time; when none is installed, a short toast
            // is shown instead.
            startActivity(Intent.createChooser(sendIntent, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a deletion-request email like contactSupport, but the encoded description also
     * carries the advertising id.
     */
    private void requestDataDeletion() {
        // AdvertisingIdClient.getAdvertisingIdInfo blocks and must not run on the main thread. All
        // of the work runs on a new Thread, and only the intent handling returns to the UI thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                String adId;
                try {
                    adId = AdvertisingIdClient.getAdvertisingIdInfo(about.this).getId();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    // Any failure to read the advertising id leaves it null, and it is then
                    // written as "UNKNOWN" in the description.
                    adId = null;
                }
                // lorvivelUserID is read when this thread runs. The callers set it before calling
                // here.
                String description =
                    "LorvivelId:" + lorvivelUserID +
                    " ADID: " + (adId == null ? "UNKNOWN" : adId) +
                    " Timestamp:" + System.currentTimeMillis() +
                    " MyDays version: 4.0.9";
                try {
                    byte[] data = description.getBytes("UTF-8");
                    String base64LorvivelUserId = Base64.encodeToString(data, Base64.DEFAULT);

                    // Copied to a final local so that the anonymous Runnable can capture it.
                    final String finalbase64LorvivelUserId = base64LorvivelUserId;
                    // Starting an activity and showing a toast are UI work, so they are posted to
                    // the main thread.
                    about.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("message/rfc822");
                            String base64LorvivelUserId = finalbase64LorvivelUserId;
                            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String [] {"support@app-maker.example"});
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Delete my Data request");
                            String emailMessageExtraText = "We will appreciate if you tell us why you are asking us to delete your data:";
                            emailMessageExtraText += "\n\n\n\n\n\n";
                            emailMessageExtraText += "Don\u2019t edit the text under this line\n";
                            emailMessageExtraText += "_______________________________________\n";
                            emailMessageExtraText += base64LorvivelUserId;
                            sendIntent.putExtra(Intent.EXTRA_TEXT, emailMessageExtraText);

                            try {
                                startActivity(Intent.createChooser(sendIntent, "Send mail..."));
                            } catch (android.content.ActivityNotFoundException ex) {
                                Toast.makeText(about.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                } catch (Exception e) {
                    // An encoding failure is only logged, and then no email is offered at all,
                    // whereas contactSupport still sends its email without the block.
                    Log.e("Base64", e.toString());
                }


            }
        };

        thread.start();
    }

    /**
     * Registers a callback that stores the id whenever LorvivelConnection delivers it; nothing
     * here waits for it.
     */
    private void extractLorvivelUserId() {
        // Cache the Lorvivel user id so that the support emails can identify the user.
        LorvivelConnection.getInstance().getLorvivelUserId(new LorvivelConnection.onUserIdIsReady() {
            @Override
            public void userIdIsReady(String userID) {
                lorvivelUserID = userID;
            }
        });
    }

    public void adWhirlGeneric() {
    }
}
