/*
 * Robolectric tests drive the order history, order details, invoice, technician tracking, report
 * list, report viewer and share-result screens against the local server at server.address(). Each
 * test first calls signIn. It waits for the access token from the app configuration call, walks
 * the OTP endpoints with raw form POSTs, and stores the session and city in Database, so the
 * screens' own requests carry working credentials. Helpers such as bookForAshaAndRohan and
 * server.store() shape the server's bookings and token behaviour before a screen is launched.
 * Results are read from views, from the intents caught by nextStarted and from Robolectric
 * shadows, with waitUntil polling for replies that arrive asynchronously.
 */
package com.pelrerix

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.navigation.NavigationView
import com.pelrerix.activity.InvoiceViewerActivity
import com.pelrerix.activity.OrderDetailsActivity
import com.pelrerix.activity.PhleboLocationActivity
import com.pelrerix.activity.ReportActivity
import com.pelrerix.activity.ReportViewerActivity
import com.pelrerix.database.Database
import com.pelrerix.fragment.AppConfigListener
import com.pelrerix.imageloader.ReportMgr
import com.pelrerix.misc.Utility
import com.pelrerix.model.CityObject
import com.pelrerix.model.ReportDetails
import com.pelrerix.network.Request.RequestType
import com.pelrerix.network.WebRepo
import com.pelrerix.receiver.ShareReceiver
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date

/** Orders and reports: J24 history, J25 order details, J26 invoice, J27 technician tracking, J28 reports, J29 report viewer, J45 share result. */
@RunWith(RobolectricTestRunner::class)
class OrdersReportsTest : AppTestBase() {

    /** The report folder (ReportMgr) and the FileProvider's roots are kept in statics, which outlive the application of one test. */
    @Before
    fun forgetTheFoldersOfEarlierTests() {
        // The field is private, so reflection opens it; set(null, null) writes a static field, the
        // first null standing for the absent receiver.
        ReportMgr::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** A form POST to the server, as WebRepo sends them; the reply as JSON. */
    private fun post(path: String, vararg fields: Pair<String, String>): JSONObject {
        // The connection goes straight to the server, outside the app's network layer, so these
        // calls need no running screen.
        val c = URL(server.address() + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        // doOutput must be set before outputStream is opened, or the request carries no body.
        c.doOutput = true
        // Only values are URL-encoded and keys go as they are; for example "mobile" to "98 76"
        // becomes "mobile=98+76", and two pairs are joined with "&".
        c.outputStream.use { out -> out.write(fields.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }.toByteArray()) }
        // HttpURLConnection throws an IOException here on an error status, so a refused call fails
        // the test instead of returning JSON.
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    /**
     * What the app holds after the sign-in of [mobile] (a new user signs up as [newName]): the access token of the app
     * configuration (StatusActivity), the session that OTPVerificationActivity stores, and the city of CitySelectionActivity.
     */
    private fun signIn(mobile: String = "9876543210", newName: String? = null) {
        // The token arrives through the listener on another path, which is why the next line polls
        // for it instead of reading it at once.
        WebRepo.callService(AppConfigListener(), RequestType.REQUEST_TYPE_APP_CONFIGURATION, HashMap(), 3)
        waitUntil(what = "an access token") { Database.accessToken != null }
        // Each OTP step answers with a new hash_code that the next step must send, so the steps
        // run strictly in this order.
        var hash = post("/console/auth_get_otp", "mobile" to mobile).getJSONObject("data").getString("hash_code")
        // The code is the SMS text between the first ":" and the next space; "OTP:1234 valid"
        // would give "1234".
        val otp = server.lastSmsTo(mobile)!!.substringAfter(":").substringBefore(" ")
        hash = post("/console/auth_match_otp", "hash_code" to hash, "otp" to otp).getJSONObject("data").getString("hash_code")
        // Only a new user saves a profile, and that must happen before the session is started with
        // the same hash.
        if (newName != null) post("/console/auth_save_user", "hash_code" to hash, "name" to newName, "email" to "new@example.com", "gender" to "F", "dob" to "1995-01-01")
        // The session reply holds the access_key that becomes the JWT below and the user data that
        // saveLoginData keeps.
        val data = post("/console/auth_session_ini", "hash_code" to hash).getJSONObject("data")
        Database.isIntroDone = true
        Database.isLoggedIn = true
        Database.instance.saveLoginData(data)
        // The stored token already carries the "Bearer " prefix, so it can go into a header
        // unchanged.
        Database.jwtToken = "Bearer " + data.getString("access_key")
        Database.instance.applicationVersion = "100"
        // City 1 is also the city that bookForAshaAndRohan sends with its cart and booking.
        Database.instance.saveCustomObject(CityObject().apply { cityId = 1; cityName = "Pune" }, "selected_city")
    }

    /** A booking made earlier through the booking flow: a blood count (or [items], ":"-separated) for the user (101) and Rohan (201), tomorrow; its path_service_id. */
    private fun bookForAshaAndRohan(items: String = "T101"): String {
        // Every call wraps its fields in one JSON object sent as the single form field "data",
        // always with the token, the device id and user 101.
        fun api(name: String, vararg fields: Pair<String, Any>): JSONObject {
            val data = JSONObject().put("accesstoken", Database.accessToken).put("appid", Utility.getDeviceId()).put("user_id", "101")
            for ((k, v) in fields) data.put(k, v)
            return post("/api/$name", "data" to data.toString())
        }
        // Items are ":"-separated codes; "P202:T101" puts a package and a test into one cart.
        api("v2/savecart", "cart_items" to items, "city_id" to 1)
        // include_me "1" keeps the user on the cart beside patient 201, which gives two people per
        // item.
        api("updatePatientToCart", "patient_ids" to JSONArray().put("201"), "include_me" to "1")
        // 86,400,000 ms is 24 hours; the date uses the default time zone and gets a fixed 10:00:00
        // time.
        val tomorrow = SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis() + 86_400_000L)) + " 10:00:00"
        // The returned bookingRefid carries the "PRX" prefix, which callers strip where the
        // screens expect the bare number.
        return api("v4/pathbooking", "test_time" to tomorrow, "city" to 1, "payment_method" to "Pay Later", "pin_code" to "411045",
                "street_address" to "Baner, Pune").getString("bookingRefid")
    }

