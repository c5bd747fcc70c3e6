/*
 * Runs a card payment as a chain of five network calls and reports the outcome through
 * currentState. startIuguProcess stores the amounts, card data and appointment in fields, sets
 * LOADING and starts the chain. Each step's success callback reads what earlier steps saved
 * (client id, token id, payment method id, charge url) and starts the next step, ending with
 * bookAppointment setting SUCCESS. A failure at any step, or a charge whose success flag is not
 * true, sets ERROR and starts no further step. dataDisposable holds only the current step's
 * subscription, and onStop disposes it, which also keeps the later steps from starting.
 */
package gartetor.com.br.kotlinbaseapp.creditcard

import gartetor.com.br.kotlinbaseapp.base.BaseViewModel
import gartetor.com.br.kotlinbaseapp.main.MainContract
import gartetor.com.br.kotlinbaseapp.models.BookedAppointment
import gartetor.com.br.kotlinbaseapp.models.BookedAppointmentRequest
import gartetor.com.br.kotlinbaseapp.models.ChargeRequest
import gartetor.com.br.kotlinbaseapp.models.ChargeResponse
import gartetor.com.br.kotlinbaseapp.models.Constants
import gartetor.com.br.kotlinbaseapp.models.CreateClientRequest
import gartetor.com.br.kotlinbaseapp.models.CreateClientResponse
import gartetor.com.br.kotlinbaseapp.models.CreditCardData
import gartetor.com.br.kotlinbaseapp.models.Item
import gartetor.com.br.kotlinbaseapp.models.PaymentMethodRequest
import gartetor.com.br.kotlinbaseapp.models.PaymentMethodResponse
import gartetor.com.br.kotlinbaseapp.models.ServiceRequest
import gartetor.com.br.kotlinbaseapp.models.TokenRequest
import gartetor.com.br.kotlinbaseapp.models.TokenResponse
import gartetor.com.br.kotlinbaseapp.models.ViewModelState
import gartetor.com.br.kotlinbaseapp.networking.MyApi
import gartetor.com.br.kotlinbaseapp.utils.CallbackWrapper
import gartetor.com.br.kotlinbaseapp.utils.UserPref

import android.app.Application

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

import timber.log.Timber

/**
 * Also a LifecycleObserver, so onStop can cut off a payment chain in progress; the fields below
 * carry results from one step of the chain to the next.
 */
