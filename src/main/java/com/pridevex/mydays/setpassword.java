/*
 * Sets the password for one table from two entry fields. Each field has its own TextWatcher that
 * allows only ASCII letters, digits and spaces. beforeTextChanged keeps a snapshot of the text,
 * and onTextChanged restores it whenever the new text holds any other character. Confirm compares
 * the two fields and either shows a mismatch toast and stays open, or saves the first field
 * through the DBHelper and closes.
 */
package com.pridevex.mydays;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class setpassword extends ThemedActivity {
    private DBHelper dbHelper;
    TextView tdummy;
    String db_table = "";
    EditText epw1, epw2;
    String langstring;


    @Override
    public void onDestroy() {
        super.onDestroy();
        dbHelper.close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setpassword);

        langstring = getIntent().getStringExtra("languagestr");
        tdummy = (TextView) findViewById(R.id.header);
        tdummy.setText(ChrisClasses.GetXmlNr("pref_indi_pass", langstring, 0));

        tdummy = (TextView) findViewById(R.id.newpw);
        tdummy.setText(ChrisClasses.GetXmlNr("pref_indi_pass_new", langstring, 0));
        tdummy = (TextView) findViewById(R.id.repeatpw);
        tdummy.setText(ChrisClasses.GetXmlNr("pref_indi_pass_repeat", langstring, 0));

        tdummy = (TextView) findViewById(R.id.info);
        String dummystr = ChrisClasses.GetXmlNr("pw_info", langstring, 0);
        if (dummystr == "!NULL!") {
            dummystr = "Backup your password at a save place. Should u lose it you will have to reinstall the app and loose all your data!";
        }
        tdummy.setText(dummystr);

        Button bconfirm = (Button) findViewById(R.id.ok);

        epw1 = (EditText) findViewById(R.id.pw1);
        epw2 = (EditText) findViewById(R.id.pw2);
        epw1.addTextChangedListener(new TextWatcher() {
            // Text as it was just before the current edit; the value an invalid edit is rolled
            // back to.
            String CurrentWord;

            // Checks every character against the allowed set; an empty sequence passes.
            private boolean IsValid(CharSequence s) {
                char c;
                for (int i = 0; i < s.length(); i++) {
                    c = s.charAt(i);
                    if (!(((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ((c >= '0') && (c <= '9')) || (c == ' '))) {
                        return false;
                    }
                }
                return true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                CurrentWord = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!IsValid(s)) {
                    // Restoring undoes the whole edit, so pasting "a-b" drops all three
                    // characters. setText fires this watcher again, but the restored text passes
                    // IsValid, so the roll-back happens only once.
                    epw1.setText(CurrentWord);
                    // start is where the rejected edit began, which lies within the restored text;
                    // typing "!" after "ab" puts the cursor back at 2.
                    epw1.setSelection(start);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Same filter and roll-back as the first field, applied to the repeat field.
        epw2.addTextChangedListener(new TextWatcher() {
            String CurrentWord;

            private boolean IsValid(CharSequence s) {
                char c;
                for (int i = 0; i < s.length(); i++) {
                    c = s.charAt(i);
                    if (!(((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ((c >= '0') && (c <= '9')) || (c == ' '))) {
                        return false;
                    }
                }
                return true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                CurrentWord = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!IsValid(s)) {
                    epw2.setText(CurrentWord);
                    epw2.setSelection(start);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        db_table = getIntent().getStringExtra("db_table");
        dbHelper = new DBHelper(this, db_table);
        setTitle(ChrisClasses.GetXmlNr("pref_indi_pass", langstring, 0) + " - " + db_table.replace("_", " "));

        bconfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // compareTo returns 0 only for identical strings, so case and spaces must match
                // exactly; two empty fields count as equal and save an empty password.
                if (epw1.getText().toString().compareTo(epw2.getText().toString()) != 0) {
                    Toast.makeText(setpassword.this, ChrisClasses.GetXmlNr("pref_indi_pass_wrong", langstring, 0), Toast.LENGTH_SHORT).show();
                } else {
                    // Only the first field is stored; the second serves to confirm it.
                    dbHelper.SetPassword(epw1.getText().toString());
                    finish();
                }
            }
        });
    }
}
