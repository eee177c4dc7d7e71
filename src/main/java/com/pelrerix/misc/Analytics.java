/*
 * Sends named user-action events to Firebase Analytics, each tagged with source "android", only
 * when KABuildConfig reports analytics as enabled. The static block builds the single instance and
 * fetches the FirebaseAnalytics handle into a shared static field, but only if the flag is true
 * when the class loads. Every log method checks the flag again, reads that field, builds its
 * parameters with ParametersBuilder and passes the resulting Bundle to logEvent. Because class
 * loading runs the static block first, the handle is ready before any log method can run.
 */
package com.pelrerix.misc;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.analytics.ktx.AnalyticsKt;
import com.google.firebase.analytics.ktx.ParametersBuilder;
import com.google.firebase.ktx.Firebase;

import java.util.Objects;

public final class Analytics {
    /**
     * Every public method is static, so this instance exists only so the static block can call
     * initFirebaseAnalytics on it.
     */
    public static final Analytics INSTANCE;
    /**
     * Set at most once, from the static block. It stays null when the flag was false at class
     * load, and the log methods turn that null into an IllegalStateException.
     */
    private static FirebaseAnalytics firebaseAnalytics;

    private Analytics() {
    }

    static {
        Analytics analytics = new Analytics();
        INSTANCE = analytics;
        // The flag is read here once, and again on each log call, so both reads must return the
        // same value for logging to work.
        if (KABuildConfig.INSTANCE.isEnableGA()) {
            analytics.initFirebaseAnalytics();
        }
    }

    private final void initFirebaseAnalytics() {
        // The handle comes from the default Firebase app, so that app must already be set up when
        // this class is first used.
        FirebaseAnalytics analytics = AnalyticsKt.getAnalytics(Firebase.INSTANCE);
        firebaseAnalytics = analytics;
    }

    /**
     * Logs "booking_initiated" with only the source parameter. When the flag is off it returns
     * before reading the shared field, so nothing is thrown.
     */
    public static void logBookingInitiateEvent() {
        if (!KABuildConfig.INSTANCE.isEnableGA()) {
            return;
        }
        FirebaseAnalytics analytics = firebaseAnalytics;
        // This branch is reached only if the flag reads true now but read false at class load. The
        // method then ends in an IllegalStateException.
        if (analytics == null) {
            throw new IllegalStateException("lateinit property firebaseAnalytics has not been initialized");
        }
        // Parameters are collected in the builder and turned into a Bundle only at the logEvent
        // call.
        ParametersBuilder params = new ParametersBuilder();
        params.param("source", "android");
        analytics.logEvent("booking_initiated", params.getBundle());
    }

    /**
     * A null paymentMode throws NullPointerException before the flag check, so it fails even when
     * analytics is disabled. The mode is sent under the key "method", the same key that loginEvent
     * fills with "mobile".
     */
    public static void logBookingSuccessEvent(String paymentMode) {
        Objects.requireNonNull(paymentMode, "paymentMode");
        if (!KABuildConfig.INSTANCE.isEnableGA()) {
            return;
        }
        FirebaseAnalytics analytics = firebaseAnalytics;
        if (analytics == null) {
            throw new IllegalStateException("lateinit property firebaseAnalytics has not been initialized");
        }
        ParametersBuilder params = new ParametersBuilder();
        params.param("method", paymentMode);
        params.param("source", "android");
        analytics.logEvent("BookingSuccess", params.getBundle());
    }

    /**
     * Event names are sent exactly as written, with mixed styles such as "CART", "City" and
     * "booking_initiated". Changing the case or spelling produces a separate event name.
     */
    public static void logCartEvent() {
        if (!KABuildConfig.INSTANCE.isEnableGA()) {
            return;
        }
        FirebaseAnalytics analytics = firebaseAnalytics;
        if (analytics == null) {
            throw new IllegalStateException("lateinit property firebaseAnalytics has not been initialized");
        }
        ParametersBuilder params = new ParametersBuilder();
        params.param("source", "android");
        analytics.logEvent("CART", params.getBundle());
    }

    /**
     * The city is sent under the key "location". As in the other methods that take a string, null
     * is rejected before the flag is read.
     */
    public static void logCityEvent(String city) {
        Objects.requireNonNull(city, "city");
        if (!KABuildConfig.INSTANCE.isEnableGA()) {
            return;
        }
        FirebaseAnalytics analytics = firebaseAnalytics;
        if (analytics == null) {
            throw new IllegalStateException("lateinit property firebaseAnalytics has not been initialized");
        }
        ParametersBuilder params = new ParametersBuilder();
        params.param("location", city);
        params.param("source", "android");
        analytics.logEvent("City", params.getBundle());
    }

