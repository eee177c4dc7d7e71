/*
 * Splash screen that configures URLs and computes SHA digests of the signing certificates on
 * creation. On each resume it clears stored data when the app version differs from the saved one.
 * After a two-second timer it opens the next screen by login state: city selection when logged in
 * with no stored selected_city, home when a city is stored, and StatusActivity when not logged in.
 */
package com.pelrerix.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrerix.HomeActivity;
import com.pelrerix.database.Database;
import com.pelrerix.misc.URLConfig;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public final class SplashActivity extends AppCompatActivity {
    private Timer timer;
    private TimerTask timerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        printHashKey(this);
        URLConfig.Companion.getInstance().configureURL();
    }

    private void clearDatabase() {
        String oldAppVersion = Database.Companion.getInstance().getApplicationVersion();
        // For a versionName of "2.1.3-beta", getAppVersion removes letters and hyphens to give
        // "2.1.3", and dropping the dots gives "213".
        String newAppVersion = getAppVersion(this).replace(".", "");
        // The versions are compared as integers, so "0213" matches "213"; a null stored version,
        // as on first run, always clears the store.
        if (oldAppVersion == null || !Objects.equals(Integer.valueOf(newAppVersion), Integer.valueOf(oldAppVersion) )) {
            Database.Companion.getInstance().clearDatabase();
            Database.Companion.getInstance().setApplicationVersion(newAppVersion);
        }
    }

    private String getAppVersion(Context c) {
        String versionName = "";
        try {
            versionName = c.getPackageManager()
                    .getPackageInfo(c.getPackageName(), 0)
                    .versionName;
            versionName = versionName.replaceAll("[a-zA-Z]|-", "");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }


    @Override
    protected void onResume() {
        super.onResume();
        startTimer();
    }

    private void startTimer() {
        timer = new Timer();
        initializeTimer();
        // initializeTimer must run first, because it builds the timerTask that is scheduled here;
        // each resume creates a new Timer.
        timer.schedule(timerTask, 2000);
    }


    private void initializeTimer() {

        clearDatabase();

        timerTask = new TimerTask() {
            public void run() {
                // The task runs on the Timer's background thread; cancelling the timer here ends
                // that thread after this single run.
                stopTimerTask();
                Intent intent;
                if (Database.Companion.isLoggedIn()) {
                    // A logged-in user with no stored selected_city is sent to choose one before
                    // reaching home.
                    if (Database.Companion.getInstance().getCustomObject("selected_city") == null) {
                        intent = new Intent(SplashActivity.this, CitySelectionActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        intent.putExtra("show_home", true);
                    } else {
                        intent = new Intent(SplashActivity.this, HomeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                } else {
                    intent = new Intent(SplashActivity.this, StatusActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }

                startActivity(intent);
                finish();
            }
        };
    }

    /**
     * Setting timer to null after cancelling makes a repeated call do nothing, and the next
     * startTimer builds a new Timer.
     */
    public void stopTimerTask() {

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Computes a SHA digest of each signing certificate and encodes it with Base64 flag 0, which
     * adds a trailing newline; errors are only logged.
     */
    public void printHashKey(Context pContext) {
        try {
            PackageInfo info = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                final String hashKey = new String(Base64.encode(md.digest(), 0), StandardCharsets.UTF_8);
                String printHashKey = "printHashKey() Hash Key: " + hashKey;
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e("Key Hash", "printHashKey()", e);
        } catch (Exception e) {
            Log.e("Key Hash", "printHashKey()", e);
        }
    }

}
