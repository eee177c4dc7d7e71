/*
 * Button that carries a cell index and a section index as plain integer tags next to its normal
 * button behavior; both start at zero until set, and each of the three constructors calls init
 * after the superclass setup.
 */
package com.pelrerix.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public final class KAButton extends AppCompatButton {
    /**
     * No range check is made, so any int, negative included, is kept and returned as given.
     */
    private int cellIndex;
    private int sectionIndex;

    public KAButton(Context context) {
        super(context);
        init();
    }

    public KAButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KAButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private final void init() {
    }

    public final int getCellIndex() {
        return this.cellIndex;
    }

    public final int getSectionIndex() {
        return this.sectionIndex;
    }

    public final void setCellIndex(int cellIndex) {
        this.cellIndex = cellIndex;
    }

    public final void setSectionIndex(int sectionIndex) {
        this.sectionIndex = sectionIndex;
    }
}
