/*
 * An RxJava single-value observer base for responses of type BaseResponse that subclasses finish
 * by implementing success. onSuccess passes the value on only while the observer is not disposed.
 * onError, also skipped after disposal, handles Retrofit HTTP failures by reading the error body
 * through getErrorMessage and logging the status code.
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

abstract class CallbackWrapper<T : BaseResponse> : DisposableSingleObserver<T>() {
    override fun onSuccess(t: T) {
        // Once disposed, results are dropped, so success never runs after the subscriber has let
        // go.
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
            // This cast requires an error body; a null body makes the cast throw.
            val errorBody = t.response()?.errorBody() as ResponseBody
            val errorMessage = getErrorMessage(errorBody)
            val responseCode = t.response()?.code()
            // Logging only runs when at least one Timber tree is planted.
            if (Timber.treeCount() > 0) Timber.d(responseCode.toString())
            // 401 Unauthorized gets its own branch, which logs the code a second time.
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                if (Timber.treeCount() > 0) Timber.d(responseCode.toString())
            }
        } else if (t is SocketTimeoutException) {
        } else if (t is IOException) {
        }
    }

    /**
     * Parses the whole body as a JSON object and returns its "message" field. Malformed JSON or a
     * missing key returns the exception's message instead. string() consumes the body, so it can
     * be read only once.
     */
    private fun getErrorMessage(responseBody: ResponseBody): String? {
        return try {
            val jsonObject = JSONObject(responseBody.string())
            jsonObject.getString("message")
        } catch (e: Exception) {
            e.message
        }
    }
}
