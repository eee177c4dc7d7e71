/*
 * Robolectric tests of push notifications and the payment link page, driven through the app's own
 * `WebRepo` calls against the test `server`. `signIn` must run first in most tests: it fetches the
 * configuration and token, walks the OTP flow, and writes the resulting login, JWT and city into
 * the shared `Database`. `receive` hands a JSON payload to `FirebaseMessageService` as FCM would,
 * then drains the main looper. Results are read either from the shadowed `NotificationManager`,
 * where `target` gives the screen each notification opens, or from the foreground activity's
 * snackbar. The payment tests create a real booking and replay the server's redirect into the
 * page's `WebViewClient`; `ReplacementServer.paymentsSucceed` selects the outcome.
 */
package com.pelrerix

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.R as MaterialR
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonElement
import com.pelrerix.activity.GenericWebViewActivity
import com.pelrerix.activity.OTPVerificationActivity
import com.pelrerix.activity.OrderDetailsActivity
import com.pelrerix.activity.PackageDetailsActivity
import com.pelrerix.activity.PaymentActivity
import com.pelrerix.activity.PaymentNotificationActivity
import com.pelrerix.activity.ReferActivity
import com.pelrerix.activity.ReportViewerActivity
import com.pelrerix.activity.StatusActivity
import com.pelrerix.database.Database
import com.pelrerix.fragment.AppConfigListener
import com.pelrerix.misc.URLConfig
import com.pelrerix.model.AddressDetails
import com.pelrerix.model.CityObject
import com.pelrerix.model.FinalBookingData
import com.pelrerix.network.KAError
import com.pelrerix.network.NetworkListener
import com.pelrerix.network.Request.RequestType
import com.pelrerix.network.RequestData
import com.pelrerix.network.WebRepo
import com.pelrerix.notification.FirebaseMessageService
import org.json.JSONObject
import server.ReplacementServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

/** J40 push notifications and where they lead, J41 the payment link page. */
@RunWith(RobolectricTestRunner::class)
class NotificationTest : AppTestBase() {

    /**
     * The same number is used to request the OTP and to read back the SMS the server sent to it.
     */
    private val mobile = "9876543210"

    /** A console call made with the app's own network code; its reply. */
    private fun console(type: RequestType, payload: HashMap<String, String>): JSONObject {
        // `reply` is set only by the success callback, so `waitUntil` blocks until the reply
        // arrives. `onFail` throws an `AssertionError` carrying the server's message rather than
        // leaving `reply` null.
        var reply: JSONObject? = null
        WebRepo.callTokenService(object : NetworkListener.Responsebridge {
            override fun onSuccess(response: JsonElement?, requestType: RequestType?) { reply = JSONObject(response.toString()) }
            override fun onFail(message: String?, requestType: RequestType?, error: KAError) { throw AssertionError(message) }
        }, type, payload)
        waitUntil(what = "$type") { reply != null }
        return reply!!
    }

    /** An API call made with the app's own network code; its reply. */
    private fun api(type: RequestType, request: RequestData): JSONObject {
        var reply: JSONObject? = null
        WebRepo.callService(object : NetworkListener.Responsebridge {
            override fun onSuccess(response: JsonElement?, requestType: RequestType?) { reply = JSONObject(response.toString()) }
            override fun onFail(message: String?, requestType: RequestType?, error: KAError) { throw AssertionError(message) }
        }, type, hashMapOf("data" to request.data["data"].toString()), 3)
        waitUntil(what = "$type") { reply != null }
        return reply!!
    }

    /**
     * The first screen's app configuration (which brings the access token), the seed user verifies his number, then what
     * OTPVerificationActivity does after auth_session_ini, and the city he chose.
     */
    private fun signIn() {
        WebRepo.callService(AppConfigListener(), RequestType.REQUEST_TYPE_APP_CONFIGURATION, HashMap(), 3)
        waitUntil(what = "the app configuration") { !Database.consoleAPIURL.isNullOrEmpty() }
        // The `hash_code` from the OTP request is sent back with the code taken from the last SMS.
        // The code is the text after the first ":" up to the next space, so an SMS "OTP:123456
        // sent" gives "123456".
        val hash = console(RequestType.REQUEST_TYPE_AUTH_GET_OTP, hashMapOf("mobile" to mobile)).getJSONObject("data").getString("hash_code")
        val verify = RequestData().apply { setAuthVerifyOTPData(hash, server.lastSmsTo(mobile).substringAfter(":").substringBefore(" ")) }
        // The match step returns a new `hash_code`; session init exchanges it for the login data.
        val verified = console(RequestType.REQUEST_TYPE_AUTH_MATCH_OTP, verify.dataPayLoad).getJSONObject("data").getString("hash_code")
        val data = console(RequestType.REQUEST_TYPE_AUTH_SESSION_INI, hashMapOf("hash_code" to verified)).getJSONObject("data")
        Database.isIntroDone = true
        Database.isLoggedIn = true
        Database.instance.saveLoginData(data)
        // The JWT is the `access_key` with a "Bearer " prefix; for example, "k1" is stored as
        // "Bearer k1".
        Database.jwtToken = "Bearer " + data.optString("access_key")
        // This is the same city object the launch tests store, so routing does not stop at city
        // selection.
        Database.instance.saveCustomObject(CityObject().apply { cityId = 1; cityName = "Pune" }, "selected_city")
    }