    public static void logCurrentLocationEvent() {
        if (!KABuildConfig.INSTANCE.isEnableGA()) {
            return;
        }
        FirebaseAnalytics analytics = firebaseAnalytics;
        if (analytics == null) {
            throw new IllegalStateException("lateinit property firebaseAnalytics has not been initialized");
        }
        ParametersBuilder params = new ParametersBuilder();
        params.param("source", "android");
        analytics.logEvent("CurrentLocation", params.getBundle());
    }

    public static void logFinaliseOrderEvent() {
        if (!KABuildConfig.INSTANCE.isEnableGA()) {
            return;
        }
        FirebaseAnalytics analytics = firebaseAnalytics;
        if (analytics == null) {
            throw new IllegalStateException("lateinit property firebaseAnalytics has not been initialized");
        }
        ParametersBuilder params = new ParametersBuilder();
        params.param("source", "android");
        analytics.logEvent("finalise_order", params.getBundle());
    }

    /**
     * helpFor goes under "method", so in this event that key holds a help topic rather than a
     * payment or login method.
     */
    public static void logHelpEvent(String helpFor) {
        Objects.requireNonNull(helpFor, "helpFor");
        if (!KABuildConfig.INSTANCE.isEnableGA()) {
            return;
        }
        FirebaseAnalytics analytics = firebaseAnalytics;
        if (analytics == null) {
            throw new IllegalStateException("lateinit property firebaseAnalytics has not been initialized");
        }
        ParametersBuilder params = new ParametersBuilder();
        params.param("method", helpFor);
        params.param("source", "android");
        analytics.logEvent("Help", params.getBundle());
    }

    public static void logHistoryEvent() {
        if (!KABuildConfig.INSTANCE.isEnableGA()) {
            return;
        }
        FirebaseAnalytics analytics = firebaseAnalytics;
        if (analytics == null) {
            throw new IllegalStateException("lateinit property firebaseAnalytics has not been initialized");
        }
        ParametersBuilder params = new ParametersBuilder();
        params.param("source", "android");
        analytics.logEvent("History", params.getBundle());
    }

    public static void logReportEvent() {
        if (!KABuildConfig.INSTANCE.isEnableGA()) {
            return;
        }
        FirebaseAnalytics analytics = firebaseAnalytics;
        if (analytics == null) {
            throw new IllegalStateException("lateinit property firebaseAnalytics has not been initialized");
        }
        ParametersBuilder params = new ParametersBuilder();
        params.param("source", "android");
        analytics.logEvent("Report", params.getBundle());
    }

    /**
     * "ReportView" and "Report" are separate event names, so viewing a report and the report
     * action are counted apart.
     */
    public static void logReportViewedEvent() {
        if (!KABuildConfig.INSTANCE.isEnableGA()) {
            return;
        }
        FirebaseAnalytics analytics = firebaseAnalytics;
        if (analytics == null) {
            throw new IllegalStateException("lateinit property firebaseAnalytics has not been initialized");
        }
        ParametersBuilder params = new ParametersBuilder();
        params.param("source", "android");
        analytics.logEvent("ReportView", params.getBundle());
    }

    public static void logShareTipEvent() {
        if (!KABuildConfig.INSTANCE.isEnableGA()) {
            return;
        }
        FirebaseAnalytics analytics = firebaseAnalytics;
        if (analytics == null) {
            throw new IllegalStateException("lateinit property firebaseAnalytics has not been initialized");
        }
        ParametersBuilder params = new ParametersBuilder();
        params.param("source", "android");
        analytics.logEvent("ShareTip", params.getBundle());
    }

    /**
     * The method value is fixed at "mobile" and takes no caller input. signupEvent sends the same
     * pair under "sign_up".
     */
    public static void loginEvent() {
        if (!KABuildConfig.INSTANCE.isEnableGA()) {
            return;
        }
        FirebaseAnalytics analytics = firebaseAnalytics;
        if (analytics == null) {
            throw new IllegalStateException("lateinit property firebaseAnalytics has not been initialized");
        }
        ParametersBuilder params = new ParametersBuilder();
        params.param("method", "mobile");
        params.param("source", "android");
        analytics.logEvent("login", params.getBundle());
    }

    public static void signupEvent() {
        if (!KABuildConfig.INSTANCE.isEnableGA()) {
            return;
        }
        FirebaseAnalytics analytics = firebaseAnalytics;
        if (analytics == null) {
            throw new IllegalStateException("lateinit property firebaseAnalytics has not been initialized");
        }
        ParametersBuilder params = new ParametersBuilder();
        params.param("method", "mobile");
        params.param("source", "android");
        analytics.logEvent("sign_up", params.getBundle());
    }
}
