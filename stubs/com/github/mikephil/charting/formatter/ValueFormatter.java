// Plain stand-in for com.github.mikephil.charting.formatter.ValueFormatter of MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry here
// serves. Chart views keep their data, axes and settings so they can be read; nothing is drawn.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/** Turns chart values into label text; subclasses override what they need. */
public abstract class ValueFormatter {

    /** Label of an axis value; by default the same as {@link #getFormattedValue(float)}. */
    @Deprecated
    public String getFormattedValue(float value, AxisBase axis) {
        return getFormattedValue(value);
    }

    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
