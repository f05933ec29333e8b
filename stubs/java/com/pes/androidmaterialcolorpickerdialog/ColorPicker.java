/*
 * Stand-in for the material colour-picker dialog library's ColorPicker (com.pes.materialcolorpicker),
 * which no Maven registry serves. A small working dialog: a preview of the colour, one slider per
 * red, green and blue channel (0-255) with its value, the hex code, and a "Select" button that
 * gives the chosen colour to the callback. Like the library without auto-close, the dialog stays
 * open after a selection; the caller dismisses it.
 */
package com.pes.androidmaterialcolorpickerdialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorPicker extends Dialog implements SeekBar.OnSeekBarChangeListener {

    private final Activity mActivity;
    private int mRed;
    private int mGreen;
    private int mBlue;
    private ColorPickerCallback mCallback;

    private View mColorView;
    private SeekBar mRedSeekBar;
    private SeekBar mGreenSeekBar;
    private SeekBar mBlueSeekBar;
    private TextView mRedValue;
    private TextView mGreenValue;
    private TextView mBlueValue;
    private TextView mHexCode;

    /**
     * A picker preset with the given channels, each 0-255 (out-of-range values are clamped).
     */
    public ColorPicker(Activity activity, int red, int green, int blue) {
        super(activity);
        mActivity = activity;
        mRed = clamp(red);
        mGreen = clamp(green);
        mBlue = clamp(blue);
    }

    public void setCallback(ColorPickerCallback listener) {
        mCallback = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Color");

        int pad = dp(16);
        LinearLayout root = new LinearLayout(mActivity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        mColorView = new View(mActivity);
        root.addView(mColorView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(72)));

        mHexCode = new TextView(mActivity);
        mHexCode.setGravity(Gravity.CENTER);
        mHexCode.setPadding(0, dp(8), 0, dp(8));
        root.addView(mHexCode, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mRedValue = new TextView(mActivity);
        mRedSeekBar = addChannelRow(root, "R", Color.RED, mRed, mRedValue);
        mGreenValue = new TextView(mActivity);
        mGreenSeekBar = addChannelRow(root, "G", Color.rgb(0, 160, 0), mGreen, mGreenValue);
        mBlueValue = new TextView(mActivity);
        mBlueSeekBar = addChannelRow(root, "B", Color.BLUE, mBlue, mBlueValue);

        Button select = new Button(mActivity);
        select.setText("Select");
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onColorChosen(getColor());
                }
            }
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.END;
        buttonParams.topMargin = dp(8);
        root.addView(select, buttonParams);

        setContentView(root);
        updateColor();
    }

    private SeekBar addChannelRow(LinearLayout root, String label, int labelColor, int value, TextView valueView) {
        LinearLayout row = new LinearLayout(mActivity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);

        TextView labelView = new TextView(mActivity);
        labelView.setText(label);
        labelView.setTextColor(labelColor);
        row.addView(labelView, new LinearLayout.LayoutParams(dp(24), ViewGroup.LayoutParams.WRAP_CONTENT));

        SeekBar seekBar = new SeekBar(mActivity);
        seekBar.setMax(255);
        seekBar.setProgress(value);
        seekBar.setOnSeekBarChangeListener(this);
        row.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        valueView.setGravity(Gravity.END);
        row.addView(valueView, new LinearLayout.LayoutParams(dp(40), ViewGroup.LayoutParams.WRAP_CONTENT));

        root.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return seekBar;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar == mRedSeekBar) {
            mRed = progress;
        } else if (seekBar == mGreenSeekBar) {
            mGreen = progress;
        } else if (seekBar == mBlueSeekBar) {
            mBlue = progress;
        }
        updateColor();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void updateColor() {
        mColorView.setBackgroundColor(getColor());
        mRedValue.setText(String.valueOf(mRed));
        mGreenValue.setText(String.valueOf(mGreen));
        mBlueValue.setText(String.valueOf(mBlue));
        mHexCode.setText(String.format("#%02X%02X%02X", mRed, mGreen, mBlue));
    }

    private int getColor() {
        return Color.rgb(mRed, mGreen, mBlue);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, mActivity.getResources().getDisplayMetrics());
    }

    private static int clamp(int channel) {
        return Math.max(0, Math.min(255, channel));
    }
}
