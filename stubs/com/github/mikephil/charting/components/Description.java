// Plain stand-in for com.github.mikephil.charting.components.Description of MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry here
// serves. Chart views keep their data, axes and settings so they can be read; nothing is drawn.
package com.github.mikephil.charting.components;

/** The description text of a chart (only its on/off state is kept here). */
public class Description extends ComponentBase {

    public Description() {
    }
}
