/*
 * A disposal-guarded single observer like CallbackWrapper, for String results. Subclasses
 * implement success, which runs only while the observer is not disposed. onError extracts a
 * message from an HTTP error body and logs the status code. Here getErrorMessage is public.
 */
package gartetor.com.br.kotlinbaseapp.utils

import io.reactivex.observers.DisposableSingleObserver

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.HttpException

import timber.log.Timber

abstract class CallbackWrapperString<T: String> : DisposableSingleObserver<T>() {
    override fun onSuccess(t: T) {
        // Results that arrive after disposal are discarded without calling success.
        if (isDisposed) {
            if (Timber.treeCount() > 0) Timber.d("disposed: returning")
            return
        }

        success(t)
    }

    protected abstract fun success(t: T)


    override fun onError(t: Throwable) {
        if (isDisposed) {
            if (Timber.treeCount() > 0) Timber.d("disposed: returning")
            return
        }

        if (t is HttpException) {
            // Throws if the response carries no error body, because the cast is to a non-null
            // type.
            val errorBody = t.response()?.errorBody() as ResponseBody
            val errorMessage = getErrorMessage(errorBody)
            val responseCode = t.response()?.code()
            // Log output requires at least one planted Timber tree.
            if (Timber.treeCount() > 0) Timber.d(responseCode.toString())
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                if (Timber.treeCount() > 0) Timber.d(responseCode.toString())
            }
        } else if (t is SocketTimeoutException) {
        } else if (t is IOException) {
        }
    }

    /**
     * Parses the body as JSON and returns its "message" value. On any exception, such as non-JSON
     * text or a missing key, it returns that exception's message. The body stream is consumed.
     */
    fun getErrorMessage(responseBody: ResponseBody): String? {
        return try {
            val jsonObject = JSONObject(responseBody.string())
            jsonObject.getString("message")
        } catch (e: Exception) {
            e.message
        }
    }
}
