/*
 * Base screen that turns on the up button at creation and treats the up arrow like back. While the
 * screen is resumed it listens for local "Notification" broadcasts and marks the app as
 * foreground. On pause it stops listening and marks the app as background. A broadcast's "data"
 * JSON supplies a message that showDialog shows with a "View" action bound to a pending intent.
 * setBadge edits a text view inside the settings menu item and needs setMenu to have been called
 * first.
 */
package com.pelrerix.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.snackbar.Snackbar

import com.pelrerix.R
import com.pelrerix.misc.BadgeDrawable
import com.pelrerix.misc.PelreRixApplication
import com.pelrerix.misc.Utility

import org.json.JSONObject

open class BaseActivity : AppCompatActivity() {

    /**
     * Set to this activity in onCreate; the receiver reads it, which works because registration
     * only happens later, in onResume.
     */
    lateinit private var mContext: Context
    private val notificationBroadcaster = NotificationBroadcastReceiver()

    /**
     * Stays null until setMenu is called, and setBadge does nothing while it is null.
     */
    private var menu: Menu? = null
    /**
     * Cached on the first showBackButton call; if there is no support action bar it stays null and
     * is looked up again on the next call.
     */
    private var actionBar: ActionBar? = null

    fun setMenu(menu: Menu) {
        this.menu = menu
    }

    /**
     * Requires the action_settings item to have a LinearLayout action view holding
     * actionbar_notbar_Text; a count below 1 hides the text (INVISIBLE keeps its space), so 0
     * hides it and 3 shows "3".
     */
    @SuppressLint("NewApi")
    fun setBadge(count: Int) {
        if (menu != null) {
            val item = menu!!.findItem(R.id.action_settings)
            val view = item?.actionView as LinearLayout
            val badgeText = view.findViewById<TextView>(R.id.actionbar_notbar_Text)
            if (count<1) {
                badgeText.visibility = View.INVISIBLE
            }else{
                badgeText.visibility = View.VISIBLE
                badgeText.text = java.lang.String.format("" + count)
            }
        }
    }

    /**
     * Reuses the BadgeDrawable already in the ic_badge layer when there is one, otherwise creates
     * a new one, then sets the count string and puts it back in that layer.
     */
    private fun setBadgeCount(context: Context, icon: LayerDrawable, count: String) {
        var badge: BadgeDrawable?
        // Reuse drawable if possible
        val reuse = icon.findDrawableByLayerId(R.id.ic_badge)
        if (reuse is BadgeDrawable) {
            badge = reuse
        } else {
            badge = BadgeDrawable(context)
        }
        badge.setCount(count)
        // Mutating first keeps the layer swap from spreading to other drawables loaded from the
        // same resource, which share state until mutated.
        icon.mutate()
        icon.setDrawableByLayerId(R.id.ic_badge, badge)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this@BaseActivity
        showBackButton(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            // The up arrow in the action bar goes through the same path as the hardware back key.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Register and unregister are paired with resume and pause, so only the foreground screen
        // shows notification snackbars.
        PelreRixApplication.setAppBackground(true)
        LocalBroadcastManager.getInstance(this@BaseActivity).unregisterReceiver(notificationBroadcaster)
    }

    override fun onResume() {
        super.onResume()
        PelreRixApplication.setAppBackground(false)
        LocalBroadcastManager.getInstance(this@BaseActivity).registerReceiver(notificationBroadcaster, IntentFilter("Notification"))
    }

    /**
     * Both up-display and home-button-enabled are switched together, so the arrow is shown and
     * clickable or neither.
     */
    fun showBackButton(show: Boolean) {
        if (actionBar == null) {
            actionBar = supportActionBar

        }
        if (show && actionBar != null) {
            actionBar!!.setDisplayHomeAsUpEnabled(true)

            if (actionBar != null) {
                actionBar!!.setHomeButtonEnabled(true)
            }
        } else if (actionBar != null) {
            actionBar!!.setDisplayHomeAsUpEnabled(false)

            if (actionBar != null) {
                actionBar!!.setHomeButtonEnabled(false)
            }
        }
    }

    /**
     * The context must be an Activity; while it is finishing, only an error is logged, otherwise
     * the message goes to the root content view with a "View" action that fires pendingIntent.
     */
    fun showDialog(context: Context, msg: String, pendingIntent: PendingIntent) {
        if (!(context as Activity).isFinishing)
            Utility.showSnackBarForNotification(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG, "View", pendingIntent)
        else
            Log.e("Error is","eerror")
    }

    /**
     * Inner class so it can reach the enclosing activity's mContext, applicationContext and
     * showDialog.
     */
    inner class NotificationBroadcastReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intentRecieved: Intent) {
            // A broadcast without a "data" extra is ignored; the raw JSON string, not the parsed
            // object, goes to notificationPendingIntent, and a missing "message" becomes an empty
            // string through optString.
            var notifiData = intentRecieved.getStringExtra("data")
            if (notifiData != null) {
                val data = JSONObject(notifiData)
                showDialog(mContext, data.optString("message"), Utility.notificationPendingIntent(applicationContext, notifiData))

            }

        }
    }

}
