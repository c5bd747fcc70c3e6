/*
 * Fetches the home data for the splash screen and publishes the progress through currentState. As
 * a lifecycle observer, it calls getData on every ON_RESUME. getData skips the call while a
 * request is running, sets LOADING, and runs the request on the io scheduler with results
 * delivered on the main thread. A success caches the response in UserPref.home before it sets
 * SUCCESS; an error sets ERROR. onCleared disposes the subscription.
 */
package gartetor.com.br.kotlinbaseapp.splash

import gartetor.com.br.kotlinbaseapp.base.BaseViewModel
import gartetor.com.br.kotlinbaseapp.models.HomeResponse
import gartetor.com.br.kotlinbaseapp.models.ViewModelState
import gartetor.com.br.kotlinbaseapp.networking.MyApi
import gartetor.com.br.kotlinbaseapp.utils.CallbackWrapper
import gartetor.com.br.kotlinbaseapp.utils.UserPref

import android.app.Application

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import com.github.ajalt.timberkt.d

class SplashViewModel(app: Application) : BaseViewModel(app), LifecycleObserver {
    var app: Application
    val homeResponse = MutableLiveData<HomeResponse>()
    /**
     * Kept so that onCleared can dispose the request still in flight.
     */
    var dataDisposable: Disposable? = null

    init {
        this.app = app
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        d { "lifecycle event on resume" }
        getData()
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        d { "lifecycle event on stop" }
    }

    override fun onCleared() {
        dataDisposable?.dispose()
        super.onCleared()
    }


    fun getData() {
        // This prevents overlapping calls, for example a quick pause and resume while the first
        // request is running.
        if (isRequesting)
            return

        currentState.setValue(ViewModelState.LOADING)

        dataDisposable = MyApi.getInstance(app.applicationContext).getHome()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                d { "on subscribe" }

                // Runs on the calling thread during subscribeWith, so the flag is set before
                // getData returns.
                isRequesting = true
            }
            .doAfterTerminate {
                // Runs after success or error, which lets a later resume start a new request.
                isRequesting = false
                d { "after terminate" }
            }
            .subscribeWith(object : CallbackWrapper<HomeResponse>() {
                override fun success(resultResponse: HomeResponse) {
                    homeResponse.value = resultResponse
                    // This is cached before SUCCESS is set, so the activity's timer check of
                    // UserPref.home already sees it.
                    UserPref.home = resultResponse
                    currentState.value = ViewModelState.SUCCESS

                    d { "GET /HOME RESPONSE" }
                }

                override fun onError(e: Throwable) {
                    // The wrapper's own error handling runs before ERROR is published.
                    super.onError(e)
                    currentState.value = ViewModelState.ERROR
                }
            })

    }

}
