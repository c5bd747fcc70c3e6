package gartetor.com.br.kotlinbaseapp.networking

import android.content.Context

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The base URL is the app's API unless the system property api.base.url names another one. When
 * it does, calls to other hosts (the absolute Iugu and Slack URLs) go to that one's scheme, host
 * and port too, their own host becoming the first path segment: https://api.iugu.com/v1/charge
 * becomes http://127.0.0.1:8080/api.iugu.com/v1/charge for a base of http://127.0.0.1:8080/api/.
 */
object MyApi {
    private const val DEFAULT_BASE_URL = "http://api.vetapp.example/api/"
    const val BASE_URL_PROPERTY = "api.base.url"

    private var instance: EndpointsInterface? = null
    private var instanceBaseUrl: String? = null

    /**
     * Built once for a given base URL; a changed setting builds it anew.
     */
    @Synchronized
    fun getInstance(context: Context): EndpointsInterface {
        val setting = System.getProperty(BASE_URL_PROPERTY)
        val baseUrl = when {
            setting == null -> DEFAULT_BASE_URL
            setting.endsWith("/") -> setting
            else -> "$setting/"
        }
        instance?.let { if (baseUrl == instanceBaseUrl) return it }

        val client = OkHttpClient.Builder()
        if (setting != null) client.addInterceptor(OtherHostsToBase(HttpUrl.get(baseUrl)))

        val api = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client.build())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(EndpointsInterface::class.java)
        instance = api
        instanceBaseUrl = baseUrl
        return api
    }

    private class OtherHostsToBase(private val base: HttpUrl) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val url = request.url()
            if (url.host() == base.host()) return chain.proceed(request)

            // Path and query are kept; only the original host moves into the path.
            val moved = url.newBuilder()
                .scheme(base.scheme())
                .host(base.host())
                .port(base.port())
                .encodedPath("/" + url.host() + url.encodedPath())
                .build()
            return chain.proceed(request.newBuilder().url(moved).build())
        }
    }
}
