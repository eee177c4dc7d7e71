// Plain stand-in for com.github.mikephil.charting.components.XAxis of MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry here
// serves. Chart views keep their data, axes and settings so they can be read; nothing is drawn.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition mPosition = XAxisPosition.TOP;

    public XAxis() {
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }

    public void setPosition(XAxisPosition pos) {
        mPosition = pos;
    }
}
