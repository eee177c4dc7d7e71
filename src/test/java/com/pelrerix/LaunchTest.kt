/*
 * Robolectric tests of the splash routing, the stored app configuration and token renewal, each
 * run against the test `server` through the `AppTestBase` helpers. `routeFromSplash` starts
 * `SplashActivity` and returns the next intent started, which names the screen it routed to.
 * `signedIn` writes to the shared `Database` state and must run before that launch, because the
 * splash reads the state when it starts. The configuration and token tests poll `Database` with
 * `waitUntil`, since the replies arrive asynchronously.
 */
package com.pelrerix

import android.content.Intent
import com.pelrerix.activity.CitySelectionActivity
import com.pelrerix.activity.SplashActivity
import com.pelrerix.activity.StatusActivity
import com.pelrerix.database.Database
import com.pelrerix.fragment.AppConfigListener
import com.pelrerix.model.CityObject
import com.pelrerix.network.Request.RequestType
import com.pelrerix.network.WebRepo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J01 launch and routing, J02 the app configuration, J46 token renewal. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest : AppTestBase() {

    /**
     * The component of the first intent started after launch names the routed screen.
     */
    private fun routeFromSplash(): Intent {
        launch(SplashActivity::class.java)
        return nextStarted()
    }

    /** What an earlier run of this version leaves: the version is stored, so the splash keeps the data. */
    private fun signedIn(city: Boolean) {
        Database.instance.applicationVersion = "100"
        Database.isLoggedIn = true
        // Without this object under the key "selected_city", a signed-in user is routed to city
        // selection instead of home.
        if (city) Database.instance.saveCustomObject(CityObject().apply { cityId = 1; cityName = "Pune" }, "selected_city")
    }

    @Test
    fun newInstallReachesTheMobileNumberScreen() {
        // With no stored version, login or city, the splash routes to `StatusActivity`.
        assertEquals(StatusActivity::class.java.name, routeFromSplash().component!!.className)
    }

    @Test
    fun signedInWithoutCityChoosesCityFirst() {
        signedIn(city = false)
        val next = routeFromSplash()
        assertEquals(CitySelectionActivity::class.java.name, next.component!!.className)
        // The test expects city selection to receive `show_home` = true, so it continues to the
        // home screen once a city is chosen.
        assertTrue(next.getBooleanExtra("show_home", false))
    }

    @Test
    fun signedInWithCityGoesHome() {
        signedIn(city = true)
        assertEquals(HomeActivity::class.java.name, routeFromSplash().component!!.className)
    }

    @Test
    fun appConfigurationIsStoredOnTheFirstScreen() {
        launch(StatusActivity::class.java)
        // A non-empty `consoleAPIURL` marks that the configuration reply has been stored; the
        // asserts then compare each stored field with the value the test server serves.
        waitUntil(what = "the app configuration") { !Database.consoleAPIURL.isNullOrEmpty() }
        assertEquals(server.address() + "/console", Database.consoleAPIURL)
        assertEquals(server.address() + "/terms.html", Database.tnCUrl)
        assertEquals("18001234567", Database.customerCareHelpNumber)
        assertEquals("care@pelrerix.test", Database.customerCareHelpEmail)
        assertEquals("5", Database.benefinificiaryMinAge)
    }

    @Test
    fun aCallWithAnExpiredTokenRenewsItAndSucceeds() {
        WebRepo.callService(AppConfigListener(), RequestType.REQUEST_TYPE_APP_CONFIGURATION, HashMap(), 3)
        waitUntil(what = "the first token") { !Database.consoleAPIURL.isNullOrEmpty() }
        val first = Database.accessToken
        // Expiring the server's tokens makes the stored `accessToken` stale. Clearing
        // `consoleAPIURL` lets the next `waitUntil` detect the second reply rather than the value
        // left by the first.
        server.store().expireTokens()
        Database.consoleAPIURL = ""
        WebRepo.callService(AppConfigListener(), RequestType.REQUEST_TYPE_APP_CONFIGURATION, HashMap(), 3)
        waitUntil(what = "the repeated call") { !Database.consoleAPIURL.isNullOrEmpty() }
        // A different token, together with the stored reply, shows that the call renewed the token
        // and then succeeded.
        assertNotEquals(first, Database.accessToken)
    }
}