    /** FCM hands the app a message whose "message" is the app's JSON payload. */
    private fun receive(payload: JSONObject) {
        val service = Robolectric.buildService(FirebaseMessageService::class.java).create().get()
        // The whole app payload travels as one string in the data entry "message". The builder
        // needs a destination address, but the tests never read it.
        service.onMessageReceived(RemoteMessage.Builder("pelrerix@fcm.googleapis.com").addData("message", payload.toString()).build())
        // Idling the main looper runs the work the service posted there, so notifications and
        // snackbars exist before the assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Defaults are type "app" and landing "inapp". Every payload carries the same data block, so
     * each code finds the id its screen reads, and the text is "Notice <code>" (for example
     * "Notice 203"), which the tests match.
     */
    private fun payload(code: String, type: String = "app", landing: String = "inapp") = JSONObject()
        .put("notification_code", code).put("type", type).put("landing", landing).put("message", "Notice $code")
        .put("data", JSONObject().put("booking_id", "5001").put("url", server.address() + "/pay/payment?bid=5001")
            .put("report_id", "9001").put("keyArea", "1").put("is_smart_report", "true").put("patient_id", "101")
            .put("pathlab_id", "1").put("path_service_id", "PRX5001").put("test_id", "P201").put("lab_id", "1"))

    /**
     * This is a getter, so each use reads the shadow of the current `NotificationManager`.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** The screen a notification opens: the last intent of its pending intent (the parents come first). */
    private fun target(n: Notification): Intent = shadowOf(n.contentIntent).savedIntent

    /** The user leaves the app from the home screen. */
    private fun leaveApp() {
        // Running home through setup, pause and stop puts the app in the background, which is the
        // state in which messages become system notifications.
        Robolectric.buildActivity(HomeActivity::class.java).setup().pause().stop()
    }

    @Test
    fun aMessageInTheBackgroundPostsANotificationThatOpensTheReport() {
        signIn()
        leaveApp()
        receive(payload("203"))
        // The notification id equals the code, here 203.
        val n = notifications.getNotification(203)
        assertEquals("Notice 203", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("View Report", n.actions.single().title)
        assertEquals(ReportViewerActivity::class.java.name, target(n).component!!.className)
        assertEquals("9001", target(n).getStringExtra("report_id"))
    }

    @Test
    fun aMessageInTheForegroundShowsASnackbarWhoseViewOpensTheOrder() {
        signIn()
        val home = launch(HomeActivity::class.java)
        receive(payload("201"))
        // In the foreground nothing is posted; the same text appears in a snackbar on the home
        // screen.
        assertEquals(0, notifications.size())
        val text = home.findViewById<TextView>(MaterialR.id.snackbar_text)
        assertEquals("Notice 201", text.text.toString())
        // The snackbar must still be shown 4800 ms later, so it lasts longer than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4800))
        assertTrue(text.isShown)
        home.findViewById<Button>(MaterialR.id.snackbar_action).performClick()
        var opened: Intent
        // Intents that reopen `HomeActivity` are skipped until the order screen appears.
        do opened = nextStarted() while (opened.component?.className == HomeActivity::class.java.name)
        assertEquals(OrderDetailsActivity::class.java.name, opened.component!!.className)
        assertEquals("5001", opened.getStringExtra("booking_id"))
    }

    @Test
    fun nothingHappensWhenSignedOut() {
        val status = launch(StatusActivity::class.java)
        status.findViewById<EditText>(R.id.status_txt_mob_number).setText(mobile)
        status.findViewById<Button>(R.id.btn_status_proceed).performClick()
        var next: Intent
        // Proceed may start other screens first, so intents are taken until the OTP screen. That
        // screen is built with its own intent, leaving the user mid-login and not signed in.
        do next = nextStarted() while (next.component?.className != OTPVerificationActivity::class.java.name)
        val otpScreen = Robolectric.buildActivity(OTPVerificationActivity::class.java, next).setup()
        receive(payload("201"))
        // Neither a foreground snackbar on the OTP screen nor, once it is stopped, a posted
        // notification is produced for a signed-out user.
        assertNull(otpScreen.get().findViewById<View>(MaterialR.id.snackbar_text))
        otpScreen.pause().stop()
        receive(payload("201"))
        assertEquals(0, notifications.size())
    }

    @Test
    fun eachCodeOpensItsOwnScreen() {
        signIn()
        leaveApp()
        val order = OrderDetailsActivity::class.java.name
        // This payload differs only in code 202 and `booking_id` "5002", to check that two order
        // notifications keep separate intents.
        val secondOrder = payload("202").apply { getJSONObject("data").put("booking_id", "5002") }
        // `linkedMapOf` keeps insertion order, so messages arrive in this order. 208 uses type
        // "web", and 212 uses landing "browser", whose intent has no component and so maps to
        // null.
        val expected = linkedMapOf(payload("201") to order, secondOrder to order, payload("204") to order,
            payload("205") to order, payload("211") to order, payload("203") to ReportViewerActivity::class.java.name,
            payload("206") to PackageDetailsActivity::class.java.name, payload("207") to PaymentActivity::class.java.name,
            payload("209") to ReferActivity::class.java.name, payload("210") to HomeActivity::class.java.name,
            payload("208", type = "web") to GenericWebViewActivity::class.java.name, payload("212", landing = "browser") to null)
        for (message in expected.keys) receive(message)
        for ((message, screen) in expected) {
            val intent = target(notifications.getNotification(message.getInt("notification_code")))
            // The payload's JSON is the failure message, identifying which code opened the wrong
            // screen.
            assertEquals(message.toString(), screen, intent.component?.className)
        }
        // two order notifications in a row each open their own booking
        assertEquals(listOf("5001", "5002"), listOf(201, 202).map { target(notifications.getNotification(it)).getStringExtra("booking_id") })
        assertEquals("5001", target(notifications.getNotification(205)).getStringExtra("booking_id"))
        assertEquals("P201", target(notifications.getNotification(206)).getStringExtra("test_id"))
        assertEquals(server.address() + "/pay/payment?bid=5001", target(notifications.getNotification(207)).getStringExtra("url"))
        assertEquals(server.address() + "/pay/payment?bid=5001", target(notifications.getNotification(208)).getStringExtra("url"))
        val browser = target(notifications.getNotification(212))
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(server.address() + "/pay/payment?bid=5001", browser.dataString)
    }

    /** A booking to be paid online, made with the app's own calls: one test in the cart, then the booking. */
    private fun onlineBooking(): String {
        api(RequestType.REQUEST_TYPE_SAVE_CART, RequestData().apply { setCartData("T101", "1") })
        val booking = FinalBookingData().apply {
            // The booking date is the day after now (plus 86400000 ms), and the time is fixed to
            // 10:00:00 by the pattern itself.
            bookingTime = SimpleDateFormat("yyyy-MM-dd 10:00:00").format(Date(System.currentTimeMillis() + 86400000L))
            addressDetails = AddressDetails(JSONObject().put("id", "301").put("address", "Flat 12, Sunrise Apartments")
                .put("locality", "Baner").put("pin", "411045").put("city", "Pune").put("city_id", 1))
            paymentMode = "Pay Now"
        }
        // The id returned is the "bookingid" field of the BOOK reply.
        return api(RequestType.REQUEST_TYPE_BOOK, RequestData().apply { setMultipleBookingData(booking) }).getString("bookingid")
    }

    /** Where the server's page sends the browser. */
    private fun redirectOf(link: String): String {
        val connection = URL(link).openConnection() as HttpURLConnection
        // With redirects off, the Location header of the first reply is read instead of the page
        // it points to.
        connection.instanceFollowRedirects = false
        return connection.getHeaderField("Location")
    }

    @Test
    fun thePaymentLinkOfAnUnpaidBookingShowsTheFailedView() {
        signIn()
        // The link follows the same "bid=<booking id>" shape the notification payloads use.
        val link = URLConfig.paymentURL + "bid=" + onlineBooking()
        val page = launch(PaymentNotificationActivity::class.java, Intent().putExtra("url", link))
        val webView = page.findViewById<WebView>(R.id.payment_webview)
        assertEquals(link, shadowOf(webView).lastLoadedUrl)
        // Handing the redirect target to `shouldOverrideUrlLoading` plays the navigation the page
        // would make. For an unpaid booking, the test expects the web view hidden and the failed
        // view shown.
        webView.webViewClient.shouldOverrideUrlLoading(webView, redirectOf(link))
        assertEquals(View.GONE, webView.visibility)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.payment_failed_view).visibility)
    }

    @Test
    fun thePaymentLinkOfAPaidBookingClosesThePage() {
        signIn()
        // With this flag set, the server's redirect is expected to make the page finish instead of
        // showing the failed view.
        ReplacementServer.paymentsSucceed = true
        val link = URLConfig.paymentURL + "bid=" + onlineBooking()
        val page = launch(PaymentNotificationActivity::class.java, Intent().putExtra("url", link))
        val webView = page.findViewById<WebView>(R.id.payment_webview)
        // a script of the page that fails to load leaves the page; the success link may carry a field left empty
        failedResource(webView.webViewClient, webView, "https://cdn.gateway.invalid/checkout.js")
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(View.GONE, page.findViewById<View>(R.id.payment_failed_view).visibility)
        // An empty `udf1` field is appended to the redirect, and the page must still finish.
        webView.webViewClient.shouldOverrideUrlLoading(webView, redirectOf(link) + "&udf1=")
        assertTrue(page.isFinishing)
    }
}
