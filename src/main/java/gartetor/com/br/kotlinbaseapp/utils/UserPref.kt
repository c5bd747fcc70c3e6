package gartetor.com.br.kotlinbaseapp.utils

import gartetor.com.br.kotlinbaseapp.models.HomeResponse
import gartetor.com.br.kotlinbaseapp.models.Timeline
import gartetor.com.br.kotlinbaseapp.models.User

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson

/**
 * The stored session. Every read goes to SharedPreferences, so values survive a restart; objects
 * are kept as Gson JSON and setting null removes them.
 */
object UserPref {
    private const val PREFS_NAME = "user_pref"
    private const val KEY_ACTIVE_USER = "active_user"
    private const val KEY_HOME = "home"
    private const val KEY_TIMELINE = "timeline"
    private const val KEY_ALREADY_RATED = "already_rated"

    private val gson = Gson()
    private lateinit var prefs: SharedPreferences

    /**
     * Called by the Application class before any screen reads the session.
     */
    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    var activeUser: User?
        get() = read(KEY_ACTIVE_USER, User::class.java)
        set(value) = write(KEY_ACTIVE_USER, value)

    var home: HomeResponse?
        get() = read(KEY_HOME, HomeResponse::class.java)
        set(value) = write(KEY_HOME, value)

    var timeline: Timeline?
        get() = read(KEY_TIMELINE, Timeline::class.java)
        set(value) = write(KEY_TIMELINE, value)

    var alreadyRated: Boolean
        get() = prefs.getBoolean(KEY_ALREADY_RATED, false)
        set(value) = prefs.edit().putBoolean(KEY_ALREADY_RATED, value).apply()

    private fun <T> read(key: String, type: Class<T>): T? =
        prefs.getString(key, null)?.let { gson.fromJson(it, type) }

    private fun write(key: String, value: Any?) {
        prefs.edit().putString(key, value?.let { gson.toJson(it) }).apply()
    }
}
