package com.pelrerix.callback;

import com.google.gson.k;

import reactive.g_2;

import g.b0;
import g.d0;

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
 * base URL's path, which must end in "/". All calls return g_2 wrapping k, except downloadReport.
 */
public interface WebService {

    /**
     * The map is sent as URL-encoded form fields in the request body. A null key or value makes
     * Retrofit fail the call while building the request.
     */
    @FormUrlEncoded
    @POST("getapisalt")
    g_2<k> getSalt(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("sendotp")
    g_2<k> sendOTP(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("verifyotp")
    g_2<k> verifyOTP(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("v2/registerUser")
    g_2<k> signUp(@FieldMap Map<String, String> params);


    /**
     * Whatever the parameter is called, its value replaces {id} as a single URL-encoded path
     * segment.
     */
    @GET("getappconfiguration/{id}")
    g_2<k> getAppConfiguration(@Path("id") String apiKey);

    @GET("cities/{id}")
    g_2<k> getServicableCity(@Path("id") String cityId);

    /**
     * Multipart body in which each map key names a part and the matching b0 value is that part's
     * content.
     */
    @Multipart
    @POST("updateprofileV1")
    g_2<k> updateUser(@PartMap HashMap<String, b0> params);

    @GET("getsubusers/{id}")
    g_2<k> getSubUsers(@Path("id") String apiKey);

    @FormUrlEncoded
    @POST("updatesubuserstatus")
    g_2<k> deleteBeneficiary(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("addsubuser")
    g_2<k> addBeneficiary(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("editsubuser")
    g_2<k> updateBeneficiary(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("v2/savecart")
    g_2<k> saveCart(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("updatePatientToCart")
    g_2<k> updateBeneficiaryToCart(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("applycoupon")
    g_2<k> applyCoupons(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("removecoupon")
    g_2<k> removeCoupon(@FieldMap Map<String, String> params);

    @GET("getCustomerCareNumber/{id}")
    g_2<k> getCustomerCareNumber(@Path("id") String apiKey);

    /**
     * Versioned paths such as v2, v3 and v4 resolve under the same base URL as the unversioned
     * ones.
     */
    @FormUrlEncoded
    @POST("v4/pathbooking")
    g_2<k> mutltipleBooking(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("addhardcopychargestocart")
    g_2<k> addHardCopy(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("removehardcopychargesfromcart")
    g_2<k> removeHardCopy(@FieldMap Map<String, String> params);

    @GET("gethealthtips/{id}")
    g_2<k> getTips(@Path("id") String apiKey);

    @GET("v3/getbookinghistory/{id}")
    g_2<k> getBookingHistory(@Path("id") String apiKey);


    @FormUrlEncoded
    @POST("v3/cancelBeneficiaryAndTestsAndPackages")
    g_2<k> cancelBeneficiaryBooking(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("cancelmasterbooking")
    g_2<k> cancelBooking(@FieldMap Map<String, String> params);

    @GET("v3/getbookinghistoryDetails/{id}")
    g_2<k> getHistoryDetail(@Path("id") String apiKey);

    @GET("viewdownloadreport/{id}")
    g_2<k> viewDownloadReport(@Path("id") String apiKey);

    @GET("getreportsbybookingid/{id}")
    g_2<k> getReportsById(@Path("id") String apiKey);

    @GET("v3/getreportsbypatientid/{id}")
    g_2<k> getReportsByPId(@Path("id") String apiKey);

    @GET("pathreports/{id}")
    g_2<k> getPathReports(@Path("id") String apiKey);

    @FormUrlEncoded
    @POST("v2/altercart")
    g_2<k> alterCart(@FieldMap Map<String, String> params);

    @GET("get_booking_rule_set/{id}")
    g_2<k> getDateTime(@Path("id") String apiKey);

    @FormUrlEncoded
    @POST("addcustomeraddress")
    g_2<k> addCustomerAddress(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("updateaddress")
    g_2<k> updateCustomerAddress(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("deleteaddress")
    g_2<k> deleteAddress(@FieldMap Map<String, String> params);

    @GET("getcustomeraddress/{id}")
    g_2<k> getCustomerAddress(@Path("id") String apiKey);

    @GET
    @Streaming
    Call<d0> downloadReport(@Url String url);

    @FormUrlEncoded
    @POST("getTagName")
    g_2<k> getTagName(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getRelatedSearchTagName")
    g_2<k> getRelatedSearchTagName(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getTestDetails")
    g_2<k> getPackageDetail(@FieldMap Map<String, String> params);

    @GET("v2/getcustomercart/{id}")
    g_2<k> getCustomerCart(@Path("id") String apiKey);

    @GET("v2/searchtest/{id}")
    g_2<k> getSearchTest(@Path("id") String apiKey);

    @FormUrlEncoded
    @POST("getUpcomingTests")
    g_2<k> getDashUpKEy(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @GET("v2/populartestspackages")
    g_2<k> getPopularPkgTest(@FieldMap Map<String, String> params);

    @GET("v2/populartestspackages/{id}")
    g_2<k> getPopularTestAndPkg(@Path("id") String apiKey);

    /**
     * The Authorization header comes from the argument on each call. A null value leaves the
     * header out.
     */
    @FormUrlEncoded
    @POST("users_update_city")
    g_2<k> updateCity(@FieldMap Map<String, String> params, @Header("Authorization") String apiKey);

    @FormUrlEncoded
    @POST("getMyReffaralDetails")
    g_2<k> getUserReferDetail(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("trendingUserOption")
    g_2<k> updatetrendingUserOption(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getUserGroup")
    g_2<k> getUserGroup(@FieldMap Map<String, String> params);

    @GET("usermobilecheck/{id}")
    g_2<k> checkUserStatus(@Path("id") String apiKey);

    @FormUrlEncoded
    @POST("userDetails")
    g_2<k> getUserDetails(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getMyCoins")
    g_2<k> getUserReferCoins(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("get_users_trending_report")
    g_2<k> getUserTrendingReport(@FieldMap Map<String, String> params);

    @GET("forceUpdateDetails/{id}")
    g_2<k> forceUpdateDetails(@Path("id") String apiKey);

    @FormUrlEncoded
    @POST("getLatestUserReport")
    g_2<k> getLatestUserReport(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getPhleboCurrentLatLong")
    g_2<k> getPhleboCurrentLatLong(@FieldMap Map<String, String> params);

    /**
     * Sets the Authorization header per call, as updateCity does.
     */
    @FormUrlEncoded
    @POST("users_update_device_info")
    g_2<k> updateDeviceToken(@FieldMap Map<String, String> body, @Header("Authorization") String authToken);

    @FormUrlEncoded
    @POST("getgrant")
    g_2<k> getGrant(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getallcoupons")
    g_2<k> getAllCoupons(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("auth_session_ini")
    g_2<k> authGETUserDetail(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("auth_get_otp")
    g_2<k> authGetOTP(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("auth_match_otp")
    g_2<k> authMatchOTP(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("auth_save_user")
    g_2<k> authSaveUser(@FieldMap Map<String, String> params);
}
