// Start command of the app (mvn test -Dtest=AppLauncher): does the host's part under Robolectric.
// It starts the stand-in backend, points the app at it (System property api.base.url), launches
// SplashActivity, the manifest's launcher, with the manifest's Application class, lets the splash
// run its calls and timer, opens the screen the splash starts, writes target/start-screen.png and
// prints which screen that is. It asserts nothing; its name does not end in Test, so the tests leave it out.
package stubs.backend

import gartetor.com.br.kotlinbaseapp.splash.SplashActivity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import java.io.File
import java.io.FileOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    @Test
    fun start() {
        val backend = StandInBackend()
        val url = backend.start()
        System.setProperty("api.base.url", url)
        println("Stand-in backend at $url")
        try {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
            val app = RuntimeEnvironment.getApplication()
            var next: Intent? = null
            // Up to 30 s for GET home on the io threads and the splash's fade and timer.
            for (i in 0 until 300) {
                next = shadowOf(app).nextStartedActivity
                if (next != null) break
                settle()
            }
            val screen: Activity = if (next == null) {
                splash.get()
            } else {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(next.component!!.className) as Class<Activity>
                Robolectric.buildActivity(cls, next).setup().get()
            }
            repeat(20) { settle() }
            val file = draw(screen)
            println("Start screen: ${screen.javaClass.simpleName} (${screen.javaClass.name}); picture: ${file.absolutePath}")
        } finally {
            System.clearProperty("api.base.url")
            backend.shutdown()
        }
    }

    /** Gives the Rx io threads real time to answer, then runs the main looper's work for 100 ms of its clock. */
    private fun settle() {
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun draw(activity: Activity): File {
        val view = activity.window.decorView
        if (view.width == 0 || view.height == 0) {
            val metrics = activity.resources.displayMetrics
            view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
