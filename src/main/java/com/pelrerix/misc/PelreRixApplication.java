/*
 * An Application that stores itself in the static instance field and starts Flurry in onCreate. It
 * also keeps a process-wide background flag, reached through static methods that call Companion.
 */
package com.pelrerix.misc;

import android.app.Application;

import com.flurry.android.FlurryAgent;

public final class PelreRixApplication extends Application {
    public static final Companion Companion = new Companion();
    /**
     * Starts as true and stays so until a caller changes it through setAppBackground.
     */
    private static boolean isAppBackground = true;
    public static PelreRixApplication instance;

    public PelreRixApplication() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance stays null until this runs, so reading it earlier gives null.
        instance = this;
        initFlurry();
    }

    public final void initFlurry() {
        // Logging is turned on for every build, and the session is built with
        // Constant.FLURRY_API_KEY.
        FlurryAgent.setLogEnabled(true);
        new FlurryAgent.Builder().build(this, Constant.FLURRY_API_KEY);
    }

    public static boolean isAppBackground() {
        return Companion.isAppBackground();
    }

    public static void setAppBackground(boolean value) {
        Companion.setAppBackground(value);
    }

    public static final class Companion {
        private Companion() {
        }

        private final void setInstance(PelreRixApplication application) {
            PelreRixApplication.instance = application;
        }

        /**
         * Returns whatever onCreate stored, which is null before onCreate runs.
         */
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
