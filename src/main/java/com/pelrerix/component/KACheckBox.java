/*
 * Check box that holds a row index and a section index as integer tags, both zero until their
 * setters are called.
 */
package com.pelrerix.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

public final class KACheckBox extends AppCompatCheckBox {
    private int rowIndex;
    private int sectionIndex;

    public KACheckBox(Context context) {
        // Passing null attributes gives the same result as the two-argument constructor used with
        // no XML attributes.
        super(context, null);
    }

    public KACheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final int getRowIndex() {
        return this.rowIndex;
    }

    public final int getSectionIndex() {
        return this.sectionIndex;
    }

    public final void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public final void setSectionIndex(int sectionIndex) {
        this.sectionIndex = sectionIndex;
    }
}