    /** The home screen with a drawer item chosen. */
    private fun homeDrawer(item: Int): HomeActivity {
        val home = launch(HomeActivity::class.java)
        // performIdentifierAction with flags 0 runs the drawer's selection handler as a tap would.
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        return home
    }

    /** The view of the screen that the drawer put on top of the dashboard. */
    private fun top(home: HomeActivity): View = home.supportFragmentManager.findFragmentById(R.id.main_fragment)!!.requireView()

    /** The seed user's list [listId] of the drawer's [item] screen, once it shows his one booking; the list and that row. */
    private fun seedList(item: Int, listId: Int): Pair<ListView, View> {
        signIn()
        val home = homeDrawer(item)
        // The count reaches 1 only after the server's reply has filled the adapter.
        waitUntil(what = "the list") { top(home).findViewById<ListView>(listId).adapter?.count == 1 }
        // getView with a null convertView builds a fresh row from the adapter's current data, not
        // the row on screen.
        return top(home).findViewById<ListView>(listId).let { it to it.adapter.getView(0, null, it) }
    }

    private fun orderDetails(id: String): OrderDetailsActivity {
        // the server answers after the screen's first frame has built the menu, as it does on a device
        val details = synchronized(server.store()) { launch(OrderDetailsActivity::class.java, Intent().putExtra("booking_id", id)) }
        // The adapter is set only once the details have arrived, so its presence marks a finished
        // load.
        waitUntil(what = "the order details") { details.findViewById<ExpandableListView>(R.id.order_details_list_view).expandableListAdapter != null }
        return details
    }

    /** The report of the seed booking as the report list hands it to the viewer. */
    private fun reportIntent(smart: String) = Intent(app, ReportViewerActivity::class.java).putExtra("report_id", "9001").putExtra("keyArea", "1")
            .putExtra("reportObject", ReportDetails().apply { smartAvail = smart; patientId = "101"; labId = "1"; serviceId = "PRX5001" })

