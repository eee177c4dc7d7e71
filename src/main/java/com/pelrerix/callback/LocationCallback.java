/*
 * Declares a listener that receives a single AddressDetails result.
 */
package com.pelrerix.callback;

import com.pelrerix.model.AddressDetails;

public interface LocationCallback {
    void onResult(AddressDetails address);
}
