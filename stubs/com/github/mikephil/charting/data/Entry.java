// Plain stand-in for com.github.mikephil.charting.data.Entry of MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry here
// serves. Chart views keep their data, axes and settings so they can be read; nothing is drawn.
package com.github.mikephil.charting.data;

/** One value (y) at a position (x) of a chart. */
public class Entry {

    private float x;
    private float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
