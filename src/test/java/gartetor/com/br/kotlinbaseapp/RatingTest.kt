/*
 * Tests for the rating prompt on the main screen. Sessions are simulated by pausing and resuming
 * one MainActivity, and the dialog is expected on the eighth session unless UserPref.alreadyRated
 * is set. Five stars open the store page and mark the app rated. Two stars show a feedback field
 * instead, and its text is expected to be posted to Slack.
 */
package gartetor.com.br.kotlinbaseapp

import gartetor.com.br.kotlinbaseapp.main.MainActivity
import gartetor.com.br.kotlinbaseapp.utils.UserPref

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import com.codemybrainsout.ratingdialog.RatingDialog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class RatingTest : AppTestBase() {

    /** Opens Main, then leaves it and comes back, until the rating dialog shows: its session number and it, or null. */
    private fun askedAtSession(sessions: Int): Pair<Int, RatingDialog>? {
        // One controller is kept so pause().resume() can add sessions; setup() itself counts as
        // session 1.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        for (session in 1..sessions) {
            if (session > 1) main.pause().resume()
            settle()
            // as? yields null when the latest dialog is of another type or none has been shown, so
            // the loop just continues.
            val dialog = ShadowDialog.getLatestDialog() as? RatingDialog
            if (dialog?.isShowing == true) return session to dialog
        }
        return null
    }

    @Test
    fun aHighRatingOnTheEighthSessionOpensTheStoreAndIsNeverAskedAgain() {
        signUp()
        // With alreadyRated set, eight sessions must pass without any dialog.
        UserPref.alreadyRated = true
        assertNull(askedAtSession(8))
        UserPref.alreadyRated = false
        val (session, dialog) = askedAtSession(8)!!
        // Session 8 exactly: the dialog must not have shown in sessions 1 to 7.
        assertEquals(8, session)
        // Setting the bar is expected to act at once, opening the store without a further click.
        dialog.findViewById<RatingBar>(R.id.dialog_rating_rating_bar)!!.rating = 5f
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store?.action)
        assertEquals("market://details?id=${app.packageName}", store?.dataString)
        assertTrue(UserPref.alreadyRated && !dialog.isShowing)
    }

    @Test
    fun aLowRatingTakesFeedbackThatIsPostedToSlack() {
        signUp()
        val (_, dialog) = askedAtSession(8)!!
        // Two stars must reveal the feedback field instead of opening the store.
        dialog.findViewById<RatingBar>(R.id.dialog_rating_rating_bar)!!.rating = 2f
        assertFalse(dialog.findViewById<View>(R.id.dialog_rating_feedback)!!.visibility == View.GONE)
        dialog.findViewById<EditText>(R.id.dialog_rating_feedback)!!.setText("Faltam vacinas para gatos")
        dialog.findViewById<View>(R.id.dialog_rating_button_feedback_submit)!!.performClick()
        // backend.slackFeedback records what the app posted; the list must hold exactly the typed
        // text.
        assertTrue(settleUntil { backend.slackFeedback == listOf("Faltam vacinas para gatos") })
        assertTrue(UserPref.alreadyRated && shadowOf(app).nextStartedActivity == null)
    }
}
