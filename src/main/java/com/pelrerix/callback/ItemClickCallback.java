/*
 * PopularTestAdapter calls this with the tapped row view and its BaseObject item.
 */
package com.pelrerix.callback;

import android.view.View;

import com.pelrerix.model.BaseObject;

public interface ItemClickCallback {
    void onItemClick(View v, BaseObject baseObject);
}