class CreditCardViewModel(
    app: Application

) : BaseViewModel(app),
    MainContract.ViewModel,
    LifecycleObserver {

    /**
     * Inputs copied in by startIuguProcess; charge and bookAppointment read them several
     * asynchronous steps later, so they must stay untouched while a chain runs.
     */
    var creditCardData: CreditCardData? = null
    var services: ArrayList<ServiceRequest>? = null
    var totalPrice: Double? = null
    var vaccinesPrice: Double? = null
    var servicesPrice: Double? = null
    /**
     * Passed unchanged into the charge request; startIuguProcess overwrites it with its own
     * default of 1 when the caller gives no value.
     */
    var months: Int = 1
    var vaccinations: ArrayList<Int>? = null
    var appointment_id: Int? = null

    /**
     * Responses are kept so later steps can read their ids: clientResponse by createPaymentMethod
     * and charge, paymentMethodResponse by charge, chargeResponse by bookAppointment.
     */
    var tokenRequest: TokenRequest? = null
    var tokenResponse: TokenResponse? = null
    var clientRequest: CreateClientRequest? = null
    var clientResponse: CreateClientResponse? = null
    var paymentMethodRequest: PaymentMethodRequest? = null
    var paymentMethodResponse: PaymentMethodResponse? = null
    var chargeResponse: ChargeResponse? = null
    var bookedAppointmentResponse: BookedAppointment? = null

    /**
     * Set once in init and used only for applicationContext when each step gets the API instance.
     */
    lateinit var app: Application

    init {
        this.app = app
    }

    /**
     * Subscription of the step currently in flight; each step replaces it, so only the latest
     * request can be cancelled.
     */
    var dataDisposable: Disposable? = null

    override fun getData() {
    }

    fun startIuguProcess(
        ccData: CreditCardData,
        totalPrice: Double,
        vaccinesPrice: Double,
        servicesPrice: Double,
        vaccinations: ArrayList<Int>,
        appointment_id: Int?,
        months: Int = 1,
        services: ArrayList<ServiceRequest>? = null
    ) {
        // LOADING is set before any request, so observers see the chain as busy until SUCCESS or
        // ERROR.
        currentState.value = ViewModelState.LOADING
        this.appointment_id = appointment_id
        this.creditCardData = ccData
        this.months = months

        this.totalPrice = totalPrice
        this.servicesPrice = servicesPrice
        this.vaccinesPrice = vaccinesPrice
        this.vaccinations = vaccinations
        this.services = services

        // Responses from an earlier run are cleared so a new attempt does not build its payment
        // method or charge from a previous client or token.
        clientResponse = null
        tokenResponse = null
        paymentMethodResponse = null

        createIuguClient()
    }

    fun createIuguClient() {
        // Built from the logged-in user's name and email; both are null when no user is active.
        val request = CreateClientRequest(
            UserPref.activeUser?.name,
            UserPref.activeUser?.email
        )
        Timber.d("client request = $request")
        // subscribeOn(io) runs the call off the main thread and observeOn(mainThread) brings the
        // callbacks back, so the state updates in every step happen on the main thread.
        dataDisposable = MyApi.getInstance(app.applicationContext).createIuguClient(
            request, Constants.IUGU_TOKEN
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { Timber.d("on subscribe").also {
                // Marks a call in flight; doAfterTerminate clears it on success or error but not
                // on disposal, which is why onStop clears it as well.
                isRequesting = true
            } }
            .doAfterTerminate {
                isRequesting = false
                Timber.d("after terminate")
            }
            .subscribeWith(object : CallbackWrapper<CreateClientResponse>() {
                override fun success(t: CreateClientResponse) {
                    clientResponse = t
                    Timber.d("create client $t")
                    // Tokenizing starts only after the client exists, using the card data stored
                    // by startIuguProcess.
                    createToken(
                        TokenRequest(
                            data = creditCardData,
                            test = Constants.IUGU_TEST
                        )
                    )
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    // Any failure ends the chain here, as no later step is started.
                    currentState.value = ViewModelState.ERROR
                    Timber.d("call error " + t.message)
                }
            })
    }

    fun createToken(
        request: TokenRequest
    ) {
        // The request carries the card data, so its contents are not logged
        Timber.d("token request")
        dataDisposable = MyApi.getInstance(app.applicationContext).createToken(
            request
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { Timber.d("on subscribe").also {
              isRequesting = true
            } }
            .doAfterTerminate {
                isRequesting = false
                Timber.d("after terminate")
            }
            .subscribeWith(object : CallbackWrapper<TokenResponse>() {
                override fun success(t: TokenResponse) {
                    tokenResponse = t
                    Timber.d("token $t")
                    // The payment method is created from the token id, not from the card data.
                    createPaymentMethod(
                        request = PaymentMethodRequest(
                            token = t.id
                        )
                    )
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    currentState.value = ViewModelState.ERROR
                    Timber.d("call error token" + t.message)
                }
            })
    }

    fun createPaymentMethod(
        request: PaymentMethodRequest
    ) {
        Timber.d("payment request = $request")
        // The payment method is attached to the client made in the first step, whose id is read
        // from clientResponse.
        dataDisposable = MyApi.getInstance(app.applicationContext).createPaymentMethod(
            customer_id = "${clientResponse?.id}",
            request = request,
            api_token = Constants.IUGU_TOKEN
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { Timber.d("on subscribe").also {
                isRequesting = true
            } }
            .doAfterTerminate {
                isRequesting = false
                Timber.d("after terminate")
            }
            .subscribeWith(object : CallbackWrapper<PaymentMethodResponse>() {
                override fun success(t: PaymentMethodResponse) {
                    // Saved before charge() runs because charge reads the payment method id from
                    // this field.
                    paymentMethodResponse = t
                    Timber.d("payment method $t")
                    charge()
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    currentState.value = ViewModelState.ERROR
                    Timber.d("call error method " + t.message)
                }
            })
    }

    /**
     * Bills the whole totalPrice as one item in cents. Math.round absorbs floating error, e.g.
     * 0.29 × 100 = 28.999999999999996 becomes 29, and a null totalPrice gives 0 cents.
     */
    fun charge() {
        // Amount in cents
        val price: Double = (totalPrice ?: 0.0).times(100)

        // The vaccine and service prices are not split out here; the single item carries the full
        // total.
        val itemList = arrayListOf<Item>()
        itemList.add(
            Item(description = "Vacinação", price_cents = Math.round(price))
        )

        // Ties the charge to the saved payment method and client, and passes months through
        // unchanged.
        val request = ChargeRequest(
            customer_payment_method_id = paymentMethodResponse?.id,
            email = UserPref.activeUser?.email,
            items = itemList,
            customer_id = clientResponse?.id,
            months = months
        )
        Timber.d("charge request = " + Gson().toJson(request))
        dataDisposable = MyApi.getInstance(app.applicationContext).charge(
            request, Constants.IUGU_TOKEN
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { Timber.d("on subscribe").also {
                isRequesting = true
            } }
            .doAfterTerminate {
                isRequesting = false
                Timber.d("after terminate")
            }
            .subscribeWith(object : CallbackWrapper<ChargeResponse>() {
                override fun success(t: ChargeResponse) {
                    Timber.d("cc response" + t)
                    // A reply can arrive without a network error yet not be a successful charge;
                    // only success == true books the appointment, while false or null sets ERROR.
                    if (t.success == true) {
                        chargeResponse = t
                        bookAppointment()
                    } else {
                        currentState.value = ViewModelState.ERROR
                    }
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    currentState.value = ViewModelState.ERROR
                    Timber.d("call error " + t.message)
                }
            })
    }

    fun bookAppointment(
    ) {
        // Amounts are sent as text via toString, e.g. 49.9 becomes "49.9"; the url returned by the
        // charge is stored with the booking.
        val request = BookedAppointmentRequest(
            guardian_id = UserPref.activeUser?.id,
            fee = UserPref.activeUser?.city_fee,
            amount_vaccines = vaccinesPrice.toString(),
            amount_services = servicesPrice.toString(),
            total = totalPrice.toString(),
            vaccinations = vaccinations,
            services = services,
            url = chargeResponse?.url
        )
        Timber.d("booked request = " + Gson().toJson(request))
        // appointment_id is passed as text, converted with toString.
        dataDisposable = MyApi.getInstance(app.applicationContext)
            .bookAppointment(
                appointment_id = appointment_id.toString(),
                request = request
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { Timber.d("on subscribe").also {
                isRequesting = true
            } }
            .doAfterTerminate {
                isRequesting = false
                Timber.d("after terminate")
            }
            .subscribeWith(object : CallbackWrapper<BookedAppointment>() {
                override fun success(t: BookedAppointment) {
                    Timber.d("booked response" + t)
                    this@CreditCardViewModel.bookedAppointmentResponse = t
                    // SUCCESS is set only after the booking response is saved, so an observer
                    // reacting to it can already read bookedAppointmentResponse.
                    currentState.value = ViewModelState.SUCCESS
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    currentState.value = ViewModelState.ERROR
                    Timber.d("call error " + t.message)
                }
            })
    }

    /**
     * Called only when this object is registered as an observer of a lifecycle; it just logs.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        Timber.d("lifecycle event on resume")
    }

    /**
     * Disposing stops the step in flight, and because each next step is started from a success
     * callback, nothing further runs; currentState is left as it was, so it stays LOADING if a
     * chain was interrupted.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        Timber.d("lifecycle event on stop")
        isRequesting = false
        if (dataDisposable?.isDisposed == false) {
            dataDisposable?.dispose()
        }
        dataDisposable = null
    }
}
