/*
 * Sends three pet requests through MyApi with RxJava: create, edit and delete. Each reports
 * progress through the inherited currentState (LOADING, then SUCCESS or ERROR) and the
 * isRequesting flag. Every call does its network work on the io scheduler and delivers its
 * callbacks on the main thread. It keeps its Disposable in its own field. As a LifecycleObserver,
 * onStop disposes all three, so a call cut off there reaches neither SUCCESS nor ERROR.
 */
package gartetor.com.br.kotlinbaseapp.registerpet

import gartetor.com.br.kotlinbaseapp.base.BaseViewModel
import gartetor.com.br.kotlinbaseapp.models.Pet
import gartetor.com.br.kotlinbaseapp.models.ViewModelState
import gartetor.com.br.kotlinbaseapp.networking.MyApi
import gartetor.com.br.kotlinbaseapp.utils.CallbackWrapper
import gartetor.com.br.kotlinbaseapp.utils.CallbackWrapperString
import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException
import timber.log.Timber

class RegisterPetViewModel(var app: Application) : BaseViewModel(app), LifecycleObserver {

    var dataDisposable: Disposable? = null
    var dataDisposableEdit: Disposable? = null
    var dataDisposableDelete: Disposable? = null
    /**
     * Starts at 0 and goes back to 0 when each register call subscribes. It becomes the HTTP code
     * on a register error, for example 404, or null for errors that carry no response.
     */
    var statusCode: Int? = 0

    fun registerPet(request: Pet) {
        // Set synchronously before subscribing, so observers see LOADING before the io thread
        // starts the call.
        currentState.value = ViewModelState.LOADING

        // The tree-count guard skips serialising the request to JSON when no Timber tree is
        // planted.
        if (Timber.treeCount() > 0) Timber.d("request = " + Gson().toJson(request))

        // Because of observeOn(mainThread), success and onError run on the main thread, where they
        // write currentState.
        dataDisposable = MyApi.getInstance(app.applicationContext)
            .registerPet(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                if (Timber.treeCount() > 0) Timber.d("on subscribe")
                isRequesting = true
                // Stops a previous call's error code from showing through while this call is
                // pending or after it succeeds.
                statusCode = 0
            }
            .doAfterTerminate {
                // Runs after success or onError has returned, so isRequesting is still true inside
                // those callbacks.
                isRequesting = false
                if (Timber.treeCount() > 0) Timber.d("after terminate")
            }
            .subscribeWith(object : CallbackWrapper<Pet>() {
                override fun success(t: Pet) {
                    currentState.value = ViewModelState.SUCCESS
                    if (Timber.treeCount() > 0) Timber.d(t.toString())
                }

                override fun onError(t: Throwable) {
                    // Calls super first, so CallbackWrapper's own error handling runs before the
                    // state changes to ERROR.
                    super.onError(t)
                    // A network error or timeout is no HttpException, so e is null for it
                    val e = t as? HttpException
                    // Only an HTTP error response yields a code, for example 500; every other
                    // failure stores null.
                    statusCode = e?.response()?.code()

                    currentState.value = ViewModelState.ERROR

                    if (Timber.treeCount() > 0) Timber.d("movies call error " + t.message)
                }
            })
    }

    fun editPet(id: String, request: Pet) {
        currentState.value = ViewModelState.LOADING

        if (Timber.treeCount() > 0) Timber.d(request.toString())

        // Follows the same flow as registerPet but neither resets nor records statusCode.
        dataDisposableEdit = MyApi.getInstance(app.applicationContext)
            .editPet(id, request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                if (Timber.treeCount() > 0) Timber.d("on subscribe")
                isRequesting = true
            }
            .doAfterTerminate {
                isRequesting = false
                if (Timber.treeCount() > 0) Timber.d("after terminate")
            }
            .subscribeWith(object : CallbackWrapper<Pet>() {
                override fun success(t: Pet) {
                    currentState.value = ViewModelState.SUCCESS
                    if (Timber.treeCount() > 0) Timber.d("pet edited = $t")
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    currentState.value = ViewModelState.ERROR
                }
            })
    }

    fun deletePet(id: String) {
        currentState.value = ViewModelState.LOADING

        // The delete result arrives as a String, so this call uses CallbackWrapperString instead
        // of CallbackWrapper.
        dataDisposableDelete = MyApi.getInstance(app.applicationContext)
            .deletePet(id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                if (Timber.treeCount() > 0) Timber.d("on subscribe")
                isRequesting = true
            }
            .doAfterTerminate {
                isRequesting = false
                if (Timber.treeCount() > 0) Timber.d("after terminate")
            }
            .subscribeWith(object : CallbackWrapperString<String>() {
                override fun success(t: String) {
                    currentState.value = ViewModelState.SUCCESS
                    if (Timber.treeCount() > 0) Timber.d(t.toString())
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    currentState.value = ViewModelState.ERROR
                }
            })
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        if (Timber.treeCount() > 0) Timber.d("lifecycle event on stop")

        // Cleared here for all three calls at once, whether or not any call is actually running.
        isRequesting = false

        // Disposing does not count as terminating, so doAfterTerminate never runs for a cancelled
        // call; isRequesting = false above clears the flag in its place.
        if (dataDisposable?.isDisposed == false) {
            dataDisposable?.dispose()
        }
        // Nulling the field leaves no reference to the finished subscription, and a later onStop
        // skips it.
        dataDisposable = null

        if (dataDisposableEdit?.isDisposed == false) {
            dataDisposableEdit?.dispose()
        }
        dataDisposableEdit = null

        if (dataDisposableDelete?.isDisposed == false) {
            dataDisposableDelete?.dispose()
        }
        dataDisposableDelete = null
    }
}
