/*
 * Edit text that holds a row and a section position as integer tags, both zero until set, and
 * gives up focus when the back key is released while the input method is showing.
 */
package com.pelrerix.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public final class KAEditText extends AppCompatEditText {
    private int rowPosition;
    private int sectionPosition;

    public KAEditText(Context context) {
        super(context);
        init();
    }

    public KAEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public final int getRowPosition() {
        return this.rowPosition;
    }

    public final int getSectionPosition() {
        return this.sectionPosition;
    }

    public KAEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public final void init() {
    }

    /**
     * Runs before the input method sees the key, so the back release is caught here even while the
     * keyboard is open.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // drop the focus when the back key is released while the keyboard is shown
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            clearFocus();
        }
        // Every key, back or not, then goes on to the normal key dispatch, and that result is
        // returned as whether the event was handled.
        return super.dispatchKeyEvent(event);
    }

    public final void setRowPosition(int rowPosition) {
        this.rowPosition = rowPosition;
    }

    public final void setSectionPosition(int sectionPosition) {
        this.sectionPosition = sectionPosition;
    }
}
