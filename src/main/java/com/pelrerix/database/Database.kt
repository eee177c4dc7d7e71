/*
 * Holds session data for the app: two in-memory lists plus typed getters and setters over one
 * SharedPreferences file named "pelrerix". Only one Database exists; it is created when the
 * companion is initialized and reached through instance or getInstance(). Companion and instance
 * properties go through the same private helpers, so they share one key namespace. Plain strings
 * are stored raw, beneficiary messages as Gson JSON, and login data as a Java-serialized LoginData
 * in Base64. saveLoginData and updateLoginData read the stored LoginData, overwrite only fields
 * that arrive non-empty, and save it back.
 */
package com.pelrerix.database

import android.content.Context
import android.util.Base64
import android.util.Base64InputStream
import android.util.Base64OutputStream
import com.google.gson.Gson
import com.pelrerix.misc.PelreRixApplication
import com.pelrerix.model.BaseObject
import com.pelrerix.model.CityObject
import com.pelrerix.model.LoginData
import com.pelrerix.model.UserGroup
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import org.json.JSONObject

/**
 * A Singleton class that contains instances of various objects used to store data
 * through this session.
 */
class Database private constructor() {

    init {
        // Only the single companion-held instance may be created.
        if (instance != null) {
            throw InstantiationError("Creation of this object is not allowed.")
        }
    }

    /**
     * Clears all stored preferences and the cached lists.
     */
    fun clearDatabase() {
        // Wipes every key in the "pelrerix" file, including tokens, login data and flags. The
        // lists are cleared in place, so callers holding the same list objects also see them
        // empty.
        val sharedPreferences = PelreRixApplication.instance!!.getSharedPreferences("pelrerix", Context.MODE_PRIVATE)
        sharedPreferences.edit().clear().apply()
        if (popularTests != null) {
            popularTests!!.clear()
        }

        if (serviceableCityList != null) {
            serviceableCityList!!.clear()
        }
    }

    /**
     * Held only in memory, so it is lost with the process, unlike the preference-backed properties
     * below; it stays null until setPopularTests is called.
     */
    private var popularTests: MutableList<BaseObject>? = null

    fun getPopularTests(): MutableList<BaseObject>? = popularTests

    fun setPopularTests(tests: MutableList<BaseObject>) {
        popularTests = tests
    }

    /**
     * A list of Serviceable cities.
     */
    var serviceableCityList: MutableList<CityObject>? = null

    var selectedNonCartItems: List<BaseObject>? = null

    /**
     * Returns null when the key was never written or after clearDatabase, so every String?
     * property below can read as null.
     */
    private fun getStringValueFromSharedPrefernce(key: String): String? {
        val sharedPreferences = PelreRixApplication.instance!!.getSharedPreferences("pelrerix", Context.MODE_PRIVATE)
        return sharedPreferences.getString(key, null)
    }


    /**
     * A missing key falls back to an empty string, for which Gson returns null, so callers get
     * null rather than an exception when nothing was saved under key.
     */
    fun getBenefiacryData(key: String): UserGroup.Message? {
        val sharedPreferences = PelreRixApplication.instance!!.getSharedPreferences("pelrerix", Context.MODE_PRIVATE)
        return Gson().fromJson(sharedPreferences.getString(key, ""), UserGroup.Message::class.java)
    }
    
