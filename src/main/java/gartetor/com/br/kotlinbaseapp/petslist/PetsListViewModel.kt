package gartetor.com.br.kotlinbaseapp.petslist

import gartetor.com.br.kotlinbaseapp.base.BaseViewModel
import gartetor.com.br.kotlinbaseapp.models.Pet
import gartetor.com.br.kotlinbaseapp.models.ViewModelState
import gartetor.com.br.kotlinbaseapp.networking.MyApi
import gartetor.com.br.kotlinbaseapp.utils.CallbackWrapperArray
import gartetor.com.br.kotlinbaseapp.utils.UserPref
import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

class PetsListViewModel(var app: Application): BaseViewModel(app), LifecycleObserver {

  //can be observed by activity or fragment
  val response  = MutableLiveData<ArrayList<Pet>>()
  var dataDisposable: Disposable? = null

  fun getPets(){
    // LOADING is set synchronously, before the request starts.
    currentState.value = ViewModelState.LOADING
    // An earlier request still running is cancelled, so only this one delivers.
    dataDisposable?.dispose()
    //get a instance of the api
    dataDisposable = MyApi.getInstance(app.applicationContext)
      //call the api function getPets() for the active user
      .getPets(UserPref.activeUser?.id.toString())
      //run async function
      .subscribeOn(Schedulers.io())
      //run on main thread
      .observeOn(AndroidSchedulers.mainThread())
      //at first subscribe (start run)
      .doOnSubscribe{
        Timber.d("on subscribe")
        isRequesting = true
      }
      //result OK or error
      .doAfterTerminate{
        isRequesting = false
        Timber.d("after terminate")
      }
      //set the result to the wrapper abstract class
      .subscribeWith(object: CallbackWrapperArray<ArrayList<Pet>>(){
        override fun success(t: ArrayList<Pet>) {
          //response is a LiveData, so the screen will be notified automatically when
          //the data changes
          response.value = t
          currentState.value = ViewModelState.SUCCESS
          Timber.d(t.toString())
        }

        //override the CallbackWrapperArray onError function
        override fun onError(t: Throwable) {
          super.onError(t)
          currentState.value = ViewModelState.ERROR
          Timber.d("movies call error ${t.message}")
        }

      })

  }

  @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
  fun onResume(){
    getPets()
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
  fun onStop(){
    Timber.d("lifecycle event on stop")
    isRequesting = false
    // Safe to call when nothing was requested yet, since dataDisposable is then null.
    if (dataDisposable?.isDisposed == false) {
      dataDisposable?.dispose()
    }
    dataDisposable = null
  }

}
