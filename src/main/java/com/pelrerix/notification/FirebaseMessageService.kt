/*
 * Receives push messages and turns their "message" payload, a JSON string, into either an in-app
 * broadcast or a system notification. onMessageReceived acts only while Database.isLoggedIn and
 * passes the payload to sendNotification, which checks PelreRixApplication.isAppBackground. In the
 * foreground it sends a local broadcast with action "Notification" carrying the raw JSON under
 * "data". In the background it posts a notification whose text, channel name and id come from that
 * JSON. The inner NotificationBroadcastReceiver handles such a broadcast by parsing the JSON again
 * and opening an overlay dialog through showDialog, whose Yes button fires a PendingIntent from
 * Utility.notificationPendingIntent.
 */
package com.pelrerix.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pelrerix.R
import com.pelrerix.database.Database
import com.pelrerix.misc.Constant
import com.pelrerix.misc.PelreRixApplication
import com.pelrerix.misc.Utility
import org.json.JSONObject

class FirebaseMessageService : FirebaseMessagingService() {
    private val notificationBroadcatlistener: NotificationBroadcastReceiver = NotificationBroadcastReceiver()

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        try {
            if (Database.isLoggedIn) {
                // A payload without "message" makes the !! below throw; the catch only prints the
                // trace, so nothing is broadcast or posted, and the same happens for any exception
                // from sendNotification.
                val message=remoteMessage.data["message"]
                sendNotification(message!!)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onNewToken(token: String) {
        sendRegistrationToServer(token)
    }

    private fun sendRegistrationToServer(token: String) {
        // the token is not sent anywhere
    }

    private fun sendNotification(message: String) {
        Log.e("Background ", "" + PelreRixApplication.isAppBackground())
        if (!PelreRixApplication.isAppBackground()) {
            var broadcastManager: LocalBroadcastManager = LocalBroadcastManager.getInstance(this)
            var intentRecieved: Intent = Intent("Notification")
            intentRecieved.putExtra("data", message)
            broadcastManager.sendBroadcast(intentRecieved)
        } else {
            // JSONObject throws on a payload that is not JSON, while optString gives an empty
            // string for a missing key.
            val json=JSONObject(message)
            var notificationCode:String=json.optString("notification_code")
            val msg=json.optString("message")
            val pendingIntent = Utility.notificationPendingIntent(this, message)
            // The app name serves as both channel id and title, so every notification goes to one
            // channel.
            val channelId = getString(R.string.app_name)
            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(msg)
                .setColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
            // Only the REPORT_NOTI code gets an extra "View Report" action, which opens the same
            // PendingIntent as tapping the notification body.
            when (notificationCode) {
                Constant.REPORT_NOTI -> notificationBuilder.addAction(R.drawable.smart_report,"View Report",pendingIntent)
            }
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel's user-visible name is the notification code of the message being
                // posted.
                val channel = NotificationChannel(
                    channelId,
                    notificationCode,
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                notificationManager.createNotificationChannel(channel)
            }

            // The code doubles as the notification id, so a second message with code "5" replaces
            // the first one shown under 5. An empty or non-integer code makes toInt throw
            // NumberFormatException, which onMessageReceived catches, and nothing is posted.
            notificationManager.notify(notificationCode.toInt(), notificationBuilder.build())
        }
    }

    inner class NotificationBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intentRecieved: Intent) {
            Log.e("Recicve", "Yes")
            // A broadcast without "data" is ignored; present data that is not JSON throws out of
            // onReceive.
            val jsonString = intentRecieved.getStringExtra("data")
            if (jsonString != null) {
                val json=JSONObject(jsonString)
                val msg=json.optString("message")
                showDialog(getApplicationContext(),msg,Utility.notificationPendingIntent(getApplicationContext(), jsonString))

            }
        }
    }
    /**
     * Shows msg as both title and body; Yes sends the given PendingIntent, and No only closes the
     * dialog.
     */
    fun showDialog(context: Context, msg:String, pendingIntent: PendingIntent){
        val builder = AlertDialog.Builder(context)
        builder.setTitle(msg)
        builder.setMessage(msg)
            .setPositiveButton(android.R.string.yes) { dialog, which ->
                pendingIntent.send()
            }
            .setNegativeButton(android.R.string.no) { dialog, which ->

            }
        // Remember, create doesn't show the dialog
        val alertDialog: AlertDialog = builder.create()
        // The dialog is built on an application context with no activity window, so it needs an
        // overlay window: TYPE_APPLICATION_OVERLAY from Android 8 on (TYPE_SYSTEM_ALERT before),
        // and from Android 6 on only while the user lets the app draw over other apps; without
        // that leave the dialog is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) return
        alertDialog.getWindow()?.setType(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alertDialog.show()
    }
    companion object {

        private const val TAG = "MyFirebaseMsgService"
    }
}
