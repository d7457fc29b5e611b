/*
 * Stand-in for the material colour picker dialog library's callback (the library is not served
 * here): receives the colour chosen with the OK button.
 */
package com.pes.androidmaterialcolorpickerdialog;

public interface ColorPickerCallback {
    void onColorChosen(int color);
}
