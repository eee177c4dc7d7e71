/*
 * Drives the app's real cart, coupon, people, booking, payment and confirmation screens under
 * Robolectric against a local replacement server, checking what a person would see and tap. Each
 * test first signs in the seed account through the server's OTP calls and stores the session and
 * city as the sign-in screens would. It then fills the server's cart directly, opens the screens
 * through their intents and follows each started intent by hand. Results of closed screens are
 * handed back with receiveResult, or the earlier screen is paused and resumed. Helpers share the
 * running server, the Database singleton and the main looper, which is idled after taps.
 */
package com.pelrerix

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonElement
import com.pelrerix.activity.AddressActivity
import com.pelrerix.activity.BeneficiaryActivity
import com.pelrerix.activity.CartActivity
import com.pelrerix.activity.ConfirmActivity
import com.pelrerix.activity.PaymentActivity
import com.pelrerix.activity.SearchTestActivity
import com.pelrerix.activity.SuccessActivity
import com.pelrerix.activity.ValidCouponActivity
import com.pelrerix.database.Database
import com.pelrerix.model.BeneficiaryObject
import com.pelrerix.model.CityObject
import com.pelrerix.model.LoginData
import com.pelrerix.network.KAError
import com.pelrerix.network.NetworkListener.Responsebridge
import com.pelrerix.network.Request.RequestType
import com.pelrerix.network.RequestData
import com.pelrerix.network.WebRepo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import server.ReplacementServer
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.Locale

