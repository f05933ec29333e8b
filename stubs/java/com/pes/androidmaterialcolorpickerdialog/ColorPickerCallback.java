/*
 * Stand-in for the material colour-picker dialog library's ColorPickerCallback
 * (com.pes.materialcolorpicker), which no Maven registry serves: hears the colour the user
 * selected.
 */
package com.pes.androidmaterialcolorpickerdialog;

public interface ColorPickerCallback {
    /**
     * @param color the chosen colour, opaque (alpha 0xFF)
     */
    void onColorChosen(int color);
}
