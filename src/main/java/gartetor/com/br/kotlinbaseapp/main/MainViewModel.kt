/*
 * MainViewModel loads the timeline, the active user and the home data from MyApi, and it can post
 * feedback to Slack. Each request runs on the io scheduler and reports back on the main thread.
 * Results are saved into UserPref. The timeline and the user are also pushed to observers through
 * LiveData, and the timeline drives the inherited currentState. onResume starts the three loads,
 * and onStop disposes every stored subscription.
 */
package gartetor.com.br.kotlinbaseapp.main

import gartetor.com.br.kotlinbaseapp.base.BaseViewModel
import gartetor.com.br.kotlinbaseapp.models.Attachment
import gartetor.com.br.kotlinbaseapp.models.Field
import gartetor.com.br.kotlinbaseapp.models.HomeResponse
import gartetor.com.br.kotlinbaseapp.models.SlackRequest
import gartetor.com.br.kotlinbaseapp.models.SlackResponse
import gartetor.com.br.kotlinbaseapp.models.Timeline
import gartetor.com.br.kotlinbaseapp.models.User
import gartetor.com.br.kotlinbaseapp.models.ViewModelState
import gartetor.com.br.kotlinbaseapp.networking.MyApi
import gartetor.com.br.kotlinbaseapp.utils.CallbackWrapper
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

class MainViewModel(var app: Application) : BaseViewModel(app),
    MainContract.ViewModel, LifecycleObserver {
    /**
     * Each request keeps its Disposable in its own field so onStop can cancel it.
     */
    var dataDisposable: Disposable? = null
    var dataDisposableUser: Disposable? = null
    var dataDisposableLog: Disposable? = null
    var dataDisposableHome: Disposable? = null
    /**
     * Holds the last timeline that loaded, and is set together with response.
     */
    var timelineResponse:Timeline?=null
    val response = MutableLiveData<Timeline>()
    val userResponse = MutableLiveData<User>()
    /**
     * Epoch milliseconds of the last successful getUser call.
     */
    var lastUpdateUser: Long? = null
    var lastUpdateHome: Long? = null
    /**
     * Sends a SlackRequest with one attachment that carries the feedback text and a single
     * platform field. The reply and any error are ignored apart from the base class's onError.
     */
    fun logToSlack(feedback: String) {

        val attachments = ArrayList<Attachment>()
        val fields = ArrayList<Field>()
        fields.add(Field("Plataforma", "Android"))
        attachments.add(Attachment("#29aabb", "Petimuni", "Avaliação", feedback, fields))
        val slackRequest = SlackRequest(attachments)

        dataDisposableLog = MyApi.getInstance(app.applicationContext).logToSlack(slackRequest)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {}
            .doAfterTerminate {}
            .subscribeWith(object : CallbackWrapper<SlackResponse>() {
                override fun onError(t: Throwable) {
                    super.onError(t)

                }

                override fun success(t: SlackResponse) {


                }


            })

    }
   /**
    * The home response is only written to UserPref.home. No LiveData or state changes here, so
    * readers have to get it from UserPref.
    */
   fun getHome(){
       dataDisposableHome  = MyApi.getInstance(app.applicationContext).getHome()
           .subscribeOn(Schedulers.io())
           .observeOn(AndroidSchedulers.mainThread())
           .doOnSubscribe { if(Timber.treeCount() > 0) Timber.d("on subscribe")}
           .doAfterTerminate {if(Timber.treeCount() > 0)Timber.d("after terminate")}
           .subscribeWith(object : CallbackWrapper<HomeResponse>() {
               override fun success(t: HomeResponse) {
                 UserPref.home = t
                   if(Timber.treeCount() > 0) Timber.d("GET /HOME RESPONSE")
               }

               override fun onError(t: Throwable) {
                   super.onError(t)

               }

           })
   }
    fun getTimeline() {
        // isRequesting becomes true on subscribe and false after termination. A second call while
        // the first is still running returns before LOADING is set again, so it starts no
        // duplicate request.
        if (isRequesting) return



        currentState.value = ViewModelState.LOADING


        // The user id is turned into a string with a nullable receiver. With no active user, the
        // argument is the text "null".
        dataDisposable = MyApi.getInstance(app.applicationContext).getTimeline(
            UserPref.activeUser?.id.toString()
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                if(Timber.treeCount() > 0)Timber.d("on subscribe")
                isRequesting = true
            }
            .doAfterTerminate {
                isRequesting = false
                if(Timber.treeCount() > 0)Timber.d("after terminate")
            }
            .subscribeWith(object : CallbackWrapper<Timeline>() {
                override fun success(t: Timeline) {
                    UserPref.timeline = t
                    if(Timber.treeCount() > 0)Timber.d("timeline" + t)

                    // The response is saved and cached and LiveData is emitted before SUCCESS is
                    // set. Observers of the state therefore already see the new timeline.
                    timelineResponse = t
                    response.value = t

                    currentState.value = ViewModelState.SUCCESS
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    // isRequesting is not cleared here, because doAfterTerminate does it after
                    // onError.
                    currentState.value = ViewModelState.ERROR

                    if(Timber.treeCount() > 0)Timber.d("timeline call error " + t.message)
                }

            })
    }

    /**
     * There is no in-flight guard. Each call starts a new request and overwrites
     * dataDisposableUser.
     */
    fun getUser() {

        if(Timber.treeCount() > 0)Timber.d("user_id=" + UserPref.activeUser?.id)

        dataDisposableUser = MyApi.getInstance(app.applicationContext).getUser(
            UserPref.activeUser?.id.toString()
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { }
            .doAfterTerminate { }
            .subscribeWith(object : CallbackWrapper<User>() {
                override fun success(t: User) {
                    // Replacing activeUser changes the id that later getTimeline and getUser calls
                    // send.
                    UserPref.activeUser = t
                    if(Timber.treeCount() > 0)Timber.d("user=" + Gson().toJson(t))
                    lastUpdateUser = System.currentTimeMillis()
                    userResponse.value = t
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    if(Timber.treeCount() > 0)Timber.d("user call error " + t.message)
                }

            })
    }

    override fun getData() {

    }


    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        if(Timber.treeCount() > 0)Timber.d("lifecycle event on resume")
        // The three requests run at the same time and can finish in any order. This timeline call
        // uses the activeUser id from before getUser answers.
        this.getTimeline()
        this.getUser()
        this.getHome()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        if(Timber.treeCount() > 0)Timber.d("lifecycle event on stop")
        // In RxJava 2, disposing does not run doAfterTerminate. Without this reset, a timeline
        // request cancelled here would leave isRequesting true, and every later getTimeline would
        // return early.
        isRequesting = false
        // Each subscription is disposed only if it is still live, then nulled. A repeated onStop,
        // or one before any request, does nothing.
        if (dataDisposable?.isDisposed == false)
            dataDisposable?.dispose()
        dataDisposable = null
        if (dataDisposableUser?.isDisposed == false)
            dataDisposableUser?.dispose()
        dataDisposableUser = null
        if(dataDisposableLog?.isDisposed == false)
            dataDisposableLog?.dispose()
        dataDisposableLog = null
        if(dataDisposableHome?.isDisposed == false)
            dataDisposableHome?.dispose()
        dataDisposableHome = null
    }
}
