/*
 * Posts a VaccineDone record for an id through MyApi and reports the outcome to observers. The
 * network call runs on the IO scheduler and results come back on the main thread. currentState
 * moves from LOADING to SUCCESS or ERROR, and a successful result is published in response.
 * Stopping the observed lifecycle disposes the pending call.
 */
package gartetor.com.br.kotlinbaseapp.vaccinedetail

import gartetor.com.br.kotlinbaseapp.base.BaseViewModel
import gartetor.com.br.kotlinbaseapp.models.VaccineDone
import gartetor.com.br.kotlinbaseapp.models.ViewModelState
import gartetor.com.br.kotlinbaseapp.networking.MyApi
import gartetor.com.br.kotlinbaseapp.utils.CallbackWrapper
import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import com.github.ajalt.timberkt.d
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class VaccineDetailViewModel(app: Application) : BaseViewModel(app), LifecycleObserver {

    var app: Application = app
    /**
     * Holds only the latest postVaccine subscription, and that is the one onStop disposes.
     */
    var dataDisposable: Disposable? = null

    val response: MutableLiveData<VaccineDone> = MutableLiveData()

    fun postVaccine(id: String, request: VaccineDone) {

        currentState.value = ViewModelState.LOADING

        dataDisposable = MyApi.getInstance(app.applicationContext)
            .postVaccine(id, request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                d { "on subscribe" }
                isRequesting = true
            }
            .doAfterTerminate {
                // doAfterTerminate runs after success or error but not on dispose, which is why
                // onStop also clears isRequesting.
                isRequesting = false
                d { "after terminate" }
            }
            .subscribeWith(object : CallbackWrapper<VaccineDone>() {
                override fun success(t: VaccineDone) {
                    // Set before SUCCESS, so an observer reacting to SUCCESS can already read the
                    // result.
                    response.value = t
                    currentState.value = ViewModelState.SUCCESS
                    d { t.toString() }
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    currentState.value = ViewModelState.ERROR
                    d { "movies call error ${t.message}" }
                }
            })
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        d { "lifecycle event on stop" }
        isRequesting = false
        // Disposing stops later callbacks from touching state. The false comparison skips both a
        // null subscription and one that is already disposed.
        if (dataDisposable?.isDisposed == false) dataDisposable?.dispose()
        dataDisposable = null
    }
}