    /** The shown texts of a view and its children. */
    private fun texts(view: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            // An invisible view is skipped along with all its children.
            if (v.visibility != View.VISIBLE) return
            // Texts are collected depth-first in layout order, so tests can pick entries by
            // position; blank texts are left out.
            if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        return out
    }

    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun shown(activity: android.app.Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * The shadow records the last URL given to the WebView's loadUrl.
     */
    private fun loadedUrl(activity: android.app.Activity): String? = shadowOf(activity.findViewById<WebView>(R.id.report_viewer_web_view)).lastLoadedUrl

    /**
     * The file name joins the patient id and the report id from reportIntent.
     */
    private val reportFile get() = ReportMgr.getInstance(app).getFile("101-9001.pdf")

    /**
     * The path is appended unencoded as the file parameter of the bundled pdf.js viewer page.
     */
    private val pdfViewerUrl get() = "file:///android_asset/pdfjs/web/viewer.html?file=" + reportFile.absolutePath

    // ---- J24 order history ----

    @Test
    fun historyListsTheBookingsAndOpensOne() {
        val (list, row) = seedList(R.id.nav_history, R.id.list_history)
        // The list row shows the booking id with a single space after the colon.
        assertEquals(listOf("Booking ID: PRX5001", "Appointment date :", "Jan 15, 2024 8:00", "Completed"), texts(row))
        // J46: the token expires meanwhile; the order's path-style request is repeated after the renewal
        server.store().expireTokens()
        // Position 0 and id 0 stand for the only row.
        list.performItemClick(row, 0, 0)
        val next = nextStarted()
        assertEquals(OrderDetailsActivity::class.java.name, next.component!!.className)
        assertEquals("PRX5001", next.getStringExtra("booking_id"))
        // Launching the very intent that was started keeps the extras the list put in.
        val details = synchronized(server.store()) { launch<OrderDetailsActivity>(next) }
        // The details screen puts two spaces after "Booking ID:", unlike the list row.
        waitUntil(what = "the order after the renewal") { details.findViewById<TextView>(R.id.order_details_txt_booking_id)?.text.toString() == "Booking ID:  PRX5001" }
    }

    @Test
    fun anOrderWhoseTokenCannotBeRenewedShowsTheError() {
        signIn()
        // J46: the token has expired and the server refuses its renewal at the salt, at the grant, or refuses each new token
        for (step in listOf("salt", "grant", "token")) {
            // Each pass sets a new refusal and opens a fresh screen, so each step is checked on
            // its own load.
            server.store().refuseRenewal(step)
            val details = synchronized(server.store()) { launch(OrderDetailsActivity::class.java, Intent().putExtra("booking_id", "PRX5001")) }
            waitUntil(what = "the error after a refused $step") { shown(details, R.id.history_list_error) }
        }
    }

    @Test
    fun historyShowsCancelledAndInProgressAsTheServerSays() {
        signIn()
        val fresh = bookForAshaAndRohan()
        // Per the assertions below, status 2 shows as "Cancelled" and status 7 as "In progress".
        server.store().setBookingStatus("5001", 2)
        server.store().setBookingStatus(fresh, 7)
        val home = homeDrawer(R.id.nav_history)
        waitUntil(what = "the history") { top(home).findViewById<ListView>(R.id.list_history).adapter?.count == 2 }
        val list = top(home).findViewById<ListView>(R.id.list_history)
        val rows = (0..1).map { texts(list.adapter.getView(it, null, list)) }
        // The newer booking comes first; entry 3 of a row is its status, as the first history test
        // shows.
        assertEquals(listOf("Booking ID: $fresh", "In progress"), listOf(rows[0][0], rows[0][3]))
        assertEquals(listOf("Booking ID: PRX5001", "Cancelled"), listOf(rows[1][0], rows[1][3]))
    }

    @Test
    fun aNewUserHasNoOrdersAndNoReports() {
        // A mobile number with newName takes the signup branch of signIn.
        signIn("9000000001", newName = "Neha Rao")
        val home = homeDrawer(R.id.nav_history)
        waitUntil(what = "the empty history") { top(home).findViewById<View>(R.id.error_layout).visibility == View.VISIBLE }
        // The message is the only visible text, so no list rows are showing.
        assertEquals(listOf(app.getString(R.string.message_empty_History)), texts(top(home)))

        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_report, 0)
        waitUntil(what = "the empty reports") { top(home).findViewById<View>(R.id.reportErrorLayoutId).visibility == View.VISIBLE }
        assertEquals(listOf(app.getString(R.string.message_empty_reports)), texts(top(home)))

        // left before the empty history comes
        home.onBackPressed()
        // The first block opens the history again and runs the main looper so the request goes
        // out; the second block then leaves the screen with back.
        leaveBeforeTheReply({
            home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_history, 0)
            shadowOf(Looper.getMainLooper()).idle()
        }) { home.onBackPressed() }
    }

    // ---- J25 order details ----

    @Test
    fun orderDetailsShowTheBookingAndCancelOnePerson() {
        signIn()
        val id = bookForAshaAndRohan()
        val details = orderDetails(id)
        val list = details.findViewById<ExpandableListView>(R.id.order_details_list_view)
        val adapter = list.expandableListAdapter
        assertEquals("Booking ID:  $id", text(details, R.id.order_details_txt_booking_id))
        assertEquals("In progress", text(details, R.id.order_details_txt_status))
        // The name is the first text of each person's group row, up to the comma.
        assertEquals(listOf("Asha Verma", "Rohan Verma"), (0..1).map { texts(adapter.getGroupView(it, true, null, list))[0].substringBefore(",") })
        assertEquals(listOf(" Complete Blood Count", "₹350"), texts(adapter.getChildView(0, 0, true, null, list)))
        assertEquals("Beneficiaries x 2", text(details, R.id.order_details_footer_txt_benf))
        // Two people at ₹350 each give 2 × 350 = ₹700.
        assertEquals("₹700", text(details, R.id.order_details_footer_txt_final_amount))

        // Edit mode turns each person's report button into Cancel.
        shadowOf(details).clickMenuItem(R.id.menu_edit)
        val rohan = adapter.getGroupView(1, true, null, list).findViewById<Button>(R.id.order_details_btn_report)
        assertEquals("Cancel", rohan.text.toString())
        rohan.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Remove Rohan Verma from this booking?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Removing Rohan leaves 700 − 350 = ₹350 to pay, while the total stays ₹700 and the
        // cancelled part shows as "- ₹350".
        waitUntil(what = "the new amounts") { text(details, R.id.order_details_footer_txt_final_amount) == "₹350" }
        assertEquals(listOf("Total amount", "₹700"), listOf(text(details, R.id.order_details_footer_txt_total), text(details, R.id.order_details_footer_txt_total_amount)))
        assertEquals("- ₹350", text(details, R.id.order_details_footer_txt_canceled_price))
        assertEquals("Cancelled", texts(adapter.getGroupView(1, true, null, list)).last())
    }

    @Test
    fun eachPersonsStatusShowsInItsOwnColour() {
        signIn()
        val id = bookForAshaAndRohan()
        // Rohan was taken off the booking earlier, as the order screen's Cancel does
        post("/api/v3/cancelBeneficiaryAndTestsAndPackages", "data" to JSONObject().put("accesstoken", Database.accessToken)
                .put("appid", Utility.getDeviceId()).put("user_id", "101").put("path_service_id", id).put("patient_id", "201").toString())
        val details = orderDetails(id)
        val list = details.findViewById<ExpandableListView>(R.id.order_details_list_view)
        val buttons = (0..1).map { list.expandableListAdapter.getGroupView(it, true, null, list).findViewById<Button>(R.id.order_details_btn_report) }
        assertEquals(listOf("In progress", "Cancelled"), buttons.map { it.text.toString() })
        // The button backgrounds are GradientDrawables whose colour must match the resource of
        // each status.
        assertEquals(listOf(R.color.color_yellow_light1, R.color.color_light_violet).map { ContextCompat.getColor(app, it) },
                buttons.map { (it.background as GradientDrawable).color!!.defaultColor })
    }

    @Test
    fun orderDetailsThatFailedToLoadShowOnRetry() {
        signIn()
        // With the server down, the first load must end in the error view.
        server.stop()
        val details = launch(OrderDetailsActivity::class.java, Intent().putExtra("booking_id", "PRX5001"))
        waitUntil(what = "the error") { shown(details, R.id.history_list_error) }
        // Restarting on the port of the configured server address makes the app's own URL reach
        // the server again.
        server.start(Uri.parse(app.getString(R.string.server_address)).port)
        details.findViewById<Button>(R.id.error_btn_retry).performClick()
        waitUntil(what = "the order details") { details.findViewById<ExpandableListView>(R.id.order_details_list_view).expandableListAdapter != null }
        assertTrue(shown(details, R.id.order_details_list_view))
        assertFalse(shown(details, R.id.history_list_error))
    }

    @Test
    fun theReportButtonOfADonePersonOpensTheirReport() {
        signIn()
        val details = orderDetails("PRX5001")
        val list = details.findViewById<ExpandableListView>(R.id.order_details_list_view)
        val button = list.expandableListAdapter.getGroupView(0, true, null, list).findViewById<Button>(R.id.order_details_btn_report)
        // In the seed booking person 0 is done, so the button offers the report.
        assertEquals("Report", button.text.toString())
        button.performClick()
        val next = nextStarted()
        assertEquals(ReportViewerActivity::class.java.name, next.component!!.className)
        assertEquals(listOf("9001", "1"), listOf(next.getStringExtra("report_id"), next.getStringExtra("keyArea")))
        val report = next.getParcelableExtra<ReportDetails>("reportObject")!!
        assertEquals(listOf("true", "101", "1", "PRX5001"), listOf(report.smartAvail, report.patientId, report.labId, report.serviceId))
    }

    @Test
    fun aPackageAndASeparateTestGiveTwoReportsThatTheReportButtonLists() {
        signIn()
        // A package and a separate test are booked; status 5 lets the screen offer reports.
        val id = bookForAshaAndRohan("P202:T101")
        server.store().setBookingStatus(id, 5)
        val details = orderDetails(id)
        val list = details.findViewById<ExpandableListView>(R.id.order_details_list_view)
        // Group 1 is Rohan, the second person.
        list.expandableListAdapter.getGroupView(1, true, null, list).findViewById<Button>(R.id.order_details_btn_report).performClick()
        val next = nextStarted()
        assertEquals(ReportActivity::class.java.name, next.component!!.className)
        // The report list gets the booking number without "PRX" and Rohan's patient id.
        assertEquals(listOf(id.removePrefix("PRX"), "201"), listOf(next.getStringExtra("booking_id"), next.getStringExtra("patient_id")))
        val reports = launch<ReportActivity>(next)
        waitUntil(what = "Rohan's two reports") { reports.findViewById<ListView>(R.id.report_list)?.adapter?.count == 2 }
        val rows = reports.findViewById<ListView>(R.id.report_list).let { l -> (0..1).map { texts(l.adapter.getView(it, null, l)) } }
        // single() fails if a row names both reports or neither, so each row must belong to
        // exactly one of them.
        assertEquals(listOf("Diabetes Care", "Complete Blood Count"), rows.map { row -> row.single { it == "Diabetes Care" || it == "Complete Blood Count" } })
    }

    @Test
    fun editingAndTheInvoiceFollowTheBookingStatus() {
        signIn()
        val id = bookForAshaAndRohan()
        // status -> (Edit offered, invoice offered, technician tracking offered)
        for ((status, expected) in listOf(7 to listOf(true, false, true), 5 to listOf(false, true, false), 2 to listOf(false, false, false))) {
            server.store().setBookingStatus(id, status)
            val details = orderDetails(id)
            val edit = shadowOf(details).optionsMenu.findItem(R.id.menu_edit).isVisible
            assertEquals("status $status", expected, listOf(edit, shown(details, R.id.order_details_btn_invoice), shown(details, R.id.order_details_txt_track_phlebo)))
        }
    }

    // ---- J26 invoice ----

    @Test
    fun aCompletedBookingsInvoiceIsShownAndShared() {
        signIn()
        val details = orderDetails("PRX5001")
        details.findViewById<Button>(R.id.order_details_btn_invoice).performClick()
        val invoice = launch<InvoiceViewerActivity>(nextStarted())
        val invoiceUrl = server.address() + "/invoice/5001.pdf"
        // The invoice PDF is not fetched by the app but handed to the embedded Drive viewer with
        // its URL encoded.
        assertEquals("https://drive.google.com/viewerng/viewer?embedded=true&url=" + URLEncoder.encode(invoiceUrl, "UTF-8"), loadedUrl(invoice))
        shadowOf(invoice).clickMenuItem(R.id.menu_item_share)
        val chooser = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Sharing the invoice sends its URL as plain text, not the file.
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain", invoiceUrl), listOf(send.action, send.type, send.getStringExtra(Intent.EXTRA_TEXT)))
    }

    // ---- J27 technician tracking ----

    @Test
    fun trackingShowsTheTechnicianAndTheRouteAndDials() {
        signIn()
        val id = bookForAshaAndRohan()
        val details = orderDetails(id)
        details.findViewById<View>(R.id.order_details_txt_track_phlebo).performClick()
        val intent = nextStarted()
        assertEquals(id, intent.getStringExtra("booking_id"))
        // The controller is kept so the finally block can pause, stop and destroy the screen and
        // end its polling.
        val controller = Robolectric.buildActivity(PhleboLocationActivity::class.java, intent).setup()
        try {
            val tracking = controller.get()
            var map: GoogleMap? = null
            (tracking.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
            // A single polyline means the route has been drawn after the technician's position
            // came in.
            waitUntil(what = "the technician and the route") { map?.polylines?.size == 1 }
            assertEquals("Ravi Kumar", text(tracking, R.id.phleboNameTV))
            assertTrue(text(tracking, R.id.durationTV).endsWith(" mins"))
            val markers = map!!.markers
            // The technician's marker comes first and the user's second.
            assertEquals(listOf("Ravi Kumar", "Your Location"), markers.map { it.title })
            assertEquals(listOf(18.5204, 73.8567), listOf(markers[1].position.latitude, markers[1].position.longitude))
            val route = map!!.polylines[0].points
            // The route must start at the technician and end at the user, within 1e-5 degrees.
            assertEquals(markers[0].position.latitude, route.first().latitude, 1e-5)
            assertEquals(markers[1].position.longitude, route.last().longitude, 1e-5)

            val firstDistance = text(tracking, R.id.distanceTV)
            // The distance must change on the next poll, so the screen keeps asking after its
            // first answer.
            waitUntil(12000, "the next poll") { text(tracking, R.id.distanceTV) != firstDistance }

            tracking.findViewById<View>(R.id.phleboCallIV).performClick()
            val dial = nextStarted()
            // ACTION_DIAL only fills in the technician's number in the dialer; it places no call.
            assertEquals(listOf(Intent.ACTION_DIAL, Uri.parse("tel:9123456780")), listOf(dial.action, dial.data))
        } finally {
            controller.pause().stop().destroy()
        }
    }

    // ---- J28 reports ----

    @Test
    fun reportsListMarksUnreadAndOpensTheViewer() {
        val (list, row) = seedList(R.id.nav_report, R.id.report_list)
        // The texts are sorted because only their content, not their order, is checked.
        assertEquals(listOf("Appointment date: Jan 15, 2024", "Booking ID: PRX5001", "Complete Blood Count, Fasting Blood Sugar"), texts(row).sorted())
        assertEquals(R.drawable.lined_yellow_bg, shadowOf(row.findViewById<View>(R.id.report_view_parent).background).createdFromResId)
        list.performItemClick(row, 0, 0)
        val next = nextStarted()
        assertEquals(ReportViewerActivity::class.java.name, next.component!!.className)
        assertEquals("9001", next.getStringExtra("report_id"))
        // A row built after the click has a plain colour background, so the report now counts as
        // read.
        assertTrue(list.adapter.getView(0, null, list).findViewById<View>(R.id.report_view_parent).background is ColorDrawable)
    }

    @Test
    fun reportsThatFailToLoadOfferRetryAndRetryShowsThem() {
        signIn()
        // The port is saved before the stop, because the restart needs the same one.
        val port = server.port()
        server.stop()
        val reports = launch(ReportActivity::class.java)
        val retry = reports.findViewById<View>(R.id.errot_btn_retry)
        waitUntil(what = "the error") {
            // Both the time-out message and the retry button must show before the retry is tried.
            reports.findViewById<TextView>(R.id.message_id).text.toString() == app.getString(R.string.error_connection_time_out) && retry.visibility == View.VISIBLE
        }
        server.start(port)
        retry.performClick()
        waitUntil(what = "the reports") { reports.findViewById<ListView>(R.id.report_list).let { it.visibility == View.VISIBLE && it.adapter?.count == 1 } }
    }

    @Test
    fun oneBookingsPersonSeesOnlyTheirReports() {
        signIn()
        val id = bookForAshaAndRohan()
        server.store().setBookingStatus(id, 5)
        val reports = launch(ReportActivity::class.java, Intent().putExtra("booking_id", id.removePrefix("PRX")).putExtra("patient_id", "201"))
        waitUntil(what = "Rohan's reports") { reports.findViewById<ListView>(R.id.report_list)?.adapter?.count == 1 }
        val list = reports.findViewById<ListView>(R.id.report_list)
        assertTrue(texts(list.adapter.getView(0, null, list)).contains("Booking ID: $id"))
    }

    @Test
    fun afterAReportWasViewedTheReportListAsksForAReview() {
        signIn()
        // The lambda drains the queue of started services until null, so each call only sees
        // services started since the last one.
        fun reviewAsked() = generateSequence { shadowOf(app).nextStartedService }.any { it.action == "com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE" }
        fun openReports() {
            val reports = launch(ReportActivity::class.java)
            waitUntil(what = "the reports") { reports.findViewById<ListView>(R.id.report_list)?.adapter?.count == 1 }
        }
        openReports()
        assertFalse(reviewAsked())
        // Opening the viewer alone raises the view count, which the next visit to the list reads.
        launch(ReportViewerActivity::class.java, reportIntent("true"))
        assertEquals(1, Database.reportViewCount)
        // the Play Store is absent: the review task fails and the list stays as it is
        openReports()
        idleFor(300)
        assertTrue(reviewAsked())
    }

    // ---- J29 report viewer ----

    @Test
    fun theReportViewerDownloadsThePdfAndShowsItWithPdfJs() {
        signIn()
        val viewer = launch(ReportViewerActivity::class.java, reportIntent("false"))
        waitUntil(what = "the PDF") { loadedUrl(viewer) == pdfViewerUrl }
        // A real PDF begins with "%PDF", so the file holds the download and not an error page.
        assertEquals("%PDF", reportFile.readText().take(4))
        assertFalse(shown(viewer, R.id.smart_toggle))
        assertTrue(shadowOf(viewer).optionsMenu.findItem(R.id.menu_item_share).isVisible)
        // The viewer page loads pdf.js from the build folder, which must ship both scripts.
        assertTrue(app.assets.open("pdfjs/web/viewer.html").bufferedReader().readText().contains("../build/pdf.min.js"))
        assertEquals(listOf("pdf.min.js", "pdf.worker.min.js"), app.assets.list("pdfjs/build")!!.sorted())
    }

    @Test
    fun aSmartReportIsShownFirstAndTheToggleSwitchesToThePdf() {
        signIn()
        val viewer = launch(ReportViewerActivity::class.java, reportIntent("true"))
        waitUntil(what = "the smart report") { loadedUrl(viewer) != null }
        val url = loadedUrl(viewer)!!
        assertTrue(url, url.startsWith(server.address() + "/smartreport/"))
        // The last path segment is Base64 of token, device id, service id, patient and the two 1s
        // of lab id and key area, joined by "/".
        assertEquals("${Database.accessToken}/${Utility.getDeviceId()}/PRX5001/101/1/1", String(Base64.decode(url.substringAfterLast("/"), Base64.NO_WRAP)))
        assertTrue(shown(viewer, R.id.smart_toggle))
        // The share item stays hidden while the smart report shows.
        assertFalse(shadowOf(viewer).optionsMenu.findItem(R.id.menu_item_share).isVisible)

        viewer.findViewById<RadioButton>(R.id.pdfReport).performClick()
        waitUntil(what = "the PDF") { loadedUrl(viewer) == pdfViewerUrl }
        assertTrue(shadowOf(viewer).optionsMenu.findItem(R.id.menu_item_reload).isVisible)
    }

    @Test
    fun reloadDownloadsAgainAndShareOffersThePdfThroughTheFileProvider() {
        signIn()
        val viewer = launch(ReportViewerActivity::class.java, reportIntent("false"))
        waitUntil(what = "the PDF") { loadedUrl(viewer) == pdfViewerUrl }
        // Overwriting the file with "stale" lets the wait below tell the new download from the old
        // one.
        reportFile.writeText("stale")
        shadowOf(viewer).clickMenuItem(R.id.menu_item_reload)
        // the download deletes the old file before it writes the new one
        waitUntil(what = "the new download") { runCatching { reportFile.readText() }.getOrDefault("").startsWith("%PDF") }

        shadowOf(viewer).clickMenuItem(R.id.menu_item_share)
        val chooser = nextStarted()
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The PDF is shared as a list of streams with a single entry.
        assertEquals(listOf(Intent.ACTION_SEND_MULTIPLE, "application/pdf"), listOf(send.action, send.type))
        val uri = send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.single()
        assertEquals("content://com.pelrerix.provider/files/reports/101-9001.pdf", uri.toString())
        // Reading through the content resolver proves the provider maps the URI to the downloaded
        // file.
        assertEquals("%PDF", app.contentResolver.openInputStream(uri)!!.bufferedReader().readText().take(4))
    }

    @Test
    fun aReloadThatCannotDownloadClosesTheProgress() {
        signIn()
        val viewer = launch(ReportViewerActivity::class.java, reportIntent("false"))
        waitUntil(what = "the PDF") { loadedUrl(viewer) == pdfViewerUrl }
        server.stop()
        shadowOf(viewer).clickMenuItem(R.id.menu_item_reload)
        // The progress dialog must show at once, before the download fails.
        val progress = ShadowDialog.getLatestDialog()
        assertTrue(progress.isShowing)
        waitUntil(what = "the progress to close") { !progress.isShowing }
    }

    // ---- J45 share result ----

    @Test
    fun theShareChoosersResultGoesToShareReceiver() {
        signIn()
        val viewer = launch(ReportViewerActivity::class.java, reportIntent("false"))
        waitUntil(what = "the PDF") { loadedUrl(viewer) == pdfViewerUrl }
        shadowOf(viewer).clickMenuItem(R.id.menu_item_share)
        // the chooser's result sender (EXTRA_CHOSEN_COMPONENT_INTENT_SENDER; Android 15 names it CHOOSER_RESULT_INTENT_SENDER)
        val chooser = nextStarted().extras!!
        // The sender is found by type among all extras, so the test holds under either name of the
        // key; single() fails unless there is exactly one.
        val sender = chooser.keySet().map { chooser.get(it) }.filterIsInstance<RoboIntentSender>().single()
        val result = shadowOf(sender.pendingIntent)
        assertTrue(result.isBroadcast)
        // The pending intent must be a broadcast that resolves to ShareReceiver.
        assertEquals(ShareReceiver::class.java.name, app.packageManager.queryBroadcastReceivers(result.savedIntent, 0).single().activityInfo.name)
        val chosen = ComponentName("com.example.mail", "com.example.mail.Compose")
        // Sending the intent acts as the chooser reporting which app the user picked.
        sender.sendIntent(app, 0, Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, chosen), null, null)
        waitUntil(what = "the chooser's result") { shadowOf(app).broadcastIntents.isNotEmpty() }
        val sent = shadowOf(app).broadcastIntents.last()
        // The broadcast must reach ShareReceiver and carry the chosen component unchanged.
        assertEquals(listOf(ShareReceiver::class.java.name, chosen), listOf(sent.component!!.className, sent.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT)))
    }
}
