/*
 * A OneSignal handler run for each received notification. It reads the payload's additional data
 * and writes one debug log line under the tag NOTIFICATION_RECEIVED.
 */
package gartetor.com.br.kotlinbaseapp.utils

import android.util.Log

import com.onesignal.OSNotification
import com.onesignal.OneSignal

class MyNotificationReceivedHandler : OneSignal.NotificationReceivedHandler {
    override fun notificationReceived(notification: OSNotification) {
        val payload = notification.payload

        // Custom Data
        val additionalData = payload.additionalData

        // Debug log
        Log.d("NOTIFICATION_RECEIVED", "received")
    }

}
