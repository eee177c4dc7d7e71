package com.pelrerix.location

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.widget.Toast
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient
import com.pelrerix.activity.NewAddressActivity
import com.pelrerix.callback.LocationCallback

/**
 * Gets one location fix and passes it to LocationAddress, which geocodes it and calls the supplied
 * LocationCallback.
 */
class LocationManagerGoogleApiClient(ctx: Context) {

    private var locationCallback: LocationCallback? = null

    private var mFusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(ctx)
    private var mSettingsClient: SettingsClient = LocationServices.getSettingsClient(ctx)
    private var mLocationRequest: LocationRequest? = null
    private var mLocationCallback: com.google.android.gms.location.LocationCallback? = null
    private var mLocationSettingsRequest: LocationSettingsRequest? = null
    private var mRequestingLocationUpdates: Boolean? = null
    val context = ctx

    private val tag = LocationManagerGoogleApiClient::class.java.simpleName

    /**
     * Request code sent with the settings resolution dialog in startLocationUpdates.
     */
    private val requestCheckSettings = 1

    /**
     * The desired interval for location updates. Inexact. Updates may be more or less frequent.
     */
    private val updateIntervalInMilliseconds: Long = 10000

    /**
     * The fastest rate for active location updates. Updates will never be more frequent
     * than this value.
     */
    private val fastestUpdateIntervalInMileSeconds = updateIntervalInMilliseconds / 2


    /**
     * builder.addLocationRequest is called only when mLocationRequest exists, so createLocationRequest must run
     * first. getLatLang keeps that order.
     */
    private fun buildLocationSettingsRequest() {

        val builder = LocationSettingsRequest.Builder()
        mLocationRequest?.let {
            builder.addLocationRequest(it)
        }
        mLocationSettingsRequest = builder.build()

    }


    private fun createLocationCallback() {
        // Created once and then reused, so stopLocationUpdates passes the same callback object
        // that was registered.
        if (mLocationCallback == null) {

            mLocationCallback = object : com.google.android.gms.location.LocationCallback() {

                override fun onLocationResult(locationResult: LocationResult?) {
                    super.onLocationResult(locationResult)

                    // Both !! throw if the result or the callback is missing. getLatLang sets
                    // locationCallback before this object is created.
                    LocationAddress(context, locationResult!!.getLastLocation()!!, locationCallback!!).execute()
                    // Set to true just before stopLocationUpdates, so its guard lets the removal
                    // through once a fix has been handed to geocoding.
                    mRequestingLocationUpdates = true
                    stopLocationUpdates()
                }
            }
        }

    }


    private fun createLocationRequest() {

        // Built once, with intervals of 10000 ms and 10000 / 2 = 5000 ms.
        if (mLocationRequest == null) {
            mLocationRequest = LocationRequest()
            // Sets the desired interval for active location updates. This interval is
            // inexact. You may not receive updates at all if no location sources are available, or
            // you may receive them slower than requested. You may also receive updates faster than
            // requested if other applications are requesting location at a faster interval.
            mLocationRequest?.setInterval(updateIntervalInMilliseconds)

            // Sets the fastest rate for active location updates. This interval is exact, and your
            // application will never receive updates faster than this value.
            mLocationRequest?.setFastestInterval(fastestUpdateIntervalInMileSeconds)
            // Balanced power accuracy priority
            mLocationRequest?.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)

        }
    }


    /**
     * Return the current state of the permissions needed.
     */
    private fun hasLocationPermission(): Boolean {
        // Below API 23 permissions are granted at install, so only newer versions check both the
        // fine and coarse grants.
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
     * Callers must check hasLocationPermission first. getLatLang does this for every mode other
     * than 1.
     */
    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback,
                Looper.myLooper())

        mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
            .addOnSuccessListener { com.google.android.gms.tasks.OnSuccessListener<LocationSettingsResponse> { } }
            .addOnFailureListener(object : com.google.android.gms.tasks.OnFailureListener {
                override fun onFailure(e: Exception) {
                    val statusCode = (e as ApiException).getStatusCode()
                    when (statusCode) {
                        CommonStatusCodes.RESOLUTION_REQUIRED -> {

                            // Location settings are not satisfied, but this can be fixed
                            // by showing the user a dialog.

                            try {
                                // Show the resolution dialog.
                                val rae = e as ResolvableApiException
                                // Requires the context to be a NewAddressActivity.
                                rae.startResolutionForResult(context as NewAddressActivity, requestCheckSettings)
                            } catch (sie: IntentSender.SendIntentException) {
                            }

                        }
                        LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                            val errorMessage = "Location settings are inadequate, and cannot be fixed here. Fix in Settings."
                            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()

                            // Marks updates as not running, so a later stopLocationUpdates returns
                            // without passing mLocationCallback to removeLocationUpdates.
                            mRequestingLocationUpdates = false
                        }
                    }

                }
            })
    }

    @SuppressLint("MissingPermission")
    fun getLatLang(locationCallback: LocationCallback, mode:Int) {

        this.locationCallback = locationCallback
        mFusedLocationClient.getLastLocation()

        // Mode 1 geocodes whatever location the listener receives. A null location produces no
        // callback at all.
        if (mode==1){
            mFusedLocationClient.getLastLocation().addOnSuccessListener {location ->
                location?.let {

                    LocationAddress(context, location, locationCallback).execute()

                }
            }
        }

        else if (hasLocationPermission()) {
            createLocationCallback()
            createLocationRequest()
            buildLocationSettingsRequest()
            // Order matters: the callback and the request must exist before the settings request
            // is built and updates start.
            startLocationUpdates()

        } else {
            // Request permissions.
            androidx.core.app.ActivityCompat.requestPermissions(
                context as Activity, arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ), TAG_LOCATION_DIALOG
            )

        }

    }


    /**
     * Removes location updates.
     */
    fun stopLocationUpdates() {
        // Must not be called before a fix or a settings failure has set
        // mRequestingLocationUpdates. Until then it is null and !! throws.
        if (!mRequestingLocationUpdates!!) {
            return
        }

        mFusedLocationClient.removeLocationUpdates(mLocationCallback)
            .addOnCompleteListener {}
    }

    companion object {
        /**
         * Same value, 11, as LocationMgr.TAG_LOCATION_DIALOG.
         */
        const val TAG_LOCATION_DIALOG = 11
    }


}
