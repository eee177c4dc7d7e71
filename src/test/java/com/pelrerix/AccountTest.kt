/*
 * Robolectric tests that drive the account screens of the home drawer against a local test server.
 * Each test signs in, opens a drawer item or launches a screen, acts through views, menus, dialogs
 * and pickers, and then checks the views, the intents started, what Database stores and what the
 * server answers. Private helpers hold the shared steps: signIn and home set up the session, over
 * runs a screen started from home and hands its result back, and holder, row, field, type and save
 * reach into the ListView and RecyclerView forms. The waits settle the main looper because replies
 * and posted work reach the views only when it runs. homeScreen is the only state the helpers
 * share, so over needs home, or a test that builds home itself, to run first.
 */
package com.pelrerix

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.text.InputType
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import com.pelrerix.activity.AddressActivity
import com.pelrerix.activity.BeneficiaryActivity
import com.pelrerix.activity.CartActivity
import com.pelrerix.activity.CitySelectionActivity
import com.pelrerix.activity.NewAddressActivity
import com.pelrerix.activity.NewBeneficiaryActivity
import com.pelrerix.activity.StatusActivity
import com.pelrerix.database.Database
import com.pelrerix.fragment.BookTestFragment
import com.pelrerix.fragment.ReferFragment
import com.pelrerix.imageloader.ReportMgr
import com.pelrerix.misc.Constant
import com.pelrerix.model.AddressDetails
import com.pelrerix.model.CityObject
import com.pelrerix.model.LoginData
import com.pelrerix.model.UserGroup
import com.pelrerix.network.KAError
import com.pelrerix.network.NetworkListener
import com.pelrerix.network.Request
import com.pelrerix.network.RequestData
import com.pelrerix.network.WebRepo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import java.util.Calendar
import java.util.Locale

