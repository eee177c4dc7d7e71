/*
 * Builds the request bodies for the app's server calls. Each setter gathers its arguments plus
 * session values and stores them in one of two maps. The JSON-style setters build a fresh
 * JSONObject and put it under the single key "data" of data, replacing whatever an earlier setter
 * stored there. The form-style setters (OTP verify, sign-up, device token, city update) write
 * string entries into dataPayLoad, which is never cleared, so calling two of them on one instance
 * merges their keys. Most setters read the logged-in user from the Database custom object
 * "login_data", some read the city from "selected_city", and most add the access token and device
 * id, so those must be stored before these setters run.
 */
package com.pelrerix.network

import com.pelrerix.database.Database
import com.pelrerix.misc.URLConfig
import com.pelrerix.misc.Utility
import com.pelrerix.model.AddressDetails
import com.pelrerix.model.BaseObject
import com.pelrerix.model.BeneficiaryObject
import com.pelrerix.model.CityObject
import com.pelrerix.model.FinalBookingData
import com.pelrerix.model.LoginData
import com.pelrerix.model.SignupData
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class RequestData {
    /**
     * This class only ever writes the key "data", so after any JSON setter this map holds one
     * JSONObject under that key. A later setter replaces that object rather than merging into it.
     */
    var data: MutableMap<String, Any> = LinkedHashMap()
    /**
     * Holds string values only, so numeric fields such as the user id are converted with toString
     * before going in. An entry stays until the same key is written again.
     */
    var dataPayLoad: HashMap<String, String> = HashMap()

    fun setTestDetailsData(testIds: String, labId: String) {
        val jsonData = JSONObject()
        try {
            // Requires a CityObject stored under "selected_city". If it is missing or of another
            // type, the cast throws, and that exception is not a JSONException, so it escapes the
            // catch below.
            val sessionCity = Database.instance
                .getCustomObject("selected_city") as CityObject
            jsonData.put("city_id", sessionCity.cityId)
            jsonData.put("tests", testIds)
            jsonData.put("pathlab_id", labId)
            jsonData.put("accesstoken", Database.getAccessToken())
            jsonData.put("appid", Utility.getDeviceId())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // Assigned after the try, so if a put fails, the partly filled object is still stored
        // under "data".
        data["data"] = jsonData
    }

    /**
     * Reads no login_data and no access token: the body is just the device id and a fixed user_id
     * of "0", sent as a string.
     */
    fun setSaltData() {
        val jsonData = JSONObject()
        try {
            jsonData.put("appid", Utility.getDeviceId())
            jsonData.put("user_id", "0")
        } catch (e: JSONException) {
            val message = "Error in" + URLConfig.saltURL
            e.printStackTrace()
        }
        data["data"] = jsonData
    }

    /**
     * Reads the access token but no login_data, and passes the caller's event name through
     * unchanged as otp_event.
     */
    fun setOTPData(mobileNumber: String, event: String) {
        val jsonData = JSONObject()
        try {
            jsonData.put("mobile", mobileNumber)
            jsonData.put("otp_event", event)
            jsonData.put("accesstoken", Database.getAccessToken())
            jsonData.put("appid", Utility.getDeviceId())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        data["data"] = jsonData
    }

    /**
     * Writes four string entries into dataPayLoad instead of building a JSON body. Any keys left
     * by an earlier payload setter on this same instance stay alongside them.
     */
    fun setAuthVerifyOTPData(hashCode: String, otp: String) {
        dataPayLoad["hash_code"] = hashCode
        dataPayLoad["otp"] = otp
        // device type "1" (Android, as in setDeviceTokenData) and the device id
        dataPayLoad["device_type"] = "1"
        dataPayLoad["device_code"] = Utility.getDeviceId()
    }

    /**
     * Each optional field is added only when it is non-null, so a null name, email, gender or date
     * of birth leaves that key absent rather than sent empty. hash_code and source are always
     * written.
     */
    fun setSignUpDataV2(signupData: SignupData, hashCode: String) {
        try {
            if (signupData.name != null) {
                dataPayLoad["name"] = signupData.name!!
            }
            if (signupData.emailId != null) {
                dataPayLoad["email"] = signupData.emailId!!
            }
            if (signupData.gender != null) {
                dataPayLoad["gender"] = signupData.gender!!
            }
            if (signupData.dob != null) {
                dataPayLoad["dob"] = signupData.dob!!
                // age is derived from the same dob, parsed with the pattern yyyy-MM-dd, by
                // Utility.getAgeFromDateString, and stored as text. A dob in another format
                // reaches that parser unchanged.
                dataPayLoad["age"] = Utility.getAgeFromDateString(
                    signupData.dob!!,
                    "yyyy-MM-dd"
                ).toString()
            }
            // refer_code is sent only when the flag is set and the code is non-null, so a code
            // without the flag is dropped.
            if (signupData.hasReferalCode && signupData.referalCode != null)
                dataPayLoad["refer_code"] =
                    signupData.referalCode!!
            dataPayLoad["hash_code"] = hashCode
            dataPayLoad["source"] = "android"
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Unlike the other payload setters, this one takes the device type from the caller instead of
     * fixing it to "1".
     */
    fun setDeviceTokenData(
        token: String,
        appVersion: String,
        deviceType: String,
        mobile_info: String,
        mobileOS: String
    ) {
        // There is no try here, so if login_data is missing or of another type, the cast throws
        // before any entry is written.
        val loginData = Database.instance
            .getCustomObject("login_data") as LoginData

        dataPayLoad["user_id"] = loginData.userId.toString()
        dataPayLoad["device_type"] = deviceType
        dataPayLoad["device_token"] = token
        dataPayLoad["mobile_info"] = mobile_info
        dataPayLoad["mobile_os"] = mobileOS
        dataPayLoad["app_version"] = appVersion
    }

    /**
     * Writes just two entries: the user id from login_data, converted to text, and the given city
     * id.
     */
    fun setCityUpdateData(city_id: String) {
        val loginData = Database.instance.getCustomObject("login_data")
                as LoginData
        dataPayLoad["user_id"] = loginData.userId.toString()
        dataPayLoad["city_id"] = city_id
    }

    /**
     * Reads both login_data and selected_city, so both must be stored. ids and labId go into the
     * body as the raw strings given.
     */
    fun setCartData(ids: String, labId: String) {
        val jsonData = JSONObject()
        try {
            val loginData = Database.instance
                .getCustomObject("login_data") as LoginData
            val sessionCity = Database.instance
                .getCustomObject("selected_city") as CityObject
            jsonData.put("user_id", loginData.userId)
            jsonData.put("city_id", sessionCity.cityId)
            jsonData.put("cart_items", ids)
            jsonData.put("pathlab_id", labId)
            jsonData.put("accesstoken", Database.getAccessToken())
            jsonData.put("appid", Utility.getDeviceId())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        data["data"] = jsonData
    }

    fun setAlterCartData(
        items: String,
        labId: String,
        action: String,
        cartId: String,
        use_refer_coins: String
    ) {
        val jsonData = JSONObject()
        // This city lookup sits outside the try, but since only JSONException is caught, a failing
        // cast escapes either way.
        val sessionCity = Database.instance.getCustomObject("selected_city") as CityObject
        try {
            val loginData =
                Database.instance.getCustomObject("login_data") as LoginData
            jsonData.put("user_id", loginData.userId)
            jsonData.put("cart_items", items)
            jsonData.put("pathlab_id", labId)
            // platform is put as the string "2" here, whereas the coupon setters put the number 2,
            // so its JSON type differs between these bodies.
            jsonData.put("platform", "2")
            jsonData.put("action", action)
            jsonData.put("cart_id", cartId)
            jsonData.put("use_refer_coins", use_refer_coins)
            jsonData.put("city_id", sessionCity.cityId)
            jsonData.put("accesstoken", Database.getAccessToken())
            jsonData.put("appid", Utility.getDeviceId())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        data["data"] = jsonData
    }

    fun setApplyCouponData(couponId: String, cartId: String) {
        val jsonData = JSONObject()
        try {
            val loginData = Database.instance
                .getCustomObject("login_data") as LoginData
            jsonData.put("coupon", couponId)
            jsonData.put("cart_id", cartId)
            jsonData.put("platform", 2)
            jsonData.put("user_id", loginData.userId)
            jsonData.put("accesstoken", Database.getAccessToken())
            jsonData.put("appid", Utility.getDeviceId())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        data["data"] = jsonData
    }

    /**
     * Has the same shape as setApplyCouponData without the coupon key: cart id, numeric platform
     * 2, user id and the credentials.
     */
    fun setHCDataData(cartId: String) {
        val jsonData = JSONObject()
        try {
            val loginData = Database.instance
                .getCustomObject("login_data") as LoginData
            jsonData.put("cart_id", cartId)
            jsonData.put("platform", 2)
            jsonData.put("user_id", loginData.userId)
            jsonData.put("accesstoken", Database.getAccessToken())
            jsonData.put("appid", Utility.getDeviceId())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        data["data"] = jsonData
    }

    fun setCouponData(validOnly: Boolean, cartId: String) {
        val jsonData = JSONObject()
        try {
            val loginData = Database.instance
                .getCustomObject("login_data") as LoginData
            // The boolean is encoded as a number: true gives 1 and false gives 0.
            jsonData.put("valid_coupons", (if (validOnly) 1 else 0))
            jsonData.put("cart_id", cartId)
            jsonData.put("platform", 2)
            jsonData.put("user_id", loginData.userId)
            jsonData.put("accesstoken", Database.getAccessToken())
            jsonData.put("appid", Utility.getDeviceId())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        data["data"] = jsonData
    }

    /**
     * Unlike the other coupon calls, this body carries no platform key.
     */
    fun setRemoveCouponData(cartId: String) {
        val jsonData = JSONObject()
        try {
            val loginData = Database.instance
                .getCustomObject("login_data") as LoginData
            jsonData.put("cart_id", cartId)
            jsonData.put("user_id", loginData.userId)
            jsonData.put("accesstoken", Database.getAccessToken())
            jsonData.put("appid", Utility.getDeviceId())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        data["data"] = jsonData
    }

    fun setBookTestDataWithUserInfo(
        bookingData: FinalBookingData,
        testIds: ArrayList<String>, labId: String,
        cartId: String
    ) {
        // Keys the test id list by the lab id. JSONObject's map constructor wraps the list as a
        // JSONArray, so lab "5" with ids ["11","12"] becomes {"5":["11","12"]} under pathtest_ids.
        val hashMap = HashMap<String, ArrayList<*>?>()
        hashMap[labId] = testIds
        val jsonData = JSONObject()
        try {
            val loginData = Database.instance
                .getCustomObject("login_data") as LoginData
            jsonData.put("user_id", loginData.userId)
            jsonData.put("test_time", bookingData.bookingTime)
            jsonData.put("accesstoken", Database.getAccessToken())
            jsonData.put("appid", Utility.getDeviceId())
            // addressDetails must be non-null. The !! throws a NullPointerException, which the
            // JSONException catch does not handle.
            jsonData.put("city", bookingData.addressDetails!!.cityId)
            jsonData.put("state", bookingData.addressDetails!!.stateId)
            jsonData.put("email", bookingData.email)
            jsonData.put("patient_name", bookingData.name)
            jsonData.put("patient_age", bookingData.age)
            jsonData.put(
                "patient_gender",
                (if (bookingData.gender == 0) "F" else "M")
            )
            jsonData.put("source", "android")
            jsonData.put("noofpatient", "1")
            jsonData.put("hardcopy_required", bookingData.needHardCopy)
            jsonData.put("payment_method", bookingData.paymentMode)
            jsonData.put("pin_code", bookingData.addressDetails!!.pincode)
            // landmark is always an empty string, and noofpatient and booking_status below are
            // fixed strings as well.
            jsonData.put("landmark", "")
            // A null fullAddress makes org.json's put remove the key, so street_address is then
            // absent rather than null.
            jsonData.put("street_address", bookingData.addressDetails?.fullAddress)
            jsonData.put("pathtest_ids", JSONObject(hashMap as Map<String, Any>))
            jsonData.put("booking_status", "1")
            jsonData.put("cart_id", cartId)
            jsonData.put("coupon_code", bookingData.couponCode)
            jsonData.put("platform", 2)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        data["data"] = jsonData
    }

    /**
     * Sends the same user, time, city, payment and address fields as setBookTestDataWithUserInfo,
     * but no state, patient details, tests, cart, coupon or platform.
     */
    fun setMultipleBookingData(bookingData: FinalBookingData) {
        val jsonData = JSONObject()
        try {
            val loginData = Database.instance
                .getCustomObject("login_data") as LoginData
            jsonData.put("user_id", loginData.userId)
            jsonData.put("test_time", bookingData.bookingTime)
            jsonData.put("accesstoken", Database.getAccessToken())
            jsonData.put("appid", Utility.getDeviceId())
            jsonData.put("city", bookingData.addressDetails!!.cityId)
            jsonData.put("source", "android")
            jsonData.put("payment_method", bookingData.paymentMode)
            jsonData.put("pin_code", bookingData.addressDetails!!.pincode)
            jsonData.put("landmark", "")
            jsonData.put("street_address", bookingData.addressDetails?.fullAddress)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        data["data"] = jsonData
    }

    /**
     * Keyed only by the mobile number and reads no login_data, so only the access token and device
     * id must already be stored.
     */
    fun setUserDetailsData(mobileNumber: String) {
        val jsonData = JSONObject()
        try {
            jsonData.put("mobile", mobileNumber)
            jsonData.put("accesstoken", Database.getAccessToken())
            jsonData.put("appid", Utility.getDeviceId())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        data["data"] = jsonData
    }

    fun setRecentSearchData(items: List<BaseObject>, labId: String) {
        // Test ids are joined with ':'
        var sPathTestIDs = ""
        // Joins the ids into one string: items with ids "4", "9" and "15" give "4:9:15", and an
        // empty list leaves an empty string. The first id is asserted non-null by !!.
        for (dataObject in items) {
            if (sPathTestIDs.isEmpty()) sPathTestIDs = dataObject.objectId!! else sPathTestIDs =
                sPathTestIDs + ":" + dataObject.objectId
        }
        val jsonData = JSONObject()
        try {
            val loginData = Database.instance
                .getCustomObject("login_data") as LoginData
            jsonData.put("test_ids", sPathTestIDs)
            jsonData.put("pathlab_id", labId)
            jsonData.put("user_id", loginData.userId)
            jsonData.put("source", "android")
            jsonData.put("accesstoken", Database.getAccessToken())
            jsonData.put("appid", Utility.getDeviceId())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        data["data"] = jsonData
    }

    /**
     * Sends the booking id together with the user id and the credentials.
     */
    fun setPhleboLatLngData(bookingId: String) {
        val jsonData = JSONObject()
        try {
            val loginData = Database.instance
                .getCustomObject("login_data") as LoginData
            jsonData.put("booking_id", bookingId)
            jsonData.put("user_id", loginData.userId)
            jsonData.put("accesstoken", Database.getAccessToken())
            jsonData.put("appid", Utility.getDeviceId())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        data["data"] = jsonData
    }

    /**
     * The login_data cast comes before the try, so a missing login throws before any JSON is
     * built. status is fixed at "1".
     */
    fun setBeneficiaryAddData(beneficiary: BeneficiaryObject) {
        val loginData = Database.instance.getCustomObject("login_data") as LoginData
        val jsonData = JSONObject()
        try {
            jsonData.put("name", beneficiary.objectName)
            jsonData.put("user_id", loginData.userId)
            jsonData.put("gender", beneficiary.gender)
            jsonData.put("dob", beneficiary.dob)
            jsonData.put("status", "1")
            jsonData.put("accesstoken", Database.getAccessToken())
            jsonData.put("appid", Utility.getDeviceId())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        data["data"] = jsonData
    }

    /**
     * Identifies the record by objectId, sent as subuser_id. No user_id is included, only the
     * credentials.
     */
    fun setEditBeneficiaryData(beneficiary: BeneficiaryObject) {
        val jsonData = JSONObject()
        try {
            jsonData.put("name", beneficiary.objectName)
            jsonData.put("subuser_id", beneficiary.objectId)
            jsonData.put("gender", beneficiary.gender)
            jsonData.put("dob", beneficiary.dob)
            jsonData.put("accesstoken", Database.getAccessToken())
            jsonData.put("appid", Utility.getDeviceId())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        data["data"] = jsonData
    }

    /**
     * Sends the same fixed status "1" that setBeneficiaryAddData uses when adding a beneficiary.
     */
    fun setDeleteBeneficiaryData(beneficiaryId: String) {
        val jsonData = JSONObject()
        try {
            jsonData.put("subuser_id", beneficiaryId)
            jsonData.put("status", "1")
            jsonData.put("accesstoken", Database.getAccessToken())
            jsonData.put("appid", Utility.getDeviceId())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        data["data"] = jsonData
    }

    fun setBeneficiaryDataToCart(
        isIncludeMyself: Boolean,
        beneficiaryIds: ArrayList<String>
    ) {
        val loginData = Database.instance
            .getCustomObject("login_data") as LoginData
        val jsonData = JSONObject()
        try {
            jsonData.put("user_id", loginData.userId)
            // include_me is sent as the string "1" or "0", not as a boolean.
            jsonData.put("include_me", if (isIncludeMyself) "1" else "0")
            val jsonArray = JSONArray()
            for (i in beneficiaryIds.indices) {
                // Each id is parsed to an Int, so patient_ids is an array of numbers: ["3","7"]
                // becomes [3,7]. A non-numeric id throws NumberFormatException, which the
                // JSONException catch does not handle.
                val sUser = beneficiaryIds[i].toInt()
                jsonArray.put(sUser)
            }
            jsonData.put("patient_ids", jsonArray)
            jsonData.put("accesstoken", Database.getAccessToken())
            jsonData.put("appid", Utility.getDeviceId())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        data["data"] = jsonData
    }

    /**
     * Carries the same fields as setAddAddressData plus address_id, which selects the stored
     * address to change.
     */
    fun setUpdateAddressData(address: AddressDetails) {
        val jsonData = JSONObject()
        try {
            val loginData = Database.instance
                .getCustomObject("login_data") as LoginData
            jsonData.put("user_id", loginData.userId)
            jsonData.put("address_id", address.addressId)
            jsonData.put("locality", address.locality)
            jsonData.put("address", address.address)
            jsonData.put("city", address.cityId)
            jsonData.put("state", address.stateId)
            jsonData.put("pin", address.pincode)
            jsonData.put("accesstoken", Database.getAccessToken())
            jsonData.put("appid", Utility.getDeviceId())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        data["data"] = jsonData
    }

    fun setAddAddressData(address: AddressDetails) {
        val jsonData = JSONObject()
        try {
            val loginData = Database.instance
                .getCustomObject("login_data") as LoginData
            jsonData.put("user_id", loginData.userId)
            jsonData.put("locality", address.locality)
            jsonData.put("address", address.address)
            jsonData.put("city", address.cityId)
            jsonData.put("state", address.stateId)
            jsonData.put("pin", address.pincode)
            jsonData.put("accesstoken", Database.getAccessToken())
            jsonData.put("appid", Utility.getDeviceId())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        data["data"] = jsonData
    }

    /**
     * Needs only the user id and the address id, plus the credentials.
     */
    fun setDeleteAddressData(addressId: String) {
        val jsonData = JSONObject()
        try {
            val loginData = Database.instance
                .getCustomObject("login_data") as LoginData
            jsonData.put("user_id", loginData.userId)
            jsonData.put("address_id", addressId)
            jsonData.put("accesstoken", Database.getAccessToken())
            jsonData.put("appid", Utility.getDeviceId())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        data["data"] = jsonData
    }

    fun setDeleteBeneficiaryFromBookingData(
        bookingId: String,
        pathServiceId: String,
        patientRefId: String
    ) {
        // login_data is read before the try, so a missing login throws before any field is put.
        val loginData = Database.instance
            .getCustomObject("login_data") as LoginData
        val jsonData = JSONObject()
        try {
            jsonData.put("booking_id", bookingId)
            jsonData.put("path_service_id", pathServiceId)
            jsonData.put("patient_id", patientRefId)
            jsonData.put("cancelled_remarks", "")
            jsonData.put("cancelled_reason", 0)
            jsonData.put("user_id", loginData.userId)
            // Along with the ids, the body carries fixed values: empty remarks, cancelled_reason
            // 0, role_id 8, source_type "client", delete_type "patient" and booking_status 2, all
            // numbers sent as JSON numbers. patientRefId goes out under patient_id.
            jsonData.put("role_id", 8)
            jsonData.put("source", "android")
            jsonData.put("source_type", "client")
            jsonData.put("delete_type", "patient")
            jsonData.put("booking_status", 2)
            jsonData.put("accesstoken", Database.getAccessToken())
            jsonData.put("appid", Utility.getDeviceId())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        data["data"] = jsonData
    }

    /**
     * Carries only identifiers and credentials, with none of the fixed status fields that
     * setDeleteBeneficiaryFromBookingData adds.
     */
    fun setCancellingBookingData(bookingId: String, serviceId: String) {
        val jsonData = JSONObject()
        try {
            val loginData = Database.instance
                .getCustomObject("login_data") as LoginData
            jsonData.put("booking_id", bookingId)
            jsonData.put("path_service_id", serviceId)
            jsonData.put("user_id", loginData.userId)
            jsonData.put("accesstoken", Database.getAccessToken())
            jsonData.put("appid", Utility.getDeviceId())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        data["data"] = jsonData
    }

    /**
     * Reads no session state: the body is a fixed username and the hash, with no access token or
     * device id.
     */
    fun setGrantData(message: String) {
        // The password is the MD5 of a fixed salt followed by the message
        val hashValue = Utility.md5("GRANT_SALT_PLACEHOLDER$message")
        val jsonData = JSONObject()
        try {
            jsonData.put("username", "mobapp")
            // pwd depends only on message, so the same message always yields the same value.
            jsonData.put("pwd", hashValue)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        data["data"] = jsonData
    }
}
