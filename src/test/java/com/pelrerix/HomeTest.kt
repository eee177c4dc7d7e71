/*
 * Drives the home screen, its drawer, the dashboard's sections and the catalogue screens under
 * Robolectric against a local replacement server. Each test signs the seed account in through the
 * app's own WebRepo, first calling the app configuration, optionally prepares the server's state,
 * then launches HomeActivity and waits for the dashboard. Screens started from home are followed
 * by reading the next started intent, launching it and, when a result is expected, handing the
 * result back to home. Checks read both what is shown and what the server now holds, such as cart
 * ids, trend favourites and the device token.
 */
package com.pelrerix

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.navigation.NavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonElement
import com.pelrerix.activity.CartActivity
import com.pelrerix.activity.DashBoardEditTestActivity
import com.pelrerix.activity.DashBoardProfileEditActivity
import com.pelrerix.activity.PackageDetailsActivity
import com.pelrerix.activity.SearchTestActivity
import com.pelrerix.database.Database
import com.pelrerix.fragment.AddressFragment
import com.pelrerix.fragment.AppConfigListener
import com.pelrerix.fragment.BeneficiaryFragment
import com.pelrerix.fragment.BookTestFragment
import com.pelrerix.fragment.CartFragment
import com.pelrerix.fragment.CityFragment
import com.pelrerix.fragment.CouponFragment
import com.pelrerix.fragment.HelpFragment
import com.pelrerix.fragment.HistoryFragment
import com.pelrerix.fragment.PrivacyFragment
import com.pelrerix.fragment.ProfileFragment
import com.pelrerix.fragment.ReferFragment
import com.pelrerix.fragment.ReportFragment
import com.pelrerix.misc.Constant
import com.pelrerix.misc.Utility
import com.pelrerix.model.CityObject
import com.pelrerix.model.PackageParam
import com.pelrerix.model.UserGroup
import com.pelrerix.network.KAError
import com.pelrerix.network.NetworkListener
import com.pelrerix.network.Request.RequestType
import com.pelrerix.network.RequestData
import com.pelrerix.network.WebRepo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** J08-J17 home and catalogue (J09 the drawer), J42 the device token, J43 the update check. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone of today's size, on which the lists of these screens fit
class HomeTest : AppTestBase() {

    // ---- the state the app is in, and calls through the app's own WebRepo ----

    private fun reply(call: (NetworkListener.Responsebridge) -> Unit): JSONObject {
        // Unlike the booking tests, a failure does not throw: the reply becomes {"failed": text},
        // so the wait always ends.
        var reply: JSONObject? = null
        call(object : NetworkListener.Responsebridge {
            override fun onSuccess(obj: JsonElement?, t: RequestType?) { reply = JSONObject(obj.toString()) }
            override fun onFail(s: String?, t: RequestType?, e: KAError) { reply = JSONObject().put("failed", s) }
        })
        waitUntil(what = "a reply") { reply != null }
        return reply!!
    }

    /**
     * Token-service call whose whole reply is returned; callers read "data" themselves.
     */
    private fun console(type: RequestType, fields: HashMap<String, String>) = reply { WebRepo.callTokenService(it, type, fields) }

    /**
     * Main-base call sending data as a string under "data"; the default "" sends an empty value.
     */
    private fun api(type: RequestType, data: Any = "") = reply { WebRepo.callService(it, type, hashMapOf("data" to data.toString()), 3) }

    /**
     * Seed user 9876543210 signed in and chose Pune: the first screen's app configuration (which gets the access
     * token), the OTP steps, and what OTPVerificationActivity and CitySelectionActivity store.
     */
    private fun signedInWithCity() {
        // The app's own configuration call runs first; the sign-in steps wait until it has stored
        // the console API address.
        WebRepo.callService(AppConfigListener(), RequestType.REQUEST_TYPE_APP_CONFIGURATION, HashMap(), 3)
        waitUntil(what = "the access token") { !Database.consoleAPIURL.isNullOrEmpty() }
        val sent = console(RequestType.REQUEST_TYPE_AUTH_GET_OTP, hashMapOf("mobile" to "9876543210"))
        // The code is the text after the first colon of the last SMS, up to the next space.
        val otp = server.lastSmsTo("9876543210")!!.substringAfter(":").substringBefore(" ")
        val match = RequestData().apply { setAuthVerifyOTPData(sent.getJSONObject("data").getString("hash_code"), otp) }
        val verified = console(RequestType.REQUEST_TYPE_AUTH_MATCH_OTP, match.dataPayLoad)
        val session = console(RequestType.REQUEST_TYPE_AUTH_SESSION_INI,
            hashMapOf("hash_code" to verified.getJSONObject("data").getString("hash_code"))).getJSONObject("data")
        Database.isIntroDone = true
        Database.isLoggedIn = true
        Database.getInstance().saveLoginData(session)
        Database.jwtToken = "Bearer " + session.getString("access_key")
        // Same stored state as the sign-in and city screens leave: flags, session, bearer token
        // and Pune.
        Database.getInstance().saveCustomObject(CityObject().apply { cityId = 1; cityName = "Pune"; stateId = 21; stateName = "Maharashtra" }, "selected_city")
    }

