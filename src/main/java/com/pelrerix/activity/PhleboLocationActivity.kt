/*
 * Shows one booking's technician moving toward the customer on a map, polling the server for both
 * positions and drawing a driving route between them. onCreate fetches once with a progress
 * dialog. onResume then arms a one-shot timer whose task polls and re-arms itself every
 * REFRESH_INTERVAL ms, until onPause or onDestroy stops it. Each successful poll fills the text
 * views, places or moves the markers and starts DownloadTask, which hands the downloaded
 * directions JSON to ParserTask. ParserTask replaces the polyline and, three seconds later, turns
 * the technician marker toward the route. The two tasks and the animator share points,
 * phleboLatLng and the markers; timer and timerTask are guarded by the activity's monitor.
 */
package com.pelrerix.activity

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.pelrerix.R
import com.pelrerix.location.DirectionsJSONParser
import com.pelrerix.misc.AnimationUtil
import com.pelrerix.misc.Constant
import com.pelrerix.misc.KAProgressDialog
import com.pelrerix.network.KAError
import com.pelrerix.network.NetworkListener
import com.pelrerix.network.Request
import com.pelrerix.network.RequestData
import com.pelrerix.network.WebRepo

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

class PhleboLocationActivity : BaseActivity(), OnMapReadyCallback {

    /**
     * Assigned only when a poll returns all four coordinates, and always before that poll's
     * directions download starts, so the route animator never reads it unset.
     */
    lateinit var phleboLatLng: LatLng
    /**
     * Stays null until onMapReady runs; the map is loaded asynchronously, so it can still be null
     * when the first poll response arrives.
     */
    private var mMap: GoogleMap? = null
    /**
     * Added on the first response with coordinates, then moved through AnimationUtil on later
     * ones.
     */
    internal var phleboMarker: Marker? = null
    /**
     * Added once and never moved, so later changes to the customer's coordinates are not shown.
     */
    internal var consumerMarker: Marker? = null
    /**
     * Delay in milliseconds from arming the timer to the next poll: 6000 gives about one poll
     * every six seconds.
     */
    private val REFRESH_INTERVAL = 6000
    /**
     * A new Timer is created for every scheduled poll; reads and writes happen under the
     * activity's monitor.
     */
    private var timer: Timer? = null
    private var timerTask: TimerTask? = null
    /**
     * The one route line on the map; each parse removes it before drawing the new one.
     */
    private var polylineFinal: Polyline? = null
    /**
     * Sent with every poll; it is assigned only when the launching intent carries the booking_id
     * extra.
     */
    private lateinit var bookingId: String
    /**
     * After parsing, this holds the points of the last route in the response; the delayed animator
     * reads its second entry.
     */
    var points: ArrayList<LatLng> = ArrayList()

    /**
     * Downloads the directions response off the UI thread, then chains parsing in onPostExecute on
     * the UI thread.
     */
    inner class DownloadTask :
            AsyncTask<String, Void, String>() {

        // An exception from downloadUrl becomes an empty string, which ParserTask fails to parse
        // and turns into a null result.
        override fun doInBackground(vararg url: String): String {
            return try {
                downloadUrl(url[0])
            } catch (e: Exception) {
                ""
            }

        }

        // Parsing runs even for an empty result, so the null-route path in ParserTask is what
        // dismisses the dialog after a failed download.
        override fun onPostExecute(result: String) {
            super.onPostExecute(result)

            val parserTask = ParserTask()

            // Invokes the thread for parsing the JSON data
            parserTask.execute(result)

        }
    }

