/*
 * Gets the device's last-known position from the platform LocationManager and passes it to
 * LocationAddress, whose result reaches the caller's LocationCallback. getAddress checks
 * permissions and stores the callback before calling fetchLocation. fetchLocation tries the
 * network provider, falls back to GPS, and registers this object for updates that stopUsingGPS
 * later removes.
 */
package com.pelrerix.location

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.core.app.ActivityCompat
import com.pelrerix.activity.BaseActivity
import com.pelrerix.callback.LocationCallback

class LocationMgr(private val context: Context) : LocationListener {

    private var location: Location? = null
    private var locationManager: LocationManager? = null
    // flag for whether a location provider is available
    private var canGetLocation = false

    private var locationCallback: LocationCallback? = null


    /**
     * When a fix exists, the getter reads it and caches it in the backing field; with no fix it
     * returns the last cached value, which starts at 0.0.
     */
    var latitude : Double = 0.0
        get() {
            if (location != null) {
                field = location!!.getLatitude()
            }
            return field
        }
        private set

    // Longitude
    var longitude : Double = 0.0
        get() {
            if (location != null) {
                field = location!!.getLongitude()
            }
            return field
        }
        private set


    /**
     * Needs both location and locationCallback to be non-null; getAddress sets the callback, and
     * fetchLocation calls this only after its null check.
     */
    private fun fetchAddress() {
        LocationAddress(context, location!!, locationCallback!!).execute()
    }


    /**
     * Function to show settings alert dialog
     */
    private fun showSettingsAlert() {
        val alertDialog = AlertDialog.Builder(context)

        alertDialog.setTitle("GPS is settings")

        alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?")

        // Needs context to be a BaseActivity; the settings screen's result comes back there under
        // REQUEST_CODE_GPS.
        alertDialog.setPositiveButton("Settings") { _, _ ->
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)

            (context as BaseActivity).startActivityForResult(intent, REQUEST_CODE_GPS)
        }

        alertDialog.setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }

        alertDialog.show()
    }

    /**
     * True once fetchLocation finds an enabled provider and false after a SecurityException;
     * otherwise it keeps its previous value.
     */
    fun canGetLocation(): Boolean {
        return this.canGetLocation
    }

    fun fetchLocation() {

        try {
            locationManager = this.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            // getting GPS status
            val isGPSEnabled = locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)

            // getting network status
            val isNetworkEnabled = locationManager!!
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER)


            // With both providers off, only the dialog is shown; no updates are registered and the
            // callback is not called.
            if (!isGPSEnabled && !isNetworkEnabled) {
                showSettingsAlert()
            } else {
                this.canGetLocation = true
                // First get location from Network Provider
                if (isNetworkEnabled) {
                    // Asks for network updates spaced at least 60000 ms and 10 m apart, delivered
                    // to onLocationChanged.
                    locationManager!!.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES.toFloat(), this
                    )

                    if (locationManager != null) {
                        // May be null when the provider has no cached fix, in which case the GPS
                        // branch below gets its chance.
                        location = locationManager!!.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

                        if (location != null) {
                            latitude = location!!.getLatitude()
                            longitude = location!!.getLongitude()
                            fetchAddress()
                        }
                    }
                }

                // if GPS Enabled get lat/long using GPS Services
                if (isGPSEnabled) {
                    // GPS is consulted only when the network gave no fix, so one call starts at
                    // most one address lookup.
                    if (location == null) {
                        locationManager!!.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES.toFloat(), this
                        )
                        if (locationManager != null) {
                            location = locationManager!!.getLastKnownLocation(LocationManager.GPS_PROVIDER)

                            if (location != null) {
                                latitude = location!!.getLatitude()
                                longitude = location!!.getLongitude()
                                fetchAddress()
                            }
                        }
                    }
                    // Neither provider had a last-known location to look up.
                    if (location == null) {
                        // Reached only with GPS enabled; if just the network provider is on and
                        // has no fix, nothing is shown.
                        Toast.makeText(this.context,"Unable to fetch location",Toast.LENGTH_LONG).show()
                    }

                }
            }

        } catch (se:SecurityException){

            // A denied permission surfaces here; the flag is cleared and the location settings
            // dialog is offered.
            this.canGetLocation = false

            se.printStackTrace();

            showSettingsAlert()

        }catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Fixes from the registered updates are ignored; the address always comes from the last-known
     * location read in fetchLocation.
     */
    override fun onLocationChanged(location: Location) {}

    override fun onProviderDisabled(provider: String) {

    }

    override fun onProviderEnabled(provider: String) {

    }

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {

    }

    fun stopUsingGPS() {
        try {
            // Null before fetchLocation has run, in which case there is nothing to remove.
            if (locationManager != null) {
                locationManager!!.removeUpdates(this@LocationMgr)
            }
        } catch (se:SecurityException){

        }catch (e: Exception) {
            e.printStackTrace()
        }

    }


    fun getAddress(locationCallback: LocationCallback) {

        this.locationCallback = locationCallback
        // Without permission it only requests them under TAG_LOCATION_DIALOG; no fetch follows in
        // this call.
        if(hasLocationPermission()) fetchLocation()
        else {
            // Request permissions.
            ActivityCompat.requestPermissions(context as Activity, arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ), TAG_LOCATION_DIALOG
            )
        }
    }

    fun hasLocationPermission(): Boolean {
        // Below API 23 permissions are granted at install, so this returns true; from API 23 both
        // fine and coarse location must be granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (androidx.core.content.ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
                    && androidx.core.content.ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED)
    }


    /**
     * Codes 11 and 12 keep the permission result apart from the settings-screen result in the
     * activity.
     */
    companion object {

        // The minimum distance to change Updates in meters
        private val MIN_DISTANCE_CHANGE_FOR_UPDATES: Long = 10 // 10 meters

        // The minimum time between updates in milliseconds
        private val MIN_TIME_BW_UPDATES = (1000 * 60 * 1).toLong() // 1 minute

        const val TAG_LOCATION_DIALOG = 11

        const val REQUEST_CODE_GPS = 12
    }

}