/** J18 the cart, J19 coupons, J20 who the tests are for, J21 confirm booking, J22 paying online, J23 the booking confirmation. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1800dp") // a tall screen, so that every list lays out all its rows
class CartBookingTest : AppTestBase() {

    // ---- the app's state: the seed user signed in (what OTPVerificationActivity stores), Pune chosen, tests in the cart ----

    private fun console(type: RequestType, form: HashMap<String, String>): JSONObject {
        // The listener sets reply; a failure throws an AssertionError carrying the server's text
        // from inside the callback.
        var reply: JSONObject? = null
        WebRepo.callTokenService(object : Responsebridge {
            override fun onSuccess(response: JsonElement?, requestType: RequestType?) { reply = JSONObject(response.toString()) }
            override fun onFail(response: String?, requestType: RequestType?, error: KAError) = throw AssertionError(response)
        }, type, form)
        // Waits until the listener has set reply; the test thread continues only once the token
        // service has answered.
        waitUntil(what = "the reply to $type") { reply != null }
        // Only the "data" object of the reply is returned, which is where the OTP and session
        // calls put hash_code and access_key.
        return reply!!.getJSONObject("data")
    }

    /**
     * Signs in the seed mobile number through the three OTP steps, then writes the login state,
     * session, bearer token and Pune city where the app's screens read them.
     */
    private fun signedInWithCity() {
        val mobile = "9876543210"
        val sent = console(RequestType.REQUEST_TYPE_AUTH_GET_OTP, hashMapOf("mobile" to mobile))
        // The code is read as the first four characters after the first colon of the last SMS the
        // server recorded for that number.
        val otp = server.lastSmsTo(mobile)!!.substringAfter(":").take(4)
        val matched = console(RequestType.REQUEST_TYPE_AUTH_MATCH_OTP,
            RequestData().apply { setAuthVerifyOTPData(sent.getString("hash_code"), otp) }.dataPayLoad)
        val session = console(RequestType.REQUEST_TYPE_AUTH_SESSION_INI, hashMapOf("hash_code" to matched.getString("hash_code")))
        // Both flags are set so that the launched screens treat the app as past its intro and
        // signed in.
        Database.isIntroDone = true
        Database.isLoggedIn = true
        Database.instance.saveLoginData(session)
        // The bearer token is built from the session's access_key, as later main-base calls send
        // it.
        Database.jwtToken = "Bearer " + session.getString("access_key")
        // The city the cart and booking calls are made for; a test that skips this step runs
        // without a chosen city.
        Database.instance.saveCustomObject(CityObject().apply { cityId = 1; cityName = "Pune"; stateId = 21; stateName = "Maharashtra" }, "selected_city")
    }

    /** A main-base call made as the app's screens make it. */
    private fun call(type: RequestType, data: RequestData): JSONObject {
        // Unlike console, the whole reply is returned, since callers read "message" or
        // "subuser_id" at its top level.
        var reply: JSONObject? = null
        WebRepo.callService(object : Responsebridge {
            override fun onSuccess(response: JsonElement?, requestType: RequestType?) { reply = JSONObject(response.toString()) }
            override fun onFail(response: String?, requestType: RequestType?, error: KAError) = throw AssertionError(response)
        }, type, hashMapOf("data" to data.data["data"].toString()), 3)
        waitUntil(what = "the reply to $type") { reply != null }
        return reply!!
    }

    /** Tests into the server's cart as the search and package screens put them there (v2/savecart). */
    private fun inCart(ids: String) {
        // ids are joined with colons, so "T101:T102" puts both tests into the cart for lab "1".
        call(RequestType.REQUEST_TYPE_SAVE_CART, RequestData().apply { setCartData(ids, "1") })
    }

    /** The people of the cart as the beneficiary screen sends them (updatePatientToCart). */
    private fun forPeople(self: Boolean, vararg ids: String) {
        // self says whether the signed-in account holder is one of the cart's people; each id is a
        // family member added alongside.
        call(RequestType.REQUEST_TYPE_UPDATE_BENEFICIERY_TO_CART, RequestData().apply { setBeneficiaryDataToCart(self, arrayListOf(*ids)) })
    }

    /**
     * Starts the activity named by the intent's component and runs it through setup (create,
     * start, resume, visible); the caller's T must match that class or the cast fails later.
     */
    private fun <T : Activity> open(intent: Intent): ActivityController<T> {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, intent).setup()
    }

    /** The cart as the dashboard, search and package screens open it. */
    private fun openCart(): ActivityController<CartActivity> {
        // Opens the cart as the dashboard would, with a plain intent and no extras.
        val cart = open<CartActivity>(Intent(app, CartActivity::class.java))
        // The cart has loaded once either a shown grand total or the empty-cart message appears.
        waitUntil(what = "the cart") { total(cart.get()).isNotEmpty() || shows(cart.get(), app.getString(R.string.message_empty_cart)) }
        return cart
    }

    /** Back on a screen after the one it started closed. */
    private fun backTo(screen: ActivityController<*>) {
        // Pausing and resuming runs the screen's onResume again, which is how a screen sees
        // changes made while another one was on top.
        screen.pause().resume()
    }

    // ---- what a person sees and taps ----

    private fun views(root: View): List<View> =
        if (root is ViewGroup && root.visibility == View.VISIBLE) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    /**
     * Finds the first shown TextView, depth first, whose whole text equals the given text; views
     * inside a hidden ViewGroup are never searched.
     */
    private fun textView(activity: Activity, text: String): TextView? =
        views(activity.window.decorView).filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString() == text }

    private fun shows(activity: Activity, text: String) = textView(activity, text) != null

    /**
     * Taps the text the way a person would: the click goes to the nearest view, the text or an
     * ancestor, that has a click listener.
     */
    private fun tap(activity: Activity, text: String) {
        var v: View = textView(activity, text) ?: throw AssertionError("no \"$text\" in ${visibleTexts(activity)}")
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        // Runs everything the click posted to the main looper, so dialogs and started intents
        // exist when the tap returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns the grand total's text only while it is shown, otherwise an empty string, so a
     * hidden total never matches an amount.
     */
    private fun total(cart: Activity) = cart.findViewById<TextView>(R.id.grandTotal)?.takeIf { it.isShown }?.text?.toString().orEmpty()

    /** Waits for a snackbar with the text (an earlier one may still be on its way out). */
    private fun assertSnackbar(activity: Activity, text: String, timeoutMs: Long = 3000) = waitUntil(timeoutMs, "the snackbar \"$text\"") {
        // Matches the Material snackbar's text view by its id, so any snackbar with that exact
        // text counts.
        views(activity.window.decorView).any { it.id == com.google.android.material.R.id.snackbar_text && (it as TextView).text.toString() == text }
    }

    /**
     * The cast expects the newest dialog to be an AppCompat AlertDialog, as the cart's remove
     * confirmation is.
     */
    private fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    // ---- J18 the cart ----

    @Test
    fun theCartShowsEachTestForEveryPersonAndRemovingOneLowersTheTotal() {
        // Two tests for two people: 350 × 2 = 700 plus 600 × 2 = 1200 gives the expected ₹1900.
        signedInWithCity()
        inCart("T101:T102")
        forPeople(true, "201")
        val cart = openCart().get()
        assertEquals("₹1900", total(cart))
        // Each test row shows its price times the number of people and the product; the short
        // labels are the two people's markers.
        for (text in listOf("Complete Blood Count", "₹350 * 2", "₹700", "Lipid Profile", "₹600 * 2", "₹1200", "AV", "RV")) {
            assertTrue(text, shows(cart, text))
        }
        // The first shown "Remove" belongs to the Complete Blood Count row, so confirming it
        // leaves 1900 − 700 = 1200.
        tap(cart, "Remove")
        val alert = latestDialog()
        assertEquals("Alert!", alert.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // The row goes only after the positive button of the "Alert!" dialog is pressed.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil(what = "the new total") { total(cart) == "₹1200" }
        assertFalse(shows(cart, "Complete Blood Count"))
    }

    @Test
    fun hardCopyAndReferralCoinsChangeTheTotal() {
        // One test at ₹600 for one person: the hard copy adds 50 (₹650), the referral coins take
        // off 100 (₹500), and tapping either again undoes it.
        signedInWithCity()
        inCart("T102")
        val cart = openCart().get()
        assertEquals("₹600", total(cart))
        tap(cart, app.getString(R.string.hard_copy_charges))
        waitUntil(what = "the hard copy charge") { total(cart) == "₹650" }
        tap(cart, app.getString(R.string.hard_copy_charges))
        waitUntil(what = "no hard copy charge") { total(cart) == "₹600" }
        tap(cart, app.getString(R.string.referral_discount))
        waitUntil(what = "the coins used") { total(cart) == "₹500" }
        tap(cart, app.getString(R.string.referral_discount))
        waitUntil(what = "no coins used") { total(cart) == "₹600" }
    }

    @Test
    fun aFailedRequestIsShownWithRetryAndRetryRepeatsIt() {
        signedInWithCity()
        inCart("T102")
        // The port is kept so the server can be started again at the same address the app already
        // calls.
        val port = server.port()
        server.stop()
        // Opened directly rather than through openCart, since the cart will not load while the
        // server is down.
        val cart = open<CartActivity>(Intent(app, CartActivity::class.java)).get()
        waitUntil(what = "the error") { shows(cart, app.getString(R.string.error_connection_time_out)) }
        server.start(port)
        // Retry repeats the failed cart load, after which the ₹600 total appears.
        tap(cart, app.getString(R.string.retry_button_text))
        waitUntil(what = "the cart") { total(cart) == "₹600" }
        // the coins fail to go on: retry puts them on, it does not load the cart again
        server.stop()
        // With the server down, switching the coins on fails and offers Retry; after restart Retry
        // applies them, 600 − 100 = 500.
        tap(cart, app.getString(R.string.referral_discount))
        waitUntil(what = "the error") { shows(cart, app.getString(R.string.retry_button_text)) }
        server.start(port)
        tap(cart, app.getString(R.string.retry_button_text))
        waitUntil(what = "the coins used") { total(cart) == "₹500" }
    }

    @Test
    fun anEmptyCartSaysSoAndAddTestOpensTheSearch() {
        signedInWithCity()
        // Nothing was put into the cart, so it loads as empty.
        val cart = openCart().get()
        assertTrue(shows(cart, app.getString(R.string.message_empty_cart)))
        tap(cart, app.getString(R.string.add_test))
        val search = nextStarted()
        assertEquals(SearchTestActivity::class.java.name, search.component!!.className)
        // The search screen is told it was opened from the cart through the "from" extra.
        assertEquals("Cart", search.getStringExtra("from"))
    }

    // ---- J19 coupons ----

    /** With two tests in the cart, opens the coupon screen from the cart's "Apply coupon" and waits for the server's coupons. */
    private fun coupons(): Triple<Activity, Intent, ValidCouponActivity> {
        // Two tests for one person make a ₹950 total for the coupon tests.
        signedInWithCity()
        inCart("T101:T102")
        val cart = openCart().get()
        tap(cart, app.getString(R.string.apply_coupon))
        // The intent the cart started is kept, since the result must later be delivered against
        // the same intent.
        val started = nextStarted()
        val coupons = open<ValidCouponActivity>(started).get()
        // WELCOME50 being shown means the server's coupon list has arrived and been laid out.
        waitUntil(what = "the coupons") { shows(coupons, "WELCOME50") }
        return Triple(cart, started, coupons)
    }

    /** The coupon screen closed: its result goes back to the cart, as the system hands it over. */
    private fun returned(cart: Activity, started: Intent, screen: Activity) {
        // Robolectric does not pass a finished screen's result back on its own, so it is delivered
        // here once the screen is finishing.
        waitUntil(what = "the screen to close") { screen.isFinishing }
        shadowOf(cart).receiveResult(started, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    /**
     * The error text under the code field, or null while that field is hidden.
     */
    private fun red(coupons: Activity) = coupons.findViewById<TextView>(R.id.apply_coupon_txt_error).takeIf { it.isShown }?.text?.toString()

    @Test
    fun aTypedValidCouponReturnsToTheCartWithTheDiscount() {
        val (cart, started, coupons) = coupons()
        val shown = visibleTexts(coupons)
        // Positions of the valid-coupons heading, HEALTH100 and the invalid-coupons heading in
        // screen order; a missing text gives −1.
        val order = listOf(app.getString(R.string.select_valid_coupons), "HEALTH100", app.getString(R.string.invalid_coupons)).map { shown.indexOf(it) }
        // The valid heading must be present and precede HEALTH100, which precedes the invalid
        // heading, with SUMMER200 and WELCOME50 listed after it.
        assertTrue(shown.toString(), order[0] >= 0 && order == order.sorted() && shown.indexOf("SUMMER200") > order[2] && shown.indexOf("WELCOME50") > order[2])
        // The code is typed with surrounding spaces, which must not stop it being applied.
        coupons.findViewById<EditText>(R.id.apply_coupon_txt_coupon).setText(" HEALTH100 ")
        tap(coupons, "Apply")
        returned(cart, started, coupons)
        // HEALTH100 takes ₹100 off the ₹950 cart, giving ₹850.
        waitUntil(what = "the discount") { total(cart) == "₹850" }
        assertTrue(shows(cart, app.getString(R.string.coupon_applied)) && shows(cart, "- ₹100") && shows(cart, app.getString(R.string.modify)))
    }

    @Test
    fun anUnknownCodeShowsTheServersReasonATappedCouponAppliesAndRemovingItRestoresTheTotal() {
        val (cart, started, coupons) = coupons()
        coupons.findViewById<EditText>(R.id.apply_coupon_txt_coupon).setText("NOSUCH")
        tap(coupons, "Apply")
        // The server's own reason is shown in red and the screen stays open.
        waitUntil(what = "the reason") { red(coupons) == "This coupon code is not valid." }
        assertFalse(coupons.isFinishing)
        val list = coupons.findViewById<ExpandableListView>(R.id.valid_coupon_listview)
        var row: View = textView(coupons, "HEALTH100")!!
        // Climbs from the coupon's text to the row that is a direct child of the list, since only
        // such a row has a list position.
        while (row.parent !== list) row = row.parent as View
        val at = list.getPositionForView(row)
        // Clicks the row as the list would, with its position and item id.
        list.performItemClick(row, at, list.getItemIdAtPosition(at))
        returned(cart, started, coupons)
        waitUntil(what = "the discount") { total(cart) == "₹850" }
        // Tapping the applied-coupon row removes the coupon: the total returns to ₹950 and "Apply
        // coupon" shows again.
        tap(cart, app.getString(R.string.coupon_applied))
        waitUntil(what = "the full total") { total(cart) == "₹950" }
        assertTrue(shows(cart, app.getString(R.string.apply_coupon)))
    }

    @Test
    fun couponsThatCannotBeLoadedShowTheErrorAndNotThatThereAreNone() {
        signedInWithCity()
        inCart("T101")
        tap(openCart().get(), app.getString(R.string.apply_coupon))
        val started = nextStarted()
        // The server is stopped after the cart has loaded but before the coupon screen asks for
        // its coupons.
        server.stop()
        val coupons = open<ValidCouponActivity>(started).get()
        waitUntil(what = "the error") { shows(coupons, app.getString(R.string.error_connection_time_out)) }
        // A failed load must not be reported as there being no coupons.
        assertFalse(shows(coupons, app.getString(R.string.coupons_not_available)))
    }

    // ---- J20 who the tests are for ----

    private fun people(cart: Activity): Pair<Intent, BeneficiaryActivity> {
        // The header's edit button on the cart starts the people screen.
        cart.findViewById<Button>(R.id.single_text_header_btn_edit).performClick()
        val started = nextStarted()
        val people = open<BeneficiaryActivity>(started).get()
        // The family member's name being shown means the people list has loaded.
        waitUntil(what = "the people") { shows(people, "Rohan Verma") }
        return started to people
    }

    @Test
    fun tickingSomeoneAndUpdatingPutsThemIntoTheCart() {
        signedInWithCity()
        inCart("T101:T102")
        val cartScreen = openCart()
        val cart = cartScreen.get()
        val (_, people) = people(cart)
        assertTrue(shows(people, "Asha Verma"))
        // Ticks the family member; the account holder stays ticked, so the result lists the family
        // member and is_self_selected is true.
        tap(people, "Rohan Verma")
        // The menu's edit item sends the selection to the server and finishes the screen with its
        // result.
        shadowOf(people).clickMenuItem(R.id.menu_edit)
        waitUntil(what = "the update") { people.isFinishing }
        val result = shadowOf(people).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(people).resultCode)
        // The price in the result is for two people: (350 + 600) × 2 = 1900.
        assertEquals(1900, result.getIntExtra("price", 0))
        assertEquals(listOf("Rohan Verma"), result.getParcelableArrayListExtra<BeneficiaryObject>("beneficiaries")!!.map { it.objectName })
        assertTrue(result.getBooleanExtra("is_self_selected", false))
        // No result is delivered to the cart here; resuming it must show the cart the server now
        // holds for two people.
        backTo(cartScreen)
        waitUntil(what = "the cart for two") { total(cart) == "₹1900" }
        assertTrue(shows(cart, "₹350 * 2") && shows(cart, "RV"))
    }

    @Test
    fun updatingWithNobodyTickedAsksForSomeone() {
        signedInWithCity()
        inCart("T101")
        val (_, people) = people(openCart().get())
        // Tapping the account holder unticks the only selected person, so the update is refused
        // with a snackbar and the screen stays open.
        tap(people, "Asha Verma")
        shadowOf(people).clickMenuItem(R.id.menu_edit)
        assertSnackbar(people, app.getString(R.string.error_empty_beneficiary))
        assertFalse(people.isFinishing)
    }

    // ---- J21 confirm booking ----

    /** "Proceed" in the cart opens the confirm screen with the cart. */
    private fun confirmFromCart(): ActivityController<ConfirmActivity> {
        val cart = openCart().get()
        // Proceed in the cart starts the confirm screen, which is opened from the intent it
        // started.
        cart.findViewById<Button>(R.id.proceedBtn).performClick()
        return open(nextStarted())
    }

    /** The address row opens the address book in booking flow; tapping the seed address takes it. */
    private fun chooseAddress(confirm: ActivityController<ConfirmActivity>) {
        tap(confirm.get(), app.getString(R.string.address))
        val started = nextStarted()
        assertEquals(AddressActivity::class.java.name, started.component!!.className)
        // The address book must be opened in booking flow, so tapping a row picks it and closes
        // the book.
        assertTrue(started.getBooleanExtra("booking_flow", false))
        val book = open<AddressActivity>(started).get()
        val list = book.findViewById<ListView>(R.id.list_address)
        waitUntil(what = "the addresses") { list.isShown && list.adapter != null && list.adapter.count > 0 }
        // Clicks the first address row with a freshly built row view, as the list would report it.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        assertTrue(book.isFinishing)
        // No result is handed back; the confirm screen is only paused and resumed after the book
        // closes.
        backTo(confirm)
    }

    /**
     * A new Calendar on each read, one day after the current time.
     */
    private val tomorrow: Calendar get() = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }

    /** Tomorrow in the date picker, then the first slot of the time list; returns the slot as shown. */
    private fun chooseDateAndTime(confirm: Activity): String {
        tap(confirm, app.getString(R.string.date_dialog_title))
        waitUntil(what = "the date picker") { ShadowDialog.getLatestDialog() is DatePickerDialog }
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The picker's month is zero-based, matching Calendar.MONTH, so tomorrow's fields pass
        // straight through.
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH))
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The time list can open only once a date has been set.
        tap(confirm, app.getString(R.string.time_dialog_title))
        val slots = latestDialog().listView
        // The first slot's text as the list shows it, returned for the date and time checks.
        val slot = slots.adapter.getItem(0).toString()
        slots.performItemClick(slots.adapter.getView(0, null, slots), 0, 0)
        shadowOf(Looper.getMainLooper()).idle()
        return slot
    }

    private fun proceed(confirm: Activity) {
        confirm.findViewById<Button>(R.id.proceedBtn).performClick()
        // Lets the booking request and its reply be handled for 100 ms of looper time.
        idleFor(100)
    }

    /** The booking from the cart up to the way of paying, as a person makes it; returns the confirm screen and the slot. */
    private fun readyToBook(payNow: Boolean): Pair<ConfirmActivity, String> {
        signedInWithCity()
        inCart("T101:T102")
        val confirm = confirmFromCart()
        chooseAddress(confirm)
        val slot = chooseDateAndTime(confirm.get())
        // Pay-later picks the cash radio button; payNow picks online payment.
        confirm.get().findViewById<View>(if (payNow) R.id.payment_btn_rad_online else R.id.payment_btn_rad_cod).performClick()
        return confirm.get() to slot
    }

    /** The whole booking from the cart; returns the screen the app opens next and the slot. */
    private fun book(payNow: Boolean): Pair<Intent, String> {
        val (confirm, slot) = readyToBook(payNow)
        proceed(confirm)
        // The booking's next screen is whatever the confirm screen started after proceeding.
        return nextStarted() to slot
    }

    @Test
    fun withAddressDateTimeAndPayLaterTheCartIsBooked() {
        val (next, slot) = book(payNow = false)
        assertEquals(SuccessActivity::class.java.name, next.component!!.className)
        val booking = JSONObject(next.getStringExtra("booking_details")!!)
        // The booking carries the chosen address, which includes the seed address's building name.
        assertTrue(booking.getString("address"), booking.getString("address").contains("Sunrise Apartments"))
        val day = String.format("%tF", tomorrow)
        // The server gets yyyy-MM-dd plus the slot in 24-hour form, e.g. a slot of "02:00 PM"
        // becomes "14:00:00", so testtime reads "<tomorrow> 14:00:00".
        assertEquals(day + " " + java.text.SimpleDateFormat("HH:mm:ss").format(java.text.SimpleDateFormat("hh:mm a").parse(slot)!!), booking.getString("testtime"))
        // One person, two tests: 350 + 600 = 950 payable.
        assertEquals(950, booking.getInt("testcostpayable"))
    }

    @Test
    fun onADeviceWithArabicDigitsTheCartIsBooked() {
        val (confirm, _) = readyToBook(payNow = false)
        val deviceLocale = Locale.getDefault()
        // The default locale is Arabic only while proceeding, so numbers the app formats then use
        // that locale's digits.
        Locale.setDefault(Locale("ar"))
        try {
            proceed(confirm)
        } finally {
            // Restored in finally so later tests keep the device's locale even if proceeding
            // throws.
            Locale.setDefault(deviceLocale)
        }
        assertEquals(SuccessActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun aBookingWhoseReplyTimesOutIsSentOnce() {
        val (confirm, _) = readyToBook(payNow = false)
        // the server is busy past the app's time-out (10 s) and then books what reached it
        synchronized(server.store()) {
            proceed(confirm)
            // The snackbar may take up to 30 s to appear, since the reply only times out after the
            // app's own limit.
            assertSnackbar(confirm, app.getString(R.string.error_connection_time_out), 30000)
        }
        val bookings = { call(RequestType.REQUEST_TYPE_HISTORY, RequestData()).getJSONArray("message").length() }
        // Once the held booking goes through the history reaches 2; a further second with the
        // count still 2 shows the app sent the booking once, since a repeat would make it 3.
        waitUntil(what = "the booking") { bookings() == 2 }
        idleFor(1000)
        assertEquals(2, bookings())
    }

    @Test
    fun eachMissingPartIsAskedForInOrder() {
        signedInWithCity()
        // Adds a family member with a name, gender and birth date, whose new subuser_id is then
        // put into the cart with the account holder.
        val added = call(RequestType.REQUEST_TYPE_ADD_BENEFICIARY, RequestData().apply {
            setBeneficiaryAddData(BeneficiaryObject().apply { objectName = "Anne-Marie Verma"; gender = "F"; dob = "2001-03-09" })
        })
        inCart("T101")
        forPeople(true, added.getString("subuser_id"))
        val confirmScreen = confirmFromCart()
        val confirm = confirmScreen.get()
        proceed(confirm)
        // The first check on proceeding is the people's birth date and gender.
        assertSnackbar(confirm, app.getString(R.string.valid_dob_and_gender))
        // leaving her out on the beneficiary screen comes back as its result
        tap(confirm, app.getString(R.string.beneficiary_info))
        val started = nextStarted()
        val people = open<BeneficiaryActivity>(started).get()
        waitUntil(what = "the people") { shows(people, "Anne-Marie Verma") }
        tap(people, "Anne-Marie Verma")
        shadowOf(people).clickMenuItem(R.id.menu_edit)
        waitUntil(what = "the update") { people.isFinishing }
        // The people screen's result is delivered to the confirm screen, which takes its new
        // selection from it.
        shadowOf(confirm).receiveResult(started, shadowOf(people).resultCode, shadowOf(people).resultIntent)
        proceed(confirm)
        // Then come, in order, the address, the date, the time (which asks for a date first) and
        // the way of paying, each refused with its own snackbar.
        assertSnackbar(confirm, app.getString(R.string.error_address))
        chooseAddress(confirmScreen)
        proceed(confirm)
        assertSnackbar(confirm, app.getString(R.string.error_date))
        tap(confirm, app.getString(R.string.time_dialog_title))
        assertSnackbar(confirm, app.getString(R.string.select_date_first))
        chooseDateAndTime(confirm)
        proceed(confirm)
        assertSnackbar(confirm, app.getString(R.string.error_payment_mode))
    }

    @Test
    fun anOwnerWithoutABirthDateIsAskedForIt() {
        signedInWithCity()
        // an account that has no birth date: the sign-in stored none
        Database.instance.saveCustomObject((Database.instance.getCustomObject("login_data") as LoginData).apply { dob = null }, "login_data")
        inCart("T101")
        val confirm = confirmFromCart().get()
        proceed(confirm)
        assertSnackbar(confirm, app.getString(R.string.valid_dob_and_gender))
    }

    // ---- J22 paying online ----

    /** Where the server's payment page sends the browser (its redirect), fetched as the WebView would. */
    private fun redirectOf(page: String): String {
        val http = URL(page).openConnection() as HttpURLConnection
        // Redirects are not followed, so the 302's Location, where the gateway sends the browser,
        // can be read.
        http.instanceFollowRedirects = false
        try {
            assertEquals(302, http.responseCode)
            return http.getHeaderField("Location")
        } finally {
            // The connection is closed even when the status check fails.
            http.disconnect()
        }
    }

    /** The payment screen's WebView loads the page; the page redirects; the WebView asks the app's client about the new address. */
    private fun payOn(payment: PaymentActivity) {
        val web = payment.findViewById<WebView>(R.id.payment_webview)
        // The address the payment screen last asked its WebView to load.
        val page = shadowOf(web).lastLoadedUrl
        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, page, null)
        val next = redirectOf(page)
        // Only when the app's client does not take over the redirect is the new page reported as
        // started and finished, as a WebView would do.
        if (!client.shouldOverrideUrlLoading(web, next)) {
            client.onPageStarted(web, next, null)
            client.onPageFinished(web, next)
        }
    }

    @Test
    fun aPaidPaymentLeadsToTheConfirmationWithTheTransaction() {
        // A static switch on the replacement server makes its payment page redirect to success.
        ReplacementServer.paymentsSucceed = true
        val (next, _) = book(payNow = true)
        assertEquals(PaymentActivity::class.java.name, next.component!!.className)
        val payment = open<PaymentActivity>(next).get()
        payOn(payment)
        val success = nextStarted()
        assertEquals(SuccessActivity::class.java.name, success.component!!.className)
        // The success screen's transaction id starts with "TXN" followed by the booking id the
        // payment screen was given.
        assertTrue(success.getStringExtra("transaction_id")!!.startsWith("TXN" + next.getStringExtra("booking_id")))
        assertTrue(payment.isFinishing)
    }

    @Test
    fun aScriptThatFailsKeepsThePaymentPageAndASuccessLinkInAnyOrderGivesTheTransaction() {
        ReplacementServer.paymentsSucceed = true
        val payment = open<PaymentActivity>(book(payNow = true).first).get()
        val web = payment.findViewById<WebView>(R.id.payment_webview)
        val page = shadowOf(web).lastLoadedUrl
        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, page, null)
        // A failed script load from another host must leave the payment page up and the failed
        // view hidden.
        failedResource(client, web, "https://cdn.gateway.invalid/checkout.js")
        assertTrue(web.isShown)
        assertFalse(payment.findViewById<View>(R.id.payment_failed_view).isShown)
        // the gateway's success link with the transaction first and a field left empty
        val paid = Uri.parse(redirectOf(page))
        val txnid = paid.getQueryParameter("txnid")!!
        // A success link with txnid before bid and an empty udf1 must still yield the same
        // transaction id.
        client.shouldOverrideUrlLoading(web, server.address() + "/pay/success_direct.php?txnid=$txnid&bid=${paid.getQueryParameter("bid")}&udf1=")
        assertEquals(txnid, nextStarted().getStringExtra("transaction_id"))
    }

    @Test
    fun anUnpaidPaymentShowsTheFailedView() {
        // paymentsSucceed is not set here, so the gateway's redirect leads to failure.
        val (next, _) = book(payNow = true)
        val payment = open<PaymentActivity>(next).get()
        payOn(payment)
        assertTrue(payment.findViewById<View>(R.id.payment_failed_view).isShown)
        assertFalse(payment.findViewById<View>(R.id.payment_webview).isShown)
        // The failed view replaces the WebView and the payment screen stays open.
        assertFalse(payment.isFinishing)
    }

    // ---- J23 the booking confirmation ----

    @Test
    fun theConfirmationShowsTheBookingAndDoneGoesHomeWithTheCartEmptied() {
        val (next, slot) = book(payNow = false)
        // The booking id sent to the confirmation is read back from the booking details.
        val bookingId = JSONObject(next.getStringExtra("booking_details")!!).getString("bookingid")
        val success = open<SuccessActivity>(next).get()
        // "Cash on collection" showing means the booking's details have been bound.
        waitUntil(what = "the booking details") { shows(success, "Cash on collection") }
        // The date is shown as a two-digit day, short month name, comma and year, followed by the
        // chosen slot and the payable amount in brackets.
        for (text in listOf(String.format(app.getString(R.string.booking_id), bookingId), String.format("%1\$td %1\$tb, %1\$tY", tomorrow), slot,
                "(₹950)", "Complete Blood Count", "Lipid Profile", "Asha Verma")) {
            assertTrue(text + " in " + visibleTexts(success), shows(success, text))
        }
        assertTrue(visibleTexts(success).any { it.contains("Sunrise Apartments") })
        // The menu's edit item is "Done": it starts the home screen and finishes the confirmation.
        shadowOf(success).clickMenuItem(R.id.menu_edit)
        val home = nextStarted()
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertTrue(success.isFinishing)
        // The cart is empty after booking, as the server now holds it.
        assertTrue(shows(openCart().get(), app.getString(R.string.message_empty_cart)))
    }

    @Test
    fun theConfirmationBoundAgainListsEachTestAndPersonOnce() {
        val (next, _) = book(payNow = false)
        val success = open<SuccessActivity>(next).get()
        waitUntil(what = "the booking details") { shows(success, "Cash on collection") }
        val shown = visibleTexts(success)
        val list = success.findViewById<RecyclerView>(R.id.successRecycle)
        // Binding every row again must show exactly the same texts, so rows and people are not
        // added twice.
        list.adapter!!.notifyDataSetChanged()
        // Waits until the new binding has been laid out before reading the screen again.
        waitUntil(what = "the rows bound again") { !list.isLayoutRequested && !list.hasPendingAdapterUpdates() }
        assertEquals(shown, visibleTexts(success))
    }
}
