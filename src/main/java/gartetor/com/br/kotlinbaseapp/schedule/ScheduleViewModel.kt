/*
 * Loads the active user's appointments and books an appointment through MyApi using RxJava.
 * Network work runs on the io scheduler and results arrive on the main thread. Loading publishes
 * to response and currentState; booking publishes to bookedAppointmentResponse and bookState. As a
 * lifecycle observer it reloads on every resume and disposes both subscriptions on stop. The
 * inherited isRequesting flag is set on subscribe and cleared after termination, so it gates new
 * loads.
 */
package gartetor.com.br.kotlinbaseapp.schedule

import gartetor.com.br.kotlinbaseapp.base.BaseViewModel
import gartetor.com.br.kotlinbaseapp.models.AppointmentItem
import gartetor.com.br.kotlinbaseapp.models.BookedAppointment
import gartetor.com.br.kotlinbaseapp.models.BookedAppointmentRequest
import gartetor.com.br.kotlinbaseapp.models.ViewModelState
import gartetor.com.br.kotlinbaseapp.networking.MyApi
import gartetor.com.br.kotlinbaseapp.utils.CallbackWrapper
import gartetor.com.br.kotlinbaseapp.utils.CallbackWrapperArray
import gartetor.com.br.kotlinbaseapp.utils.UserPref

import android.app.Application

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent

import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import timber.log.Timber

class ScheduleViewModel(var app:Application): BaseViewModel(app), LifecycleObserver {

    /**
     * Holds the latest appointment list and is written only on a successful load.
     */
    val response = MutableLiveData<ArrayList<AppointmentItem>>()
    /**
     * Carries ViewModelState values for booking only, kept apart from currentState so the load and
     * the booking report separately.
     */
    val bookState = MutableLiveData<Int>()
    var dataDisposable : Disposable? = null
    var dataDisposableBook : Disposable? = null
    /**
     * Result of the last successful booking, written just before bookState turns SUCCESS.
     */
    var bookedAppointmentResponse: BookedAppointment?=null
    fun getAppointments() {
        // Both requests set isRequesting, so a load or a booking still in flight makes this call
        // return without touching any state.
        if (isRequesting) {
            return
        }
        currentState.value = ViewModelState.LOADING

        // When no user is active, the id converts to the string "null".
        dataDisposable = MyApi.getInstance(app.applicationContext).getAppointments(
            UserPref.activeUser?.id.toString()
        )
            .subscribeOn(Schedulers.io())
            .observeOn( AndroidSchedulers.mainThread() )
            .doOnSubscribe{
                if(Timber.treeCount() > 0) {
                    Timber.d( "on subscribe")
                }
                isRequesting = true
            }
            .doAfterTerminate {
                isRequesting = false
                if(Timber.treeCount() > 0) {
                    Timber.d( "after terminate")
                }
            }
            .subscribeWith(object : CallbackWrapperArray<ArrayList<AppointmentItem>>() {
                override fun success(t: ArrayList<AppointmentItem>) {
                    if(Timber.treeCount() > 0) {
                        Timber.d( "appointments$t")
                    }
                    // The list is published before the state change, so observers of SUCCESS can
                    // already read it.
                    response.value = t
                    currentState.value = ViewModelState.SUCCESS
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    currentState.value = ViewModelState.ERROR
                    if(Timber.treeCount() > 0) {
                        Timber.d( "timeline call error " + t.message)
                    }
                }

            })

    }

    /**
     * Unlike getAppointments, this has no isRequesting guard, so a booking can start while a load
     * is running. The id is sent as a string.
     */
    fun bookAppointment(appointment_id: Int,request: BookedAppointmentRequest) {
        if(Timber.treeCount() > 0) {
            // The request is serialised with Gson only for this log line, and only when a Timber
            // tree is planted.
            Timber.d( "booked request = " + Gson().toJson(request))
        }

        bookState.value = ViewModelState.LOADING

        dataDisposableBook = MyApi.getInstance(app.applicationContext).bookAppointment(appointment_id.toString(),request)
            .subscribeOn(Schedulers.io())
            .observeOn( AndroidSchedulers.mainThread() )
            .doOnSubscribe{
                if(Timber.treeCount() > 0) {
                    Timber.d( "on subscribe")
                }
                isRequesting = true
            }
            .doAfterTerminate {
                isRequesting = false
                if(Timber.treeCount() > 0) {
                    Timber.d( "after terminate")
                }
            }
            .subscribeWith(object : CallbackWrapper<BookedAppointment>() {
                override fun success(t: BookedAppointment) {
                    if(Timber.treeCount() > 0) {
                        Timber.d( "booked response" + t)
                    }
                    bookedAppointmentResponse = t
                    bookState.value = ViewModelState.SUCCESS

                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    bookState.value = ViewModelState.ERROR
                    if(Timber.treeCount() > 0) {
                        Timber.d( "call error " + t.message)
                    }
                }

            })

    }
    /**
     * Every resume triggers a reload, still subject to the isRequesting guard.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        if(Timber.treeCount() > 0) {
            Timber.d( "lifecycle event on resume")
        }
        getAppointments()
    }

    // Dispose pending requests when the owner stops
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        if(Timber.treeCount() > 0) {
            Timber.d( "lifecycle event on stop")
        }
        // Disposing skips doAfterTerminate, so without this reset the next getAppointments after a
        // resume would return early. The "== false" checks skip null references.
        isRequesting = false
        if(dataDisposable?.isDisposed == false){
            dataDisposable?.dispose()
        }
        dataDisposable = null
        if(dataDisposableBook?.isDisposed == false){
            dataDisposableBook?.dispose()
        }
        dataDisposableBook = null
    }

}
