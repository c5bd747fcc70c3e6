/*
 * Backs a registration and profile-edit screen. Each validate method returns a string resource id
 * for the first rule an input breaks, or null when it passes. register and edit send a User
 * through MyApi and set currentState to LOADING, then to SUCCESS or ERROR. On success they store
 * the returned user in UserPref.activeUser. onStop runs when the observed lifecycle stops and
 * disposes both subscriptions.
 */
package gartetor.com.br.kotlinbaseapp.register

import gartetor.com.br.kotlinbaseapp.R
import gartetor.com.br.kotlinbaseapp.base.BaseViewModel
import gartetor.com.br.kotlinbaseapp.models.User
import gartetor.com.br.kotlinbaseapp.models.ViewModelState
import gartetor.com.br.kotlinbaseapp.networking.MyApi
import gartetor.com.br.kotlinbaseapp.utils.CallbackWrapper
import gartetor.com.br.kotlinbaseapp.utils.UserPref
import android.app.Application
import android.text.TextUtils
import android.util.Patterns
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

class RegisterViewModel(var app: Application) : BaseViewModel(app) ,
    LifecycleObserver {

    /**
     * Subscription of the latest register call, held so that onStop can dispose it.
     */
    var dataDisposable: Disposable? = null
    /**
     * Subscription of the latest edit call, disposed in onStop the same way.
     */
    var dataDisposableEdit: Disposable? = null

    fun validateName(name: String): Int? {
        if (name.isEmpty()) {
            return R.string.error_field_required
        }
        return null
    }

    fun validatePassword(psw: String): Int? {
        if (psw.isEmpty()) {
            return R.string.error_field_required
        }

        // Passwords need at least four characters: "abc" returns error_invalid_password and "abcd"
        // passes.
        if (psw.length <=3 ) {
            return R.string.error_invalid_password
        }
        return null
    }

    /**
     * The length rules check only psw. confirmPsw is compared only for equality, so a mismatch is
     * reported only after psw itself is valid.
     */
    fun validateConfirmPassword(confirmPsw: String, psw: String): Int? {
        if (psw.isEmpty()) {
            return R.string.error_field_required
        }

        if (psw.length <=3 ) {
            return R.string.error_invalid_password
        }

        if (confirmPsw != psw)
            return R.string.senhas_nao_conferem

        return null
    }

    fun validateEmail(email: String): Int? {
        if (email.isEmpty()) {
            return R.string.error_field_required
        }

        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(
                email
            ).matches()
        )
            return R.string.error_invalid_email
        return null
    }

    fun validatePhone(phone: String): Int? {
        return null
    }

    fun register(request: User) {

        // LOADING is posted before the request is built, so observers see it even when the call
        // later fails.
        currentState.value = ViewModelState.LOADING

        Timber.d("$request")

        val apiRequest = MyApi
            .getInstance(app.applicationContext)
            .register(request)

        // The call runs on the IO scheduler and results arrive on the main thread, where
        // currentState is written. isRequesting stays true from subscribe until success or error
        // ends the stream.
        dataDisposable = apiRequest
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { Timber.d("on subscribe"); isRequesting = true }
            .doAfterTerminate { isRequesting = false; Timber.d("after terminate") }
            .subscribeWith(object : CallbackWrapper<User>() {
                override fun success(t: User) {

                    // The returned user replaces the stored active user before SUCCESS is posted,
                    // so observers reacting to SUCCESS can read it.
                    UserPref.activeUser = t

                    currentState.value = ViewModelState.SUCCESS

                    Timber.d("$t")
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    currentState.value = ViewModelState.ERROR

                    Timber.d("movies call error ${t.message}")
                }
            })
    }

    fun edit(request: User) {

        currentState.value = ViewModelState.LOADING

        Timber.d("$request")

        val apiRequest = MyApi
            .getInstance(app.applicationContext)
            .editGuardian(UserPref.activeUser?.id.toString(), request)

        dataDisposableEdit = apiRequest
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { Timber.d("on subscribe"); isRequesting = true }
            .doAfterTerminate { isRequesting = false; Timber.d("after terminate") }
            .subscribeWith(object : CallbackWrapper<User>() {
                override fun success(t: User) {

                    // An edit response replaces the stored user in the same way as register.
                    UserPref.activeUser = t

                    currentState.value = ViewModelState.SUCCESS

                    Timber.d("$t")
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    currentState.value = ViewModelState.ERROR

                    Timber.d("movies call error ${t.message}")
                }
            })
    }

    /**
     * Disposing here stops callbacks from writing state after the screen stops. isRequesting is
     * cleared by hand because a disposed stream does not reach doAfterTerminate.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        Timber.d("lifecycle event on stop")

        isRequesting = false

        // The check skips a null or already-disposed subscription. Clearing the field afterwards
        // leaves the next call free to store a new one.
        if (dataDisposable?.isDisposed == false)
            dataDisposable?.dispose()
        dataDisposable = null


        if (dataDisposableEdit?.isDisposed == false)
            dataDisposableEdit?.dispose()
        dataDisposableEdit = null


    }

}
