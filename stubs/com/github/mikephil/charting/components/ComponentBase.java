// Plain stand-in for com.github.mikephil.charting.components.ComponentBase of MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry here
// serves. Chart views keep their data, axes and settings so they can be read; nothing is drawn.
package com.github.mikephil.charting.components;

/** What all chart components (axes, legend, description) have: they can be turned off. */
public abstract class ComponentBase {

    protected boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
