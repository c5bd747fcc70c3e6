/*
 * Runs the guardian sign-up and profile-edit screen: form fields plus a state spinner whose choice
 * refills the city spinner from UserPref.home. If UserPref.activeUser exists when the screen is
 * created, the form is prefilled and the save item calls edit; otherwise it calls register. Each
 * value of the view model's currentState is passed to handleState, which leads to the show*
 * callbacks here. Both spinners hold a placeholder at position 0, so spinner position p maps to
 * list index p - 1. A Handler runs the delayed finish or navigation after success; onStop clears
 * it and onRestart posts it again.
 */
package gartetor.com.br.kotlinbaseapp.register

import gartetor.com.br.kotlinbaseapp.R
import gartetor.com.br.kotlinbaseapp.base.BaseActivity
import gartetor.com.br.kotlinbaseapp.main.MainActivity
import gartetor.com.br.kotlinbaseapp.models.City
import gartetor.com.br.kotlinbaseapp.models.State
import gartetor.com.br.kotlinbaseapp.models.User
import gartetor.com.br.kotlinbaseapp.models.ViewModelState
import gartetor.com.br.kotlinbaseapp.registerpet.RegisterPetActivity
import gartetor.com.br.kotlinbaseapp.utils.UserPref
import gartetor.com.br.kotlinbaseapp.utils.forms.BrPhoneNumberFormatter
import gartetor.com.br.kotlinbaseapp.utils.hideKeyboard
import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.github.ajalt.timberkt.Timber
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import java.lang.ref.WeakReference
import kotlinx.android.synthetic.main.activity_register.*
import org.jetbrains.anko.startActivity

class RegisterActivity : BaseActivity() {

    /**
     * Created on first access, so the lifecycle observer and LiveData observer set up in onCreate
     * share one instance.
     */
    val registerViewModel: RegisterViewModel by lazy {
        ViewModelProviders.of(this).get(RegisterViewModel::class.java)
    }

    /**
     * Set only in onCreate when an active user exists; it chooses edit over register and the
     * success text and destination.
     */
    var isEdit = false

    /**
     * Raised in edit mode just before the saved state is selected. The state listener clears it
     * the first time it handles a real state, so later manual state changes don't reselect the
     * saved city.
     */
    var settingUser = false

    /**
     * Index of the saved city inside its state's city list, or -1 if none matched; the city
     * spinner position is this plus one.
     */
    var mCityIndex = -1

    val handler = Handler()


    override fun showLoading() {
        supportActionBar?.hide()
        progressLayout.visibility = View.VISIBLE
        // Only edit mode replaces the progress message; register keeps the layout's own text.
        if (isEdit) {
            progress_msg.text = "Salvando"
        }
        // Rebuilds the menu so onCreateOptionsMenu can hide the save item while the state is
        // LOADING.
        invalidateOptionsMenu()
    }

    override fun showSuccess() {
        supportActionBar?.show()
        invalidateOptionsMenu()
        // Only the spinner is hidden; progressLayout stays visible so the success message shows in
        // place of the form.
        login_progress.visibility = View.GONE
        if (isEdit) {
            progress_msg.text = "Seu perfil foi atualizado!"
            // Pending callbacks are dropped in onStop, so finish() and navigation don't run after
            // the screen has stopped; onRestart posts them again.
            handler.postDelayed({
                setResult(Activity.RESULT_OK)
                finish()
            }, 1000)
        } else {
            progress_msg.text = "Usuário cadastrado!"
            handler.postDelayed({
                // A user with at least one pet goes to MainActivity; a null or empty pet list goes
                // to RegisterPetActivity.
                if (UserPref.activeUser?.pets != null && UserPref.activeUser?.pets?.size != 0) {
                    startActivity<MainActivity>()
                } else {
                    startActivity<RegisterPetActivity>()
                }
                finish()
            }, 900)
        }
    }

    override fun hideLoading() {
        supportActionBar?.show()
        invalidateOptionsMenu()
        progressLayout.visibility = View.GONE
    }

    override fun showError() {
        supportActionBar?.show()
        invalidateOptionsMenu()
        progressLayout.visibility = View.GONE
        Snackbar.make(progressLayout, getString(R.string.network_error), Snackbar.LENGTH_SHORT).apply {
            view.setBackgroundColor(ContextCompat.getColor(progressLayout.context, R.color.colorError))
        }.show()
    }

