/*
 * Checks the push handlers that App registers on the OneSignal init builder. Opening a
 * notification must start MainActivity in a new task, and receiving one must write exactly one log
 * under NOTIFICATION_RECEIVED. The handlers are read by reflection from the builder's non-public
 * fields and called directly with hand-built notifications.
 */
package gartetor.com.br.kotlinbaseapp

import gartetor.com.br.kotlinbaseapp.main.MainActivity

import android.content.Intent

import com.onesignal.OSNotification
import com.onesignal.OSNotificationAction
import com.onesignal.OSNotificationOpenResult
import com.onesignal.OSNotificationPayload
import com.onesignal.OneSignal

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class PushTest : AppTestBase() {

    /** The handler App gave the push SDK's init builder under [name] (the SDK keeps it package-private). */
    private fun registered(name: String): Any? {
        // If App has not initialized the SDK, this returns a fresh builder whose handler fields
        // are null, and the cast at the call site then fails.
        val builder = OneSignal.getCurrentOrNewInitBuilder()
        return OneSignal.Builder::class.java.getDeclaredField(name).apply { isAccessible = true }.get(builder)
    }

    private fun notification() = OSNotification().apply {
        // A minimal payload: a title plus additionalData carrying pet_id 1.
        payload = OSNotificationPayload().apply { title = "Vacina"; additionalData = JSONObject().put("pet_id", 1) }
    }

    /** The handlers App registers; opening a notification opens MainActivity, receiving one is logged. */
    @Test
    fun appHandlersOpenMainAndLogReceived() {
        val opened = registered("mNotificationOpenedHandler") as OneSignal.NotificationOpenedHandler
        opened.notificationOpened(OSNotificationOpenResult().apply {
            notification = notification()
            action = OSNotificationAction().apply { type = OSNotificationAction.ActionType.Opened }
        })
        // The handler runs outside any Activity, so the start is captured on the application.
        val next = nextStarted()!!
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        val received = registered("mNotificationReceivedHandler") as OneSignal.NotificationReceivedHandler
        // Asserting an empty log first makes the count of 1 below come from this single call.
        assertFalse(ShadowLog.getLogsForTag("NOTIFICATION_RECEIVED").any())
        received.notificationReceived(notification())
        assertEquals(1, ShadowLog.getLogsForTag("NOTIFICATION_RECEIVED").size)
    }
}
