/*
 * Validates login form input and runs the login request. Progress is reported through currentState
 * (LOADING, then SUCCESS or ERROR) and through isRequesting. The field validators return a string
 * resource id for the error message, or null when the input is valid. login runs the request on
 * the io scheduler, delivers results on the main thread, and keeps the Disposable so that onStop,
 * as a lifecycle observer, can cancel it.
 */
package gartetor.com.br.kotlinbaseapp.main

import gartetor.com.br.kotlinbaseapp.R
import gartetor.com.br.kotlinbaseapp.base.BaseViewModel
import gartetor.com.br.kotlinbaseapp.models.Teste
import gartetor.com.br.kotlinbaseapp.models.ViewModelState
import gartetor.com.br.kotlinbaseapp.networking.MyApi
import gartetor.com.br.kotlinbaseapp.utils.CallbackWrapper
import gartetor.com.br.kotlinbaseapp.utils.forms.FormValidatorUtil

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

class LoginViewModel(var app: Application) : BaseViewModel(app), LoginContract.ViewModel,
    LifecycleObserver {


    var dataDisposable: Disposable? = null

    override fun validate(email:String, password: String) {
        if(email.isNotEmpty()){
            FormValidatorUtil.isEmailValid(email)
        }
    }

    fun validatePassword(psw:String):Int? {
        // An empty value gives the required message, a length of 1 to 3 gives the invalid message,
        // and anything longer passes: "abc" fails, "abcd" passes.
        return when{
            psw.isEmpty() -> R.string.error_field_required
            (psw.length <= 3) -> R.string.error_invalid_password
            else -> null
        }
    }

    fun validateEmail(email: String):Int? {
        // Emptiness is checked first, so an empty field reports "required" rather than an invalid
        // format.
        return when {
            email.isEmpty() -> R.string.error_field_required
            (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) -> R.string.error_invalid_email
            else ->  null
        }
    }

    fun login(teste: Teste) {

        // This is set before subscribing, so observers see LOADING as soon as login is called.
        this.currentState.value = ViewModelState.LOADING

        // Each call overwrites dataDisposable, so onStop can cancel only the most recent request.
        dataDisposable = MyApi.getInstance(app.applicationContext).login(teste)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                Timber.d("on subscribe")

                isRequesting = true
            }
            .doAfterTerminate {
                isRequesting = false
                Timber.d("after terminate")
            }
            .subscribeWith(object : CallbackWrapper<Teste>() {
                override fun success(t: Teste) {
                    this@LoginViewModel.currentState.value = ViewModelState.SUCCESS
                    Timber.d(t.toString())
                }

                override fun onError(t: Throwable) {
                    // CallbackWrapper's own error handling runs first, before the state becomes
                    // ERROR.
                    super.onError(t)
                    this@LoginViewModel.currentState.value = ViewModelState.ERROR
                    Timber.d("movies call error ${t.message}")

                }
            })

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        Timber.d("lifecycle event on resume")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        Timber.d("lifecycle event on stop")

        // doAfterTerminate does not run when the subscription is disposed, so the flag is cleared
        // here as well.
        isRequesting = false
        dataDisposable?.let {
            // Disposing stops any later success or error callback from changing currentState after
            // the screen has stopped.
            if (!it.isDisposed) it.dispose()
        }
        dataDisposable = null
    }
}
