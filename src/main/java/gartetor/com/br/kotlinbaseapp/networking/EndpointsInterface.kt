/*
 * Declares the HTTP API as a Retrofit service interface: Retrofit builds an implementation whose
 * methods each issue one request and return an RxJava Single that emits the converted response
 * body or an error. The calls cover films, login and registration, pets, guardians, appointments,
 * the timeline and vaccinations on the base host, plus payment and webhook calls sent to absolute
 * URLs.
 */
package gartetor.com.br.kotlinbaseapp.networking

import gartetor.com.br.kotlinbaseapp.models.AppointmentItem
import gartetor.com.br.kotlinbaseapp.models.BookedAppointment
import gartetor.com.br.kotlinbaseapp.models.BookedAppointmentRequest
import gartetor.com.br.kotlinbaseapp.models.ChargeRequest
import gartetor.com.br.kotlinbaseapp.models.ChargeResponse
import gartetor.com.br.kotlinbaseapp.models.CreateClientRequest
import gartetor.com.br.kotlinbaseapp.models.CreateClientResponse
import gartetor.com.br.kotlinbaseapp.models.CreditCard
import gartetor.com.br.kotlinbaseapp.models.FilmResult
import gartetor.com.br.kotlinbaseapp.models.HomeResponse
import gartetor.com.br.kotlinbaseapp.models.PaymentMethodRequest
import gartetor.com.br.kotlinbaseapp.models.PaymentMethodResponse
import gartetor.com.br.kotlinbaseapp.models.Pet
import gartetor.com.br.kotlinbaseapp.models.SlackRequest
import gartetor.com.br.kotlinbaseapp.models.SlackResponse
import gartetor.com.br.kotlinbaseapp.models.Teste
import gartetor.com.br.kotlinbaseapp.models.Timeline
import gartetor.com.br.kotlinbaseapp.models.TokenRequest
import gartetor.com.br.kotlinbaseapp.models.TokenResponse
import gartetor.com.br.kotlinbaseapp.models.User
import gartetor.com.br.kotlinbaseapp.models.VaccineDone

import io.reactivex.Single

import java.util.ArrayList

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface EndpointsInterface {
    /**
     * Relative paths like this one resolve against the base URL the Retrofit instance was built
     * with, and the request only runs when the returned Single is subscribed.
     */
    @GET("films")
    fun listMovies() : Single<FilmResult>

    @POST("login")
    fun login(@Body teste: Teste) : Single<Teste>

    @POST("register")
    fun register(@Body request: User) : Single<User>

    /**
     * Overloads the User version above: both post to register, and Kotlin picks the method from
     * the argument's static type, which also decides how the body is serialized.
     */
    @POST("register")
    fun register(@Body teste: Teste) : Single<Teste>

    @POST("pets")
    fun registerPet(@Body request: Pet) : Single<Pet>

    /**
     * The id argument replaces {id} in the path and is URL-encoded, so editPet("5", pet) sends PUT
     * pets/5.
     */
    @PUT("pets/{id}")
    fun editPet(@Path("id") id: String, @Body request: Pet) : Single<Pet>

    /**
     * The id is appended as a query string, so getPets("7") requests pets?guardian_id=7.
     */
    @GET("pets")
    fun getPets(@Query("guardian_id") id: String) : Single<ArrayList<Pet>>

    @PUT("guardians/{id}")
    fun editGuardian(@Path("id") id: String, @Body request: User) : Single<User>

    @DELETE("pets/{id}")
    fun deletePet(@Path("id") id: String) : Single<String>

    @GET("home")
    fun getHome() : Single<HomeResponse>

    @GET("appointments")
    fun getAppointments(@Query("guardian_id") id: String) : Single<ArrayList<AppointmentItem>>

    @PUT("appointments/{id}")
    fun bookAppointment(@Path("id") appointment_id: String, @Body request: BookedAppointmentRequest) : Single<BookedAppointment>

    @GET("guardians/{id}")
    fun getUser(@Path("id") id: String) : Single<User>

    @GET("timeline")
    fun getTimeline(@Query("guardian_id") id: String) : Single<Timeline>

    @PUT("vaccinations/{id}")
    fun postVaccine(@Path("id") id: String, @Body request: VaccineDone) : Single<VaccineDone>

    /**
     * An absolute URL overrides the base URL, and api_token travels as a query parameter rather
     * than a header.
     */
    @POST("https://api.iugu.com/v1/customers")
    fun createIuguClient(@Body request: CreateClientRequest, @Query("api_token") api_token: String) : Single<CreateClientResponse>

    /**
     * Unlike the neighbouring payment calls, this one sends no api_token query parameter.
     */
    @POST("https://api.iugu.com/v1/payment_token")
    fun createToken(@Body request: TokenRequest) : Single<TokenResponse>

    @POST("https://api.iugu.com/v1/customers/{id}/payment_methods")
    fun createPaymentMethod(@Path("id") customer_id: String, @Body request: PaymentMethodRequest, @Query("api_token") api_token: String) : Single<PaymentMethodResponse>

    /**
     * The auth string is sent unchanged as the Authorization header value.
     */
    @POST("users/cards")
    fun createCreditCard(@Header("Authorization") auth: String, @Body request: CreditCard) : Single<CreditCard>

    @POST("https://api.iugu.com/v1/charge")
    fun charge(@Body request: ChargeRequest, @Query("api_token") api_token: String) : Single<ChargeResponse>

    @POST("https://hooks.slack.com/services/SLACK_WEBHOOK_PATH")
    fun logToSlack(@Body request: SlackRequest) : Single<SlackResponse>
}
