/*
 * Lets the user view and save a display colour for one named action in a per-table store. The
 * intent supplies the table, the action key, a hex default and the language used for labels.
 * onCreate looks up the saved RGB hex for the action, falling back to the default, and shows it as
 * an opaque swatch. It then seeds a colour picker dialog with the red, green and blue bytes and
 * wires OK to write the hex in colorstr back for the action and Cancel to close. The DBHelper
 * opened in onCreate is released in onDestroy.
 */
package com.pridevex.mydays;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.pes.androidmaterialcolorpickerdialog.ColorPicker;
import com.pes.androidmaterialcolorpickerdialog.ColorPickerCallback;

public class setcolor extends ThemedActivity {
    private DBHelper dbHelper;
    String db_table;
    Button csbok, csbcancel;
    Button csbcol;
    private static final String TAG = "setcolor";
    Bitmap bmp;
    /**
     * Holds eight hex digits as produced by Integer.toHexString on an opaque colour, such as
     * "ff00ff00"; OK saves it without its first two digits.
     */
    String colorstr = "";
    ImageView colorwheel;
    int orientation;
    String coldefault;
    String colforaction;
    String langstring;

    @Override
    public void onDestroy() {
        super.onDestroy();
        dbHelper.close();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.colorspectrum);
        
        orientation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
        db_table = getIntent().getStringExtra("db_table");
        colforaction = getIntent().getStringExtra("colforaction");
        coldefault = getIntent().getStringExtra("coldefault");
        langstring = getIntent().getStringExtra("languagestr");

        dbHelper = new DBHelper(this, db_table);

        
        getResources();

        csbok = (Button) findViewById(R.id.csbok);
        csbok.setText(ChrisClasses.GetXmlNr("ok", langstring,0));
        csbcol = (Button) findViewById(R.id.csbcol);
        csbcancel = (Button) findViewById(R.id.csbcancel);
        csbcancel.setText(ChrisClasses.GetXmlNr("cancel", langstring,0));
        
        // strip the alpha part of an ARGB default
        if(coldefault.length()==8){
        	coldefault =coldefault.substring(2);
        }
        // The default is passed into the lookup as well, and an empty result still falls back to
        // it below, so the parse that follows always gets some hex string.
        String dummycol = dbHelper.GetColorCode(colforaction, coldefault);

        if (TextUtils.isEmpty(dummycol)){
            dummycol=coldefault;
        }

        // make the RGB value fully opaque
        int colorint = Integer.parseInt(dummycol,16);
        // Parsing six hex digits gives 0..0xFFFFFF; subtracting 2^24 makes the top byte FF in
        // two's complement, e.g. "00FF00" = 65280 becomes -16711936, which is 0xFF00FF00.
        colorint = colorint - 16777216;
        csbcol.setBackgroundColor(colorint);

        // With the top byte FF the string is eight digits for any six-digit input, so substring(2)
        // in the OK handler removes exactly the alpha pair.
        colorstr= Integer.toHexString(colorint);

        // Shifting and masking split the ARGB value into its colour bytes for the picker, e.g.
        // 0xFF00FF00 gives r=0, g=255, b=0.
        int r = (colorint >> 16) & 0xFF;
        int g = (colorint >> 8) & 0xFF;
        int b = (colorint >> 0) & 0xFF;

        setTitle(ChrisClasses.GetXmlNr("cc_setcolors", langstring,0) + " - " + getIntent().getStringExtra("colforaction"));

        csbok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stores the six lower-case RGB digits, e.g. "00ff00", under the action key.
                dbHelper.SaveColorCode(colforaction, colorstr.substring(2));
                Log.d("xxxxx","---- For:"+ colforaction + " / Color" + colorstr.substring(2));
                finish();
            }
        });

        csbcancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // The picker dialog opens on top of this screen as soon as onCreate runs, starting from
        // the stored colour.
        ColorPicker cp = new ColorPicker(this, r,g,b);
        /* Show color picker dialog */
        cp.show();
        /* Set a new Listener called when user click "select" */
        cp.setCallback(new ColorPickerCallback() {
            @Override
            public void onColorChosen(int color) {
            }
        });
    }
}
