/*
 * Reacts to the location-sharing switch of NewAddressActivity. Turning it on shows the spinner,
 * creates the activity's location manager on first use and fetches the current location; a
 * non-null result replaces the activity's address and resolves its city through getCityList.
 * Turning it off only hides the spinner.
 */
package com.pelrerix.activity

import android.view.View

import com.pelrerix.callback.LocationCallback
import com.pelrerix.callback.SwitchCallback
import com.pelrerix.location.LocationManagerGoogleApiClient
import com.pelrerix.model.AddressDetails

/**
 * Writes the activity's internal adapter, locationMgr and orgAddress fields directly.
 */
class NewAddressSwitchCallback(private val activity: NewAddressActivity) : SwitchCallback {

    override fun onItemCheck(itemView: View, isON: Boolean) {
        if (isON) {
            if (activity.adapter != null) {
                activity.adapter?.setShareLocationSpinnerVisible(true)
            }
            if (activity.locationMgr == null)
                activity.locationMgr = LocationManagerGoogleApiClient(activity)
            if (activity.locationMgr != null) {
                activity.locationMgr?.getLatLang(object : LocationCallback {
                    override fun onResult(addressDetails: AddressDetails?) {
                        // Hidden whether or not a location came back.
                        activity.adapter?.setShareLocationSpinnerVisible(false)
                        if (addressDetails != null) {
                            activity.orgAddress = addressDetails
                            activity.getCityList(addressDetails)
                        }
                    }
                }, 0)
            }
        } else {
            activity.adapter?.setShareLocationSpinnerVisible(false)
        }
    }
}
