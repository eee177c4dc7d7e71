/*
 * Declares a listener given a view and its new checked state.
 */
package com.pelrerix.callback;

import android.view.View;

public interface SwitchCallback {
    void onItemCheck(View v, boolean isChecked);
}
