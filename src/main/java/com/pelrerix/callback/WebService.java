/*
 * Maps the app's server endpoints to Java methods that Retrofit turns into HTTP requests. Two
 * request shapes cover almost every method. POST methods send a form-encoded body built from a
 * string map, one field per entry, and GET methods put a single string into the {id} path segment.
 * Each call returns the whole response as a Gson JsonObject, so the Retrofit instance needs a Gson
 * converter and an RxJava call adapter, and callers read fields from the JSON themselves. No
 * request is sent until the returned Observable is subscribed, and each subscription sends a new
 * request.
 */
package com.pelrerix.callback;

import com.google.gson.JsonObject;

import io.reactivex.Observable;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Retrofit interface. Every path is relative without a leading slash, so it resolves under the
 * base URL's path, which must end in "/". All calls return Observable wrapping JsonObject, except downloadReport.
 */
public interface WebService {

    /**
     * Each map entry becomes one form field; building the request fails with an
     * IllegalArgumentException if the map holds a null key or a null value.
     */
    @FormUrlEncoded
    @POST("getapisalt")
    Observable<JsonObject> getSalt(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("sendotp")
    Observable<JsonObject> sendOTP(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("verifyotp")
    Observable<JsonObject> verifyOTP(@FieldMap Map<String, String> params);

    /**
     * The version prefix is part of the relative path, so a base path ending in /api/ gives
     * /api/v2/registerUser.
     */
    @FormUrlEncoded
    @POST("v2/registerUser")
    Observable<JsonObject> signUp(@FieldMap Map<String, String> params);


    /**
     * The value is percent-encoded into a single segment, so a "/" inside it becomes %2F rather
     * than adding a level; a null value makes Retrofit throw an IllegalArgumentException.
     */
    @GET("getappconfiguration/{id}")
    Observable<JsonObject> getAppConfiguration(@Path("id") String apiKey);

    @GET("cities/{id}")
    Observable<JsonObject> getServicableCity(@Path("id") String cityId);

    /**
     * Multipart body in which each map key names a part and the matching RequestBody value is that part's
     * content.
     */
    @Multipart
    @POST("updateprofileV1")
    Observable<JsonObject> updateUser(@PartMap HashMap<String, RequestBody> params);

    @GET("getsubusers/{id}")
    Observable<JsonObject> getSubUsers(@Path("id") String apiKey);

    /**
     * Despite the method name, the request goes to updatesubuserstatus.
     */
    @FormUrlEncoded
    @POST("updatesubuserstatus")
    Observable<JsonObject> deleteBeneficiary(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("addsubuser")
    Observable<JsonObject> addBeneficiary(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("editsubuser")
    Observable<JsonObject> updateBeneficiary(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("v2/savecart")
    Observable<JsonObject> saveCart(@FieldMap Map<String, String> params);

    /**
     * The path is sent with its exact letter case, updatePatientToCart.
     */
    @FormUrlEncoded
    @POST("updatePatientToCart")
    Observable<JsonObject> updateBeneficiaryToCart(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("applycoupon")
    Observable<JsonObject> applyCoupons(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("removecoupon")
    Observable<JsonObject> removeCoupon(@FieldMap Map<String, String> params);

    @GET("getCustomerCareNumber/{id}")
    Observable<JsonObject> getCustomerCareNumber(@Path("id") String apiKey);

    /**
     * Goes to the v4 booking path, while the other booking and history calls use v3 paths or no
     * prefix.
     */
    @FormUrlEncoded
    @POST("v4/pathbooking")
    Observable<JsonObject> mutltipleBooking(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("addhardcopychargestocart")
    Observable<JsonObject> addHardCopy(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("removehardcopychargesfromcart")
    Observable<JsonObject> removeHardCopy(@FieldMap Map<String, String> params);

    @GET("gethealthtips/{id}")
    Observable<JsonObject> getTips(@Path("id") String apiKey);

    @GET("v3/getbookinghistory/{id}")
    Observable<JsonObject> getBookingHistory(@Path("id") String apiKey);


    @FormUrlEncoded
    @POST("v3/cancelBeneficiaryAndTestsAndPackages")
    Observable<JsonObject> cancelBeneficiaryBooking(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("cancelmasterbooking")
    Observable<JsonObject> cancelBooking(@FieldMap Map<String, String> params);

    @GET("v3/getbookinghistoryDetails/{id}")
    Observable<JsonObject> getHistoryDetail(@Path("id") String apiKey);

    /**
     * Returns JSON, unlike downloadReport, which fetches raw bytes.
     */
    @GET("viewdownloadreport/{id}")
    Observable<JsonObject> viewDownloadReport(@Path("id") String apiKey);

    @GET("getreportsbybookingid/{id}")
    Observable<JsonObject> getReportsById(@Path("id") String apiKey);

    @GET("v3/getreportsbypatientid/{id}")
    Observable<JsonObject> getReportsByPId(@Path("id") String apiKey);

    @GET("pathreports/{id}")
    Observable<JsonObject> getPathReports(@Path("id") String apiKey);

    @FormUrlEncoded
    @POST("v2/altercart")
    Observable<JsonObject> alterCart(@FieldMap Map<String, String> params);

    @GET("get_booking_rule_set/{id}")
    Observable<JsonObject> getDateTime(@Path("id") String apiKey);

    @FormUrlEncoded
    @POST("addcustomeraddress")
    Observable<JsonObject> addCustomerAddress(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("updateaddress")
    Observable<JsonObject> updateCustomerAddress(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("deleteaddress")
    Observable<JsonObject> deleteAddress(@FieldMap Map<String, String> params);

    @GET("getcustomeraddress/{id}")
    Observable<JsonObject> getCustomerAddress(@Path("id") String apiKey);

    @GET
    @Streaming
    Call<ResponseBody> downloadReport(@Url String url);

    @FormUrlEncoded
    @POST("getTagName")
    Observable<JsonObject> getTagName(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getRelatedSearchTagName")
    Observable<JsonObject> getRelatedSearchTagName(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getTestDetails")
    Observable<JsonObject> getPackageDetail(@FieldMap Map<String, String> params);

    @GET("v2/getcustomercart/{id}")
    Observable<JsonObject> getCustomerCart(@Path("id") String apiKey);

    @GET("v2/searchtest/{id}")
    Observable<JsonObject> getSearchTest(@Path("id") String apiKey);

    @FormUrlEncoded
    @POST("getUpcomingTests")
    Observable<JsonObject> getDashUpKEy(@FieldMap Map<String, String> params);

    /**
     * Shares its path with getPopularTestAndPkg below, but this variant sends form fields by POST
     * instead of an id in a GET path.
     */
    @FormUrlEncoded
    @POST("v2/populartestspackages")
    Observable<JsonObject> getPopularPkgTest(@FieldMap Map<String, String> params);

    @GET("v2/populartestspackages/{id}")
    Observable<JsonObject> getPopularTestAndPkg(@Path("id") String apiKey);

    /**
     * The token travels in the Authorization header set for this call; Retrofit leaves the header
     * out when the value is null.
     */
    @FormUrlEncoded
    @POST("users_update_city")
    Observable<JsonObject> updateCity(@FieldMap Map<String, String> params, @Header("Authorization") String apiKey);

    @FormUrlEncoded
    @POST("getMyReffaralDetails")
    Observable<JsonObject> getUserReferDetail(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("trendingUserOption")
    Observable<JsonObject> updatetrendingUserOption(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getUserGroup")
    Observable<JsonObject> getUserGroup(@FieldMap Map<String, String> params);

    @GET("usermobilecheck/{id}")
    Observable<JsonObject> checkUserStatus(@Path("id") String apiKey);

    @FormUrlEncoded
    @POST("userDetails")
    Observable<JsonObject> getUserDetails(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getMyCoins")
    Observable<JsonObject> getUserReferCoins(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("get_users_trending_report")
    Observable<JsonObject> getUserTrendingReport(@FieldMap Map<String, String> params);

    @GET("forceUpdateDetails/{id}")
    Observable<JsonObject> forceUpdateDetails(@Path("id") String apiKey);

    @FormUrlEncoded
    @POST("getLatestUserReport")
    Observable<JsonObject> getLatestUserReport(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getPhleboCurrentLatLong")
    Observable<JsonObject> getPhleboCurrentLatLong(@FieldMap Map<String, String> params);

    /**
     * Uses the same per-call Authorization header as updateCity.
     */
    @FormUrlEncoded
    @POST("users_update_device_info")
    Observable<JsonObject> updateDeviceToken(@FieldMap Map<String, String> body, @Header("Authorization") String authToken);

    @FormUrlEncoded
    @POST("getgrant")
    Observable<JsonObject> getGrant(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getallcoupons")
    Observable<JsonObject> getAllCoupons(@FieldMap Map<String, String> params);

    /**
     * Despite GET in its name, this is a form-encoded POST to auth_session_ini.
     */
    @FormUrlEncoded
    @POST("auth_session_ini")
    Observable<JsonObject> authGETUserDetail(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("auth_get_otp")
    Observable<JsonObject> authGetOTP(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("auth_match_otp")
    Observable<JsonObject> authMatchOTP(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("auth_save_user")
    Observable<JsonObject> authSaveUser(@FieldMap Map<String, String> params);
}
