/*
 * Material text input field that keeps a row index and a section index as integer tags, both zero
 * until set; its three constructors only forward to the superclass.
 */
package com.pelrerix.component;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;

public final class KATextInputEditText extends TextInputEditText {
    /**
     * Stored as given with no bounds check, so negative or stale values are returned unchanged.
     */
    private int rowIndex;
    private int sectionIndex;

    public KATextInputEditText(Context context) {
        super(context);
    }

    public KATextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final int getRowIndex() {
        return this.rowIndex;
    }

    public final int getSectionIndex() {
        return this.sectionIndex;
    }

    public KATextInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public final void setSectionIndex(int sectionIndex) {
        this.sectionIndex = sectionIndex;
    }
}