/** J30-J39: the account screens of the drawer (addresses, beneficiaries, profile, coupons, referral, help, city, privacy, logout). */
@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTestBase() {

    /**
     * Posts a form-encoded body to the test server's console endpoint, outside the app, and parses
     * the reply as JSON. Each value is URL-encoded and the names are not.
     */
    private fun console(name: String, vararg form: Pair<String, String>): JSONObject {
        val c = URL(server.address() + "/console/" + name).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { out -> out.write(form.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }.toByteArray()) }
        // HttpURLConnection throws on an error status when inputStream is read, so a console step
        // that fails stops the test at this point.
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    /**
     * The seed user signed in with the city Pune, as the app leaves it: the first screen stored the app configuration,
     * OTPVerificationActivity stored the session of auth_session_ini and CitySelectionActivity the city.
     */
    private fun signIn() {
        // a person taps the screen: the app's windows are in touch mode
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        // and granted the SMS permission that the first screen asks for
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        // StatusActivity runs first so that the app fetches and stores its configuration. The wait
        // after this keys on helpMsgHeader, which is filled from that configuration.
        launch(StatusActivity::class.java)
        waitUntil(what = "the app configuration") { !Database.helpMsgHeader.isNullOrEmpty() }
        // The login takes three console steps, and each hash_code feeds the next one: ask for an
        // OTP, match it with the code read from the SMS the server recorded, then open the
        // session.
        val sent = console("auth_get_otp", "mobile" to MOBILE).getJSONObject("data").getString("hash_code")
        // Takes the text between the first ':' and the next space of the last SMS sent to the
        // number. For "x:4821 y" this gives "4821", so the code must follow the colon with no
        // space.
        val otp = server.lastSmsTo(MOBILE)!!.substringAfter(":").substringBefore(" ")
        val verified = console("auth_match_otp", "hash_code" to sent, "otp" to otp).getJSONObject("data").getString("hash_code")
        val data = console("auth_session_ini", "hash_code" to verified).getJSONObject("data")
        // Writes what the login and city screens store after a login, so that HomeActivity starts
        // as it would for a signed-in user in Pune.
        Database.isIntroDone = true
        Database.isLoggedIn = true
        Database.instance.saveLoginData(data)
        // The token is stored together with its "Bearer " prefix, as the session keeps it.
        Database.jwtToken = "Bearer " + data.optString("access_key")
        Database.instance.saveCustomObject(PUNE, "selected_city")
    }

    /**
     * Set by home() and by tests that build HomeActivity themselves. over() pauses, restarts and
     * resumes it, so one of them must run first.
     */
    private lateinit var homeScreen: ActivityController<HomeActivity>

    private fun home(): HomeActivity {
        signIn()
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the drawer and its views exist when it returns.
        homeScreen = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup()
        return homeScreen.get()
    }

    /**
     * A screen that home started comes on top and is used until it closes; then home comes back, with the result when
     * [request] asked for one.
     */
    private fun <T : Activity> over(request: Intent, forResult: Boolean, use: (T) -> Unit): T {
        // Takes home through pause and stop, as happens when another activity covers it, so that
        // its restart and resume code runs when it comes back.
        homeScreen.pause().stop()
        val top = launch<T>(request)
        use(top)
        // use must make the top screen finish, for example by saving or deleting; if it does not,
        // this wait fails.
        waitUntil(what = "the screen to close") { top.isFinishing }
        homeScreen.restart()
        // The result reaches home's onActivityResult before resume, as on a device. Robolectric
        // finds the request code from the intent home started, so forResult works only for a
        // screen that home started for a result.
        if (forResult) shadowOf(homeScreen.get()).receiveResult(request, shadowOf(top).resultCode, shadowOf(top).resultIntent)
        homeScreen.resume()
        return top
    }

    /** Chooses a drawer item, as a tap on it does. */
    private fun open(home: HomeActivity, item: Int) {
        // performIdentifierAction runs the navigation listener for the item directly, without
        // opening the drawer.
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        settle()
    }

    /** Runs the main looper with the clock moving, so that layout passes and posted work run. */
    private fun settle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The message of the snackbar shown, if one comes within a second (one shown before has to go first). */
    private fun snackbar(activity: Activity): String? {
        // Polls ten times, and each settle moves the clock by 100 ms, so a snackbar waiting behind
        // an earlier one has up to a second to appear. The first text found is returned.
        repeat(10) {
            settle()
            activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.let { return it.text.toString() }
        }
        // null means no snackbar text appeared in that second.
        // profileRefusesAnEmptyNameOrABadEmail asserts this.
        return null
    }

    /**
     * The text of the first item of the primary clip. If nothing was copied, the !! throws a
     * NullPointerException.
     */
    private fun clipboard(): String =
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    /** The screen of the drawer item on top (the home screen stays below it). */
    private fun screen(home: HomeActivity): View = home.supportFragmentManager.fragments.last { it.view != null }.requireView()

    private fun text(view: View, id: Int): String = view.findViewById<TextView>(id).text.toString()

    private fun row(list: ListView, position: Int): View {
        // ListView keeps child views only for the rows on screen, so setSelection first scrolls
        // the row into view.
        list.setSelection(position)
        // A child index counts from the first visible row: with position 7 and first visible
        // position 5, the row is child 2.
        waitUntil(what = "row $position") { settle(); list.getChildAt(position - list.firstVisiblePosition) != null }
        return list.getChildAt(position - list.firstVisiblePosition)
    }

    /** Taps an item of the overflow menu of an address row. */
    private fun addressMenu(list: ListView, position: Int, item: Int) {
        // The overflow button opens a PopupMenu. ShadowPopupMenu keeps the latest one, and its
        // item listener is called directly, as a tap on the item would call it.
        row(list, position).findViewById<View>(R.id.address_btn_overflow).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        settle()
    }

    /**
     * Used only right after an action that shows an AlertDialog; the cast fails for any other kind
     * of dialog.
     */
    private fun latestAlert(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    private fun holder(list: RecyclerView, position: Int): View {
        // A RecyclerView binds rows only during a layout pass, so the wait settles the looper
        // until the holder for the position exists.
        waitUntil(what = "row $position") { settle(); list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Each form row holds its EditText under the id general_txt_edit; position is the row's
     * adapter position.
     */
    private fun field(list: RecyclerView, position: Int): EditText = holder(list, position).findViewById(R.id.general_txt_edit)

    /** Saves [form]; the error then shown under field [position] of [list]. */
    private fun errorOnSave(form: Activity, list: RecyclerView, position: Int): String? {
        save(form)
        // Gives null when the row shows no error, so a missing error and a disabled one read the
        // same.
        return holder(list, position).findViewById<TextInputLayout>(R.id.general_txt_wrapper).run { if (isErrorEnabled) error?.toString() else null }
    }

    /** Types into a field of a form, as a person does: the field takes the focus and the text is typed (the form keeps it once the focus leaves). */
    private fun type(list: RecyclerView, position: Int, value: String) {
        val edit = field(list, position)
        edit.requestFocus()
        edit.setText(value)
        // The settle lets the focus and text changes, and any work they post, run before the next
        // step.
        settle()
    }

    /** Picks a date in the date picker that the focused date field opened. */
    private fun pickDate(list: RecyclerView, position: Int, year: Int, month: Int, day: Int) {
        // On a date row, taking the focus alone opens the picker, which is then read back as the
        // newest dialog.
        field(list, position).requestFocus()
        settle()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The month is 0-based as in Calendar, so pickDate(..., 1991, 5, 14) picks 14 June 1991
        // and is stored as 1991-06-14.
        picker.updateDate(year, month, day)
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        settle()
    }

    private fun save(form: Activity) {
        // menu_edit is the save item of the form's options menu; clickMenuItem delivers it to
        // onOptionsItemSelected.
        shadowOf(form).clickMenuItem(R.id.menu_edit)
        settle()
    }

    private fun string(id: Int, vararg args: Any): String = app.getString(id, *args)

    /** An address of the user in another city, saved by the app's own request (as an earlier visit to the book leaves it). */
    private fun addressInMumbai() {
        // cityId 2 is the id that the city checks below expect after the city changes to Mumbai.
        val mumbai = AddressDetails().apply { address = "Sea Breeze, Flat 4"; locality = "Bandra"; pincode = "400050"; cityId = 2; stateId = 21 }
        val data = RequestData().apply { setAddAddressData(mumbai) }
        var done = false
        // Saves through WebRepo, as the app does, using the session that signIn stored. onFail
        // throws, so a failed save becomes an AssertionError raised in the callback.
        WebRepo.callService(object : NetworkListener.Responsebridge {
            override fun onSuccess(response: com.google.gson.JsonElement?, type: Request.RequestType?) { done = true }
            override fun onFail(message: String?, type: Request.RequestType?, error: KAError) = throw AssertionError(message)
        }, Request.RequestType.REQUEST_TYPE_ADD_ADDRESS, hashMapOf("data" to data.data["data"].toString()), 3)
        // The wait holds the test until the callback sets done, so the second address exists
        // before any address screen loads.
        waitUntil(what = "the Mumbai address") { done }
    }

    // ---- J30 address book ----

    @Test
    fun addressBookShowsEditsAndDeletesAddresses() {
        val home = home()
        open(home, R.id.nav_address)
        val list = screen(home).findViewById<ListView>(R.id.list_address)
        // The seed user has one address. The list becomes visible only after the load, so the wait
        // checks both the visibility and the count.
        waitUntil(what = "the address book") { list.visibility == View.VISIBLE && list.count == 1 }
        assertTrue(row(list, 0).findViewById<TextView>(R.id.address_txt_address).text.contains("Flat 12, Sunrise Apartments"))

        // Edit starts NewAddressActivity. The test launches that intent itself to check the
        // prefilled form, then finishes it without saving.
        addressMenu(list, 0, R.id.menu_edit_item)
        val edit = nextStarted()
        assertEquals(NewAddressActivity::class.java.name, edit.component!!.className)
        val form = launch<NewAddressActivity>(edit)
        settle()
        assertTrue(visibleTexts(form).containsAll(listOf(string(R.string.update_address), "Flat 12, Sunrise Apartments", "Baner", "Pune", "411045")))
        form.finish()

        addressMenu(list, 0, R.id.menu_delete_item)
        // The delete goes to the server, and the fragment's empty-book text shows that the reply
        // has come.
        waitUntil(what = "the empty address book") { text(screen(home), R.id.error_text) == string(R.string.message_empty_address_book) }
        // the server has it no more: the book loads empty again
        home.onBackPressed()
        // Opening the item again reloads the book from the server, which shows the delete was kept
        // there.
        open(home, R.id.nav_address)
        waitUntil(what = "the reloaded address book") { screen(home).findViewById<View>(R.id.error_view).visibility == View.VISIBLE }
        assertEquals(string(R.string.message_empty_address_book), text(screen(home), R.id.error_text))
        // left before the empty book comes
        home.onBackPressed()
        leaveBeforeTheReply({ open(home, R.id.nav_address) }) { home.onBackPressed() }
    }

    // ---- J36 help ----

    @Test
    fun helpShowsTheConfiguredContactsAndDialsOrWrites() {
        val home = home()
        open(home, R.id.nav_help)
        // These texts come from the app configuration that signIn waited for.
        assertTrue(visibleTexts(home).containsAll(listOf("We are here to help", "Call or write to us any day between 8 am and 8 pm.",
                "18001234567", "care@pelrerix.test")))

        home.findViewById<View>(R.id.help_call_parent_view).performClick()
        val dial = nextStarted()
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:18001234567", dial.dataString)

        home.findViewById<View>(R.id.help_email_parent_view).performClick()
        // The email goes out through a chooser, so the mail intent is read from the chooser's
        // EXTRA_INTENT.
        val chooser = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("message/rfc822", email.type)
        assertEquals(listOf("care@pelrerix.test"), email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
    }

    // ---- J37 city ----

    @Test
    fun cityShowsTheCurrentCityAndChangesIt() {
        val home = home()
        open(home, R.id.nav_city)
        assertEquals(string(R.string.current_city, "Pune"), text(screen(home), R.id.city_txt_desc))

        home.findViewById<View>(R.id.city_btn_change_city).performClick()
        val cities = launch<CitySelectionActivity>(nextStarted())
        val list = cities.findViewById<ListView>(R.id.city_listView)
        waitUntil(what = "the city list") { (list.adapter?.count ?: 0) > 1 }
        // Mumbai is found by its name rather than its position, because the order of the list
        // comes from the server.
        val mumbai = (0 until list.adapter.count).first { (list.adapter.getItem(it) as CityObject).cityName == "Mumbai" }
        list.performItemClick(row(list, mumbai), mumbai, list.adapter.getItemId(mumbai))
        // Choosing a city starts home again, and the new city is already stored.
        assertEquals(HomeActivity::class.java.name, nextStarted().component!!.className)
        assertEquals(2, (Database.instance.getCustomObject("selected_city") as CityObject).cityId)
    }

    // ---- J38 privacy ----

    @Test
    fun privacyShowsTheConfiguredTermsPage() {
        val home = home()
        open(home, R.id.nav_privacy)
        val page = screen(home) as WebView
        // PrivacyFragment loads Database.tnCUrl, which the configuration sets to the server's
        // terms page; lastLoadedUrl records that load.
        assertEquals(server.address() + "/terms.html", shadowOf(page).lastLoadedUrl)
    }

    // ---- J39 logout ----

    @Test
    fun logoutClearsEverythingOnYesAndNothingOnCancel() {
        val home = home()
        // A cached report file, so that the test can check that logout empties ReportMgr's folder.
        ReportMgr.getInstance(app).createNewFile("101-9001.pdf")
        open(home, R.id.nav_logout)
        // Cancel comes first: cancelling must keep both the session and the home screen.
        latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        settle()
        assertTrue(Database.isLoggedIn)
        assertFalse(home.isFinishing)

        // logout chosen again asks again
        open(home, R.id.nav_logout)
        assertTrue(latestAlert().isShowing)
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val status = nextStarted()
        assertEquals(StatusActivity::class.java.name, status.component!!.className)
        // Clear-task together with new-task removes home and any screen below it, so back cannot
        // lead into the signed-in app.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, status.flags)
        assertTrue(home.isFinishing)
        assertFalse(Database.isLoggedIn)
        assertNull(Database.instance.getCustomObject("login_data"))
        // reports/ under filesDir is ReportMgr's folder, so a missing file shows that
        // clearApplicationData ran.
        assertFalse(File(app.filesDir, "reports/101-9001.pdf").exists())
    }

    @Test
    fun bookingFlowTakesAnAddressOfTheCityOrChangesTheCity() {
        // home() is called for the sign-in and the running home screen; the address screens are
        // launched directly on top of it.
        home()
        addressInMumbai()
        val booking = Intent(app, AddressActivity::class.java).putExtra("booking_flow", true)

        // With booking_flow true, a tapped address is stored as selected_address and the screen
        // closes.
        val same = launch<AddressActivity>(booking)
        val list = same.findViewById<ListView>(R.id.list_address)
        waitUntil(what = "the addresses") { list.count == 2 }
        // 1000 is the id of the seed user's Pune address, the same id the edit test expects to
        // keep.
        val pune = (0 until list.count).first { (list.adapter.getItem(it) as AddressDetails).addressId == "1000" }
        list.performItemClick(row(list, pune), pune, 0)
        assertTrue(same.isFinishing)
        assertEquals("1000", (Database.instance.getCustomObject("selected_address") as AddressDetails).addressId)

        val other = launch<AddressActivity>(booking)
        val list2 = other.findViewById<ListView>(R.id.list_address)
        waitUntil(what = "the addresses") { list2.count == 2 }
        // With two rows, the other position is 1 - pune: 0 becomes 1 and 1 becomes 0.
        val mumbai = 1 - pune
        list2.performItemClick(row(list2, mumbai), mumbai, 0)
        // An address outside the selected city asks for a city change first, and yes switches the
        // city.
        assertEquals(string(R.string.city_change), latestAlert().findViewById<TextView>(android.R.id.message)!!.text.toString())
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // home again, and the dashboard takes the cart on
        waitUntil(what = "the cart") { shadowOf(app).peekNextStartedActivity()?.component?.className == CartActivity::class.java.name }
        // Two activities start and their order is not fixed, so they are compared as a set.
        val started = listOf(nextStarted(), nextStarted())
        assertEquals(setOf(CartActivity::class.java.name, HomeActivity::class.java.name), started.map { it.component!!.className }.toSet())
        // home comes in a task of its own, without the screens of the booking behind it
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
                started.first { it.component!!.className == HomeActivity::class.java.name }.flags)
        assertEquals(2, (Database.instance.getCustomObject("selected_city") as CityObject).cityId)
        // Along with the city change, the Mumbai address becomes the selected address.
        assertEquals("Bandra", (Database.instance.getCustomObject("selected_address") as AddressDetails).locality)
    }

    // ---- J31 new address ----

    @Test
    fun aNewAddressIsSavedAndComesBackWithTheServersId() {
        val home = home()
        open(home, R.id.nav_address)
        val list = screen(home).findViewById<ListView>(R.id.list_address)
        waitUntil(what = "the address book") { list.count == 1 }
        screen(home).findViewById<View>(R.id.btn_add_address).performClick()

        // forResult is true because the address book starts the form for a result and reads the
        // new address from that result.
        val form = over<NewAddressActivity>(nextStarted(), forResult = true) { form ->
            val fields = form.findViewById<RecyclerView>(R.id.newaddress_recycle_view)
            // Row 3 is the city, filled from the selected city. Rows 1, 2 and 4 are the landmark,
            // locality and pincode, as the error test below shows.
            assertEquals("Pune", field(fields, 3).text.toString())
            type(fields, 1, "House 7, Lake View")
            type(fields, 2, "Aundh")
            type(fields, 4, "411007")
            save(form)
        }
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)
        val saved = shadowOf(form).resultIntent.getSerializableExtra("new_address") as AddressDetails
        // The address that was just saved also becomes the selected one.
        assertEquals(saved.addressId, (Database.instance.getCustomObject("selected_address") as AddressDetails).addressId)
        waitUntil(what = "the new address in the book") { list.count == 2 }
        // the id is the server's, and the newest address comes first
        assertEquals(saved.addressId, (list.adapter.getItem(0) as AddressDetails).addressId)
        assertEquals("Aundh", (list.adapter.getItem(0) as AddressDetails).locality)
    }

    @Test
    fun anEditedAddressKeepsItsId() {
        val home = home()
        open(home, R.id.nav_address)
        val list = screen(home).findViewById<ListView>(R.id.list_address)
        waitUntil(what = "the address book") { list.count == 1 }
        addressMenu(list, 0, R.id.menu_edit_item)
        val form = over<NewAddressActivity>(nextStarted(), forResult = true) { form ->
            type(form.findViewById(R.id.newaddress_recycle_view), 1, "Pashan")
            save(form)
        }
        // The result keeps the id 1000, so the server updated the address instead of adding one,
        // and the book still has a single address.
        assertEquals("1000", (shadowOf(form).resultIntent.getSerializableExtra("new_address") as AddressDetails).addressId)
        waitUntil(what = "the edited address") { list.count == 1 && (list.adapter.getItem(0) as AddressDetails).locality == "Pashan" }
    }

    @Test
    fun aBookingAddressInAnotherCitySwitchesTheCityAndStartsHomeAfresh() {
        signIn()
        // The form runs alone here, without home, with booking_flow set.
        val form = launch(NewAddressActivity::class.java, Intent().putExtra("booking_flow", true))
        val fields = form.findViewById<RecyclerView>(R.id.newaddress_recycle_view)
        // Focus on the city row starts CitySelectionActivity instead of opening the keyboard.
        field(fields, 3).requestFocus()
        val picker = nextStarted()
        val cities = launch<CitySelectionActivity>(picker)
        val list = cities.findViewById<ListView>(R.id.city_listView)
        waitUntil(what = "the city list") { (list.adapter?.count ?: 0) > 1 }
        val mumbai = (0 until list.adapter.count).first { (list.adapter.getItem(it) as CityObject).cityName == "Mumbai" }
        list.performItemClick(row(list, mumbai), mumbai, list.adapter.getItemId(mumbai))
        waitUntil(what = "the chosen city") { cities.isFinishing }
        // The city result is handed back by hand, because the form was not started through over().
        shadowOf(form).receiveResult(picker, shadowOf(cities).resultCode, shadowOf(cities).resultIntent)
        type(fields, 1, "Sea Breeze, Flat 4")
        type(fields, 2, "Bandra")
        type(fields, 4, "400050")
        save(form)
        assertEquals(string(R.string.city_change), latestAlert().findViewById<TextView>(android.R.id.message)!!.text.toString())
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val home = nextStarted()
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, home.flags)
        assertEquals(2, (Database.instance.getCustomObject("selected_city") as CityObject).cityId)
    }

    @Test
    fun addressFormRefusesAMissingLandmarkOrLocalityAndAWrongPincode() {
        signIn()
        val form = launch(NewAddressActivity::class.java, Intent().putExtra("booking_flow", false))
        val fields = form.findViewById<RecyclerView>(R.id.newaddress_recycle_view)
        // Each save reports the error under the first row the test has not filled yet, so the test
        // fills the rows one by one.
        assertEquals(string(R.string.error_landmark), errorOnSave(form, fields, 1))
        type(fields, 1, "House 7, Lake View")
        assertEquals(string(R.string.error_locality), errorOnSave(form, fields, 2))
        type(fields, 2, "Aundh")
        // A pincode of six digits can still be refused.
        type(fields, 4, "012345")
        assertEquals(string(R.string.error_pincode), errorOnSave(form, fields, 4))
        assertFalse(form.isFinishing)
    }

    private fun place(locality: String, city: String, pin: String) {
        // Sets the single address that PlaceGeocoder returns for any location. Its featureName,
        // subLocality, locality and postalCode fill form rows 1 to 4.
        PlaceGeocoder.places = listOf(Address(java.util.Locale.getDefault()).apply {
            featureName = "House 7"; subLocality = locality; this.locality = city; adminArea = "Maharashtra"; postalCode = pin
        })
    }

    private fun fix(lat: Double, lng: Double) {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // time and elapsedRealtimeNanos are set to the current time, as a live fix carries them.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis(); elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        })
    }

    @Test
    @Config(shadows = [PlaceGeocoder::class])
    fun currentLocationFillsTheFormOrTellsTheCityIsNotServed() {
        signIn()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val form = launch(NewAddressActivity::class.java, Intent().putExtra("booking_flow", false))
        val fields = form.findViewById<RecyclerView>(R.id.newaddress_recycle_view)
        val switch = holder(fields, 0).findViewById<SwitchCompat>(R.id.location_switch)

        place("Aundh", "Pune", "411007")
        // Turning the switch on asks for a location, and the fix that follows answers it.
        switch.performClick()
        fix(18.5590, 73.8078)
        waitUntil(what = "the address of the location") { field(fields, 2).text.toString() == "Aundh" }
        assertEquals(listOf("House 7", "Aundh", "Pune", "411007"), (1..4).map { field(fields, it).text.toString() })

        // Switching off and on again makes the second fix answer a new request.
        switch.performClick()
        place("Civil Lines", "Nagpur", "440001")
        switch.performClick()
        fix(21.1458, 79.0882)
        // Nagpur's address brings the not-serviceable message instead of filling the form.
        waitUntil(what = "the city message") { snackbar(form) == string(R.string.not_serviceable_city) }
    }

    // ---- J32 beneficiaries ----

    private fun members(home: HomeActivity): RecyclerView =
        holder(screen(home).findViewById(R.id.beneficiaryRecycle), 1).findViewById(R.id.cartTestRecycle)

    /**
     * Reads each member row's title through holder, which waits for the row to bind, so the names
     * come in adapter order.
     */
    private fun names(home: HomeActivity): List<String> = members(home).let { list ->
        (0 until list.adapter!!.itemCount).map { holder(list, it).findViewById<TextView>(R.id.beneficary_cell_txt_title).text.toString() }
    }

    private fun editMember(home: HomeActivity, name: String) {
        val list = members(home)
        // indexOf gives -1 for a name that is not there, and holder then waits for a row that
        // never binds.
        val at = names(home).indexOf(name)
        holder(list, at).findViewById<View>(R.id.beneficary_cell_btn_edit).performClick()
    }

    @Test
    fun familyMembersAreAddedAndRemoved() {
        val home = home()
        open(home, R.id.nav_beneficiary)
        waitUntil(what = "the family") { names(home) == listOf("Rohan Verma") }

        // Row 0 of the outer list holds the add button, and row 1 holds the members' list.
        holder(screen(home).findViewById(R.id.beneficiaryRecycle), 0).findViewById<View>(R.id.tvAddBen).performClick()
        // she turns 20 tomorrow
        val born = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1); add(Calendar.YEAR, -20) }
        over<NewBeneficiaryActivity>(nextStarted(), forResult = false) { form ->
            val fields = form.findViewById<RecyclerView>(R.id.new_beneficiary_recycleview)
            type(fields, 0, "Meera Verma")
            pickDate(fields, 1, born.get(Calendar.YEAR), born.get(Calendar.MONTH), born.get(Calendar.DAY_OF_MONTH))
            holder(fields, 2).findViewById<View>(R.id.gender_btn_female).performClick()
            save(form)
        }
        waitUntil(what = "the new member") { names(home) == listOf("Rohan Verma", "Meera Verma") }
        // The age counts whole years, so a birthday still a day away gives 19, not 20.
        assertEquals("F, 19 Yrs", text(holder(members(home), 1), R.id.beneficary_cell_txt_desc))

        editMember(home, "Meera Verma")
        over<NewBeneficiaryActivity>(nextStarted(), forResult = false) { form ->
            holder(form.findViewById(R.id.new_beneficiary_recycleview), 3).findViewById<View>(R.id.footer_button).performClick()
        }
        waitUntil(what = "the member removed") { names(home) == listOf("Rohan Verma") }
    }

    @Test
    fun theDashboardFollowsAnEditedOrRemovedMember() {
        signIn()
        // the dashboard shows Rohan, chosen there earlier
        Database.instance.setBeneficairyData(UserGroup.Message().apply { user_id = "201"; name = "Rohan Verma"; gender = "M"; dob = "1986-11-02" },
                Constant.BENEFIACIRY_DATA)
        homeScreen = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup()
        val home = homeScreen.get()
        // BookTestFragment.beneficiary_id follows the stored beneficiary, and 201 is the user_id
        // of the member stored above.
        waitUntil(what = "Rohan's dashboard") { BookTestFragment.beneficiary_id == "201" }
        open(home, R.id.nav_beneficiary)
        waitUntil(what = "the family") { names(home) == listOf("Rohan Verma") }

        editMember(home, "Rohan Verma")
        over<NewBeneficiaryActivity>(nextStarted(), forResult = false) { form ->
            type(form.findViewById(R.id.new_beneficiary_recycleview), 0, "Rohan K Verma")
            save(form)
        }
        // A rename also rewrites the stored beneficiary, so the dashboard keeps the same person
        // under the new name.
        assertEquals("Rohan K Verma", Database.instance.getBenefiacryData(Constant.BENEFIACIRY_DATA)!!.name)
        waitUntil(what = "the renamed member") { names(home) == listOf("Rohan K Verma") }

        editMember(home, "Rohan K Verma")
        over<NewBeneficiaryActivity>(nextStarted(), forResult = false) { form ->
            holder(form.findViewById(R.id.new_beneficiary_recycleview), 3).findViewById<View>(R.id.footer_button).performClick()
        }
        assertNull(Database.instance.getBenefiacryData(Constant.BENEFIACIRY_DATA))
        // Once the stored beneficiary is removed, the dashboard goes back to the owner, user 101.
        waitUntil(what = "the own dashboard") { BookTestFragment.beneficiary_id == "101" }
    }

    /** The owner's form, as the edit button of the owner's row on the beneficiary screen opens it. */
    private fun ownersForm(): NewBeneficiaryActivity {
        // With is_from_drawer false the picker opens as it does from a booking; row 0 of its
        // people list is the owner.
        val picker = launch(BeneficiaryActivity::class.java, Intent().putExtra("is_from_drawer", false))
        val outer = picker.findViewById<RecyclerView>(R.id.beneficiaryRecycle)
        val people = { holder(outer, 1).findViewById<RecyclerView>(R.id.cartTestRecycle) }
        // Two people: the owner and the one seed member.
        waitUntil(what = "the people") { people().adapter?.itemCount == 2 }
        holder(people(), 0).findViewById<View>(R.id.beneficary_cell_btn_edit).performClick()
        return launch(nextStarted())
    }

    @Test
    fun theOwnersBirthDateAndGenderGoThroughTheProfile() {
        signIn()
        val form = ownersForm()
        val fields = form.findViewById<RecyclerView>(R.id.new_beneficiary_recycleview)
        // The owner's form has two rows, the birth date at 0 and the gender at 1.
        assertEquals(2, fields.adapter!!.itemCount)
        pickDate(fields, 0, 1991, 5, 14)
        holder(fields, 1).findViewById<View>(R.id.gender_btn_male).performClick()
        save(form)
        waitUntil(what = "the profile update") { form.isFinishing }
        val stored = Database.instance.getCustomObject("login_data") as LoginData
        // The owner's changes go to the profile, so they show up in login_data.
        assertEquals(listOf("1991-06-14", "M"), listOf(stored.dob, stored.gender))
    }

    /** Picks a date as on a device whose language writes Arabic digits. */
    private fun pickDateInArabic(list: RecyclerView, position: Int, year: Int, month: Int, day: Int) {
        val deviceLocale = Locale.getDefault()
        // Locale.setDefault applies to the whole process; the finally puts the old locale back, so
        // the following steps format as before.
        Locale.setDefault(Locale("ar"))
        try {
            pickDate(list, position, year, month, day)
        } finally {
            Locale.setDefault(deviceLocale)
        }
    }

    @Test
    fun birthDatesPickedOnADeviceWithArabicDigitsAreSavedInLatinDigits() {
        val home = home()
        val form = ownersForm()
        pickDateInArabic(form.findViewById(R.id.new_beneficiary_recycleview), 0, 1991, 5, 14)
        save(form)
        waitUntil(what = "the owner's update") { form.isFinishing }
        // The stored date has Latin digits even though the picker ran under the Arabic locale.
        assertEquals("1991-06-14", (Database.instance.getCustomObject("login_data") as LoginData).dob)

        open(home, R.id.nav_profile)
        // Row 3 of the profile form is the birth date, and 1992, 6, 15 is stored as 1992-07-15.
        pickDateInArabic(screen(home).findViewById(R.id.profile_recycle_view), 3, 1992, 6, 15)
        shadowOf(home).clickMenuItem(R.id.menu_edit)
        waitUntil(what = "the profile update") { snackbar(home) == string(R.string.profile_updated) }
        assertEquals("1992-07-15", (Database.instance.getCustomObject("login_data") as LoginData).dob)
    }

    @Test
    fun beneficiaryFormRefusesAMissingOrInvalidNameBirthDateOrGender() {
        signIn()
        val form = launch(NewBeneficiaryActivity::class.java)
        val fields = form.findViewById<RecyclerView>(R.id.new_beneficiary_recycleview)
        assertEquals(string(R.string.error_name), errorOnSave(form, fields, 0))
        // A name that has a digit in it gets the invalid-name error, not the missing-name one.
        type(fields, 0, "R2D2")
        assertEquals(string(R.string.error_invalid_name), errorOnSave(form, fields, 0))
        type(fields, 0, "Meera Verma")
        assertEquals(string(R.string.error_dob), errorOnSave(form, fields, 1))
        // 2012, 2, 9 is 9 March 2012. With a date set, the next missing field is the gender, which
        // is marked by its label turning to the error colour.
        pickDate(fields, 1, 2012, 2, 9)
        save(form)
        assertEquals(ContextCompat.getColor(app, R.color.color_error), holder(fields, 2).findViewById<TextView>(R.id.gender_txt_gender).currentTextColor)
        assertFalse(form.isFinishing)
    }

    @Test
    fun theMissingBirthDateStaysMarkedAndEmptyWhenTheGenderIsChosen() {
        signIn()
        val form = launch(NewBeneficiaryActivity::class.java)
        val fields = form.findViewById<RecyclerView>(R.id.new_beneficiary_recycleview)
        type(fields, 0, "Meera Verma")
        assertEquals(string(R.string.error_dob), errorOnSave(form, fields, 1))
        // Choosing the gender after the failed save must leave the birth-date error in place.
        holder(fields, 2).findViewById<View>(R.id.gender_btn_female).performClick()
        settle()
        val wrapper = holder(fields, 1).findViewById<TextInputLayout>(R.id.general_txt_wrapper)
        assertEquals(string(R.string.error_dob), if (wrapper.isErrorEnabled) wrapper.error?.toString() else null)
        // the date comes from the picker only: no keyboard, and no text of another row
        assertEquals(listOf("", InputType.TYPE_NULL), field(fields, 1).let { listOf(it.text.toString(), it.inputType) })
    }

    // ---- J33 profile ----

    private fun picture(): Uri {
        val file = File(app.cacheDir, "gallery.jpg")
        // A 40 by 40 JPEG in the cache folder. The width 40 is what the wait below looks for in
        // the drawable that is shown.
        FileOutputStream(file).use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }

    @Test
    fun profileIsUpdatedWithAPictureAndTheDrawerFollows() {
        val home = home()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        open(home, R.id.nav_profile)
        val fields = screen(home).findViewById<RecyclerView>(R.id.profile_recycle_view)
        // Rows 0 to 3 are mobile, name, email and birth date. The date shows as dd/MM/yyyy here,
        // while login_data keeps yyyy-MM-dd.
        assertEquals(listOf("9876543210", "Asha Verma", "asha.verma@example.com", "14/05/1990"), (0..3).map { field(fields, it).text.toString() })

        type(fields, 1, "Asha V Verma")
        screen(home).findViewById<View>(R.id.profile_img).performClick()
        // The picture choice is a dialog, and its library button starts ACTION_PICK.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.bottom_sheet_btn_library).performClick()
        val pick = nextStarted()
        assertEquals(Intent.ACTION_PICK, pick.action)
        // The gallery's answer goes to home, the activity that started the pick.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picture()))
        val shown = screen(home).findViewById<ImageView>(R.id.profile_img)
        waitUntil(what = "the picture") { (shown.drawable as? BitmapDrawable)?.bitmap?.width == 40 }
        shadowOf(home).clickMenuItem(R.id.menu_edit)
        waitUntil(what = "the update") { snackbar(home) == string(R.string.profile_updated) }
        val stored = Database.instance.getCustomObject("login_data") as LoginData
        assertEquals("Asha V Verma", stored.name)
        // The picture URL the server returns holds the user id, 101.
        assertTrue(stored.profileURL!!.contains("/img/user/101.jpg"))
        // The drawer header shows the new name without home being started again.
        assertEquals("Asha V Verma", home.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<TextView>(R.id.nav_txt_name).text.toString())
    }

    @Test
    fun aProfileWithoutAPictureIsUpdatedAndTheDrawerOpensWithIt() {
        val home = home()
        open(home, R.id.nav_profile)
        type(screen(home).findViewById(R.id.profile_recycle_view), 1, "Asha V Verma")
        shadowOf(home).clickMenuItem(R.id.menu_edit)
        waitUntil(what = "the update") { snackbar(home) == string(R.string.profile_updated) }
        assertEquals("Asha V Verma", home.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<TextView>(R.id.nav_txt_name).text.toString())
        home.onBackPressed()
        val drawer = home.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Opening the drawer without animation checks that it still opens after the update.
        drawer.openDrawer(GravityCompat.START, false)
        settle()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
    }

    @Test
    fun profileRefusesAnEmptyNameOrABadEmail() {
        val home = home()
        open(home, R.id.nav_profile)
        val fields = screen(home).findViewById<RecyclerView>(R.id.profile_recycle_view)
        type(fields, 1, "")
        assertEquals(string(R.string.error_name), errorOnSave(home, fields, 1))
        type(fields, 1, "Asha Verma")
        type(fields, 2, "asha.verma@")
        assertEquals(string(R.string.error_email), errorOnSave(home, fields, 2))
        // No snackbar appears, because nothing was sent while the form had errors.
        assertNull(snackbar(home))
    }

    // ---- J34 coupons ----

    @Test
    fun couponsShowUsedExpiredOrCopy() {
        val home = home()
        // The coupon screen needs the cart id, which home fetches after it starts.
        waitUntil(what = "the cart") { !Database.cartId.isNullOrEmpty() }
        open(home, R.id.nav_coupon)
        val list = screen(home).findViewById<ListView>(R.id.coupon_listview)
        waitUntil(what = "the coupons") { list.count == 3 }
        // Finds a row by its code, since the test does not rely on the order of the list.
        val button = { code: String ->
            (0 until list.count).map { row(list, it) }.first { it.findViewById<TextView>(R.id.coupon_txt_code_desc).text.toString() == code }
                    .findViewById<TextView>(R.id.coupon_btn_copy)
        }
        // Each code is in one state: a usable coupon offers copy, while expired and used ones say
        // so on the button.
        assertEquals(listOf(string(R.string.copy), string(R.string.expire), string(R.string.used)),
                listOf("HEALTH100", "SUMMER200", "WELCOME50").map { button(it).text.toString() })
        button("HEALTH100").performClick()
        assertEquals("HEALTH100", clipboard())
        assertEquals(string(R.string.coupon_code_copied), snackbar(home))
    }

    @Test
    fun noCouponsSaysSo() {
        // Removes the coupons on the server before home starts.
        server.store().withdrawCoupons()
        val home = home()
        waitUntil(what = "the cart") { !Database.cartId.isNullOrEmpty() }
        open(home, R.id.nav_coupon)
        waitUntil(what = "the message") { text(screen(home), R.id.errorMsg) == string(R.string.coupons_not_available) }
    }

    @Test
    fun couponsThatFailToLoadOfferRetryAndRetryShowsThem() {
        val home = home()
        waitUntil(what = "the cart") { !Database.cartId.isNullOrEmpty() }
        // The port is kept so the server comes back on the same address the app calls.
        val port = server.port()
        server.stop()
        open(home, R.id.nav_coupon)
        val retry = screen(home).findViewById<View>(R.id.button_place_order_retry)
        waitUntil(what = "the error") { text(screen(home), R.id.errorMsg) == string(R.string.error_connection_time_out) && retry.visibility == View.VISIBLE }
        server.start(port)
        // Retry loads the coupons again and hides the error layout.
        retry.performClick()
        val list = screen(home).findViewById<ListView>(R.id.coupon_listview)
        waitUntil(what = "the coupons") { list.count == 3 && list.visibility == View.VISIBLE }
        assertEquals(View.GONE, screen(home).findViewById<View>(R.id.coupon_error_layout).visibility)
    }

    // ---- J35 refer and earn ----

    @Test
    fun referralShowsTheCodeAndCoinsAndSharesCopiesAndOpensTerms() {
        val home = home()
        open(home, R.id.nav_refer)
        val refer = screen(home)
        waitUntil(what = "the referral") { text(refer, R.id.refer_code) == "ASHA101" && refer.findViewById<View>(R.id.refer_amout_lay).visibility == View.VISIBLE }
        assertEquals("Refer and earn", text(refer, R.id.title))
        assertEquals("\u20B9150", text(refer, R.id.refer_ammout))

        refer.findViewById<View>(R.id.share_text).performClick()
        // The share intent is inside a chooser, as the help email is.
        val share = nextStarted().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("my code ASHA101"))

        refer.findViewById<View>(R.id.refer_code).performClick()
        assertEquals("ASHA101", clipboard())
        assertEquals(string(R.string.message_refer_code_copy), snackbar(home))

        refer.findViewById<View>(R.id.term).performClick()
        // The terms open as an intent whose data is the server's referral terms page.
        assertEquals(server.address() + "/refer-terms.html", nextStarted().dataString)
    }

    @Test
    fun aReferralThatComesAfterLeavingTheScreenIsDropped() {
        val home = home()
        leaveBeforeTheReply({ open(home, R.id.nav_refer) }) {
            home.onBackPressed()
            // No ReferFragment is left after back, so the late reply has no screen to fill.
            assertTrue(home.supportFragmentManager.fragments.none { it is ReferFragment })
        }
    }

    companion object {
        private const val MOBILE = "9876543210"
        /**
         * PUNE is the city that signIn stores; its cityId 1 is the value the city checks compare
         * with Mumbai's 2.
         */
        private val PUNE = CityObject().apply { cityId = 1; cityName = "Pune"; stateId = 21; stateName = "Maharashtra" }
    }
}

/**
 * The platform Geocoder answering with [places] for any location. Robolectric's ShadowGeocoder keeps its answer in the
 * Geocoder object a test makes, and the app makes its own.
 */
@Implements(Geocoder::class)
class PlaceGeocoder {
    /**
     * Any coordinates get the same answer, cut to maxResults.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = places.take(maxResults)

    companion object {
        // Kept in the companion so that a test can set it before the app builds its own Geocoder.
        var places: List<Address> = emptyList()
    }
}
