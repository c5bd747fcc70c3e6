/*
 * A OneSignal handler that brings MainActivity forward when the user opens a notification, using
 * the context given at construction. It reads the action type and the payload's additional data
 * before starting the activity. FLAG_ACTIVITY_NEW_TASK allows the start from a non-Activity
 * context. FLAG_ACTIVITY_REORDER_TO_FRONT reuses an existing MainActivity instance.
 */
package gartetor.com.br.kotlinbaseapp.utils

import gartetor.com.br.kotlinbaseapp.main.MainActivity

import android.content.Context
import android.content.Intent

import com.onesignal.OSNotificationOpenResult
import com.onesignal.OneSignal

class MyNotificationOpenedHandler(private val mContext: Context): OneSignal.NotificationOpenedHandler {
    override fun notificationOpened(result: OSNotificationOpenResult) {
        // Get custom data from notification
        val actionType = result.action.type
        val data = result.notification.payload.additionalData

        mContext.startActivity(Intent(mContext, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }

}
