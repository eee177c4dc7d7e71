/*
 * Reverse-geocodes one Location on a background thread and reports it to a LocationCallback.
 * doInBackground builds an AddressDetails from the first Geocoder match and keeps it in a field.
 * onPostExecute then passes that field on from the main thread, so the callback gets either a
 * filled object or null.
 */
package com.pelrerix.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.AsyncTask
import com.pelrerix.callback.LocationCallback
import com.pelrerix.model.AddressDetails
import java.util.Locale

class LocationAddress(@field:SuppressLint(
    "StaticFieldLeak"
) private var context: Context,
                      private var location: Location,
                      private var locationCallback: LocationCallback
) : AsyncTask<Void, Void, AddressDetails>() {

    /**
     * Written in doInBackground and read in onPostExecute; it holds the same object that
     * doInBackground returns.
     */
    private var addressDetails: AddressDetails? = null

    override fun doInBackground(vararg params: Void): AddressDetails? {
        val geocoder: Geocoder
        val addresses: List<Address>
        geocoder = Geocoder(context, Locale.getDefault())

        try {
            // Asks for at most one match; an empty list makes addresses[0] throw, and the catch
            // below turns that into a null result.
            addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1)
            val address = addresses[0]
            addressDetails = AddressDetails()
            // Each field uses the same filter: null, blank or the text "null" become null, and any
            // other value is trimmed, so " 560001 " is stored as "560001".
            if (address.postalCode != null && !address.postalCode.isNullOrBlank() && address.postalCode != "null") {
                addressDetails!!.setPincode(address.postalCode.trim())
            } else {
                addressDetails!!.setPincode(null)
            }
            if (address.locality != null && !address.locality.isNullOrBlank() && address.locality != "null") {
                addressDetails!!.setCity(address.locality.trim())
            } else {
                addressDetails!!.setCity(null)
            }
            if (address.adminArea != null && !address.adminArea.isNullOrBlank() && address.adminArea != "null") {
                addressDetails!!.setState(address.adminArea.trim())
            } else {
                addressDetails!!.setState(null)
            }
            if (address.subLocality != null && !address.subLocality.isNullOrBlank() && address.subLocality != "null") {
                addressDetails!!.setLocality(address.subLocality.trim())
            } else {
                addressDetails!!.setLocality(null)
            }

            addressDetails?.address = if (address.featureName != null && !address.featureName.isNullOrBlank() && address.featureName != "null") {
                address.featureName.trim()
            }else null
        } catch (e: Exception) {
            // No address: onPostExecute reports null, once and on the main thread.
            addressDetails = null
        }

        return addressDetails
    }

    override fun onPostExecute(result: AddressDetails?) {
        try {
            // Exceptions thrown by the callback are printed and swallowed, so they do not escape
            // onPostExecute.
            locationCallback.onResult(addressDetails)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
