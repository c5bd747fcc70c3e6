/*
 * Android helper extensions: Snackbars with optional colors and actions, and opening a WhatsApp
 * chat or its store page. Also hiding the soft keyboard, email, password and Luhn checks, and
 * density conversions. Glide image loading supports circle or rounded-corner transforms and a
 * thumbnail from a previous URL. A TextInputEditText helper forwards text after each change.
 */
package gartetor.com.br.kotlinbaseapp.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText

// SNACK
fun View.snack(@StringRes messageRes: Int, color : Int = 0, f: Snackbar.() -> Unit) {
    // Short duration. The builder block f runs before the color and before show, so a nonzero
    // color overrides any background f sets.
    val snack = Snackbar.make(this, resources.getString(messageRes), Snackbar.LENGTH_SHORT)
    snack.f()
    // color is a color resource id resolved through the view's context; 0 means keep the default
    // background.
    if (color != 0) snack.view.setBackgroundColor(ContextCompat.getColor(context, color))
    snack.show()
}

fun View.snack(message: String, f: Snackbar.() -> Unit) {
    // Unlike the other overloads, this one uses the long duration and never changes the
    // background.
    val snack = Snackbar.make(this, message, Snackbar.LENGTH_LONG)
    snack.f()
    snack.show()
}

fun View.snack(message: String, color : Int, f: Snackbar.() -> Unit) {
    val snack = Snackbar.make(this, message, Snackbar.LENGTH_SHORT)
    snack.f()
    // color is required here and must be a valid color resource id.
    snack.view.setBackgroundColor(ContextCompat.getColor(context, color))
    snack.show()
}

// Whatsapp
fun String.openWhatsapp(activity: Activity, msg: String?) {
    // The message is URL-encoded for the query string; a null message sends an empty text
    // parameter.
    val text = if (msg != null) Uri.encode(msg) else ""
    if (whatsappInstalledOrNot("com.whatsapp", activity)) {
        val sendIntent = Intent("android.intent.action.MAIN")
        // The MAIN action from the constructor is replaced by VIEW.
        sendIntent.action = (Intent.ACTION_VIEW)

        // The receiver string is the phone number and goes into the URL unencoded.
        val toNumber: String = this
        sendIntent.setPackage("com.whatsapp")
        // The package is pinned, so the send link opens in WhatsApp rather than a browser.
        sendIntent.data = (Uri.parse("https://api.whatsapp.com/send?phone=$toNumber&text=$text"))
        try {
            activity.startActivity(sendIntent)
        } catch (e: Exception) {
            Toast.makeText(activity, "Não foi possível abrir o Whatsapp", Toast.LENGTH_SHORT).show()
        }
    } else {
        val appPackageName = "com.whatsapp"
        try {
            // When WhatsApp is missing, the store listing opens through the market scheme instead.
            // A failure to start either intent shows a Portuguese toast saying WhatsApp could not
            // be opened.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
        } catch (e: Exception) {
            Toast.makeText(activity, "Não foi possível abrir o Whatsapp", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Returns true when the package manager finds the package named by uri, and false only on
 * NameNotFoundException.
 */
fun whatsappInstalledOrNot(uri: String, context: Context): Boolean {
    val pm = context.packageManager
    return try {
        pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

// Keyboard
fun Activity.hideKeyboard() {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // The content root's window token identifies the window whose keyboard is hidden; flags 0.
    val view = findViewById<View>(android.R.id.content)
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}

fun Snackbar.action(@StringRes actionRes: Int, color: Int? = null, listener: View.() -> Unit) {
    // Resolves the string resource, then delegates to the String overload.
    action(view.resources.getString(actionRes), color, listener)
}

fun Snackbar.action(action: String, color: Int? = null, listener: View.() -> Unit) {
    // The listener runs with the clicked View as its receiver; a null color leaves the default
    // action color.
    setAction(action) { listener(it) }
    color?.let { setActionTextColor(color) }
}

// Validation
fun String.isPasswordValid(): Boolean = this.length > 3

/**
 * An empty string fails. Otherwise the whole string must match Android's email pattern.
 */
fun String.isValidEmail(): Boolean =
        !TextUtils.isEmpty(this) && Patterns.EMAIL_ADDRESS.matcher(this).matches()

// Dimensions
fun Int.dp(): Int = (this / Resources.getSystem().displayMetrics.density).toInt()

/**
 * Multiplies by the system display density and truncates: 10 at density 2.75 gives 27. dp above
 * divides by the same density instead.
 */
fun Int.px(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()

/**
 * Only strings of 13 to 16 characters pass. Digits are read from the right, every second one is
 * doubled, and 9 is taken off any value of 10 or more. The sum must be a multiple of 10. For
 * "4111111111111111", fifteen ones give eight 1s plus seven 2s, and the doubled 4 gives 8: the sum
 * is 30, which passes. A non-digit counts as -1, or -2 when doubled.
 */
fun String.luhnTest() = when {
    length < 13 || length > 16 -> false
    else -> this
            .reversed()
            .mapIndexed { index, c -> Character.digit(c, 10) * if (index % 2 != 0) 2 else 1 }
            .sumBy { it.minus(if (it >= 10) 9 else 0) } % 10 == 0
}

fun ImageView.load(
        url: String,
        previousUrl: String? = null,
        round: Boolean = false,
        cornersRadius: Int = 0,
        crop: Boolean? = false
) {
    // round takes precedence. A positive cornersRadius applies CenterCrop when crop is true, and
    // FitCenter otherwise, before rounding the corners. Without either, no transform is applied.
    val radi = when {
        round -> RequestOptions.circleCropTransform()
        cornersRadius > 0 -> RequestOptions().transforms(
                when {
                    crop == true -> CenterCrop()
                    else -> FitCenter()
                },
                RoundedCorners(cornersRadius)
        )
        else -> null
    }
    // Cross-fades over 400 ms.
    var request = Glide.with(context)
            .load(url)
            .transition(DrawableTransitionOptions.withCrossFade(400))
    if (radi != null) request = request.apply(radi)
    // previousUrl loads with the same transform as a thumbnail, so the old image shows until the
    // new one arrives.
    previousUrl?.let {
        var previousRequest: RequestBuilder<Drawable> = Glide.with(context).load(previousUrl)
        radi?.let {
            previousRequest = previousRequest.apply(radi)
        }
        request = request.thumbnail(previousRequest)
    }
    request.into(this)
}

fun TextInputEditText.afterTextChanged(afterTextChanged: ((text: String) -> Unit)) {
    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // A null Editable becomes the string "null" here.
            afterTextChanged.invoke(s.toString())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    })
}
