/*
 * Shows a splash image that fades in, then routes to user registration, pet registration or the
 * main screen. onCreate observes the view model's state and registers the view model as a
 * lifecycle observer, so its ON_RESUME hook starts the home request. onResume starts a 1400 ms
 * fade and a 1500 ms timer. The timer navigates at once if a home response is cached or the
 * request has failed. Otherwise showSuccess or showError navigates later, and only once the timer
 * has set animationFinished.
 */
package gartetor.com.br.kotlinbaseapp.splash

import gartetor.com.br.kotlinbaseapp.R
import gartetor.com.br.kotlinbaseapp.base.BaseActivity
import gartetor.com.br.kotlinbaseapp.main.MainActivity
import gartetor.com.br.kotlinbaseapp.models.ViewModelState
import gartetor.com.br.kotlinbaseapp.register.RegisterActivity
import gartetor.com.br.kotlinbaseapp.registerpet.RegisterPetActivity
import gartetor.com.br.kotlinbaseapp.utils.UserPref

import android.os.Bundle
import android.os.Handler
import android.widget.ImageView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.github.ajalt.timberkt.Timber

import org.jetbrains.anko.startActivity

class SplashActivity : BaseActivity() {
    val splashViewModel : SplashViewModel by lazy {
        ViewModelProviders.of(this).get(SplashViewModel::class.java)
    }

    /**
     * Never reset, so after a pause and resume showSuccess or showError can navigate before the
     * newly posted timer fires.
     */
    var animationFinished = false
    /**
     * Created on the main thread, so the posted timer callback runs there.
     */
    var handler : Handler = Handler()
    /**
     * Loading and empty states need no UI change; the splash image stays as it is.
     */
    override fun hideLoading() {
    }

    override fun showEmpty() {
    }

    override fun showLoading() {
    }

    override fun showError() {
        // Before the timer has fired this does nothing. The timer callback then moves on, as it
        // does with a cached home response.
        if (animationFinished) {
            handler.removeCallbacksAndMessages(null)
            skipAnimation()
        }
    }

    /**
     * Before the timer fires this does nothing; the timer then finds UserPref.home set and
     * navigates itself.
     */
    override fun showSuccess() {
        Timber.d { "Terminou - $animationFinished" }
        if (animationFinished) {
            handler.removeCallbacksAndMessages(null)
            skipAnimation()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        splashViewModel.currentState.observe(this, Observer {
            handleState(it)
        })
        // This makes the view model's ON_RESUME hook request the home data on every resume of this
        // activity.
        lifecycle.addObserver(splashViewModel)
    }

    override fun onResume() {
        super.onResume()
        handleAnimation()
    }

    fun handleAnimation() {

        findViewById<ImageView>(R.id.img).animate().alpha(1f).setDuration(1400).start()
        // The timer fires 100 ms after the 1400 ms fade ends. It then navigates straight away if
        // a home response is already cached or the home request has failed.
        handler.postDelayed({
            animationFinished = true
            Timber.d { "finish" }
            if (UserPref.home != null || splashViewModel.currentState.value == ViewModelState.ERROR) skipAnimation()
        }, 1500)
    }

    override fun onPause() {
        // The timer is posted again by onResume.
        handler.removeCallbacksAndMessages(null)
        super.onPause()
    }

    fun skipAnimation() {
        if (UserPref.activeUser == null) {
            startActivity<RegisterActivity>()
            finish()
        } else if (UserPref.activeUser?.pets != null) {
            if (UserPref.activeUser?.pets?.size!! != 0) {
                startActivity<MainActivity>()
                finish()
            } else {
                startActivity<RegisterPetActivity>()
                finish()
            }
        } else {
            startActivity<RegisterPetActivity>()
            finish()
        }

    }
}
