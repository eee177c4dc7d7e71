/*
 * Declares a listener given a tapped view and an untyped item.
 */
package com.pelrerix.callback;

import android.view.View;

public interface KACallback {
    void onItemClick(View v, Object object);
}
