/*
 * Drives the login screen: the login button validates e-mail and password through LoginViewModel
 * and, if both pass, hands a Teste with those values to the view model's login. The activity
 * observes the view model's state, passes each state to handleState, and implements the view
 * callbacks for loading, error and success. A Facebook login path is set up in initFB, and
 * onActivityResult forwards results to its callback manager. After a Facebook login, a Graph
 * request fills emailFB with the account's e-mail, or with an address built from the profile name
 * if the e-mail can't be read.
 */
package gartetor.com.br.kotlinbaseapp.login

import gartetor.com.br.kotlinbaseapp.R
import gartetor.com.br.kotlinbaseapp.base.BaseActivity
import gartetor.com.br.kotlinbaseapp.main.LoginContract
import gartetor.com.br.kotlinbaseapp.main.LoginViewModel
import gartetor.com.br.kotlinbaseapp.main.MainActivity
import gartetor.com.br.kotlinbaseapp.models.Teste
import gartetor.com.br.kotlinbaseapp.utils.hideKeyboard
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.Profile
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.material.snackbar.Snackbar
import com.onesignal.OneSignal
import java.text.Normalizer
import kotlinx.android.synthetic.main.activity_login.*
import org.json.JSONException
import timber.log.Timber

class LoginActivity : BaseActivity(), LoginContract.View {

    val loginViewModel by lazy {
        ViewModelProviders.of(this)[LoginViewModel::class.java]
    }

    /**
     * Stays null until initFB creates it; onActivityResult does nothing with Facebook results
     * before then.
     */
    private var callbackManager: CallbackManager? = null

    /**
     * Null until the Graph request callback in initFB assigns it.
     */
    var emailFB: String? = null

    override fun hideLoading() {
        progressLayout.visibility = View.GONE
    }

    override fun showLoading() {
        progressLayout.visibility = View.VISIBLE
    }

    override fun showError() {
        Snackbar.make(password, getString(R.string.network_error), Snackbar.LENGTH_SHORT).apply {
            view.setBackgroundColor(
                ContextCompat.getColor(password.context, R.color.colorError)
            )
            show()
        }
    }

    override fun showSuccess() {
        startActivity(Intent(this, MainActivity::class.java))
    }

    override fun showEmpty() {
        TODO("not implemented")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Turns off this device's OneSignal push subscription whenever the login screen is
        // created.
        OneSignal.setSubscription(false)

        password.typeface = Typeface.DEFAULT
        // Masks the typed characters while keeping the default typeface.
        password.transformationMethod = PasswordTransformationMethod()

        // Returning false leaves keyboard editor actions unconsumed, so the default handling still
        // runs.
        password.setOnEditorActionListener { _, _, _ ->
            false
        }

        loginBtn.setOnClickListener {
            // Clears errors from the previous attempt, so a field that is now valid stops showing
            // one.
            resetErrors()
            val emailError = loginViewModel.validateEmail(emailEdt.text.toString())
            val passwordError = loginViewModel.validatePassword(password.text.toString())

            // Both fields are validated, but only one error is shown: the e-mail error takes
            // precedence over the password error.
            when {
                emailError != null -> {
                    emailInput.error = getString(emailError)
                }
                passwordError != null -> {
                    passwordInput.error = getString(passwordError)
                }
                else -> {
                    hideKeyboard()
                    loginViewModel.login(Teste(email = emailEdt.text.toString(), password = password.text.toString()))
                }
            }
        }

        facebookBtn.setOnClickListener {
            // The visible button only forwards the click to the SDK's login button, whose callback
            // is registered in initFB.
            facebookLoginButton.performClick()
        }

        // Registers the view model as an observer of this activity's lifecycle events.
        lifecycle.addObserver(loginViewModel)

        loginViewModel.currentState.observe(this) { state ->
            handleState(state)
        }
        initFB()
    }

    fun initFB() {
        // Clears any Facebook session kept from earlier, so the button always starts a new login.
        LoginManager.getInstance().logOut()

        callbackManager = CallbackManager.Factory.create()

        facebookLoginButton.setReadPermissions("public_profile", "email")

        facebookLoginButton.registerCallback(callbackManager,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    val accessToken = loginResult.accessToken
                    // Runs after executeAsync finishes; if the response object is null, nothing
                    // happens and emailFB keeps its previous value.
                    val request = GraphRequest.newMeRequest(accessToken) { obj, _ ->
                        obj?.let {
                            try {
                                // Throws JSONException when the response carries no e-mail field,
                                // which sends control to the fallback below.
                                emailFB = it.getString("email")
                                Timber.d("FBLogged ${emailFB}")
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                // No e-mail granted: build a placeholder address from the profile name
                                val name = Profile.getCurrentProfile().name.toLowerCase()
                                // NFD splits accented letters into base letter plus accent mark,
                                // so the next line can drop the marks: "José Silva" becomes
                                // "jose_silva".
                                var nome = Normalizer.normalize(name.replace(" ", "_"), Normalizer.Form.NFD)
                                nome = nome.replace("[^\\p{ASCII}]".toRegex(), "")
                                if(nome.length > 20){
                                    // Caps the local part at 20 characters.
                                    nome = nome.substring(0,20)
                                }
                                // Example: "jose_silva" becomes "jose_silva@" followed by the app
                                // name string and ".com".
                                emailFB = "${removeCaracteresEspeciais(nome)}@${getString(R.string.app_name)}.com"
                                Timber.d("FBLogged ${emailFB}")
                            }
                        }
                    }

                    val parameters = Bundle()
                    // Asks the Graph API for the email field alone.
                    parameters.putString("fields", "email")
                    request.parameters = parameters
                    request.executeAsync()
                }

                override fun onCancel() {
                    Snackbar.make(facebookBtn, getString(R.string.facebook_error), Snackbar.LENGTH_SHORT).apply {
                        view.setBackgroundColor(
                            ContextCompat.getColor(facebookBtn.context, R.color.colorError)
                        )
                        show()
                    }
                }

                override fun onError(exception: FacebookException) {
                    Snackbar.make(facebookBtn, getString(R.string.facebook_error), Snackbar.LENGTH_SHORT).apply {
                        view.setBackgroundColor(
                            ContextCompat.getColor(facebookBtn.context, R.color.colorError)
                        )
                        show()
                    }
                }
            })

    }

    fun removeCaracteresEspeciais(input: String): String {
        // Drops every character outside the class, such as an apostrophe, which survives the ASCII
        // filter above.
        return input.replace("[^a-z-0-9_ ]".toRegex(), "")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Gives the result to the Facebook SDK so the callback registered in initFB is called.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun resetErrors() {
        emailInput.error = null
        passwordInput.error = null
    }

}
