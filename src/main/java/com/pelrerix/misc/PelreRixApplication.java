package com.pelrerix.misc;

import android.app.Application;

import c.b.a.a;

import kotlin.i.b.b_2;

public final class PelreRixApplication extends Application {
    public static final Companion Companion = new Companion(null);
    /**
     * Starts true, so the app counts as in the background until setAppBackground(false) is called.
     */
    private static boolean isAppBackground = true;
    private static PelreRixApplication instance;

    public PelreRixApplication() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, so getInstance() returns null for any caller that runs before
        // Application.onCreate.
        instance = this;
        initFlurry();
    }

    public final void initFlurry() {
        a.d(true);
        a.a(this, Constant.FLURRY_API_KEY);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(b_2 constructorMarker) {
            this();
        }

        private final void setInstance(PelreRixApplication application) {
            PelreRixApplication.instance = application;
        }

        public final synchronized PelreRixApplication getInstance() {
            return instance;
        }

        public final synchronized boolean isAppBackground() {
            return isAppBackground;
        }

        public final void setAppBackground(boolean value) {
            isAppBackground = value;
        }
    }
}
