package gartetor.com.br.kotlinbaseapp

import gartetor.com.br.kotlinbaseapp.models.Pet
import gartetor.com.br.kotlinbaseapp.models.User
import gartetor.com.br.kotlinbaseapp.networking.MyApi
import gartetor.com.br.kotlinbaseapp.utils.UserPref

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputLayout

import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.StandInBackend
import java.time.Duration

/**
 * Each test gets a fresh stand-in backend, and the app pointed at it as a run is.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var backend: StandInBackend
    val app: Application get() = RuntimeEnvironment.getApplication()
    val api get() = MyApi.getInstance(app)

    @Before
    fun startBackend() {
        backend = StandInBackend()
        System.setProperty("api.base.url", backend.start())
    }

    @After
    fun stopBackend() {
        // Lets a snackbar still on screen time out, so that the next test's first one is not queued behind it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        System.clearProperty("api.base.url")
        backend.shutdown()
    }

    /** Gives the io threads real time to answer, and runs the main looper's work. */
    fun settle() {
        Thread.sleep(30)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** Settles until [done] holds, 10 s at most; returns whether it held. */
    fun settleUntil(done: () -> Boolean): Boolean {
        repeat(300) { if (done()) return true; settle() }
        return done()
    }

    /** Runs [block] with the app pointed at a port of this machine where nothing listens, as with no network. */
    fun <T> offline(block: () -> T): T {
        val base = System.getProperty("api.base.url")
        System.setProperty("api.base.url", "http://127.0.0.1:${java.net.ServerSocket(0).use { it.localPort }}/api/")
        try { return block() } finally { System.setProperty("api.base.url", base) }
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** The next screen the app started, waiting for it. */
    fun nextStarted(): Intent? {
        var next: Intent? = null
        settleUntil { next = shadowOf(app).nextStartedActivity; next != null }
        return next
    }

    fun toastSaid(text: String) = settleUntil { ShadowToast.showedToast(text) }

    /** Whether a visible TextView under [root] shows [text]. */
    fun shows(root: View, text: String): Boolean = when {
        root.visibility != View.VISIBLE -> false
        root is TextView -> root.text.toString().contains(text)
        root is android.view.ViewGroup -> (0 until root.childCount).any { shows(root.getChildAt(it), text) }
        else -> false
    }

    /** The row of [a]'s list that shows [text]. */
    fun row(a: Activity, text: String): View {
        val recycler = a.findViewById<RecyclerView>(R.id.recycler)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }.first { shows(it, text) }
    }

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    fun Activity.error(id: Int) = findViewById<TextInputLayout>(id).error?.toString()

    /** A guardian registered on the stand-in through the app's own API, made the active user. */
    fun signUp(email: String = "ana@example.com", withPet: Boolean = true): User {
        var user = api.register(User(name = "Ana Souza", email = email, city_id = 1, address = "Rua A, 10",
                phone = "(11) 98765-4321")).blockingGet()
        if (withPet) {
            api.registerPet(Pet(guardian_id = user.id, name = "Rex", breed_id = 1, birth = "2026-01-10",
                    weight = "8", gender = "M")).blockingGet()
            user = api.getUser(user.id.toString()).blockingGet()
        }
        UserPref.activeUser = user
        UserPref.home = api.getHome().blockingGet()
        return user
    }
}
