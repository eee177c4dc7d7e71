/*
 * Declares a listener given a tapped address together with its list position.
 */
package com.pelrerix.callback;

import com.pelrerix.model.AddressDetails;

public interface AddressCallback {
    void onItemClick(int pos, AddressDetails detail);
}
