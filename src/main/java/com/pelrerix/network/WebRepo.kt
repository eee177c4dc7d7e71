/*
 * Sends the app's requests to the server through Retrofit and RxJava and reports each result to a
 * NetworkListener.Responsebridge listener. callService, callServiceForMultiPart and
 * callTokenService each pick an observable by request type, check connectivity, run the call on
 * the io scheduler and deliver the reply on the main thread. Most GET types build a path from the
 * access token, the device id and stored login or city data, then Base64-encode it. When
 * callService or callServiceForMultiPart gets the auth-failed message, they run getSalt and then
 * getGrant, which store a new Database.accessToken, and then repeat the request with one retry
 * fewer. Report downloads go through a Retrofit Call, and DownloadAsync with writeFileToDisk saves
 * the body to a file.
 */
package com.pelrerix.network

import android.os.AsyncTask
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.pelrerix.R
import com.pelrerix.callback.WebService
import com.pelrerix.database.Database
import com.pelrerix.imageloader.ReportMgr
import com.pelrerix.misc.PelreRixApplication
import com.pelrerix.misc.URLConfig
import com.pelrerix.misc.Utility
import com.pelrerix.model.CityObject
import com.pelrerix.model.LoginData
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object WebRepo {

    /**
     * Built once for the whole object. A Kotlin object initializes its properties the first time
     * it is accessed, so the Retrofit instance from ServiceFactory is shared by every request
     * except callTokenService, which builds its own.
     */
    private val webService: WebService = ServiceFactory.provideRetrofit().create(WebService::class.java)
    /**
     * Shared slot for the observable that the current call is about to run. getSalt, getGrant,
     * callService and callServiceForMultiPart each assign it and subscribe to it within the same
     * call. The subscription keeps its own reference, so a later assignment does not change a
     * request that is already running.
     */
    private lateinit var callServiceAPI: Observable<JsonObject>
    /**
     * The callService requests that change the server's state. callService sends them once: a
     * reply lost after the server did the change (a time-out, say) is not followed by a repeat
     * that would do it again, such as a second booking.
     */
    private val sentOnce = setOf(Request.RequestType.REQUEST_TYPE_SEND_OTP, Request.RequestType.REQUEST_TYPE_VERIFY_OTP,
        Request.RequestType.REQUEST_TYPE_SIGN_UP, Request.RequestType.REQUEST_TYPE_UPDATE_TEST,
        Request.RequestType.REQUEST_TYPE_SAVE_CART, Request.RequestType.REQUEST_TYPE_ALTER_CART,
        Request.RequestType.REQUEST_TYPE_UPDATE_BENEFICIERY_TO_CART, Request.RequestType.REQUEST_TYPE_BOOK,
        Request.RequestType.REQUEST_TYPE_ADD_ADDRESS, Request.RequestType.REQUEST_TYPE_UPDATE_ADDRESS,
        Request.RequestType.REQUEST_TYPE_DELETE_ADDRESS, Request.RequestType.REQUEST_TYPE_ADD_BENEFICIARY,
        Request.RequestType.REQUEST_TYPE_EDIT_BENEFICIARY, Request.RequestType.REQUEST_TYPE_DELETE_BENEFICIARY,
        Request.RequestType.REQUEST_TYPE_CANCEAL_BOOKING, Request.RequestType.REQUEST_TYPE_CANCEL_BENEFICIARY_FROM_HISTORY,
        Request.RequestType.REQUEST_TYPE_APPLY_COUPON, Request.RequestType.REQUEST_TYPE_REMOVE_COUPON,
        Request.RequestType.REQUEST_TYPE_ADD_HC, Request.RequestType.REQUEST_TYPE_REMOVE_HC)

    /**
     * First step of token renewal: fetches a salt and hands it to getGrant, whose reply becomes
     * Database.accessToken. The listener gets true on a transport failure or an error reply from
     * either step, and false once the new token is stored.
     */
    internal fun getSalt(iNotification: AuthNotification) {
        // RequestData builds the salt request, and only its "data" entry is sent. It is copied as
        // a string into a fresh map whose single key is "data".
        val requestData = RequestData()
        requestData.setSaltData()
        val data = requestData.data
        val sendData = HashMap<String, String>()
        sendData.put("data",data["data"].toString())
        callServiceAPI = webService.getSalt(sendData)
        // The local disposable holds the observer only so it can be dropped after the one reply or
        // the error. It is not returned, so nothing outside can cancel the salt request.
        val compositeDisposable = CompositeDisposable()
        // retry(3) resubscribes after each failure, so the salt request is tried up to four times
        // before onError reports true.
        callServiceAPI.subscribeOn(Schedulers.io()).retry(3).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableObserver<JsonObject>() {
                override fun onComplete() {
                }

                override fun onError(throwable: Throwable) {
                    iNotification.onAuthenticationResponse(true)
                    compositeDisposable.dispose()
                }

                override fun onNext(response: JsonObject) {
                    // The server's reply carries a boolean "error" flag. When the flag is false,
                    // "message" holds the salt.
                    if (!response.get("error").asBoolean) {
                        // the salt returned here is exchanged for a new access token
                        val value = response.get("message").asString
                        // The listener is not called here. getGrant reports the final outcome, so
                        // the caller hears back once, after the token step.
                        getGrant(iNotification,value)
                    } else {
                        iNotification.onAuthenticationResponse(true)
                    }
                    // Disposing after the first reply ends the subscription before onComplete,
                    // which has nothing to do anyway.
                    compositeDisposable.dispose()
                }

            })?.let {
                compositeDisposable.add(it)
            }
    }

    /**
     * Second step of token renewal. It sends the salt from getSalt, wrapped by RequestData into a
     * "data" entry, and on success stores the reply's "message" as Database.accessToken. Like
     * getSalt, it makes up to four attempts and reports through the same AuthNotification: false
     * after storing, true on any failure.
     */
    internal fun getGrant(iNotification: AuthNotification, value: String) {
        val requestData = RequestData()
        requestData.setGrantData(value)
        val data = requestData.data
        val sendData = HashMap<String, String>()
        sendData.put("data",data["data"].toString())
        // Overwrites the shared observable field. callService has already subscribed to its own
        // request before renewal starts, so that request is unaffected.
        callServiceAPI = webService.getGrant(sendData)
        val compositeDisposable = CompositeDisposable()
        callServiceAPI.subscribeOn(Schedulers.io()).retry(3).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableObserver<JsonObject>() {
                override fun onComplete() {
                }

                override fun onError(throwable: Throwable) {
                    iNotification.onAuthenticationResponse(true)
                    compositeDisposable.dispose()
                }

                override fun onNext(response: JsonObject) {
                    if (!response.get("error").asBoolean) {
                        // Later requests that build paths, and the JSON-payload rewrite in
                        // callService, both read this value, so it must be stored before the
                        // listener is told false.
                        Database.accessToken = response.get("message").asString
                        iNotification.onAuthenticationResponse(false)
                    } else {
                        // An error reply leaves the old token in Database untouched.
                        iNotification.onAuthenticationResponse(true)
                    }
                    compositeDisposable.dispose()
                }

            })?.let {
                compositeDisposable.add(it)
            }
    }

    /**
     * Maps serviceType to one WebService observable, runs it and calls responseCallback exactly
     * once per completed exchange unless renewal repeats it. The returned CompositeDisposable
     * holds this call's observer, and disposing it cancels the request in flight. A renewal round
     * starts a new callService whose disposable is not handed back, so the caller's disposable
     * covers only the first attempt. Exceptions from the when block, such as a failed cast of
     * stored data, propagate to the caller instead of reaching onFail.
     */
    fun callService(
        responseCallback: NetworkListener.Responsebridge, serviceType: Request.RequestType,
        dataPayload: HashMap<String, String>, retryCount: Int
    ) : CompositeDisposable {
        // Returned to the caller even on the no-network path, where it is empty.
        val compositeDisposable : CompositeDisposable = CompositeDisposable()
        // GET requests send "accessToken/deviceId/..." Base64-encoded as a single path value
        when (serviceType) {
            // Map-based cases hand dataPayload to the WebService method as it is. The token, if
            // needed, must already be inside the map.
            Request.RequestType.REQUEST_TYPE_GET_DASH_TRENDING_DATA ->{
                callServiceAPI = webService.getUserTrendingReport(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_GET_DASH_UP_KEY ->{
                callServiceAPI = webService.getDashUpKEy(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_GET_POPULAR_PKG_TEST ->{
                callServiceAPI = webService.getPopularPkgTest(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_GET_DASH_REPORT ->{
                callServiceAPI = webService.getLatestUserReport(dataPayload)

            }
            Request.RequestType.REQUEST_TYPE_GET_REFER_CODE ->{
                callServiceAPI = webService.getUserReferDetail(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_GET_REFER_COIN ->{
                callServiceAPI = webService.getUserReferCoins(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_GET_SEARCH_TAG_NAME ->{
                callServiceAPI = webService.getTagName(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_GET_USER_GROUP ->{
                callServiceAPI = webService.getUserGroup(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_UPDATE_TEST ->{
                callServiceAPI = webService.updatetrendingUserOption(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_GET_SEARCH_BY_TAG ->{
                callServiceAPI = webService.getRelatedSearchTagName(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_TEST_DETAILS ->{
                callServiceAPI = webService.getPackageDetail(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_SEND_OTP -> {
                callServiceAPI = webService.sendOTP(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_VERIFY_OTP -> {
                callServiceAPI = webService.verifyOTP(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_USER_DETAILS -> {
                callServiceAPI = webService.getUserDetails(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_SIGN_UP -> {
                callServiceAPI = webService.signUp(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_SAVE_CART -> {
                callServiceAPI = webService.saveCart(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_UPDATE_BENEFICIERY_TO_CART ->{
                callServiceAPI = webService.updateBeneficiaryToCart(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_BOOK -> {
                callServiceAPI = webService.mutltipleBooking(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_UPDATE_ADDRESS -> {
                callServiceAPI = webService.updateCustomerAddress(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_ADD_ADDRESS -> {
                callServiceAPI = webService.addCustomerAddress(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_EDIT_BENEFICIARY -> {
                callServiceAPI = webService.updateBeneficiary(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_ADD_BENEFICIARY -> {
                callServiceAPI = webService.addBeneficiary(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_DELETE_BENEFICIARY -> {
                callServiceAPI = webService.deleteBeneficiary(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_CANCEAL_BOOKING -> {
                callServiceAPI = webService.cancelBooking(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_CANCEL_BENEFICIARY_FROM_HISTORY -> {
                callServiceAPI = webService.cancelBeneficiaryBooking(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_ALL_COUPONS -> {
                callServiceAPI = webService.getAllCoupons(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_APPLY_COUPON -> {
                callServiceAPI = webService.applyCoupons(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_DELETE_ADDRESS -> {
                callServiceAPI = webService.deleteAddress(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_ALTER_CART -> {
                callServiceAPI = webService.alterCart(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_REMOVE_COUPON -> {
                callServiceAPI = webService.removeCoupon(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_REMOVE_HC -> {
                callServiceAPI = webService.removeHardCopy(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_ADD_HC -> {
                callServiceAPI = webService.addHardCopy(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_GET_PHLEBO_LAT_LNG -> {
                callServiceAPI = webService.getPhleboCurrentLatLong(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_MOBILE_STATUS -> {
                // A missing token becomes "0", so the path still has its first segment.
                val accessToken = Database.accessToken ?: "0"
                // The !! throws if the caller did not put "data" in the map. For example, token
                // "t1", device id "d1" and data "9" give "t1/d1/9" before encoding.
                val stringData = accessToken +"/"+Utility.getDeviceId()+"/"+dataPayload["data"]!!
                var byteData = ByteArray(0)
                try {
                    byteData = stringData.toByteArray(charset("UTF-8"))
                } catch (e: java.io.UnsupportedEncodingException) {
                    e.printStackTrace()
                }
                // NO_WRAP keeps the encoded text on one line with no trailing newline, so it can
                // be used as a single path value.
                val data64 = Base64.encodeToString(byteData, Base64.NO_WRAP)
                callServiceAPI = webService.checkUserStatus(data64)
            }
            Request.RequestType.REQUEST_TYPE_DATE_TIME -> {
                val accessToken = Database.accessToken ?: "0"
                // A CityObject must already be stored under "selected_city". If it is absent or
                // has another type, the cast throws out of callService.
                val city = Database.getInstance()
                    .getCustomObject("selected_city") as CityObject
                // Unlike most types, this one reads the "labId" key of the payload, not "data".
                val stringData = accessToken +"/"+Utility.getDeviceId()+"/"+dataPayload["labId"]+"/"+city.cityId
                var byteData = ByteArray(0)
                try {
                    byteData = stringData.toByteArray(charset("UTF-8"))
                } catch (e: java.io.UnsupportedEncodingException) {
                    e.printStackTrace()
                }
                val data64 = Base64.encodeToString(byteData, Base64.NO_WRAP)
                callServiceAPI = webService.getDateTime(data64)
            }
            Request.RequestType.REQUEST_TYPE_SERVICEABLE_CITY -> {
                // Requires a LoginData stored under "login_data", and its userId becomes the last
                // path segment.
                val loginData = Database.getInstance()
                    .getCustomObject("login_data") as LoginData
                val accessToken = Database.accessToken ?: "0"
                val stringData = accessToken + "/" + Utility.getDeviceId() + "/" + loginData.userId
                var byteData = ByteArray(0)
                try {
                    byteData = stringData.toByteArray(charset("UTF-8"))
                } catch (e: java.io.UnsupportedEncodingException) {
                    e.printStackTrace()

                }
                val data64 = Base64.encodeToString(byteData, Base64.NO_WRAP)
                callServiceAPI = webService.getServicableCity(data64)
            }
            Request.RequestType.REQUEST_TYPE_FORCE_UPDATE -> {
                val accessToken = Database.accessToken ?: "0"
                // FORCE_UPDATE, TIPS and APP_CONFIGURATION build the same path,
                // token/device/client/android, and differ only in the endpoint.
                val stringData = accessToken + "/" + Utility.getDeviceId() + "/" + "client" + "/" + "android"
                var byteData = ByteArray(0)
                try {
                    byteData = stringData.toByteArray(charset("UTF-8"))
                } catch (e: java.io.UnsupportedEncodingException) {
                    e.printStackTrace()

                }
                val data64 = Base64.encodeToString(byteData, Base64.NO_WRAP)
                callServiceAPI =  webService.forceUpdateDetails(data64)
            }
            Request.RequestType.REQUEST_TYPE_POPULAR_TESTS_PACKAGES -> {
                val city = Database.getInstance()
                    .getCustomObject("selected_city") as CityObject
                val accessToken = Database.accessToken ?: "0"
                // The final segment is a fixed "1", with the selected city id before it.
                val stringData = accessToken + "/" + Utility.getDeviceId() + "/" + city.cityId + "/" + "1"
                var byteData = ByteArray(0)
                try {
                    byteData = stringData.toByteArray(charset("UTF-8"))
                } catch (e: java.io.UnsupportedEncodingException) {
                    e.printStackTrace()

                }
                val data64 = Base64.encodeToString(byteData, Base64.NO_WRAP)
                callServiceAPI = webService.getPopularTestAndPkg(data64)
            }
            Request.RequestType.REQUEST_TYPE_GET_SUB_USERS -> {
                val accessToken = Database.accessToken ?: "0"
                val loginData = Database.getInstance()
                    .getCustomObject("login_data") as LoginData
                val stringData = accessToken + "/" + Utility.getDeviceId()  + "/" + loginData.userId
                var byteData = ByteArray(0)
                try {
                    byteData = stringData.toByteArray(charset("UTF-8"))
                } catch (e: java.io.UnsupportedEncodingException) {
                    e.printStackTrace()

                }
                val data64 = Base64.encodeToString(byteData, Base64.NO_WRAP)
                callServiceAPI = webService.getSubUsers(data64)
            }
            Request.RequestType.REQUEST_TYPE_CART_DETAILS -> {
                val loginData = Database.getInstance()
                    .getCustomObject("login_data") as LoginData
                val accessToken = Database.accessToken ?: "0"
                // The cart path ends with a fixed "2" after the user id.
                val stringData = accessToken+"/"+ Utility.getDeviceId()+"/"+loginData.userId+"/"+"2"
                var byteData = ByteArray(0)
                try {
                    byteData = stringData.toByteArray(charset("UTF-8"))
                } catch (e: java.io.UnsupportedEncodingException) {
                    e.printStackTrace()

                }
                val data64 = Base64.encodeToString(byteData, Base64.NO_WRAP)
                callServiceAPI = webService.getCustomerCart(data64)
            }
            Request.RequestType.REQUEST_TYPE_TIPS -> {
                val accessToken = Database.accessToken ?: "0"
                val stringData = accessToken + "/" + Utility.getDeviceId() + "/" + "client" + "/" + "android"
                var byteData = ByteArray(0)
                try {
                    byteData = stringData.toByteArray(charset("UTF-8"))
                } catch (e: java.io.UnsupportedEncodingException) {
                    e.printStackTrace()

                }
                val data64 = Base64.encodeToString(byteData, Base64.NO_WRAP)
                callServiceAPI = webService.getTips(data64)
            }
            Request.RequestType.REQUEST_TYPE_APP_CONFIGURATION -> {
                val accessToken = Database.accessToken ?: "0"
                val stringData = accessToken + "/" + Utility.getDeviceId() + "/" + "client" + "/" + "android"
                var byteData = ByteArray(0)
                try {
                    byteData = stringData.toByteArray(charset("UTF-8"))
                } catch (e: java.io.UnsupportedEncodingException) {
                    e.printStackTrace()

                }
                val data64 = Base64.encodeToString(byteData, Base64.NO_WRAP)
                callServiceAPI = webService.getAppConfiguration(data64)
            }
            Request.RequestType.REQUEST_TYPE_HISTORY_DETAILS -> {
                val loginData = Database.getInstance()
                    .getCustomObject("login_data") as LoginData
                val accessToken = Database.accessToken ?: "0"
                // Payload values here are concatenated without !!, so a missing "data" key is
                // added as the text null rather than throwing.
                val stringData = accessToken+"/"+ Utility.getDeviceId()+"/"+loginData.userId+"/"+dataPayload["data"]
                var byteData = ByteArray(0)
                try {
                    byteData = stringData.toByteArray(charset("UTF-8"))
                } catch (e: java.io.UnsupportedEncodingException) {
                    e.printStackTrace()

                }
                val data64 = Base64.encodeToString(byteData, Base64.NO_WRAP)
                callServiceAPI = webService.getHistoryDetail(data64)
            }
            Request.RequestType.REQUEST_TYPE_ADDRESS_BY_CITY -> {
                val loginData = Database.getInstance()
                    .getCustomObject("login_data") as LoginData
                val accessToken = Database.accessToken ?: "0"
                val stringData = accessToken+"/"+ Utility.getDeviceId()+"/"+loginData.userId+"/"+dataPayload["data"]
                var byteData = ByteArray(0)
                try {
                    byteData = stringData.toByteArray(charset("UTF-8"))
                } catch (e: java.io.UnsupportedEncodingException) {
                    e.printStackTrace()

                }
                val data64 = Base64.encodeToString(byteData, Base64.NO_WRAP)
                callServiceAPI = webService.getCustomerAddress(data64)
            }
            // Uses the same getCustomerAddress endpoint as ADDRESS_BY_CITY, but its path stops at
            // the user id, with no "data" segment.
            Request.RequestType.REQUEST_TYPE_ADDRESS -> {
                val loginData = Database.getInstance()
                    .getCustomObject("login_data") as LoginData
                val accessToken = Database.accessToken ?: "0"
                val stringData = accessToken+"/"+ Utility.getDeviceId()+"/"+loginData.userId
                var byteData = ByteArray(0)
                try {
                    byteData = stringData.toByteArray(charset("UTF-8"))
                } catch (e: java.io.UnsupportedEncodingException) {
                    e.printStackTrace()

                }
                val data64 = Base64.encodeToString(byteData, Base64.NO_WRAP)
                callServiceAPI = webService.getCustomerAddress(data64)
            }
            Request.RequestType.REQUEST_TYPE_CUSTOMER_CARE_NUMBER -> {
                val accessToken = Database.accessToken ?: "0"
                // The shortest path: only the token and the device id.
                val stringData = accessToken+"/"+ Utility.getDeviceId()
                var byteData = ByteArray(0)
                try {
                    byteData = stringData.toByteArray(charset("UTF-8"))
                } catch (e: java.io.UnsupportedEncodingException) {
                    e.printStackTrace()

                }
                val data64 = Base64.encodeToString(byteData, Base64.NO_WRAP)
                callServiceAPI = webService.getCustomerCareNumber(data64)
            }
            Request.RequestType.REQUEST_TYPE_HISTORY -> {
                val loginData = Database.getInstance()
                    .getCustomObject("login_data") as LoginData
                val accessToken = Database.accessToken ?: "0"
                val stringData = accessToken+"/"+ Utility.getDeviceId()+"/"+loginData.userId
                var byteData = ByteArray(0)
                try {
                    byteData = stringData.toByteArray(charset("UTF-8"))
                } catch (e: java.io.UnsupportedEncodingException) {
                    e.printStackTrace()

                }
                val data64 = Base64.encodeToString(byteData, Base64.NO_WRAP)
                callServiceAPI = webService.getBookingHistory(data64)
            }
            Request.RequestType.REQUEST_TYPE_REPORT -> {
                val loginData = Database.getInstance()
                    .getCustomObject("login_data") as LoginData
                val accessToken = Database.accessToken ?: "0"
                val stringData = accessToken +
                        "/" + Utility.getDeviceId() +
                        "/" + loginData.userId
                var byteData = ByteArray(0)
                try {
                    byteData = stringData.toByteArray(charset("UTF-8"))
                } catch (e: java.io.UnsupportedEncodingException) {
                    e.printStackTrace()

                }
                val data64 = Base64.encodeToString(byteData, Base64.NO_WRAP)
                callServiceAPI = webService.getPathReports(data64)
            }
            Request.RequestType.REQUEST_TYPE_REPORT_BY_ID -> {
                val loginData = Database.getInstance()
                    .getCustomObject("login_data") as LoginData
                val accessToken = Database.accessToken ?: "0"
                val stringData = accessToken +
                        "/" + Utility.getDeviceId() +
                        "/" + loginData.userId +
                        "/" + dataPayload["data"]
                var byteData = ByteArray(0)
                try {
                    byteData = stringData.toByteArray(charset("UTF-8"))
                } catch (e: java.io.UnsupportedEncodingException) {
                    e.printStackTrace()

                }
                val data64 = Base64.encodeToString(byteData, Base64.NO_WRAP)
                callServiceAPI = webService.getReportsById(data64)
            }
            Request.RequestType.REQUEST_TYPE_REPORT_BY_PATIENT_ID -> {
                val loginData = Database.getInstance()
                    .getCustomObject("login_data") as LoginData
                val accessToken = Database.accessToken ?: "0"
                // Two payload keys are used here, "data" and then "pId", after the user id.
                val stringData = accessToken +
                        "/" + Utility.getDeviceId() +
                        "/" + loginData.userId +
                        "/" + dataPayload["data"] +
                        "/" + dataPayload["pId"]
                var byteData = ByteArray(0)
                try {
                    byteData = stringData.toByteArray(charset("UTF-8"))
                } catch (e: java.io.UnsupportedEncodingException) {
                    e.printStackTrace()

                }
                val data64 = Base64.encodeToString(byteData, Base64.NO_WRAP)
                callServiceAPI = webService.getReportsByPId(data64)
            }
            Request.RequestType.REQUEST_TYPE_VIEW_REPORT -> {
                val loginData = Database.getInstance()
                    .getCustomObject("login_data") as LoginData
                val accessToken = Database.accessToken ?: "0"
                // The order differs from REPORT_BY_ID: the "data" value comes before the user id.
                val stringData = accessToken +
                        "/" + Utility.getDeviceId() +
                        "/" + dataPayload["data"] +
                        "/" + loginData.userId

                var byteData = ByteArray(0)
                try {
                    byteData = stringData.toByteArray(charset("UTF-8"))
                } catch (e: java.io.UnsupportedEncodingException) {
                    e.printStackTrace()

                }
                val data64 = Base64.encodeToString(byteData, Base64.NO_WRAP)
                callServiceAPI = webService.viewDownloadReport(data64)
            }

            Request.RequestType.REQUEST_TYPE_SEARCH_TEXT -> {
                val city = Database.getInstance()
                    .getCustomObject("selected_city") as CityObject
                val accessToken = Database.accessToken ?: "0"
                // The search text from "data" goes into the path before the city id, so any "/"
                // inside it adds an extra segment.
                val stringData = accessToken +
                        "/" + Utility.getDeviceId() +
                        "/" + dataPayload["data"] +
                        "/" + city.cityId

                var byteData = ByteArray(0)
                try {
                    byteData = stringData.toByteArray(charset("UTF-8"))
                } catch (e: java.io.UnsupportedEncodingException) {
                    e.printStackTrace()

                }
                val data64 = Base64.encodeToString(byteData, Base64.NO_WRAP)
                callServiceAPI = webService.getSearchTest(data64)
            }

            else -> {
                try {
                    callServiceAPI = webService.getUserReferDetail(dataPayload)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
        // This check comes after the observable is built, but a Retrofit observable sends nothing
        // until it is subscribed. Returning here means no request goes out.
        if(!Utility.hasNetworkConnetion()){
            try {
                val error = KAError()
                error.errorMsg =
                    PelreRixApplication.instance!!.resources.getString(R.string.no_internet_connection)
                error.errorCode = KAError.ERROR_CONNECTION_TIMEOUT
                // Called at once on the calling thread, not on the main-thread scheduler used for
                // server replies.
                responseCallback.onFail(error.errorMsg, serviceType,error)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return  compositeDisposable
        }
        // retry(3) resubscribes after each failure, so one request makes up to four attempts and
        // sends its body each time. onError fires only when the last attempt fails. A request in
        // sentOnce makes one attempt, since the server may have done it before the failure.
        callServiceAPI.subscribeOn(Schedulers.io()).retry(if (serviceType in sentOnce) 0L else 3L).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableObserver<JsonObject>() {
                override fun onComplete() {}

                // Reached only after the last permitted attempt fails. The throwable's message
                // goes as the first argument, and the localized time-out text rides in the
                // KAError.
                override fun onError(throwable: Throwable) {
                    try {
                        val error = KAError()
                        error.errorMsg =
                            PelreRixApplication.instance!!.resources.getString(R.string.error_connection_time_out)
                        error.errorCode = KAError.ERROR_CONNECTION_TIMEOUT
                        responseCallback.onFail(throwable.message, serviceType, error)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                    compositeDisposable.dispose()
                }

                // Runs on the main thread because of observeOn. Each reply is handled once, and
                // the observer is disposed at the end.
                override fun onNext(response: JsonObject) {
                    // These auth types skip the "error" flag check, and every reply is passed to
                    // onSuccess as received.
                    if (serviceType == Request.RequestType.REQUEST_TYPE_AUTH_GET_OTP ||
                        serviceType == Request.RequestType.REQUEST_TYPE_AUTH_MATCH_OTP ||
                        serviceType == Request.RequestType.REQUEST_TYPE_AUTH_SESSION_INI
                    ) {
                        responseCallback.onSuccess(response, serviceType)
                    } else {
                        // retryCount is the number of token renewals still allowed for this
                        // request. Each expired-token round repeats the call with one less, so
                        // callService(..., 2) may run with 2, then 1, then 0; at 0 an expired
                        // token is reported as a failure like any other error reply.
                        if (retryCount >= 0) {
                            try {

                                // A missing "error" member makes get return null, and the
                                // following access throws into the catch below, which reports a
                                // generic failure.
                                if (!response.get("error").asBoolean) {
                                    responseCallback.onSuccess(response, serviceType)
                                } else {
                                    // Compared with URLConfig.getAuthFailedMessage() ignoring
                                    // case, so only that exact text, in any letter case, starts
                                    // renewal.
                                    val errorMessage =
                                        response.get("message").asString
                                    // expired token: re-authenticate, then repeat the request with one retry less
                                    if (retryCount > 0 && errorMessage.equals(URLConfig.getAuthFailedMessage(), true)) {
                                        // Renewal runs on getSalt's own disposables, so disposing
                                        // this observer at the end of onNext does not stop it.
                                        getSalt(object :
                                            AuthNotification {
                                            override fun onAuthenticationResponse(isError: Boolean) {
                                                // Computed from the captured retryCount each time
                                                // the callback runs. For example, with retryCount 2
                                                // the repeated call receives 1.
                                                var retrys = retryCount
                                                retrys--
                                                if (isError) {
                                                    // A failed salt or grant step ends this request.
                                                    // onFail gets the literal "Authentication failed"
                                                    // and the code ERROR_COMMON, and the request is not
                                                    // repeated.
                                                    val error = KAError()
                                                    error.errorMsg =
                                                        PelreRixApplication.instance!!.resources.getString(R.string.error_connection_time_out)
                                                    error.errorCode = KAError.ERROR_COMMON
                                                    responseCallback.onFail(
                                                        "Authentication failed",
                                                        serviceType,error)
                                                } else {
                                                    // A JSON object "data" still carries the old token. It is
                                                    // parsed as a JSON object, its "accesstoken" entry is
                                                    // replaced, and it is written back, so key order and
                                                    // its other values survive the round trip. Any other
                                                    // "data" (a path value, null or blank) skips this and
                                                    // the payload is resent unchanged: path-style requests
                                                    // rebuild their path from Database.accessToken.
                                                    if (dataPayload["data"]?.trimStart()?.startsWith("{") == true) {
                                                        // For example, a "data" of
                                                        // {"accesstoken":"old","cityId":"4"} becomes
                                                        // {"accesstoken":"new","cityId":"4"} once the new
                                                        // token is stored.
                                                        val dataJson = dataPayload["data"]
                                                        // Only the "data" entry is copied, so any other keys
                                                        // the caller put in dataPayload are not sent in the
                                                        // repeated request.
                                                        val renewedPayload = LinkedHashMap<String, String>()
                                                        val gson = Gson()
                                                        val dataObject = gson.fromJson(dataJson, JsonObject::class.java)
                                                        // If Database.accessToken is still null, the old
                                                        // token stays in the JSON and the request is resent
                                                        // as it was.
                                                        if (Database.accessToken != null) {
                                                            dataObject.addProperty("accesstoken", Database.accessToken)
                                                        }
                                                        renewedPayload["data"] = gson.toJson(dataObject)


                                                        // The recursive call goes through the same endpoint
                                                        // selection, network check and retry rules as the
                                                        // first call.
                                                        callService(
                                                            responseCallback,
                                                            serviceType,
                                                            renewedPayload,
                                                            retrys
                                                        )
                                                    }else{
                                                        // The caller's original map is passed on
                                                        // unchanged.
                                                        callService(
                                                            responseCallback,
                                                            serviceType,
                                                            dataPayload,
                                                            retrys
                                                        )
                                                    }
                                                }
                                            }
                                        })
                                    } else {
                                        val error = KAError()
                                        // JsonElement.toString gives the JSON text of the element,
                                        // so a string message keeps its quotes. For example,
                                        // Invalid arrives as "Invalid" with the quote marks
                                        // included.
                                        error.errorMsg = response.get("message").toString()
                                        error.errorCode = KAError.ERROR_CONNECTION_TIMEOUT
                                        responseCallback.onFail(error.errorMsg, serviceType,error)
                                    }
                                }
                            } catch (ex: java.lang.Exception) {
                                // Covers replies missing "error" or "message" and anything the
                                // listener throws from onSuccess. All of them are reported with
                                // the generic error text.
                                val error = KAError()
                                error.errorMsg =
                                    PelreRixApplication.instance!!.resources.getString(R.string.error_generic)
                                error.errorCode = KAError.ERROR_CONNECTION_TIMEOUT
                                responseCallback.onFail(error.errorMsg, serviceType,error)
                            }
                        }
                    }
                    // Disposes after handling the one reply whatever the branch, including when a
                    // renewal has just been started.
                    compositeDisposable.dispose()

                }

            })?.let {
                compositeDisposable.add(it)
            }
        return compositeDisposable
    }


    /**
     * Downloads the report addressed by dataPayload["data"]. On a successful HTTP response it
     * writes the body to the file named by dataPayload["fileName"], and both keys are required by
     * the !! operators. Any other HTTP status, or a failed call, goes to onFail.
     */
    fun callServiceForDownloadReport(
        responseCallback: NetworkListener.Responsebridge,
        serviceType: Request.RequestType,
        dataPayload: HashMap<String, String>,
        retry: Int
    )  {
        when (serviceType) {
            Request.RequestType.REQUEST_TYPE_DOWNLOAD ->{
                // dataPayload["data"] is passed straight to downloadReport as its argument. With
                // Retrofit on Android, enqueue runs the callbacks below on the main thread.
                webService.downloadReport(dataPayload["data"]!!).enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        if (response.isSuccessful) {
                            // The body is written inside DownloadAsync so that the disk copy runs
                            // off the main thread. DownloadAsync then reports success or failure.
                            DownloadAsync(responseCallback,response,dataPayload["fileName"]!!).execute()
                        } else {
                            // Wrapping the response in HttpException sends non-2xx replies down
                            // the same path as transport failures. Its message has the form HTTP
                            // followed by the status code and text, for example a 404.
                            onFailure(call, HttpException(response))
                        }
                    }
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        Log.e("","error")
                        val error = KAError()
                        error.errorMsg =
                            PelreRixApplication.instance!!.resources.getString(R.string.error_connection_time_out)
                        error.errorCode = KAError.ERROR_CONNECTION_TIMEOUT
                        // As in callService, the throwable's message is the first argument and the
                        // localized text is inside the KAError.
                        responseCallback.onFail(t.message, serviceType, error)
                    }
                })
            }
            else -> {}
        }

        if(!Utility.hasNetworkConnetion()){
            try {
                val error = KAError()
                error.errorMsg =
                    PelreRixApplication.instance!!.resources.getString(R.string.no_internet_connection)
                error.errorCode = KAError.ERROR_CONNECTION_TIMEOUT
                responseCallback.onFail(error.errorMsg, serviceType,error)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return
        }

    }

    /**
     * Multipart counterpart of callService. On an expired token it adds a fresh "accesstoken" part
     * to dataPayload itself, which changes the caller's map, and repeats the upload with
     * retryCount reduced by one. Any other error reply goes to onFail with its message. At zero
     * the response is reported as a generic failure.
     */
    fun callServiceForMultiPart(
        responseCallback: NetworkListener.Responsebridge,
        serviceType: Request.RequestType,
        dataPayload: HashMap<String, RequestBody>,
        retryCount: Int
    ) {
        // Not returned, so a multipart upload cannot be cancelled by the caller. It is used only
        // to dispose the observer after one reply.
        val compositeDisposable : CompositeDisposable = CompositeDisposable()
        when (serviceType) {
            // dataPayload maps part names to RequestBody values. updateUser receives the whole
            // map.
            Request.RequestType.REQUEST_TYPE_UPDATE_USER -> {
                callServiceAPI = webService.updateUser(dataPayload)
            }
            else -> {
                try {
                    callServiceAPI = webService.updateUser(dataPayload)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
        if(!Utility.hasNetworkConnetion()){
            try {
                val error = KAError()
                error.errorMsg =
                    PelreRixApplication.instance!!.resources.getString(R.string.no_internet_connection)
                error.errorCode = KAError.ERROR_CONNECTION_TIMEOUT
                responseCallback.onFail(error.errorMsg, serviceType,error)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return
        }
        // Unlike callService, no type here is exempt from retry(3), so a failing upload is resent
        // in full up to three more times.
        callServiceAPI.subscribeOn(Schedulers.io()).retry(3).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableObserver<JsonObject>() {
                override fun onComplete() {
                }

                override fun onError(throwable: Throwable) {
                    try {
                        val error = KAError()
                        error.errorMsg =
                            PelreRixApplication.instance!!.resources.getString(R.string.error_connection_time_out)
                        error.errorCode = KAError.ERROR_CONNECTION_TIMEOUT
                        responseCallback.onFail(throwable.message, serviceType,error)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                    compositeDisposable.dispose()
                }

                override fun onNext(response: JsonObject) {
                    // Only a positive retryCount lets a reply be read at all. For example, with
                    // retryCount 1 an expired token leads to one renewal, and the repeat runs with
                    // 0.
                    if (retryCount > 0) {
                        if (!response.get("error").asBoolean) {
                            responseCallback.onSuccess(response, serviceType)
                        } else {
                            val errorMessage =
                                response.get("message").asString
                            // The same case-insensitive match on the auth-failed message as in
                            // callService.
                            if (errorMessage.equals(URLConfig.getAuthFailedMessage(), true)) {
                                getSalt(object :
                                    AuthNotification {
                                    override fun onAuthenticationResponse(isError: Boolean) {
                                        var retrys = retryCount
                                        retrys--
                                        if (isError) {
                                            val error = KAError()
                                            error.errorMsg =
                                                PelreRixApplication.instance!!.resources.getString(R.string.error_connection_time_out)
                                            error.errorCode = KAError.ERROR_COMMON
                                            responseCallback.onFail("Authentication failed", serviceType,error)
                                        } else {
                                            // HashMap.put replaces an existing "accesstoken" part,
                                            // so repeated renewals keep a single token part
                                            // holding the newest value as plain text.
                                            dataPayload.put(
                                                "accesstoken",
                                                RequestBody.create(
                                                    MediaType.parse("text/plain"),
                                                    Database.accessToken.toString()
                                                )
                                            )
                                            // Repeats with the same, now changed, map. Every other
                                            // part the caller supplied is sent again unchanged.
                                            callServiceForMultiPart(
                                                responseCallback,
                                                serviceType,
                                                dataPayload,
                                                retrys
                                            )
                                        }
                                    }
                                })
                            } else {
                                val error = KAError()
                                // The message is taken with asString here, so it reaches onFail as
                                // plain text.
                                error.errorMsg = errorMessage
                                error.errorCode = KAError.ERROR_CONNECTION_TIMEOUT
                                responseCallback.onFail(error.errorMsg, serviceType,error)
                            }
                        }
                    }else{
                        val error = KAError()
                        error.errorMsg =
                            PelreRixApplication.instance!!.resources.getString(R.string.error_generic)
                        error.errorCode = KAError.ERROR_CONNECTION_TIMEOUT
                        responseCallback.onFail(error.errorMsg, serviceType,error)
                    }
                    compositeDisposable.dispose()

                }

            })?.let {
                compositeDisposable.add(it)
            }
    }

    /**
     * Handles login and device-token calls through a separate Retrofit instance, with no token
     * renewal: every response, including one with error set, goes to onSuccess. serviceType must
     * be one of the six cases below. Otherwise tokenServiceAPI is never assigned, and reading it
     * throws UninitializedPropertyAccessException.
     */
    fun callTokenService(
        responseCallback: NetworkListener.Responsebridge, serviceType: Request.RequestType,
        dataPayload: HashMap<String, String>
    ) : CompositeDisposable {
        // A separate Retrofit instance from provideRetrofitLogin is built on every call and
        // shadows the object's webService field inside this method.
        val webService = ServiceFactory.provideRetrofitLogin().create(WebService::class.java)
        val compositeDisposable : CompositeDisposable = CompositeDisposable()
        // A local lateinit, so each call starts unassigned. Only the six cases below give it a
        // value.
        lateinit var tokenServiceAPI: Observable<JsonObject>
        when (serviceType) {
            Request.RequestType.REQUEST_TYPE_UPDATE_FIREBASE_TOKEN -> {
                // Database.jwtToken must be set for this type and for UPDATE_CITY. Otherwise the
                // !! throws out of the method before the network check.
                tokenServiceAPI =
                    webService.updateDeviceToken(dataPayload, Database.jwtToken!!)
            }
            Request.RequestType.REQUEST_TYPE_AUTH_GET_OTP -> {
                tokenServiceAPI =
                    webService.authGetOTP(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_AUTH_MATCH_OTP -> {
                tokenServiceAPI =
                    webService.authMatchOTP(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_AUTH_SESSION_INI -> {
                tokenServiceAPI =
                    webService.authGETUserDetail(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_SIGN_UP -> {
                tokenServiceAPI =
                    webService.authSaveUser(dataPayload)
            }
            Request.RequestType.REQUEST_TYPE_UPDATE_CITY -> {
                tokenServiceAPI =
                    webService.updateCity(dataPayload, Database.jwtToken!!)
            }
            else -> {}
        }
        // If there is no connection, onFail is called synchronously and the observable is never
        // subscribed, so nothing is sent.
        if(!Utility.hasNetworkConnetion()) {
            try {
                val error = KAError()
                error.errorMsg =
                    PelreRixApplication.instance!!.resources.getString(R.string.no_internet_connection)
                error.errorCode = KAError.ERROR_CONNECTION_TIMEOUT
                responseCallback.onFail(error.errorMsg, serviceType, error)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return compositeDisposable
        }else {
            // Every type here, including sign-up, is retried up to three times after a failure.
            tokenServiceAPI.subscribeOn(Schedulers.io()).retry(3).observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<JsonObject>() {
                    override fun onComplete() {
                    }

                    override fun onError(throwable: Throwable) {
                        // An exception thrown while building the error or inside the listener's
                        // onFail is caught and dropped, and disposal still runs.
                        try {
                            val error = KAError()
                            error.errorMsg =
                                PelreRixApplication.instance!!.resources.getString(R.string.error_connection_time_out)
                            error.errorCode = KAError.ERROR_CONNECTION_TIMEOUT
                            responseCallback.onFail(throwable.message, serviceType,error)
                        } catch (ex: Exception) {
                        }
                        compositeDisposable.dispose()
                    }

                    override fun onNext(response: JsonObject) {
                        // No check of the reply's "error" flag: the listener receives every parsed
                        // reply and must inspect it itself.
                        responseCallback.onSuccess(response, serviceType)
                        compositeDisposable.dispose()
                    }

                })?.let {
                    compositeDisposable.add(it)
                }
        }
        return compositeDisposable
    }

    /**
     * Runs the file write for one successful download response. doInBackground runs on a worker
     * thread, and onPostExecute reports on the main thread.
     */
    class DownloadAsync : AsyncTask<Void?, Void?, Boolean> {

        val path : String
        val response : Response<ResponseBody>
        private val responseCallback: NetworkListener.Responsebridge
        constructor(responseCallback: NetworkListener.Responsebridge, response: Response<ResponseBody>, path:String){
            this.responseCallback = responseCallback
            this.response = response
            this.path = path
        }
        override fun doInBackground(vararg params: Void?): Boolean {
            // Assumes a successful response has a body. The !! throws if it is null.
            return writeFileToDisk(response.body()!!,path)
        }
        override fun onPostExecute(result: Boolean) {
            if(result){
                // Success is reported with null for both the response and the service type, so the
                // listener must accept nulls for downloads.
                responseCallback.onSuccess(null,null)
            }else{
                val error = KAError()
                error.errorMsg =
                    PelreRixApplication.instance!!.resources.getString(R.string.no_internet_connection)
                error.errorCode = KAError.ERROR_COMMON
                // The service type is null here as well, so the listener cannot tell from it which
                // request failed.
                responseCallback.onFail(error.errorMsg,null,error)
            }
            super.onPostExecute(result)
        }
    }

    /**
     * Copies the response stream into the file that ReportMgr creates for fileName. It returns
     * true after the data is flushed and false on an IOException during creation, copying or
     * closing.
     */
    private fun writeFileToDisk(body: ResponseBody,fileName:String): Boolean {
        try {
            // Any IOException thrown by the file creation goes to the outer catch and returns
            // false.
            val outputFile = ReportMgr.getInstance(com.pelrerix.misc.PelreRixApplication.instance!!).createNewFile(fileName)

            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null
            try {
                // Copies in 4096-byte chunks, so the whole report is never held in memory at once.
                val buffer = ByteArray(4096)
                inputStream = body.byteStream()
                outputStream = FileOutputStream(outputFile)
                while (true) {
                    // read returns the number of bytes filled, which can be fewer than 4096, or -1
                    // at the end of the stream, which ends the loop.
                    val read = inputStream!!.read(buffer)
                    if (read == -1) {
                        break
                    }
                    // Writes only the bytes just read. For example, a final read of 100 bytes
                    // writes buffer[0..99], not the stale rest of the buffer.
                    outputStream.write(buffer, 0, read)
                }
                outputStream.flush()
                return true
            } catch (e: IOException) {
                // A failed read or write returns false, and the finally block still closes both
                // streams.
                return false
            } finally {
                // If close throws an IOException here, it replaces the pending return value, and
                // the outer catch turns it into false even after a complete copy.
                if (inputStream != null) {
                    inputStream!!.close()
                }
                if (outputStream != null) {
                    outputStream!!.close()
                }
            }
        } catch (e: IOException) {
            // Reached for an IOException from file creation or from closing either stream.
            return false
        }

    }

}