    override fun showEmpty() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        // The view model is registered as a lifecycle observer, so it receives this activity's
        // lifecycle events.
        lifecycle.addObserver(registerViewModel)

        registerViewModel.currentState.observe(this, Observer {
            handleState(it)
        })

        // The formatter holds the field only through a WeakReference; the phone watcher added
        // further down also runs on each change.
        phoneEdt.addTextChangedListener(BrPhoneNumberFormatter(WeakReference(phoneEdt)))

        // The copy keeps the placeholder out of the list stored in UserPref.home, and shifts every
        // real state one position down.
        val states = ArrayList(UserPref.home?.states ?: ArrayList<State>())
        states.add(0, State(name = "Estado"))

        val stateSpinnerAdapter = SpinnerAdapter(this, R.layout.view_spinner, R.id.tvCountryName, states)
        snState.adapter = stateSpinnerAdapter

        val cities = ArrayList<City>()
        cities.add(0, City(name = "Cidade"))

        val cityAdapter = CitySpinnerAdapter(this, R.layout.view_spinner, R.id.tvCountryName, cities)
        snCity.adapter = cityAdapter

        snState.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onNothingSelected(parent: AdapterView<*>) {

            }

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {

                // With no row view there is nothing to recolour, so the city list is left
                // unchanged.
                if (view == null) return

                // Picking the placeholder state resets the city spinner to only its placeholder,
                // so no city from an earlier state can stay selected.
                if (position == 0) {
                    view.findViewById<TextView>(R.id.tvCountryName).setTextColor(resources.getColor(R.color.colorGray))

                    val cities = ArrayList<City>()
                    cities.add(0, City(name = "Cidade"))

                    val cityAdapter = CitySpinnerAdapter(this@RegisterActivity, R.layout.view_spinner, R.id.tvCountryName, cities)
                    snCity.adapter = cityAdapter
                } else {
                    view.findViewById<TextView>(R.id.tvCountryName).setTextColor(resources.getColor(R.color.colorPrimary))

                    // Position 3, for example, loads the cities of states[2], and the placeholder
                    // then puts them at positions 1 and up.
                    val cities = ArrayList(UserPref.home?.states?.get(position - 1)?.cities)
                    cities.add(0, City(name = "Cidade"))

                    val cityAdapter = CitySpinnerAdapter(this@RegisterActivity, R.layout.view_spinner, R.id.tvCountryName, cities)
                    snCity.adapter = cityAdapter

                    // When opening an existing profile, select the user's city once its state's cities are loaded
                    if (settingUser) {
                        settingUser = false
                        // With mCityIndex 4, this selects position 5, which is the fifth real city
                        // after the placeholder.
                        snCity.setSelection(mCityIndex + 1)
                    }
                }
            }
        }

        snCity.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {
            }

            // Only recolours the row: gray for the placeholder and the primary colour for a real
            // city.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                if (view == null) return

                if (position == 0) {
                    view.findViewById<TextView>(R.id.tvCountryName).setTextColor(resources.getColor(R.color.colorGray))
                } else {
                    view.findViewById<TextView>(R.id.tvCountryName).setTextColor(resources.getColor(R.color.colorPrimary))
                }
            }
        }

        // Each watcher clears its field's error as soon as the text changes, so an error shown by
        // validate disappears while the user types.
        nameEdt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                inputName.error = null
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        phoneEdt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                inputPhone.error = null
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        emailEdt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                inputEmail.error = null
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        addressEdt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                inputAddress.error = null
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        if (UserPref.activeUser != null) {
            isEdit = true
            supportActionBar?.title = "Perfil do guardião"
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            msg.visibility = View.GONE
            nameEdt.setText(UserPref.activeUser?.name)
            emailEdt.setText(UserPref.activeUser?.email)
            addressEdt.setText(UserPref.activeUser?.address)
            phoneEdt.setText(UserPref.activeUser?.phone)

            // In edit mode the states are read from UserPref.home directly; this list is used only
            // for the search, not for the spinner.
            var states = UserPref.home?.states ?: ArrayList<State>()

            // The lambda also stores the city's position in mCityIndex. Because mCityIndex stays
            // -1 until a match, the first state holding the user's city_id returns true. If the
            // city is third in the second state, mCityIndex is 2 and index is 1; with no match,
            // index is -1.
            val index = states.indexOfFirst { state ->
                for (city in state.cities?.withIndex()!!) {
                    if (city.value.id == UserPref.activeUser?.city_id) {
                        mCityIndex = city.index
                        break
                    }
                }
                mCityIndex != -1
            }

            // With index or mCityIndex at -1 the lookup would throw; catching the exception keeps
            // the debug log from stopping onCreate.
            try {
                Timber.d { "cidade do user é ${UserPref.activeUser?.city_id} - ${UserPref.home?.states?.get(index)?.cities?.get(mCityIndex)}" }
            } catch (e: Exception) {

            }

            // The flag must be set before setSelection, because the selection callback arrives
            // afterwards and reads it. An index of -1 selects position 0, the placeholder.
            settingUser = true
            snState.setSelection(index + 1)

            // Leaving here keeps the profile title instead of the sign-up title set below.
            return
        }

        supportActionBar?.title = "Faça o seu cadastro"
    }

    override fun onResume() {
        super.onResume()

        // The screen name sent to analytics depends on whether a user is active at each resume.
        if (UserPref.activeUser == null) {
            FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "Registro guardião", null)
        } else {
            FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "Perfil guardião", null)
        }
    }

    /**
     * Checks run in a fixed order, and the first failure sets one error or snackbar and returns
     * false, so at most one problem is reported per attempt.
     */
    fun validate(): Boolean {
        hideKeyboard()

        inputName.error = null
        inputEmail.error = null
        inputAddress.error = null


        if (nameEdt.text.toString().isEmpty()) {
            inputName.error = "Digite o seu nome"
            return false
        }

        if (emailEdt.text.toString().isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(emailEdt.text.toString()).matches() || TextUtils.isEmpty(emailEdt.text.toString())) {
            inputEmail.error = "Digite um e-mail válido"
            return false
        }

        // Position 0 is the placeholder, so it means that no state, and below no city, was picked.
        if (snState.selectedItemPosition == 0) {
            Snackbar.make(snState, "Selecione um estado", Snackbar.LENGTH_SHORT).apply {
                view.setBackgroundColor(ContextCompat.getColor(snState.context, R.color.colorError))
            }.show()
            return false
        }

        if (snCity.selectedItemPosition == 0) {
            Snackbar.make(snState, "Selecione uma cidade", Snackbar.LENGTH_SHORT).apply {
                view.setBackgroundColor(ContextCompat.getColor(snState.context, R.color.colorError))
            }.show()
            return false
        }

        val address = addressEdt.text.toString()
        // The address must contain a space: "Rua" fails, "Rua A" passes.
        if (address.isEmpty() || !address.contains(" ")) {
            inputAddress.error = "Digite o endereço completo"
            return false
        }


        // The length counts the formatted text in the field, so any characters the formatter adds
        // are included; 11 characters fail.
        if (phoneEdt.text.toString().length < 12) {
            inputPhone.error = "Digite um telefone válido"
            return false
        }

        return true
    }

    override fun onStop() {
        // A null token removes every pending callback, both the finish and the navigation.
        handler.removeCallbacksAndMessages(null)
        super.onStop()
    }

    override fun onRestart() {
        super.onRestart()
        // The state is still SUCCESS after a stop, so showSuccess runs again and posts the
        // callback that onStop removed.
        if (registerViewModel.currentState.value == ViewModelState.SUCCESS) showSuccess()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.register, menu)
        // The first menu item is hidden while a request is running or after success, so a save
        // can't be sent again.
        if (registerViewModel.currentState.value == ViewModelState.LOADING || registerViewModel.currentState.value == ViewModelState.SUCCESS) {
            menu?.getItem(0)?.isVisible = false

        } else {
            menu?.getItem(0)?.isVisible = true
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The result arrives through currentState, not from this call. The method returns true
        // whether or not validation passed.
        if (item.itemId == R.id.save) {

            if (validate()) {
                hideKeyboard()

                // Spinner positions minus one index into the UserPref.home lists: state position 2
                // and city position 3 give states[1].cities[2].
                val city = UserPref.home?.states?.get(snState.selectedItemPosition - 1)
                        ?.cities?.get(snCity.selectedItemPosition - 1)

                Timber.d { "cidade = ${city?.name}" }

                val user = User(name = nameEdt.text.toString(),
                        email = emailEdt.text.toString(),
                        city_id = city?.id,
                        address = addressEdt.text.toString(),
                        phone = phoneEdt.text.toString())

                // The flag set in onCreate picks the call, so the same form both updates and
                // creates the user.
                if (isEdit) {
                    registerViewModel.edit(user)
                } else {
                    registerViewModel.register(user)
                }

            }

            return true
        } else if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
