/*
 * The same disposal-guarded single observer as CallbackWrapper, but for results that are
 * ArrayLists rather than BaseResponse. Subclasses implement success, which is reached only while
 * the observer is not disposed. onError reads an HTTP error's body through getErrorMessage and
 * logs the status code.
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

abstract class CallbackWrapperArray<T : ArrayList<*>> : DisposableSingleObserver<T>() {
    override fun onSuccess(t: T) {
        // A disposed observer returns at once, so success is never called after disposal.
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
            // The error body must be present; a null body makes this cast throw.
            val errorBody = t.response()?.errorBody() as ResponseBody
            val errorMessage = getErrorMessage(errorBody)
            val responseCode = t.response()?.code()
            // These log calls do nothing unless a Timber tree is planted.
            if (Timber.treeCount() > 0) Timber.d(responseCode.toString())
            // An HTTP 401 response takes its own branch and logs the code again.
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                if (Timber.treeCount() > 0) Timber.d(responseCode.toString())
            }
        } else if (t is SocketTimeoutException) {
        } else if (t is IOException) {
        }
    }

    /**
     * Reads the body as a JSON object and returns its "message" string. Any parse failure, or a
     * missing key, falls back to the exception's message. Reading with string() consumes the body.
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