    /**
     * Reads the whole response body as one string, joining lines without separators, which leaves
     * JSON intact. An exception inside the try leaves data as the empty string. If the connection
     * or stream was never opened, the non-null assertions in finally throw instead.
     */
    @Throws(IOException::class)
    private fun downloadUrl(strUrl: String): String {
        var data = ""
        var iStream: InputStream? = null
        var urlConnection: HttpURLConnection? = null
        try {
            val url = URL(strUrl)

            // Creating an http connection to communcate with url
            urlConnection = url.openConnection() as HttpURLConnection

            // Connecting to url
            urlConnection.connect()

            // Reading data from url
            iStream = urlConnection.inputStream

            val br = BufferedReader(InputStreamReader(iStream))

            val sb = StringBuffer()

            var line: String? = ""
            while (true) {
                line = br.readLine()
                if (line == null) {
                    break
                }
                sb.append(line)
            }
            data = sb.toString()

            br.close()

        } catch (e: Exception) {
            e.toString()
        } finally {
            iStream!!.close()
            urlConnection!!.disconnect()
        }
        return data
    }

    /**
     * Turns the directions JSON into routes, each a list of point maps keyed "lat" and "lng", and
     * draws the result.
     */
    inner class ParserTask : AsyncTask<String, Int, List<List<HashMap<String, String>>>>() {
        // Parsing the data in non-ui thread
        override fun doInBackground(vararg jsonData: String): List<List<HashMap<String, String>>>? {

            var jObject: JSONObject
            // Stays null when the JSON is invalid, for example the empty string from a failed
            // download.
            var routes: List<List<HashMap<String, String>>>? = null

            try {
                jObject = JSONObject(jsonData[0])
                val parser = DirectionsJSONParser()

                // Starts parsing data
                routes = parser.parse(jObject)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return routes
        }

        // Executes in UI thread, after the parsing process
        override fun onPostExecute(result: List<List<HashMap<String, String>>>?) {
            if (result.isNullOrEmpty()) {
                // Directions could not be downloaded or parsed, or hold no route
                progressbarVisibility(false)
                return
            }

            // Each pass clears points and replaces these options, so only the last route is drawn,
            // and points keeps only its coordinates.
            var lineOptions: PolylineOptions? = null

            // Traversing through all the routes
            for (i in result.indices) {
                points.clear()
                lineOptions = PolylineOptions()

                // Fetching i-th route
                val path = result[i]

                // Fetching all the points in i-th route
                for (j in path.indices) {
                    val point = path[j]

                    // Each point must carry both keys as decimal strings.
                    val lat = point["lat"]!!.toDouble()
                    val lng = point["lng"]!!.toDouble()
                    val position = LatLng(lat, lng)

                    points.add(position)

                }

                lineOptions.addAll(points)
                lineOptions.width(10f)
                lineOptions.color(androidx.core.content.ContextCompat.getColor(this@PhleboLocationActivity, R.color.color_red))
                lineOptions.geodesic(true)

            }

            // Drawing the route polyline in the Google Map
            polylineFinal?.remove()
            // Removing before adding keeps at most one route line on the map.
            polylineFinal = mMap!!.addPolyline(lineOptions)
            try {
                // onPostExecute runs on the UI thread, so this Handler posts the rotation to the
                // main looper three seconds later.
                val handler = Handler()
                handler.postDelayed({
                    phleboMarker!!.setFlat(true)
                    // The animated values are never read; only animatedFraction is used, and it
                    // goes from 0 to 1 over the 1000 ms duration.
                    val valueAnimator = ValueAnimator.ofFloat(0f, 0f)
                    valueAnimator.duration = 1000
                    valueAnimator.interpolator = LinearInterpolator()
                    valueAnimator.addUpdateListener { valueAnimatorUpdated ->
                        val fraction = valueAnimatorUpdated.animatedFraction
                        // Moves linearly from phleboLatLng toward the second route point. At fraction =
                        // 0.5 it is the midpoint. Index 1 requires the last route to hold at least
                        // two points.
                        val lngNext = fraction * points[1].longitude + (1 - fraction) * phleboLatLng.longitude
                        val latNext = fraction * points[1].latitude + (1 - fraction) * phleboLatLng.latitude
                        val nextLatLng = LatLng(latNext, lngNext)
                        // Each frame puts the marker back at phleboLatLng and only turns it.
                        // nextLatLng lies on the line toward points[1], so every frame with a
                        // fraction above 0 gives the same bearing.
                        phleboMarker!!.setPosition(phleboLatLng)
                        phleboMarker!!.setAnchor(0.5f, 0.5f)
                        phleboMarker!!.setRotation(getBearing(phleboLatLng, nextLatLng))
                    }
                    valueAnimator.start()
                }, 3000)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            progressbarVisibility(false)
        }
    }

    /**
     * Compass bearing in degrees, clockwise from north, on a flat latitude/longitude grid, built
     * from atan of the absolute longitude and latitude differences per quadrant. From (0,0): to
     * (1,1) it gives 45; to (-1,1) it gives 90-45+90=135; to (-1,-1) it gives 45+180=225; to
     * (1,-1) it gives 90-45+270=315. Due east, atan of infinity is 90, so the result is 90. Equal
     * points hit 0/0 and give NaN. The four conditions cover every ordered pair, so -1 needs a
     * comparison that fails, as with NaN.
     */
    internal fun getBearing(begin: LatLng, end: LatLng): Float {
        val lat = Math.abs(begin.latitude - end.latitude)
        val lng = Math.abs(begin.longitude - end.longitude)

        return if (begin.latitude < end.latitude && begin.longitude < end.longitude)
            Math.toDegrees(Math.atan(lng / lat)).toFloat()
        else if (begin.latitude >= end.latitude && begin.longitude < end.longitude)
            (90 - Math.toDegrees(Math.atan(lng / lat)) + 90).toFloat()
        else if (begin.latitude >= end.latitude && begin.longitude >= end.longitude)
            (Math.toDegrees(Math.atan(lng / lat)) + 180).toFloat()
        else if (begin.latitude < end.latitude && begin.longitude >= end.longitude)
            (90 - Math.toDegrees(Math.atan(lng / lat)) + 270).toFloat()
        else
            -1f
    }

    /**
     * Builds a Directions API request for driving from origin to dest, sent to the host set in
     * R.string.server_address. The API key comes from a string resource.
     */
    internal fun getDirectionsUrl(origin: LatLng, dest: LatLng): String {

        // Origin of route
        val str_origin = "origin=" + origin.latitude + "," + origin.longitude

        // Destination of route
        val str_dest = "destination=" + dest.latitude + "," + dest.longitude

        // The parameters are joined as origin, destination, sensor, mode, key; origin (12.5,
        // 77.25) becomes "origin=12.5,77.25", and the path ends in "/maps/api/directions/json?".
        val key = "key=" + resources.getString(R.string.google_direction_key)
        val sensor = "sensor=false"
        val mode = "mode=driving"

        // Building the parameters to the web service
        val parameters = "$str_origin&$str_dest&$sensor&$mode&$key"

        // Output format
        val output = "json"

        // Building the url to the web service
        return resources.getString(R.string.server_address) + "/maps/api/directions/$output?$parameters"
    }

    /**
     * Polls the server for the booking's positions. progressBarVisibility is true only for the
     * first call from onCreate; timer polls pass false. onFail does nothing.
     */
    internal fun getPhleboLatLng(progressBarVisibility: Boolean) {
        var requestData = RequestData()
        requestData.setPhleboLatLngData(bookingId)
        var phleboLatLngParams = HashMap<String, String>()
        // The request body is the "data" entry that setPhleboLatLngData prepared, copied into the
        // params map under the same key.
        phleboLatLngParams.put("data", requestData.data.get("data").toString())
        if (progressBarVisibility) progressbarVisibility(true)
        WebRepo.callService(object : NetworkListener.Responsebridge {
            override fun onFail(errorMessage: String?, type: Request.RequestType?, error: KAError) {

            }

            override fun onSuccess(response: com.google.gson.JsonElement?, type: Request.RequestType?) {
                try {
                    // Dismissed before the body is read, so every success response, good or bad,
                    // hides the dialog.
                    progressbarVisibility(false)
                    val jsonObject = JSONObject(response.toString())
                    val message: String = jsonObject.optString("message")
                    // getBoolean throws when "error" is missing or not a boolean; the outer catch
                    // logs it and hides the dialog.
                    if (!jsonObject.getBoolean("error")) {
                        var customerLat: String = jsonObject.optString("customer_lat")
                        var customerLng = jsonObject.optString("customer_long")
                        var phleboLat = jsonObject.optString("phlebo_current_lat")
                        var phleboLng = jsonObject.optString("phlebo_current_long")
                        var distance = jsonObject.optString("distance")
                        var duration = jsonObject.optString("duration")
                        var phleboName = jsonObject.optString("phlebo_name")
                        findViewById<TextView>(R.id.durationTV).text = duration
                        findViewById<TextView>(R.id.distanceTV).text = distance
                        findViewById<TextView>(R.id.phleboNameTV).text = phleboName
                        val phleboProfilePic = jsonObject.optString("phlebo_profile_pic")
                        com.bumptech.glide.Glide.with(this@PhleboLocationActivity).load(phleboProfilePic).apply(com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.ic_track_profile).error(R.drawable.ic_track_profile)).into(findViewById<ImageView>(R.id.phleboIconIV))
                        val phoneCallIV = findViewById<ImageView>(R.id.phleboCallIV)
                        // Replaced on each response, so the dial button always uses the number
                        // from the latest poll.
                        phoneCallIV.setOnClickListener {
                            val intent = Intent(Intent.ACTION_DIAL)
                            intent.data = Uri.parse("tel:" + jsonObject.optString("phlebo_mobile"))
                            startActivity(intent)
                        }
                        // optString returns an empty string for a missing key, so the length
                        // checks are what skip a response lacking any of the four coordinates.
                        if (phleboLat != null && phleboLat.length > 0) {
                            if (phleboLng != null && phleboLng.length > 0) {
                                if (customerLat != null && customerLat.length > 0) {
                                    if (customerLng != null && customerLng.length > 0) {
                                        // A non-numeric coordinate throws NumberFormatException
                                        // here, which the outer catch handles before any marker
                                        // changes.
                                        phleboLatLng = LatLng(phleboLat.toDouble(), phleboLng.toDouble())
                                        val latLng = LatLng(customerLat.toDouble(), customerLng.toDouble())
                                        val markerOptions = MarkerOptions()
                                        markerOptions.position(phleboLatLng)
                                        markerOptions.title(phleboName)
                                        if (phleboMarker == null) {
                                            phleboMarker = mMap!!.addMarker(markerOptions)
                                            phleboMarker!!.setFlat(true)

                                            phleboMarker!!.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.ic_phlebo_marker))
                                        } else
                                            try {
                                                AnimationUtil.animateMarkerTo(phleboMarker, phleboLatLng)
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            }

                                        // The same options are reused for the customer: position,
                                        // icon and title are overwritten. Hue 0 is the red default
                                        // pin.
                                        markerOptions.position(latLng)
                                        markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(0f))
                                        markerOptions.title("Your Location")
                                        if (consumerMarker == null) {
                                            consumerMarker = mMap?.addMarker(markerOptions)
                                        }

                                        // Every poll with coordinates starts a new download, so
                                        // the route is redrawn about every REFRESH_INTERVAL.
                                        val url = getDirectionsUrl(phleboLatLng, latLng)
                                        val downloadTask = DownloadTask()
                                        // Start an asynchronous task to download json data from Google Directions API
                                        downloadTask.execute(url)
                                        // Zoom the map to the technician's location
                                        mMap?.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(phleboLatLng, 14f))
                                    }
                                }
                            }
                        }
                    } else {
                        // On this message the first fetch is repeated once at once without the
                        // dialog; a timer poll waits for the next poll.
                        if (message == Constant.AUTHENTICATION_FAILED) {
                            if (progressBarVisibility) getPhleboLatLng(false)
                        } else {
                            Toast.makeText(this@PhleboLocationActivity, jsonObject.optString("message"), Toast.LENGTH_LONG).show()
                            progressbarVisibility(false)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    progressbarVisibility(false)
                }
            }
        }, Request.RequestType.REQUEST_TYPE_GET_PHLEBO_LAT_LNG, phleboLatLngParams, Constant.RETRY_COUNT)
    }

    /**
     * Created in onCreate; the safe calls in progressbarVisibility make a null dialog a no-op.
     */
    private var progressDialog: Dialog? = null
    /**
     * Runs on the Timer's background thread. It cancels the timer running it, polls, and then
     * schedules a fresh timer, which gives one poll per interval. A task that onPause or onDestroy
     * stopped before it got the lock neither polls nor re-arms; one already running finishes first.
     */
    private fun initializeTimer() {
        timerTask = object : TimerTask() {
            @SuppressLint("WrongThread")
            override fun run() {
                synchronized(this@PhleboLocationActivity) {
                    // Compared by identity. After stopTimerTask clears the field, or startTimer
                    // installs a newer task, a task that was already waiting on the lock returns
                    // here.
                    if (timerTask !== this) return
                    // Calling cancel from inside the running task is allowed and lets this run
                    // finish. The nested @Synchronized calls reenter the monitor this thread
                    // already holds.
                    stopTimerTask()
                    getPhleboLatLng(false)
                    // Re-arms right after the request is sent, without waiting for the response,
                    // so the interval counts from request start.
                    startTimer()
                }
            }
        }
    }

    /**
     * Callable from any thread, including the timer's: the show or dismiss is posted to the UI
     * thread.
     */
    internal fun progressbarVisibility(visibility: Boolean) {
        try {
            runOnUiThread {
                if (visibility) progressDialog?.show()
                else progressDialog?.dismiss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Called from onResume and from the timer task. Both paths start with timer cleared, by
     * onPause or by stopTimerTask, so the old Timer is not overwritten while still live.
     */
    @Synchronized
    private fun startTimer() {
        //set a new Timer
        timer = Timer()

        //initialize the TimerTask's job
        initializeTimer()

        //schedule the TimerTask to run once after REFRESH_INTERVAL ms
        timer!!.schedule(timerTask, REFRESH_INTERVAL.toLong())
    }

    /**
     * The map fragment is requested only after setContentView, and progressDialog is created
     * before the first fetch so that fetch can show it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phlebo_location)
        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(this)
        title = resources.getString(R.string.action_track_technician)
        if (intent.getStringExtra("booking_id") != null) {
            bookingId = intent.getStringExtra("booking_id")!!
        }
        progressDialog = KAProgressDialog.progressDialog(this)
        // Only this first fetch shows the dialog; the timer armed in onResume makes the first poll
        // REFRESH_INTERVAL later.
        getPhleboLatLng(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        stopTimerTask()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        try {
            // loadRawResourceStyle can throw for a missing resource and setMapStyle returns false
            // for a style it cannot parse; both only log, and the map is still used.
            val success = googleMap.setMapStyle(com.google.android.gms.maps.model.MapStyleOptions.loadRawResourceStyle(this, R.raw.custom_map_style))

            if (!success) {
                Log.e("Error", "Unable to load map")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Markers and polylines need this field; any response handled before this point cannot use
        // the map.
        mMap = googleMap
        // Normal map type
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL)
    }

    override fun onPause() {
        super.onPause()
        // Together with onResume this limits polling to when the activity is in the foreground.
        stopTimerTask()
    }


    override fun onResume() {
        super.onResume()
        startTimer()
    }

    /**
     * Cancelling discards any pending run. Clearing the fields makes repeated calls harmless and
     * keeps a stopped task from re-arming.
     */
    @Synchronized
    fun stopTimerTask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
        timerTask = null
    }
}