    /** Puts catalogue items into the server's cart, as the app's screens do. */
    private fun inCart(ids: String, lab: String) = api(RequestType.REQUEST_TYPE_SAVE_CART, RequestData().apply { setCartData(ids, lab) }.data["data"]!!)

    /**
     * The server's cart as the cart screen loads it.
     */
    private fun serverCart() = api(RequestType.REQUEST_TYPE_CART_DETAILS)

    /**
     * The testid of each cart entry, in the server's order.
     */
    private fun cartIds(): List<String> = serverCart().getJSONArray("message").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("testid") } }

    /**
     * prepare runs after sign-in but before launch, so the dashboard loads with whatever it put on
     * the server or in storage.
     */
    private fun home(prepare: () -> Unit = {}): HomeActivity {
        signedInWithCity()
        prepare()
        val home = launch(HomeActivity::class.java)
        // "Popular tests" shown means the dashboard has laid out.
        waitUntil(what = "the dashboard") { visibleTexts(home).contains("Popular tests") }
        return home
    }

    // ---- the screens ----

    private fun all(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    /**
     * A view counts as shown only if it and every View ancestor are VISIBLE; the climb stops at a
     * parent that is not a View.
     */
    private fun shown(v: View): Boolean = v.visibility == View.VISIBLE && (v.parent as? View)?.let { shown(it) } ?: true

    /**
     * An id of 0 accepts any id; otherwise the text must also sit in a view with that id.
     */
    private fun textViews(root: View, text: String, id: Int = 0) =
        all(root).filterIsInstance<TextView>().filter { it.text.toString() == text && shown(it) && (id == 0 || it.id == id) }

    /** A tap on the text (or its nearest ancestor that takes taps), as a person would. */
    private fun tap(v: View) {
        var x: View? = v
        // Climbs to the nearest view that takes clicks; with none, x ends null and the !! fails
        // the test.
        while (x != null && !x.hasOnClickListeners()) x = x.parent as? View
        x!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun tapText(activity: Activity, text: String, id: Int = 0) = tap(textViews(activity.window.decorView, text, id).first())

    private fun ancestor(v: View, id: Int): View = if (v.id == id) v else ancestor(v.parent as View, id)

    /**
     * The last snackbar text in the tree, since an older snackbar may still be attached.
     */
    private fun snackbar(activity: Activity): String? =
        all(activity.window.decorView).filter { it.id == R.id.snackbar_text }.lastOrNull()?.let { (it as TextView).text.toString() }

    /**
     * Moves the main looper's clock forward by ms, running what was posted for that time.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun top(home: HomeActivity): Fragment? = home.supportFragmentManager.findFragmentById(R.id.main_fragment)

    /**
     * The cart count sits in the custom action view of the toolbar's action_settings item.
     */
    private fun badge(home: HomeActivity): TextView =
        home.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.findItem(R.id.action_settings).actionView!!
            .findViewById(R.id.actionbar_notbar_Text)

    private fun fragment(home: HomeActivity) = home.supportFragmentManager.fragments.filterIsInstance<BookTestFragment>().first()

    /** Follows a screen the dashboard starts for a result and hands the result back, as the system would. */
    private fun <T : Activity> forResult(home: HomeActivity, cls: Class<T>, use: (T) -> Unit) {
        // The dashboard's started intent must be for the expected screen, which is then launched
        // from it.
        val intent = nextStarted()
        assertEquals(cls.name, intent.component!!.className)
        val screen: T = launch(intent)
        use(screen)
        // Waits for the screen to finish before delivering its result code and intent back to
        // home.
        waitUntil(what = "the result") { screen.isFinishing }
        shadowOf(home).receiveResult(intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Names of the shown trend cards, as a set, so their order does not matter.
     */
    private fun trendNames(home: HomeActivity) = all(home.window.decorView).filter { it.id == R.id.headerTextView && shown(it) }
        .map { (it as TextView).text.toString() }.toSet()

    // ---- J08, J09 ----

    @Test
    fun dashboardShowsTheUsersDataAndTheServersCartCount() {
        // Two items put into the server's cart before launch must show as a badge of "2".
        val home = home { inCart("T101:T102", "1") }
        val header = home.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        assertEquals("Asha Verma", header.findViewById<TextView>(R.id.nav_txt_name).text.toString())
        assertEquals("asha.verma@example.com", header.findViewById<TextView>(R.id.nav_txt_email).text.toString())
        // Every dashboard section, with the account holder's latest report and a popular test's
        // price, must appear.
        waitUntil(what = "every section") { visibleTexts(home).containsAll(listOf("Trends", "Reports", "Key areas", "Popular packages",
            "Asha Verma", "Haemoglobin", "Last done on 15 Jan 2024", "Full Body Checkup", "Lipid Profile", "₹350")) }
        waitUntil(what = "the cart badge") { badge(home).text.toString() == "2" && shown(badge(home)) }
    }

    @Test
    fun eachDrawerItemOpensItsScreenAndBackReturnsToTheDashboard() {
        val home = home()
        val menu = home.findViewById<NavigationView>(R.id.nav_view).menu
        // linkedMapOf keeps the drawer items in this order; each is opened through the menu as a
        // tap on it would.
        val screens = linkedMapOf(R.id.nav_profile to ProfileFragment::class.java, R.id.nav_cart to CartFragment::class.java,
            R.id.nav_city to CityFragment::class.java, R.id.nav_address to AddressFragment::class.java,
            R.id.nav_beneficiary to BeneficiaryFragment::class.java, R.id.nav_coupon to CouponFragment::class.java,
            R.id.nav_history to HistoryFragment::class.java, R.id.nav_report to ReportFragment::class.java,
            R.id.nav_refer to ReferFragment::class.java, R.id.nav_help to HelpFragment::class.java,
            R.id.nav_privacy to PrivacyFragment::class.java)
        // Besides the eleven drawer items, the header opens the profile and the toolbar's cart
        // icon opens the cart, making thirteen openings.
        val openers = screens.map { (id, cls) -> cls to { menu.performIdentifierAction(id, 0); Unit } } +
            listOf(ProfileFragment::class.java to { tap(home.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)) },
                CartFragment::class.java to {
                    tap(home.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.findItem(R.id.action_settings).actionView!!)
                })
        for ((cls, open) in openers) {
            open()
            // Waits for the opened fragment to be in the main container and resumed before going
            // back.
            waitUntil(what = cls.simpleName) { cls.isInstance(top(home)) && top(home)!!.isResumed }
            idleFor(300)
            home.onBackPressed()
            shadowOf(Looper.getMainLooper()).idle()
            // Back from each screen must return to the dashboard fragment without closing home.
            assertTrue("back from ${cls.simpleName}", top(home) is BookTestFragment)
            assertFalse(home.isFinishing)
        }
    }

    // ---- J10 ----

    @Test
    fun pickingAFamilyMemberReloadsTheDashboardForThem() {
        val home = home()
        tap(home.findViewById(R.id.profileEdit))
        forResult(home, DashBoardProfileEditActivity::class.java) { edit ->
            waitUntil(what = "the group") { visibleTexts(edit).containsAll(listOf("Asha Verma", "Rohan Verma")) }
            // Picking the family member returns a result that makes home reload the dashboard for
            // them.
            tapText(edit, "Rohan Verma")
        }
        // The family member's dashboard has no trends section.
        waitUntil(what = "Rohan's dashboard") { visibleTexts(home).contains("Rohan Verma") && !visibleTexts(home).contains("Trends") }
        // The chosen member is stored and also set on the fragment's static beneficiary_id.
        assertEquals("201", Database.getInstance().getBenefiacryData(Constant.BENEFIACIRY_DATA)!!.user_id)
        assertEquals("201", BookTestFragment.beneficiary_id)
    }

    @Test
    fun aMembersDashboardThatDoesNotLoadKeepsNoReportOfTheOneBefore() {
        val home = home()
        val report = { all(home.window.decorView).any { it.id == R.id.viewAllReportBtn && shown(it) } }
        waitUntil(what = "Asha's latest report") { report() }
        tap(home.findViewById(R.id.profileEdit))
        forResult(home, DashBoardProfileEditActivity::class.java) { edit ->
            waitUntil(what = "the group") { visibleTexts(edit).containsAll(listOf("Asha Verma", "Rohan Verma")) }
            // The server is stopped before picking, so the member's dashboard fails to load.
            server.stop()
            tapText(edit, "Rohan Verma")
        }
        // Even when that load fails, the previous person's report button must not stay shown.
        waitUntil(what = "Rohan's dashboard without Asha's report") { visibleTexts(home).contains("Rohan Verma") && !report() }
    }

    @Test
    fun aUserWithoutFamilyMembersIsToldSo() {
        // Deleting the only family member before launch leaves the account with none.
        val home = home { api(RequestType.REQUEST_TYPE_DELETE_BENEFICIARY, RequestData().apply { setDeleteBeneficiaryData("201") }.data["data"]!!) }
        tap(home.findViewById(R.id.profileEdit))
        val edit: DashBoardProfileEditActivity = launch(nextStarted())
        waitUntil(what = "the message") { snackbar(edit) == app.getString(R.string.message_empty_subuser) }
    }

    // ---- J11 ----

    @Test
    fun choosingTrendTestsSavesThemAndTheDashboardShowsOnlyThose() {
        val home = home()
        waitUntil(what = "the trends") { trendNames(home).contains("Haemoglobin") }
        // The "Edit" with id tvAddUser opens the trend test chooser.
        tapText(home, "Edit", R.id.tvAddUser)
        forResult(home, DashBoardEditTestActivity::class.java) { edit ->
            waitUntil(what = "the trend tests") { visibleTexts(edit).contains("Fasting glucose") }
            // The first three are already chosen, so their taps untick them, and the last tap
            // ticks Fasting glucose.
            for (name in listOf("Haemoglobin", "WBC count", "Platelet count", "Fasting glucose")) tapText(edit, name)
            tap(edit.findViewById(R.id.addTestCardView))
        }
        waitUntil(what = "the chosen trend") { trendNames(home) == setOf("Fasting glucose") }
        // The server is asked for the account holder's trends (subuser 0) in city 1, and only
        // Fasting glucose must be favourite.
        val model = JSONObject().put("accesstoken", Database.accessToken).put("appid", Utility.getDeviceId())
            .put("subuser_id", "0").put("user_id", "101").put("city_id", "1")
        val trends = api(RequestType.REQUEST_TYPE_GET_DASH_TRENDING_DATA, model).getJSONObject("message").getJSONArray("trending_data")
        assertEquals(listOf("Fasting glucose"),
            (0 until trends.length()).map { trends.getJSONObject(it) }.filter { it.getBoolean("is_favourite") }.map { it.getString("test_name") })
    }

    @Test
    fun trendChoiceMustHoldOneTestAndNoMoreThanTheServersLimit() {
        val home = home()
        waitUntil(what = "the trends") { trendNames(home).contains("Haemoglobin") }
        tapText(home, "Edit", R.id.tvAddUser)
        val edit: DashBoardEditTestActivity = launch(nextStarted())
        waitUntil(what = "the trend tests") { visibleTexts(edit).contains("Fasting glucose") }
        // Three tests are already chosen, so a fourth tick is refused with the server's limit
        // message.
        tapText(edit, "Fasting glucose")
        assertEquals("You can follow up to 3 tests on the dashboard.", snackbar(edit))
        // Unticking all three leaves none, and saving an empty choice is refused while the screen
        // stays open.
        for (name in listOf("Haemoglobin", "WBC count", "Platelet count")) tapText(edit, name)
        tap(edit.findViewById(R.id.addTestCardView))
        assertEquals(app.getString(R.string.update_test_count), snackbar(edit))
        assertFalse(edit.isFinishing)
    }

    // ---- J12, J13 ----

    @Test
    fun aPopularTestGoesIntoTheCartForTheCurrentMember() {
        val home = home {
            // The family member is stored as current before launch, so the dashboard opens for
            // them.
            Database.getInstance().setBeneficairyData(UserGroup.Message("Rohan Verma", "201", "M", "1986-11-02"), Constant.BENEFIACIRY_DATA)
        }
        waitUntil(what = "Rohan's dashboard") { visibleTexts(home).contains("Rohan Verma") }
        // The tap goes to the popular test's whole row, found from its name.
        tap(ancestor(textViews(home.window.decorView, "Lipid Profile", R.id.tvTestName).first(), R.id.parentLay))
        waitUntil(what = "the snackbar") { snackbar(home) == "Lipid Profile test added to your cart" }
        // The added test must be recorded in the cart for subuser 201.
        waitUntil(what = "the member in the cart") { serverCart().getJSONArray("subusers").toString().contains("\"subuser_id\":\"201\"") }
        assertEquals(listOf("T102"), cartIds())
        assertEquals("1", badge(home).text.toString())
    }

    @Test
    fun anItemAlreadyInTheCartIsNotAddedAgain() {
        val home = home { inCart("P201", "1") }
        waitUntil(what = "the cart") { badge(home).text.toString() == "1" }
        // The add button sits in the package's parent view, found from the package name.
        tap(ancestor(textViews(home.window.decorView, "Full Body Checkup", R.id.tvpkgName).first(), R.id.parentView).findViewById(R.id.addTest))
        assertEquals(app.getString(R.string.already_added_cart), snackbar(home))
        // Gives any late cart request time to arrive before checking the cart still holds only
        // P201.
        idleFor(300)
        assertEquals(listOf("P201"), cartIds())
    }

    @Test
    fun bookAgainPutsTheLastTestsIntoTheCartAndOpensIt() {
        val home = home()
        // The last booking's "Add test" puts its tests into the cart and opens the cart.
        tapText(home, "Add test", R.id.tvAddTest)
        assertEquals(CartActivity::class.java.name, nextStarted().component!!.className)
        assertEquals(listOf("T101", "T105"), cartIds())
    }

    // ---- J15 ----

    @Test
    fun theTipsSheetOpensFromTheToolbarAndSharesATip() {
        val home = home()
        // The tips must have been loaded into the fragment before the toolbar can show them.
        waitUntil(what = "the tips") { fragment(home).tips.isNotEmpty() }
        shadowOf(home).clickMenuItem(R.id.action_tips)
        val sheet = BottomSheetBehavior.from(home.findViewById<View>(R.id.bottom_sheet))
        // The sheet expands with an animation, so each check first moves the clock 50 ms.
        waitUntil(what = "the open sheet") { advance(50); sheet.state == BottomSheetBehavior.STATE_EXPANDED }
        // The share button is in the tip's parent row, found from the tip's title.
        tap(ancestor(textViews(home.window.decorView, "Drink water").first(), R.id.parentLay).findViewById(R.id.tvShare))
        val chooser = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share intent, whose text is the tip with the app's invitation.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Health tip from PelreRix: Drink eight glasses of water a day; water may be taken during fasting before a test. " +
            "Book your tests at home with the PelreRix app.", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    // ---- J16 ----

    private fun details(home: HomeActivity, name: String): PackageDetailsActivity {
        // Tapping a package name on the dashboard opens its details screen.
        tap(textViews(home.window.decorView, name, R.id.tvpkgName).first())
        val details: PackageDetailsActivity = launch(nextStarted())
        // The header showing the package name means its details have loaded.
        waitUntil(what = "the details") { details.findViewById<TextView>(R.id.details_txt_header).text.toString() == name }
        return details
    }

    @Test
    fun aPackagesDetailsShowAndBookAddsItToTheCart() {
        val details = details(home(), "Full Body Checkup")
        val texts = visibleTexts(details)
        assertTrue(texts.toString(), texts.containsAll(listOf("(Includes 11 parameters)", "₹1499", "PelreRix Diagnostics", "ICMR-PRX-0101")))
        val list = details.findViewById<ExpandableListView>(R.id.test_details_list_view).expandableListAdapter
        // The package's tests are the groups of the expandable list, in this order.
        assertEquals(listOf("Complete Blood Count", "Lipid Profile", "Thyroid Profile", "Fasting Blood Sugar"),
            (0 until list.groupCount).map { (list.getGroup(it) as PackageParam).objectName })
        tap(details.findViewById(R.id.detials_btn_book))
        assertEquals(CartActivity::class.java.name, nextStarted().component!!.className)
        assertEquals(listOf("P201"), cartIds())
    }

    @Test
    fun bookingFromAnotherLabAsksFirstAndNoKeepsTheCart() {
        val home = home { inCart("T101", "1") }
        // Waits until the app has stored lab "1" as the cart's lab.
        waitUntil(what = "the cart's lab") { Database.labId == "1" }
        val details = details(home, "Vital Health")
        tap(details.findViewById(R.id.detials_btn_book))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // Declining the dialog must start no screen and leave the cart as it was.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleFor(300)
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(listOf("T101"), cartIds())
    }

    // ---- J17 ----

    private fun search(home: HomeActivity): SearchTestActivity {
        tap(home.findViewById(R.id.homeSearchBar))
        val intent = nextStarted()
        // The search screen is told it was opened from home.
        assertEquals("Home", intent.getStringExtra("from"))
        val search: SearchTestActivity = launch(intent)
        waitUntil(what = "the tags") { visibleTexts(search).containsAll(listOf("Fever", "Diabetes")) }
        return search
    }

    private fun type(search: SearchTestActivity, text: String) {
        // Sets the query without submitting it, as typing does.
        all(search.window.decorView).filterIsInstance<SearchView>().first().setQuery(text, false)
        // Moves the clock 600 ms so work posted with a delay after typing can run.
        advance(600)
    }

    @Test
    fun typedSearchResultsTickedGoIntoTheCart() {
        val search = search(home())
        type(search, "blood")
        waitUntil(what = "the results") { visibleTexts(search).containsAll(listOf("Complete Blood Count", "₹350", "Fasting Blood Sugar", "₹100")) }
        tapText(search, "Complete Blood Count")
        tapText(search, "Fasting Blood Sugar")
        // The bottom bar saves the ticked tests, opens the cart and finishes the search.
        tap(search.findViewById(R.id.cartLay))
        assertEquals(CartActivity::class.java.name, nextStarted().component!!.className)
        assertTrue(search.isFinishing)
        assertEquals(listOf("T101", "T105"), cartIds())
    }

    @Test
    fun aTagShowsItsTests() {
        val search = search(home())
        tapText(search, "Diabetes")
        // A tag lists its tests and packages, and tests outside it are not shown.
        waitUntil(what = "the tests of the tag") { visibleTexts(search).containsAll(listOf("HbA1c", "₹400", "Diabetes Care", "₹799")) }
        assertFalse(visibleTexts(search).contains("Lipid Profile"))
    }

    @Test
    fun anEmptySearchAndAnEmptySelectionAreExplained() {
        val search = search(home())
        type(search, "xyz")
        waitUntil(what = "the empty result") { visibleTexts(search).contains(app.getString(R.string.message_empty_search)) }
        type(search, "blood")
        waitUntil(what = "the results") { visibleTexts(search).contains("Complete Blood Count") }
        tapText(search, "Complete Blood Count")
        // The second tap unticks the test, so nothing is ticked.
        tapText(search, "Complete Blood Count")
        // the bar hides when nothing is ticked; a tap that still reaches it saves nothing
        assertFalse(shown(search.findViewById(R.id.cartLay)))
        // Clicked directly, since a tap on the hidden bar would not reach it otherwise.
        search.findViewById<View>(R.id.cartLay).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.empty_test_cart_search), snackbar(search))
        assertFalse(search.isFinishing)
    }

    // ---- J42, J43 ----

    @Test
    fun theDeviceTokenIsRegisteredWithTheServer() {
        home()
        // The token the app got from Firebase must be the one the server stored for the mobile
        // number.
        val token = FirebaseInstanceId.getInstance().instanceId.result!!.token
        waitUntil(what = "the device token") { server.store().deviceToken("9876543210") == token }
    }

    @Test
    fun aForcedUpdateToAHigherVersionCannotBeDismissed() {
        // The server reports a newer build whose update is forced.
        server.store().setLatestBuild("1.0.1", true)
        home()
        waitUntil(what = "the update dialog") { ShadowDialog.getShownDialogs().any { it is AlertDialog && it.isShowing } }
        val dialog = ShadowDialog.getShownDialogs().first { it is AlertDialog } as AlertDialog
        assertEquals(app.getString(R.string.force_update_message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // A forced update dialog cannot be cancelled.
        assertFalse(shadowOf(dialog as android.app.Dialog).isCancelable)
    }

    @Test
    fun withoutAForcedUpdateNothingAsksAndThePlayStoreHasNoUpdate() {
        // The server's latest build is one the test expects not to count as newer, so no dialog
        // appears, the update view stays hidden and home stays open.
        server.store().setLatestBuild("1.0.0", true)
        val home = home()
        idleFor(1000)
        assertTrue(ShadowDialog.getShownDialogs().none { it is AlertDialog })
        assertFalse(shown(home.findViewById(R.id.update_view)))
        assertFalse(home.isFinishing)
    }
}
