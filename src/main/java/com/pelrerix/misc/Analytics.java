package com.pelrerix.misc;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.analytics.ktx.b_2;
import com.google.firebase.ktx.a;

import kotlin.i.b.d_2;

public final class Analytics {
    public static final Analytics INSTANCE;
    private static FirebaseAnalytics firebaseAnalytics;

    private Analytics() {
    }

    static {
        Analytics analytics = new Analytics();
        INSTANCE = analytics;
        // firebaseAnalytics is assigned only here, once, when the class loads. If the flag is off
        // at load time, the field stays null for the life of the process.
        if (KABuildConfig.INSTANCE.isEnableGA()) {
            analytics.initFirebaseAnalytics();
        }
    }

    private final void initFirebaseAnalytics() {
        // An instance must exist before this call, so INSTANCE is created first and then
        // initialised.
        FirebaseAnalytics analytics = com.google.firebase.analytics.ktx.a.a(a.a);
        firebaseAnalytics = analytics;
    }

    public final void logBookingInitiateEvent() {
        // Every log method checks the flag before reading firebaseAnalytics. With analytics
        // disabled, the field is null, so this early return must come first.
        if (!KABuildConfig.INSTANCE.isEnableGA()) {
            return;
        }
        FirebaseAnalytics analytics = firebaseAnalytics;
        // This branch is reached only if the flag reads true now but read false at class load. The
        // method then ends in a NullPointerException from throw null.
        if (analytics == null) {
            d_2.p("firebaseAnalytics");
            throw null;
        }
        b_2 params = new b_2();
        // Every event carries source=android, so events can be split by platform.
        params.b("source", "android");
        analytics.a("booking_initiated", params.a());
    }

    public final void logBookingSuccessEvent(String paymentMode) {
        // This runs before the flag check, so it applies even when analytics is disabled.
        d_2.e(paymentMode, "paymentMode");
        if (!KABuildConfig.INSTANCE.isEnableGA()) {
            return;
        }
        FirebaseAnalytics analytics = firebaseAnalytics;
        if (analytics == null) {
            d_2.p("firebaseAnalytics");
            throw null;
        }
        b_2 params = new b_2();
        // The caller's payment mode is passed through unchanged under the "method" key.
        params.b("method", paymentMode);
        params.b("source", "android");
        analytics.a("BookingSuccess", params.a());
    }

    public final void logCartEvent() {
        if (!KABuildConfig.INSTANCE.isEnableGA()) {
            return;
        }
        FirebaseAnalytics analytics = firebaseAnalytics;
        if (analytics == null) {
            d_2.p("firebaseAnalytics");
            throw null;
        }
        b_2 params = new b_2();
        params.b("source", "android");
        analytics.a("CART", params.a());
    }

    public final void logCityEvent(String city) {
        d_2.e(city, "city");
        if (!KABuildConfig.INSTANCE.isEnableGA()) {
            return;
        }
        FirebaseAnalytics analytics = firebaseAnalytics;
        if (analytics == null) {
            d_2.p("firebaseAnalytics");
            throw null;
        }
        b_2 params = new b_2();
        // The city is sent under "location", not "city".
        params.b("location", city);
        params.b("source", "android");
        analytics.a("City", params.a());
    }

    public final void logCurrentLocationEvent() {
        if (!KABuildConfig.INSTANCE.isEnableGA()) {
            return;
        }
        FirebaseAnalytics analytics = firebaseAnalytics;
        if (analytics == null) {
            d_2.p("firebaseAnalytics");
            throw null;
        }
        b_2 params = new b_2();
        params.b("source", "android");
        analytics.a("CurrentLocation", params.a());
    }

    public final void logFinaliseOrderEvent() {
        if (!KABuildConfig.INSTANCE.isEnableGA()) {
            return;
        }
        FirebaseAnalytics analytics = firebaseAnalytics;
        if (analytics == null) {
            d_2.p("firebaseAnalytics");
            throw null;
        }
        b_2 params = new b_2();
        params.b("source", "android");
        analytics.a("finalise_order", params.a());
    }

    public final void logHelpEvent(String helpFor) {
        d_2.e(helpFor, "helpFor");
        if (!KABuildConfig.INSTANCE.isEnableGA()) {
            return;
        }
        FirebaseAnalytics analytics = firebaseAnalytics;
        if (analytics == null) {
            d_2.p("firebaseAnalytics");
            throw null;
        }
        b_2 params = new b_2();
        // The help topic reuses the "method" key that payment mode and login also use.
        params.b("method", helpFor);
        params.b("source", "android");
        analytics.a("Help", params.a());
    }

    public final void logHistoryEvent() {
        if (!KABuildConfig.INSTANCE.isEnableGA()) {
            return;
        }
        FirebaseAnalytics analytics = firebaseAnalytics;
        if (analytics == null) {
            d_2.p("firebaseAnalytics");
            throw null;
        }
        b_2 params = new b_2();
        params.b("source", "android");
        analytics.a("History", params.a());
    }

    public final void logReportEvent() {
        if (!KABuildConfig.INSTANCE.isEnableGA()) {
            return;
        }
        FirebaseAnalytics analytics = firebaseAnalytics;
        if (analytics == null) {
            d_2.p("firebaseAnalytics");
            throw null;
        }
        b_2 params = new b_2();
        params.b("source", "android");
        analytics.a("Report", params.a());
    }

    public final void logReportViewedEvent() {
        if (!KABuildConfig.INSTANCE.isEnableGA()) {
            return;
        }
        FirebaseAnalytics analytics = firebaseAnalytics;
        if (analytics == null) {
            d_2.p("firebaseAnalytics");
            throw null;
        }
        b_2 params = new b_2();
        params.b("source", "android");
        analytics.a("ReportView", params.a());
    }

    public final void logShareTipEvent() {
        if (!KABuildConfig.INSTANCE.isEnableGA()) {
            return;
        }
        FirebaseAnalytics analytics = firebaseAnalytics;
        if (analytics == null) {
            d_2.p("firebaseAnalytics");
            throw null;
        }
        b_2 params = new b_2();
        params.b("source", "android");
        analytics.a("ShareTip", params.a());
    }

    public final void loginEvent() {
        if (!KABuildConfig.INSTANCE.isEnableGA()) {
            return;
        }
        FirebaseAnalytics analytics = firebaseAnalytics;
        if (analytics == null) {
            d_2.p("firebaseAnalytics");
            throw null;
        }
        b_2 params = new b_2();
        // Login and sign-up both hard-code "mobile" as the method.
        params.b("method", "mobile");
        params.b("source", "android");
        analytics.a("login", params.a());
    }

    public final void signupEvent() {
        if (!KABuildConfig.INSTANCE.isEnableGA()) {
            return;
        }
        FirebaseAnalytics analytics = firebaseAnalytics;
        if (analytics == null) {
            d_2.p("firebaseAnalytics");
            throw null;
        }
        b_2 params = new b_2();
        params.b("method", "mobile");
        params.b("source", "android");
        analytics.a("sign_up", params.a());
    }
}
