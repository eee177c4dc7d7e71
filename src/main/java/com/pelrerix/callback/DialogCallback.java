/*
 * Declares handlers for the negative and positive dialog buttons, each given the item and its
 * position.
 */
package com.pelrerix.callback;

import com.pelrerix.model.BaseObject;

public interface DialogCallback {
    void onNegativeButton(BaseObject object, int pos);
    void onPositiveButton(BaseObject object, int pos);
}
