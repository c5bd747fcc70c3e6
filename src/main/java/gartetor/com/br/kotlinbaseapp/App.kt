package gartetor.com.br.kotlinbaseapp

import gartetor.com.br.kotlinbaseapp.utils.MyNotificationOpenedHandler
import gartetor.com.br.kotlinbaseapp.utils.MyNotificationReceivedHandler
import gartetor.com.br.kotlinbaseapp.utils.UserPref

import android.app.Application

import com.facebook.FacebookSdk
import com.onesignal.OneSignal

/**
 * Sets up, before any screen, the stored session, the Facebook SDK (its LoginButton needs it) and
 * the push SDK with the app's notification handlers.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        UserPref.init(this)

        FacebookSdk.setApplicationId(getString(R.string.facebook_app_id))
        FacebookSdk.sdkInitialize(this)

        OneSignal.startInit(this)
            .setNotificationOpenedHandler(MyNotificationOpenedHandler(this))
            .setNotificationReceivedHandler(MyNotificationReceivedHandler())
            .init()
    }
}