    /**
     * apply() updates the in-memory preferences at once and writes to disk asynchronously. Every
     * helper here requires PelreRixApplication.instance to be set, or `!!` throws.
     */
    private fun saveStringValueInSharedPrefrence(key: String, value: String) {
        val sharedPreferences = PelreRixApplication.instance!!.getSharedPreferences("pelrerix", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString(key, value)
        editor.apply()
    }

    /**
     * Keys are grouped here so companion and instance properties can share them. The string keys
     * are not all distinct in spirit, for example "customerCareNumber" and "customer_care_number"
     * hold two separate values.
     */
    companion object {

        private const val helpMessageHeader = "helpMessageHeader"
        private const val helpMessageDesc = "helpMessageDesc"
        private const val customerCareNumber = "customerCareNumber"
        private const val customerCareEmail = "customerCareEmail"
        private const val tncUrl = "tncUrl"
        private const val IS_LOGGEDIN = "login"
        private const val ACCESS_TOKEN = "accessToken"

        private const val JWTTOKEN = "jwtToken"
        private const val LAB_NAME = "lab_name"
        private const val labid = "labid"
        private const val beneficiaryMinAge = "beneficiaryMinAge"
        private const val IS_INTRODONE = "intro"
        private const val SELECTED_BENEFICIARY_lIST = "selectedBeneficiaryList"
        private const val cartid = "cartid"
        private const val IN_APP_REVIEW = "inappreview"
        private const val INAPP_SHOWN_DATE = "inAppDialogDisplayTime"
        private const val consoleURL = "consoleURL"
        const val PROFILE_PIC = "profile_pic"
        const val CART_UPDATE = "cart_update"
        const val SELECTED_CITY_DATA = "selected_city"
        const val APP_VERSION = "app_version"
        const val SELECTED_ADDRESS_DATA = "selected_address"
        const val LOGIN_DETAILS = "login_details"
        const val CART_ITEMS_COUNT = "cart_items_count"
        const val LOGIN_DATA_STORE_KEY = "login_data"
        const val CUSTOMER_CARE_NUMBER = "customer_care_number"

        const val TRENDING_DATA = "trending_data"

        const val PREFERENCE_NAME = "pelrerix"
        /**
         * Get instance of a Singleton Database.
         *
         * @return an instance of Database.
         */
        @JvmField val instance = Database()
        /**
         * Returns the same object as the instance field.
         */
        fun getInstance() = instance

        /**
         * Each String setter applies `!!` to the value, so assigning null throws a
         * NullPointerException instead of removing the key.
         */
        var helpMsgHeader: String?
            get() = instance.getStringValueFromSharedPrefernce(helpMessageHeader)
            set(headerUrl) = instance.saveStringValueInSharedPrefrence(helpMessageHeader, headerUrl!!)

        var helpMsgDesc: String?
            get() = instance.getStringValueFromSharedPrefernce(helpMessageDesc)
            set(helpMsg) = instance.saveStringValueInSharedPrefrence(helpMessageDesc, helpMsg!!)

        var customerCareHelpNumber: String?
            get() = instance.getStringValueFromSharedPrefernce(customerCareNumber)
            set(number) = instance.saveStringValueInSharedPrefrence(customerCareNumber, number!!)

        var customerCareHelpEmail: String?
            get() = instance.getStringValueFromSharedPrefernce(customerCareEmail)
            set(email) = instance.saveStringValueInSharedPrefrence(customerCareEmail, email!!)
        var tnCUrl: String?
            get() = instance.getStringValueFromSharedPrefernce(tncUrl)
            set(tnCUrl) = instance.saveStringValueInSharedPrefrence(tncUrl, tnCUrl!!)

        var jwtToken: String?
            get() = instance.getStringValueFromSharedPrefernce(JWTTOKEN)
            set(token) = instance.saveStringValueInSharedPrefrence(JWTTOKEN, token!!)

        var labName: String?
            get() = instance.getStringValueFromSharedPrefernce(LAB_NAME)
            set(labName) = instance.saveStringValueInSharedPrefrence(LAB_NAME, labName!!)

        var labId: String?
            get() = instance.getStringValueFromSharedPrefernce(labid)
            set(labId) = instance.saveStringValueInSharedPrefrence(labid, labId!!)

        var benefinificiaryMinAge: String?
            get() = instance.getStringValueFromSharedPrefernce(beneficiaryMinAge)
            set(minAge) = instance.saveStringValueInSharedPrefrence(beneficiaryMinAge, minAge!!)

        /**
         * Reads false when the key is absent, so a fresh install or a cleared store reports the
         * intro as not done.
         */
        var isIntroDone: Boolean
            get() = getBooleanValueFromSharedPrefernce(IS_INTRODONE)
            set(isDone) = saveBooleanValueInSharedPrefrence(IS_INTRODONE, isDone)

        var isLoggedIn: Boolean
            get() = getBooleanValueFromSharedPrefernce(IS_LOGGEDIN)
            set(loggedIn) = saveBooleanValueInSharedPrefrence(IS_LOGGEDIN, loggedIn)

        /**
         * The property getter is renamed to accessToken on the JVM because its default name,
         * getAccessToken, would clash with this function's signature; both return the same stored
         * value.
         */
        fun getAccessToken() = accessToken
        var accessToken: String?
            @JvmName("accessToken") get() = instance.getStringValueFromSharedPrefernce(ACCESS_TOKEN)
            set(accessToken) = instance.saveStringValueInSharedPrefrence(ACCESS_TOKEN, accessToken!!)

        var selectedBeneficiaryList: String?
            get() = instance.getStringValueFromSharedPrefernce(SELECTED_BENEFICIARY_lIST)
            set(list) = instance.saveStringValueInSharedPrefrence(SELECTED_BENEFICIARY_lIST, list!!)

        var cartId: String?
            get() = instance.getStringValueFromSharedPrefernce(cartid)
            set(id) = instance.saveStringValueInSharedPrefrence(cartid, id!!)

        /**
         * Reads 0 when the key is absent, so a counter incremented with reportViewCount += 1
         * starts at 1 after a clear.
         */
        var reportViewCount: Int
            get() = getIntValueFromSharedPreference(IN_APP_REVIEW)
            set(viewcount) = saveIntValueInSharedPreference(IN_APP_REVIEW, viewcount)

        var inappUpdateShownTime: String?
            get() = instance.getStringValueFromSharedPrefernce(INAPP_SHOWN_DATE)
            set(time) = instance.saveStringValueInSharedPrefrence(INAPP_SHOWN_DATE, time!!)
        var consoleAPIURL: String?
            get() = instance.getStringValueFromSharedPrefernce(consoleURL)
            set(consoleURLValue) = instance.saveStringValueInSharedPrefrence(consoleURL, consoleURLValue!!)

        /**
         * Used by both companion and instance properties. All helpers share the "pelrerix" file,
         * which has the same name as PREFERENCE_NAME.
         */
        private fun getBooleanValueFromSharedPrefernce(key: String): Boolean {
            val sharedPreferences = PelreRixApplication.instance!!.getSharedPreferences("pelrerix", Context.MODE_PRIVATE)
            return sharedPreferences.getBoolean(key, false)
        }

        private fun getIntValueFromSharedPreference(key: String): Int {
            val sharedPreferences = PelreRixApplication.instance!!.getSharedPreferences("pelrerix", Context.MODE_PRIVATE)
            return sharedPreferences.getInt(key, 0)
        }


        private fun saveBooleanValueInSharedPrefrence(key: String, value: Boolean) {
            val sharedPreferences = PelreRixApplication.instance!!.getSharedPreferences("pelrerix", Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putBoolean(key, value)
            editor.apply()
        }

        private fun saveIntValueInSharedPreference(key: String, value: Int) {
            val sharedPreferences = PelreRixApplication.instance!!.getSharedPreferences("pelrerix", Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putInt(key, value)
            editor.apply()
        }


    }

    /**
     * These instance properties call through the companion instance rather than this; since only
     * one Database exists, both refer to the same object.
     */
    var applicationVersion: String?
        get() = instance.getStringValueFromSharedPrefernce(APP_VERSION)
        set(version) = instance.saveStringValueInSharedPrefrence(APP_VERSION, version!!)

    /**
     * Uses the key "customer_care_number", which is separate from the companion's
     * customerCareHelpNumber key "customerCareNumber", so setting one does not change the other.
     */
    var customerCareNumber: String?
        get() = instance.getStringValueFromSharedPrefernce(CUSTOMER_CARE_NUMBER)
        set(customerCareNumber) = instance.saveStringValueInSharedPrefrence(CUSTOMER_CARE_NUMBER, customerCareNumber!!)

    var isProfilePictureUpdated: Boolean
        get() = getBooleanValueFromSharedPrefernce(PROFILE_PIC)
        set(isUpdated) = saveBooleanValueInSharedPrefrence(PROFILE_PIC, isUpdated)

    var isCartUpdated: Boolean
        get() = getBooleanValueFromSharedPrefernce(CART_UPDATE)
        set(isUpdated) = saveBooleanValueInSharedPrefrence(CART_UPDATE, isUpdated)

    /**
     * Gson turns a null message into the text "null", and getBenefiacryData parses that back to
     * null, so passing null stores an empty value rather than removing the key.
     */
    fun setBeneficairyData(message: UserGroup.Message?, key: String) {
        val sharedPreferences = PelreRixApplication.instance!!.getSharedPreferences("pelrerix", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        val gson = Gson()
        val jsonString = gson.toJson(message)

        editor.putString(key, jsonString)
        editor.apply()
    }

    var cartItemCount: Int
        get() = getIntValueFromSharedPreference(CART_ITEMS_COUNT)
        set(count) = saveIntValueInSharedPreference(CART_ITEMS_COUNT, count)

    /**
     * Reverses saveCustomObject by decoding Base64 and then reading one serialized object. Any
     * failure during decoding or deserialization is logged, and null is returned.
     */
    fun getCustomObject(key: String): Any? {

        val sharedPreferences = PelreRixApplication.instance!!.getSharedPreferences("pelrerix", Context.MODE_PRIVATE)
        // A missing key yields "{}", which is not Base64-encoded serialized data, so reading fails
        // inside the try block and the method returns null.
        val stringObject = sharedPreferences.getString(key, "{}")
        val bytes = stringObject!!.toByteArray()
        var customObject: Any? = null

        // The check is reached only when the stored string itself is empty, because a missing key
        // already defaults to "{}".
        if (bytes.isEmpty()) return null

        val byteStream = ByteArrayInputStream(bytes)
        val base64Is = Base64InputStream(byteStream, Base64.DEFAULT)
        // The ObjectInputStream constructor reads the stream header, so it sits inside the try
        // block together with readObject.
        try {
            val objIs = ObjectInputStream(base64Is)
            customObject = objIs.readObject()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return customObject

    }

    /**
     * Writes the object with Java serialization and Base64-encodes the bytes so they fit in a
     * String preference. customObject must be Serializable; otherwise writeObject throws
     * NotSerializableException, an IOException, which is logged and leaves the key unchanged.
     */
    fun saveCustomObject(customObject: Any?, key: String) {
        val sharedPreferences = PelreRixApplication.instance!!.getSharedPreferences("pelrerix", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()

        val byteArrayOutputStream = ByteArrayOutputStream()
        try {
            val objOut = ObjectOutputStream(byteArrayOutputStream)
            objOut.writeObject(customObject)
            val objectBytes = byteArrayOutputStream.toByteArray()
            objOut.close()
            byteArrayOutputStream.close()

            // Base64.DEFAULT inserts line breaks into long output; Base64InputStream in
            // getCustomObject accepts them, so the pair round-trips.
            val base64OutputStream = ByteArrayOutputStream()
            val base64Stream = Base64OutputStream(base64OutputStream, Base64.DEFAULT)
            base64Stream.write(objectBytes)
            base64Stream.close()
            base64OutputStream.close()

            val objectDataByteArray = base64OutputStream.toByteArray()
            val objectData = String(objectDataByteArray)
            editor.putString(key, objectData)
            editor.apply()

        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * Merges fields into the stored LoginData, or into a new one if none is stored or it cannot be
     * read, then saves it again. Example: with stored name "A" and email "a@x", the input
     * {"name":"B"} gives name "B" and keeps email "a@x".
     */
    fun saveLoginData(jsonObject: JSONObject?) {

        if (jsonObject == null) return

        // Any object stored under LOGIN_DATA_STORE_KEY must be a LoginData, or this cast throws
        // ClassCastException; a null result passes the cast.
        var data: LoginData? = getCustomObject(LOGIN_DATA_STORE_KEY) as LoginData?
        if (data == null) {
            data = LoginData()
        }
        // optString returns an empty string for an absent key, so each field is replaced only when
        // the JSON carries a non-empty value; a field can never be cleared through this method.
        val userId = jsonObject.optString("user_id")
        data.userId = (if (userId.isNotEmpty()) userId else data.userId)

        val mobileNum = jsonObject.optString("mobile")
        data.mobileNumber = (if (mobileNum.isNotEmpty()) mobileNum else data.mobileNumber)

        val name = jsonObject.optString("name")
        data.name = (if (name.isNotEmpty()) name else data.name)

        val email = jsonObject.optString("email")
        data.email = (if (email.isNotEmpty()) email else data.email)

        val dob = jsonObject.optString("dob")
        data.dob = (if (dob.isNotEmpty()) dob else data.dob)

        val gender = jsonObject.optString("gender")
        data.gender = (if (gender.isNotEmpty()) gender else data.gender)

        val profileUrl = jsonObject.optString("profile_pics")
        data.profileURL = (if (profileUrl.isNotEmpty()) profileUrl else data.profileURL)

        saveCustomObject(data, LOGIN_DATA_STORE_KEY)
    }

    /**
     * Update gender and DOB
     */
    fun updateLoginData(jsonObject: JSONObject?) {

        // A null input writes nothing, and the stored LoginData stays as it is.
        if (jsonObject == null) return

        // Like saveLoginData, this starts from a fresh LoginData when nothing is stored, so
        // calling it first stores an object with only dob and gender set.
        var data: LoginData? = getCustomObject(LOGIN_DATA_STORE_KEY) as LoginData?
        if (data == null) {
            data = LoginData()
        }

        // Only "dob" and "gender" are read; other keys in jsonObject are ignored, and the
        // remaining stored fields are saved back unchanged.
        val dob = jsonObject.optString("dob")
        data.dob = (if (dob.isNotEmpty()) dob else data.dob)

        val gender = jsonObject.optString("gender")
        data.gender = (if (gender.isNotEmpty()) gender else data.gender)

        saveCustomObject(data, LOGIN_DATA_STORE_KEY)
    }

}
