/*
 * Drives the sign-in flow under Robolectric against a test server: it launches the number screen,
 * submits a mobile number, reads the code the server sent by SMS, and either types that code or
 * delivers the SMS as an SMS Retriever broadcast. Each test then checks which screen the app
 * starts next, the extras it carries, and what ends up in the Database. Helpers find views by id,
 * walk the sign-up RecyclerView by adapter position, and drain the queue of started activities
 * while skipping permission requests. The tests rely on launch, nextStarted, waitUntil, idleFor,
 * app and server from AppTestBase. Order matters: the intent a screen starts must be taken with
 * nextScreen before the following launch builds on it.
 */
package com.pelrerix

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.material.textfield.TextInputLayout
import com.pelrerix.activity.CitySelectionActivity
import com.pelrerix.activity.OTPVerificationActivity
import com.pelrerix.activity.SignUpActivity
import com.pelrerix.activity.SplashActivity
import com.pelrerix.activity.StatusActivity
import com.pelrerix.database.Database
import com.pelrerix.model.CityObject
import com.pelrerix.model.LoginData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

/** Sign in: J03 mobile number, J04 code, J44 SMS auto-fill, J05 session, J06 registration, J07 city. */
@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTestBase() {

    /** The server's seed user. */
    private val asha = "9876543210"
    /** A number the server does not know. */
    private val newNumber = "9000000001"

    /** A phone is used by touch: a field that loses focus leaves no field focused. */
    @Before
    fun touchScreen() = InstrumentationRegistry.getInstrumentation().setInTouchMode(true)

    /**
     * A null number leaves the field as it is, which is empty on a fresh screen, so the
     * empty-number case is just a tap on Proceed.
     */
    private fun submitNumber(status: Activity, number: String?) {
        if (number != null) status.findViewById<EditText>(R.id.status_txt_mob_number).setText(number)
        status.findViewById<View>(R.id.btn_status_proceed).performClick()
    }

    /** The next screen the app opened; the number screen's READ_SMS request is left to the system. */
    private fun nextScreen(): Intent {
        // Takes started intents one by one and throws away every permission request; it returns
        // the first intent that opens a real screen.
        while (true) nextStarted().let { if (it.action != PERMISSION_REQUEST) return it }
    }

    /**
     * Drains Robolectric's started-activity queue until it yields null. It is true only if every
     * intent left in the queue was a permission request. The queue is empty afterwards, so each
     * check needs a fresh call.
     */
    private fun noScreenOpened() = generateSequence { shadowOf(app).nextStartedActivity }.all { it.action == PERMISSION_REQUEST }

    /** J03 on the number screen of a new install; the code screen it opens. */
    private fun codeScreen(mobile: String): OTPVerificationActivity {
        // A fresh number screen is launched, and the intent it starts is then launched as a real
        // code screen so its fields can be read.
        submitNumber(launch(StatusActivity::class.java), mobile)
        return launch(nextScreen())
    }

    private fun codeFields(otp: Activity): List<EditText> {
        // Every child of this row is cast to EditText, so the list length is the code length the
        // screen was built for.
        val row = otp.findViewById<LinearLayout>(R.id.llEditTest)
        return (0 until row.childCount).map { row.getChildAt(it) as EditText }
    }

    /** The code in the last SMS the server sent to [mobile], as a person reads it. */
    private fun smsCode(mobile: String) = server.lastSmsTo(mobile)!!.substringAfter(":").substringBefore(" ")

    /**
     * zip stops at the shorter side, so a three-character code fills only the first three of four
     * fields. Each field gets one character, the way a person types.
     */
    private fun typeCode(otp: Activity, code: String) = codeFields(otp).zip(code.toList()).forEach { (f, c) -> f.setText(c.toString()) }

    /** Signs [mobile] in through the screens; the city screen the app opens then. */
    private fun signIn(mobile: String): Intent {
        // For a known number the returned intent is the city screen; for a new number it is the
        // sign-up screen.
        val otp = codeScreen(mobile)
        typeCode(otp, smsCode(mobile))
        return nextScreen()
    }

    private fun snackbar(activity: Activity): String? {
        // Looks up the Material snackbar's text view by its library id under the decor view; the
        // result is null when no snackbar is showing.
        val text = activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        return text?.text?.toString()
    }

    /**
     * The cast to a nullable type yields null when nothing is stored under login_data.
     */
    private fun loginData() = Database.instance.getCustomObject("login_data") as LoginData?

    private fun <T : View> viewOfType(root: View, cls: Class<T>): T? {
        // Depth-first search in child order, checking the root itself first; the first match wins.
        if (cls.isInstance(root)) return cls.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) viewOfType(root.getChildAt(i), cls)?.let { return it }
        return null
    }

    /**
     * Names are read through the adapter rather than the visible rows, so filtered-out cities drop
     * out and off-screen rows still count.
     */
    private fun cities(list: ListView) = (0 until list.adapter.count).map { (list.adapter.getItem(it) as CityObject).cityName }

    private fun tapCity(list: ListView, name: String) {
        // indexOf gives -1 for a name that is not listed. The click gets a freshly built row view,
        // with position and id both set to the index.
        val at = cities(list).indexOf(name)
        list.performItemClick(list.adapter.getView(at, null, list), at, at.toLong())
    }

    // ---- the jobs ----

    @Test
    fun j03_aValidNumberAsksForACodeAndOpensTheCodeScreen() {
        // On a fresh install the splash screen must start the number screen first.
        launch(SplashActivity::class.java)
        val status = launch<StatusActivity>(nextStarted())
        submitNumber(status, asha)
        val next = nextScreen()
        assertEquals(OTPVerificationActivity::class.java.name, next.component!!.className)
        assertEquals(asha, next.getStringExtra("mobile_number"))
        assertTrue(next.getStringExtra("hash_code")!!.isNotEmpty())
        // The code screen is opened for four fields, four resends and a 30-second resend wait.
        assertEquals(4, next.getIntExtra("length", 0))
        assertEquals(4, next.getIntExtra("limit_remaining", 0))
        assertEquals(30, next.getIntExtra("resend_time", 0))
        assertTrue(server.lastSmsTo(asha)!!.startsWith("<#> PelreRix code:"))
    }

    @Test
    fun j04_theTypedCodeVerifiesAndANewNumberGoesOnToSignUp() {
        val otp = codeScreen(newNumber)
        assertEquals(4, codeFields(otp).size)
        val verify = otp.findViewById<View>(R.id.login_btn_footer)
        typeCode(otp, smsCode(newNumber).take(3))
        // With three of the four digits typed, Verify must stay disabled.
        assertFalse(verify.isEnabled)
        typeCode(otp, smsCode(newNumber))
        val next = nextScreen()
        assertEquals(SignUpActivity::class.java.name, next.component!!.className)
        assertEquals(newNumber, next.getStringExtra("mobile_number"))
        // Sign-up gets the hash under hashCode, not under the hash_code key the code screen
        // received.
        assertTrue(next.getStringExtra("hashCode")!!.isNotEmpty())
    }

    /** What Play services sends once the SMS with the app's hash arrives. */
    private fun retrieved(sms: String) = app.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION).setPackage(app.packageName)
        .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
        .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms))

    @Test
    fun j44_theRetrievedSmsFillsTheFieldsAndTheCodeVerifiesByItself() {
        val otp = codeScreen(asha)
        // The whole SMS is delivered; the app must pull out the code, fill the fields and verify
        // without a tap.
        retrieved(server.lastSmsTo(asha)!!)
        waitUntil(what = "the filled fields") { codeFields(otp).joinToString("") { it.text } == smsCode(asha) }
        assertEquals(CitySelectionActivity::class.java.name, nextScreen().component!!.className)
    }

    @Test
    fun aRetrievedSmsWithASpaceAfterTheColonFillsTheCode() {
        val otp = codeScreen(asha)
        // smsCode reads the server's unaltered SMS, so the fields must match the code even though
        // the broadcast text has an extra space after the colon.
        retrieved(server.lastSmsTo(asha)!!.replace("code:", "code: "))
        waitUntil(what = "the filled fields") { codeFields(otp).joinToString("") { it.text } == smsCode(asha) }
    }

    @Test
    fun j05_anExistingUserIsSignedInAndMustChooseACity() {
        val otp = codeScreen(asha)
        typeCode(otp, smsCode(asha))
        val next = nextScreen()
        // After verifying, the code screen finishes itself.
        assertTrue(otp.isFinishing)
        assertEquals(CitySelectionActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("show_home", false))
        assertTrue(Database.isLoggedIn)
        // The token must be "Bearer " followed by 48 lowercase hex characters.
        assertTrue(Database.jwtToken!!.matches(Regex("Bearer [0-9a-f]{48}")))
        val user = loginData()!!
        assertEquals(listOf("101", asha, "Asha Verma", "asha.verma@example.com", "1990-05-14", "F"),
            listOf(user.userId, user.mobileNumber, user.name, user.email, user.dob, user.gender))
        val city = launch<CitySelectionActivity>(next)
        // Opened with show_home, the city screen ignores Back, so a signed-in user must choose a
        // city.
        city.onBackPressed()
        assertFalse(city.isFinishing)
    }

    @Test
    fun j06_aNewNumberRegistersAndIsSignedIn() {
        val form = launch<SignUpActivity>(signIn(newNumber))
        fillEmail(form, "meera@example.com")
        pickBirthDate(form, 1992, 2, 9)
        // Row 4 is the gender row.
        cell(form, 4).findViewById<View>(R.id.gender_btn_female).performClick()
        // the name is typed last and still has the focus when Register is tapped, once
        cell(form, 1).findViewById<EditText>(R.id.general_txt_edit).apply { requestFocus(); setText("Meera Nair") }
        form.findViewById<View>(R.id.login_btn_footer).performClick()
        val next = nextScreen()
        assertEquals(CitySelectionActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("show_home", false))
        val user = loginData()!!
        // pickBirthDate passes a zero-based month, as DatePickerDialog uses: (1992, 2, 9) must be
        // sent as 1992-03-09.
        assertEquals(listOf(newNumber, "Meera Nair", "meera@example.com", "1992-03-09", "F"),
            listOf(user.mobileNumber, user.name, user.email, user.dob, user.gender))
        assertTrue(Database.isLoggedIn)
    }

    @Test
    fun aBirthDatePickedOnADeviceWithArabicDigitsIsSentInLatinDigits() {
        val form = launch<SignUpActivity>(signIn(newNumber))
        fillName(form, "Meera Nair")
        fillEmail(form, "meera@example.com")
        val deviceLocale = Locale.getDefault()
        // The Arabic default locale applies only while the date is picked; finally restores the
        // device locale so later tests are unaffected.
        Locale.setDefault(Locale("ar"))
        try {
            pickBirthDate(form, 1992, 2, 9)
        } finally {
            Locale.setDefault(deviceLocale)
        }
        cell(form, 4).findViewById<View>(R.id.gender_btn_female).performClick()
        form.findViewById<View>(R.id.login_btn_footer).performClick()
        assertEquals(CitySelectionActivity::class.java.name, nextScreen().component!!.className)
        assertEquals("1992-03-09", loginData()!!.dob)
    }

    @Test
    fun j07_theChosenCityIsStoredAndHomeOpens() {
        val city = launch<CitySelectionActivity>(signIn(asha))
        val list = city.findViewById<ListView>(R.id.city_listView)
        // The cities arrive asynchronously, so the test polls until the adapter holds at least
        // one.
        waitUntil(what = "the cities") { list.adapter != null && list.adapter.count > 0 }
        assertEquals(listOf("Pune", "Mumbai", "New Delhi", "Bengaluru"), cities(list))
        // The mixed-case query "dEL" must match inside "New Delhi", so the filter ignores case and
        // matches anywhere in the name.
        viewOfType(city.window.decorView, SearchView::class.java)!!.setQuery("dEL", false)
        assertEquals(listOf("New Delhi"), cities(list))
        tapCity(list, "New Delhi")
        val home = nextScreen()
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        // Home must start a new task and clear the old one, so Back cannot return to sign-in.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, home.flags)
        // The server's data gives this city id 3.
        assertEquals(3, (Database.instance.getCustomObject("selected_city") as CityObject).cityId)
        assertTrue(city.isFinishing)
    }

    // ---- the checks those jobs rest on ----

    @Test
    fun anInvalidOrEmptyNumberShowsTheErrorAndSendsNothing() {
        // The inputs are an empty field, five digits, ten digits starting with 5, and a number
        // with a country-code prefix.
        for (number in listOf(null, "12345", "5123456789", "+919876543210")) {
            val status = launch(StatusActivity::class.java)
            submitNumber(status, number)
            idleFor(300)
            // The number is the assertion message, so a failure names the input that got through.
            assertEquals(number, app.getString(R.string.error_mobile_number), snackbar(status))
        }
        // A rejected number must reach neither the server nor another screen.
        assertTrue(server.outbox().isEmpty())
        assertTrue(noScreenOpened())
    }

    @Test
    fun aWrongCodeShowsTheServersMessageAndStays() {
        val otp = codeScreen(asha)
        // Each digit is shifted by one, modulo 10, so every position differs: 4829 becomes 5930.
        val wrong = smsCode(asha).map { '0' + (it - '0' + 1) % 10 }.joinToString("")
        typeCode(otp, wrong)
        waitUntil(what = "the server's message") { snackbar(otp) == "The OTP is not correct." }
        assertTrue(noScreenOpened())
        assertFalse(otp.isFinishing)
    }

    @Test
    fun resendAsksNewCodesWhileTheLimitLastsAndTheLastOneVerifies() {
        val otp = codeScreen(asha)
        val resend = otp.findViewById<View>(R.id.verify_otp_btn_otp)
        // Each round puts a digit in the first field, taps Resend, and waits until the outbox
        // holds the given count and the fields are cleared. Codes 2 to 5 use up the four resends.
        for (sent in 2..5) {
            codeFields(otp)[0].setText("1")
            resend.performClick()
            waitUntil(what = "code $sent") { server.outbox().size == sent && codeFields(otp)[0].text.isEmpty() }
        }
        resend.performClick()   // the limit is used up: nothing is asked (the server would refuse, shown in a snackbar)
        idleFor(500)
        // No snackbar shows the app never called the server.
        assertNull(snackbar(otp))
        assertEquals(5, server.outbox().size)
        assertEquals(4, codeFields(otp).size)
        // The last code sent still verifies.
        typeCode(otp, smsCode(asha))
        assertEquals(CitySelectionActivity::class.java.name, nextScreen().component!!.className)
    }

    @Test
    fun signUpChecksNameEmailBirthDateAndGenderBeforeSending() {
        val form = launch<SignUpActivity>(signIn(newNumber))
        val register = form.findViewById<View>(R.id.login_btn_footer)
        // Dialogs from earlier tests are counted so that only dialogs shown from here on are
        // checked.
        val dialogsBefore = ShadowDialog.getShownDialogs().size
        register.performClick()
        // Each tap flags the first field that is still invalid, in row order.
        assertEquals(app.getString(R.string.error_name), error(form, 1))
        fillName(form, "Meera Nair")
        fillEmail(form, "abc@")
        register.performClick()
        assertEquals(app.getString(R.string.error_email), error(form, 2))
        fillEmail(form, "meera@example.com")
        register.performClick()
        assertEquals(app.getString(R.string.error_dob), error(form, 3))
        pickBirthDate(form, 1992, 2, 9)
        register.performClick()
        // The gender row has no error text; its label turns to the error color instead.
        assertEquals(ContextCompat.getColor(app, R.color.color_error),
            cell(form, 4).findViewById<TextView>(R.id.gender_txt_gender).currentTextColor)
        idleFor(500)
        // the form shows its progress dialog whenever it sends; only the date picker was shown
        assertTrue(ShadowDialog.getShownDialogs().drop(dialogsBefore).all { it is DatePickerDialog })
        assertTrue(noScreenOpened())
    }

    @Test
    fun aCityChosenForTheAddressFormIsReturnedNotStored() {
        signIn(asha)
        // Opened by class and without show_home, the way the address form opens it for a result.
        val city = launch(CitySelectionActivity::class.java)
        val list = city.findViewById<ListView>(R.id.city_listView)
        waitUntil(what = "the cities") { list.adapter != null && list.adapter.count > 0 }
        tapCity(list, "Mumbai")
        waitUntil(what = "the result") { city.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(city).resultCode)
        // Mumbai comes back with id 2 in the result intent.
        assertEquals(2, (shadowOf(city).resultIntent.getSerializableExtra("selected_city") as CityObject).cityId)
        // In this mode the choice is returned, not stored.
        assertNull(Database.instance.getCustomObject("selected_city"))
    }

    // ---- the sign-up form ----

    private fun cell(form: Activity, position: Int): View {
        val list = form.findViewById<RecyclerView>(R.id.signup_recycle_view)
        // Scrolling makes the RecyclerView lay out the row; waitUntil polls until a view holder is
        // bound at that position. Rows 1 to 4 are name, email, birth date and gender.
        list.scrollToPosition(position)
        waitUntil(what = "row $position") { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Rows 1 to 3 are TextInputLayouts, so their error text can be read directly.
     */
    private fun error(form: Activity, position: Int) = (cell(form, position) as TextInputLayout).error?.toString()

    /** Types into a text row; the form keeps the value when the field loses focus. */
    private fun fill(form: Activity, position: Int, text: String) {
        val field = cell(form, position).findViewById<EditText>(R.id.general_txt_edit)
        // The field is focused before the text is set, so clearFocus afterwards is a real loss of
        // focus.
        field.requestFocus()
        field.setText(text)
        field.clearFocus()
    }

    private fun fillName(form: Activity, name: String) = fill(form, 1, name)
    private fun fillEmail(form: Activity, email: String) = fill(form, 2, email)

    private fun pickBirthDate(form: Activity, year: Int, month: Int, day: Int) {
        // Focusing the birth-date field opens the date picker, which is then taken as the latest
        // dialog shown.
        cell(form, 3).findViewById<EditText>(R.id.general_txt_edit).requestFocus()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(year, month, day)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets the date-set callback fill the field before the caller goes
        // on.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private companion object {
        /**
         * Android's action for a runtime permission request; nextScreen and noScreenOpened skip
         * intents with this action.
         */
        const val PERMISSION_REQUEST = "android.content.pm.action.REQUEST_PERMISSIONS"
    }
}
