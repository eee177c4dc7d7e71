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
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.a
import com.google.android.gms.location.b_2
import com.google.android.gms.location.e_2
import com.google.android.gms.location.f_2
import com.google.android.gms.location.i
import com.pelrerix.activity.NewAddressActivity
import com.pelrerix.callback.LocationCallback

/**
 * Gets one location fix and passes it to LocationAddress, which geocodes it and calls the supplied
 * LocationCallback.
 */
class LocationManagerGoogleApiClient(ctx: Context) {

    private var locationCallback: LocationCallback? = null

    private var mFusedLocationClient: a = com.google.android.gms.location.d_2.a(ctx)
    private var mSettingsClient: i = com.google.android.gms.location.d_2.b(ctx)
    private var mLocationRequest: LocationRequest? = null
    private var mLocationCallback: b_2? = null
    private var mLocationSettingsRequest: e_2? = null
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
     * builder.a is called only when mLocationRequest exists, so createLocationRequest must run
     * first. getLatLang keeps that order.
     */
    private fun buildLocationSettingsRequest() {

        val builder = e_2.a()
        mLocationRequest?.let {
            builder.a(it)
        }
        mLocationSettingsRequest = builder.b()

    }


    private fun createLocationCallback() {
        // Created once and then reused, so stopLocationUpdates passes the same callback object
        // that was registered.
        if (mLocationCallback == null) {

            mLocationCallback = object : b_2() {

                override fun onLocationResult(locationResult: LocationResult?) {
                    super.onLocationResult(locationResult)

                    // Both !! throw if the result or the callback is missing. getLatLang sets
                    // locationCallback before this object is created.
                    LocationAddress(context, locationResult!!.j()!!, locationCallback!!).execute()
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
            mLocationRequest?.E(updateIntervalInMilliseconds)

            // Sets the fastest rate for active location updates. This interval is exact, and your
            // application will never receive updates faster than this value.
            mLocationRequest?.o(fastestUpdateIntervalInMileSeconds)
            // Balanced power accuracy priority
            mLocationRequest?.G(102)

        }
    }


    /**
     * Return the current state of the permissions needed.
     */
    private fun hasLocationPermission(): Boolean {
        // Below API 23 permissions are granted at install, so only newer versions check both the
        // fine and coarse grants.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (androidx.core.content.a.a(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
                    && androidx.core.content.a.a(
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
        mFusedLocationClient.t(mLocationRequest, mLocationCallback,
                Looper.myLooper())

        mSettingsClient.r(mLocationSettingsRequest)
            .f { com.google.android.gms.tasks.e_2<f_2> { } }
            .d(object : com.google.android.gms.tasks.d_2 {
                override fun onFailure(e: Exception) {
                    val statusCode = (e as ApiException).b()
                    when (statusCode) {
                        6 -> {

                            // Location settings are not satisfied, but this can be fixed
                            // by showing the user a dialog.

                            try {
                                // Show the resolution dialog.
                                val rae = e as ResolvableApiException
                                // Requires the context to be a NewAddressActivity.
                                rae.c(context as NewAddressActivity, requestCheckSettings)
                            } catch (sie: IntentSender.SendIntentException) {
                            }

                        }
                        8502 -> {
                            val errorMessage = "Location settings are inadequate, and cannot be fixed here. Fix in Settings."
                            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()

                            // Marks updates as not running, so a later stopLocationUpdates returns
                            // without passing mLocationCallback to s.
                            mRequestingLocationUpdates = false
                        }
                    }

                }
            })
    }

    @SuppressLint("MissingPermission")
    fun getLatLang(locationCallback: LocationCallback, mode:Int) {

        this.locationCallback = locationCallback
        mFusedLocationClient.r()

        // Mode 1 geocodes whatever location the listener receives. A null location produces no
        // callback at all.
        if (mode==1){
            mFusedLocationClient.r().f {location ->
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
            androidx.core.app.a.r(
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

        mFusedLocationClient.s(mLocationCallback)
            .b {}
    }

    companion object {
        /**
         * Same value, 11, as LocationMgr.TAG_LOCATION_DIALOG.
         */
        const val TAG_LOCATION_DIALOG = 11
    }


}
