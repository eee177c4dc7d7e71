/*
 * Pairs a URL with an HttpURLConnection and defines RequestType, the enum that tags which API call
 * a result belongs to. The URL must be non-null both at construction and on every update. The
 * connection starts null and is set separately, so getConnection returns null until setConnection
 * has been called.
 */
package com.pelrerix.network;

import java.net.HttpURLConnection;

import java.util.Objects;

public final class Request {

    /**
     * Values carry no data, so callers tell calls apart only by identity. Because ordinal()
     * follows declaration order, inserting a constant shifts the ordinals of every constant after
     * it, which matters to any code that stores or compares ordinals.
     */
    public enum RequestType {
        REQUEST_TYPE_NONE,
        REQUEST_TYPE_SALT,
        REQUEST_TYPE_GRANT,
        REQUEST_TYPE_SIGN_UP,
        REQUEST_TYPE_SIGN_IN,
        REQUEST_TYPE_SEND_OTP,
        REQUEST_TYPE_VERIFY_OTP,
        REQUEST_TYPE_CHANGE_PASSWORD,

        REQUEST_TYPE_ADD_ADDRESS,
        REQUEST_TYPE_UPDATE_ADDRESS,
        REQUEST_TYPE_DELETE_ADDRESS,
        REQUEST_TYPE_SAVE_CART,
        REQUEST_TYPE_ALTER_CART,
        REQUEST_TYPE_CANCEAL_SINGLE_TEST_BOOKING,
        REQUEST_TYPE_CANCEAL_BOOKING,
        REQUEST_TYPE_SAVE_RECENT_SEARCH,
        REQUEST_TYPE_POPULAR_TESTS_PACKAGES,
        REQUEST_TYPE_MOBILE_STATUS,
        REQUEST_TYPE_COMPARE_TEST,
        REQUEST_TYPE_RECENT_SEARCH,
        REQUEST_TYPE_SEARCH_TEXT,
        REQUEST_TYPE_ADDRESS_BY_CITY,
        REQUEST_TYPE_ADDRESS,
        REQUEST_TYPE_CART_DETAILS,
        REQUEST_TYPE_SERVICEABLE_CITY,
        REQUEST_TYPE_HISTORY,
        REQUEST_TYPE_HISTORY_DETAILS,
        REQUEST_TYPE_REPORT,
        REQUEST_TYPE_BOOK,
        REQUEST_TYPE_REPORT_BY_ID,
        REQUEST_TYPE_REPORT_BY_PATIENT_ID,
        REQUEST_TYPE_VIEW_REPORT,
        REQUEST_TYPE_CUSTOMER_CARE_NUMBER,
        REQUEST_TYPE_TEST_DETAILS,
        REQUEST_TYPE_USER_DETAILS,
        REQUEST_TYPE_APPLY_COUPON,
        REQUEST_TYPE_ALL_COUPONS,
        REQUEST_TYPE_ADD_HC,
        REQUEST_TYPE_REMOVE_HC,
        REQUEST_TYPE_REMOVE_COUPON,
        REQUEST_TYPE_FORCE_UPDATE,
        REQUEST_TYPE_ADD_BENEFICIARY,
        REQUEST_TYPE_EDIT_BENEFICIARY,
        REQUEST_TYPE_CANCEL_BENEFICIARY_FROM_HISTORY,
        REQUEST_TYPE_DELETE_BENEFICIARY,
        REQUEST_TYPE_GET_SUB_USERS,
        REQUEST_TYPE_UPDATE_BENEFICIERY_TO_CART,
        REQUEST_TYPE_DOWNLOAD,
        REQUEST_TYPE_TIPS,
        REQUEST_TYPE_GET_REFER_CODE,
        REQUEST_TYPE_GET_REFER_COIN,
        REQUEST_TYPE_GET_DASH_UP_KEY,
        REQUEST_TYPE_GET_DASH_TRENDING_DATA,
        REQUEST_TYPE_UPDATE_TEST,
        REQUEST_TYPE_GET_POPULAR_PKG_TEST,
        REQUEST_TYPE_GET_DASH_REPORT,
        REQUEST_TYPE_GET_SEARCH_TAG_NAME,
        REQUEST_TYPE_GET_SEARCH_BY_TAG,
        REQUEST_TYPE_GET_USER_GROUP,
        REQUEST_TYPE_APP_CONFIGURATION,
        REQUEST_TYPE_UPDATE_USER,
        REQUEST_TYPE_AUTH_GET_OTP,
        REQUEST_TYPE_AUTH_MATCH_OTP,
        REQUEST_TYPE_AUTH_SESSION_INI,
        REQUEST_TYPE_UPDATE_FIREBASE_TOKEN,
        REQUEST_TYPE_GET_PHLEBO_LAT_LNG,
        REQUEST_TYPE_UPDATE_CITY,
        REQUEST_TYPE_DATE_TIME;

    }

    private String url;
    /**
     * Not set by the constructor; it stays null until setConnection is called.
     */
    private HttpURLConnection connection;

    public Request(String url) {
        Objects.requireNonNull(url, "url");
        this.url = url;
    }

    public final HttpURLConnection getConnection() {
        return this.connection;
    }

    public final String getUrl() {
        return this.url;
    }

    /**
     * Unlike setUrl, this accepts null, which clears the stored connection.
     */
    public final void setConnection(HttpURLConnection connection) {
        this.connection = connection;
    }

    /**
     * Keeps the non-null rule from the constructor, so getUrl never returns null.
     */
    public final void setUrl(String url) {
        Objects.requireNonNull(url, "url");
        this.url = url;
    }
}
