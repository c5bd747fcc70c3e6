/*
 * Runs a single screen that registers a new pet, edits or deletes a pet passed in the "pet" intent
 * extra, or submits a pet code instead of the form. The form offers a dog/cat toggle, a breed
 * spinner filled from the breed lists in UserPref.home.pet_types (index 0 for dogs, 1 for cats), a
 * gender spinner, a birthday held in myCalendar and chosen by date picker, plus name and weight
 * fields. The save menu item runs validate, builds a Pet and calls viewModel.editPet or
 * viewModel.registerPet; deletion goes through viewModel.deletePet. Each viewModel.currentState
 * change is passed to handleState, and the show* overrides read editPet, isDelete and canGoBack to
 * choose messages and where to go next.
 */
package gartetor.com.br.kotlinbaseapp.registerpet

import gartetor.com.br.kotlinbaseapp.R
import gartetor.com.br.kotlinbaseapp.base.BaseActivity
import gartetor.com.br.kotlinbaseapp.main.MainActivity
import gartetor.com.br.kotlinbaseapp.models.Breed
import gartetor.com.br.kotlinbaseapp.models.Pet
import gartetor.com.br.kotlinbaseapp.models.ViewModelState
import gartetor.com.br.kotlinbaseapp.utils.UserPref
import gartetor.com.br.kotlinbaseapp.utils.hideKeyboard

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics

import java.net.HttpURLConnection
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_register_pet.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity

import timber.log.Timber

class RegisterPetActivity : BaseActivity() {

    /**
     * Set true only in register mode when the intent carries canGoBack=true; while it stays false,
     * a successful registration starts MainActivity before finishing.
     */
    var canGoBack = false
    /**
     * Current pet type; it selects pet_types index 0 (dog) or 1 (cat) for the breed list and the
     * saved breed, and setTypeSelected compares against it to skip redundant rebuilds.
     */
    var isDog = true
    /**
     * Birth date of the pet: seeded from the edited pet's birth, updated by the date picker, and
     * read both to open the picker and to build the saved birth string.
     */
    var myCalendar: Calendar = Calendar.getInstance()
    /**
     * Scoped to this activity and created on first access; onCreate also registers it as a
     * lifecycle observer.
     */
    val viewModel by lazy { ViewModelProviders.of(this).get(RegisterPetViewModel::class.java) }
    var breeds = arrayListOf<Breed>()
    /**
     * Posts the delayed finish after a successful save or delete.
     */
    val handler = Handler()
    /**
     * Non-null means edit mode; it picks titles, progress and success messages, the analytics
     * screen name, and whether save calls editPet or registerPet.
     */
    var editPet : Pet? = null
    /**
     * Set just before deletePet and reset in showError; showLoading and showSuccess test it before
     * editPet, so deletion messages take priority over edit messages.
     */
    var isDelete = false

    /**
     * In register mode progress_msg keeps its layout text; the menu is invalidated so
     * onCreateOptionsMenu can hide the save item while loading.
     */
    override fun showLoading() {
        supportActionBar?.hide()
        if (isDelete){
            progress_msg.text = "Apagando pet..."
        }
        else if (editPet!= null){
            progress_msg.text = "Atualizando pet..."
        }
        progressLayout.visibility = View.VISIBLE
        invalidateOptionsMenu()
    }

    override fun hideLoading() {
        supportActionBar?.show()
        invalidateOptionsMenu()
        progressLayout.visibility = View.GONE
    }

    override fun showError() {
        supportActionBar?.show()
        invalidateOptionsMenu()
        // Cleared so a later save is not reported as a deletion.
        isDelete = false
        progressLayout.visibility = View.GONE
        var errorMsg = getString(R.string.network_error)
        // A 404 status gets its own message; every other failure shows the generic network error.
        if (viewModel.statusCode == HttpURLConnection.HTTP_NOT_FOUND) errorMsg = "Código ID inválido"
        val snackbar = Snackbar.make(progressLayout, errorMsg, Snackbar.LENGTH_SHORT)
        snackbar.view.setBackgroundColor(ContextCompat.getColor(progressLayout.context, R.color.colorError))
        snackbar.show()
    }

    override fun showSuccess() {
        supportActionBar?.show()
        invalidateOptionsMenu()
        // Only the spinner is hidden so the message stays visible. Delete and edit finish after
        // 900 ms; registration waits 800 ms and first opens MainActivity unless canGoBack is set.
        if (isDelete) {
            progress_msg.text = "Pet apagado"
            login_progress.visibility = View.GONE
            handler.postDelayed({
                finish()
            }, 900)
        }
        else if (editPet != null) {
            progress_msg.text = "Pet atualizado!"
            login_progress.visibility = View.GONE
            handler.postDelayed({
                finish()
            }, 900)
        }
        else {
            progress_msg.text = "Pet cadastrado!"
            login_progress.visibility = View.GONE
            handler.postDelayed({
                if (!canGoBack)
                    startActivity<MainActivity>()
                finish()
            }, 800)
        }
    }

    override fun showEmpty() {
        TODO("not implemented")
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_pet)

        // Observing the ViewModel's lifecycle before subscribing lets it react to this activity's
        // lifecycle events.
        lifecycle.addObserver(viewModel)
        viewModel.currentState.observe(this, Observer {
            handleState(it)
        })

        //SEARCH SPINNER CONFIG
        var breedNames = arrayListOf<String>()
        // Position 0 is a placeholder: validate rejects it and save reads the breed at position
        // minus one.
        breedNames.add("Raça")

        val adapter = ArrayAdapter<String>(
            this,
            R.layout.view_spinner, R.id.tvCountryName, breedNames
        )
        breedSpinner.setAdapter(adapter)
        breedSpinner.setTitle("Selecione a raça de cachorro")
        breedSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {


            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
                if (view == null) // no item selected
                    return

                // The placeholder row is drawn gray and real choices in the primary color.
                if (i == 0) {
                    val textView = view.findViewById<TextView>(R.id.tvCountryName)
                    textView.setTextColor(resources.getColor(R.color.colorGray))

                } else {
                    val textView = view.findViewById<TextView>(R.id.tvCountryName)
                    textView.setTextColor(resources.getColor(R.color.colorPrimary))

                }


            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {

            }
        }


        // Positions map to saved values at save time: 1 becomes "femea", 2 becomes "macho", 0 is
        // the unselected placeholder.
        var genderOptions = arrayListOf<String>("Sexo", "Fêmea", "Macho")
        val genderAdapter = ArrayAdapter<String>(
                this,
                R.layout.view_spinner, R.id.tvCountryName, genderOptions
        )
        genderSpinner.setAdapter(genderAdapter)
        genderSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {


            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
                if (view == null) // no item selected
                    return

                if (i == 0) {
                    val textView = view.findViewById<TextView>(R.id.tvCountryName)
                    textView.setTextColor(resources.getColor(R.color.colorGray))

                } else {
                    val textView = view.findViewById<TextView>(R.id.tvCountryName)
                    textView.setTextColor(resources.getColor(R.color.colorPrimary))

                }


            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {

            }
        }

        // Edit mode: the pet-ID input and type chooser are hidden and the form is filled from the
        // passed pet.
        if (intent.hasExtra("pet")){
            editPet = intent.getParcelableExtra("pet")
            Timber.d("edit pet = $editPet")
            supportActionBar?.title = "Perfil do pet"

            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            petIDLayout.visibility = View.GONE
            codeEdtEdit.setText(editPet?.cupet.toString())
            msg.visibility = View.GONE
            selectTypeLL.visibility = View.GONE
            // The delete button appears only when can_delete is explicitly true; false or null
            // leaves it hidden.
            if (editPet?.can_delete != null)
                if (editPet?.can_delete == true)
                    deleteBtn.visibility = View.VISIBLE

            //parse birth
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            var date = Date()
            try {
                date = formatter.parse(editPet?.birth)
            }
            catch (e: Exception){
                e.printStackTrace()
            }
            Timber.d("format date=$date")

            val newFormat = SimpleDateFormat("dd/MM/yyyy")
            var formattedDate = ""
            try {
                formattedDate = newFormat.format(date)
            }
            catch (e: Exception){
                e.printStackTrace()
            }
            myCalendar.timeInMillis = date.time


            // Any gender other than "macho", including null, shows as Fêmea (position 1).
            val genderInt = if (editPet?.gender.equals("macho")) 2 else 1
            // The !! throws if the pet has no breed, pet type or type name.
            val isCat = editPet?.breed?.pet_type?.name?.equals("Gato")!!
            val petTypeIndex = if (isCat) 1 else 0
            var breedIndex = -1
            // Finds the pet's breed in the type's list; if it is absent breedIndex stays -1, so
            // setSelection(0) shows the placeholder. A breed at index 3 selects spinner position
            // 4.
            for ((index, breed) in UserPref.home?.pet_types?.get(petTypeIndex)?.breeds?.withIndex()!!) {
                if (editPet?.breed_id == breed?.id) {
                    breedIndex = index
                    break
                }
            }
            // Must run before breedSpinner.setSelection, because replacing the adapter resets the
            // selection to the placeholder.
            setTypeSelected(petTypeIndex == 0, true)
            nameEdt.setText(editPet?.name)
            weightEdt.setText(editPet?.weight)
            birthdayEdt.setText(formattedDate)
            genderSpinner.setSelection(genderInt)
            breedSpinner.setSelection(breedIndex+1)
        }
        else {
            // Register mode hides the edit-only code field.
            inputCodeEdit.visibility = View.GONE
            supportActionBar?.title = "Cadastre o seu pet"
            if (intent.getBooleanExtra("canGoBack", false)) {
                canGoBack = true
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
            }
        }

        typeCat.setOnClickListener {
            setTypeSelected(false)
        }

        typeDog.setOnClickListener {
            setTypeSelected(true)
        }

        // Forces the dog breed list on first display, since isDog already starts true and would
        // otherwise make setTypeSelected return early.
        if (editPet == null)
            setTypeSelected(true, true)

        // TYPE_NULL keeps the keyboard from editing the field; both a click and gaining focus open
        // the picker.
        birthdayEdt.inputType = InputType.TYPE_NULL
        birthdayEdt.setOnClickListener {
            showDateDialog()
        }
        birthdayEdt.setOnFocusChangeListener { v, hasFocus ->
            when {
                hasFocus -> showDateDialog()
            }
        }
        deleteBtn.setOnClickListener {
            alert("Você quer deixar de ser o guardião desse pet?")
            {
                title = "Guardião"
                positiveButton("Sim") {
                    // Set before the request so showLoading and showSuccess display deletion
                    // messages.
                    isDelete = true
                    viewModel.deletePet(editPet?.id.toString())
                }
                negativeButton(android.R.string.no) {
                }
            }.show()
        }
    }


    @SuppressLint("SetTextI18n")
    fun setTypeSelected(isDogP : Boolean, firstSet : Boolean = false) {
        // firstSet bypasses the unchanged-type check so the adapter is built even when the type
        // matches. Each rebuild drops the current breed choice back to the placeholder.
        if (isDog == isDogP && !firstSet) return
        isDog = isDogP
        if (isDog) {
            typeDog.alpha = 1f
            typeCat.alpha = 0.2f
            var breedNames = arrayListOf<String>()
            breedNames.add("Raça")
            // The !! throws if UserPref.home or the dog breeds list is missing.
            UserPref.home?.pet_types?.get(0)?.breeds!!.forEach {
                breedNames.add(it?.name.toString())
            }
            val adapter = ArrayAdapter<String>(
                this,
                R.layout.view_spinner, R.id.tvCountryName, breedNames
            )
            breedSpinner.setAdapter(adapter)
            breedSpinner.setTitle("Selecione a raça de cachorro")
        }
        else {
            typeDog.alpha = 0.2f
            typeCat.alpha = 1f
            var breedNames = arrayListOf<String>()
            breedNames.add("Raça")
            // Cat breeds come from pet_types index 1; the same !! applies.
            UserPref.home?.pet_types?.get(1)?.breeds!!.forEach {
                breedNames.add(it?.name.toString())
            }
            val adapter = ArrayAdapter<String>(
                this,
                R.layout.view_spinner, R.id.tvCountryName, breedNames
            )
            breedSpinner.setAdapter(adapter)
            breedSpinner.setTitle("Selecione a raça de gato")
        }
    }

    fun showDateDialog(){
        Timber.d("aniversario clique")
        hideKeyboard()
        @SuppressLint("SimpleDateFormat")
        val dateSetListener = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            myCalendar.set(Calendar.YEAR, year)
            myCalendar.set(Calendar.MONTH, monthOfYear)
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

            val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            birthdayEdt.setText(sdf.format(myCalendar.time))
            birthdayEdt.setSelection(birthdayEdt.text?.toString()?.length!!)
            birthdayEdt.error = null
        }
        val dialog = DatePickerDialog(this, dateSetListener, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
            myCalendar.get(Calendar.DAY_OF_MONTH)
        )
        // Allowed birthdays run from 40 years ago up to now.
        dialog.datePicker.maxDate = Calendar.getInstance().timeInMillis
        val newCal = Calendar.getInstance()
        newCal.add(Calendar.YEAR, -40)
        dialog.datePicker.minDate = newCal.timeInMillis
        // The dialog cannot be dismissed by tapping outside or pressing back.
        dialog.setCancelable(false)
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "") { _, _ ->
        }
        dialog.show()
    }

    override fun onResume() {
        super.onResume()
        // Analytics records a different screen name for register and edit modes.
        if (editPet == null)
            FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "Registro pet", null)
        else
            FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "Perfil pet", null)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.register, menu)
        // The save item (first menu item) is hidden while loading or after success, which is why
        // the show* methods invalidate the menu.
        if ( viewModel.currentState.value == ViewModelState.LOADING
            || viewModel.currentState.value == ViewModelState.SUCCESS){
            menu?.getItem(0)?.isVisible = false
            return super.onCreateOptionsMenu(menu)
        }
        if(menu == null)
            return super.onCreateOptionsMenu(menu)

        val saveBtn = menu.getItem(0) ?: return super.onCreateOptionsMenu(menu)
        saveBtn.isVisible = true
        return super.onCreateOptionsMenu(menu)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            item.itemId == android.R.id.home -> {
                finish()
                return true
            }
            item.itemId == R.id.save -> {
                // A failed validate leaves its own error showing and still consumes the click.
                if (validate()){
                    hideKeyboard()
                    val newPet : Pet
                    // A non-empty code sends only the active user's id and the code, ignoring the
                    // rest of the form.
                    if (codeEdt.text.toString().isNotEmpty()){
                        newPet = Pet(null ,null, null , UserPref.activeUser?.id
                            , null , null, null, null, null, null, codeEdt.text.toString(), null, null, null, null)
                    }
                    else {
                        val petTypeIndex = if (isDog) 0 else 1
                        // Position minus one skips the placeholder; validate has already rejected
                        // position 0.
                        val breed =
                            UserPref.home?.pet_types?.get(petTypeIndex)?.breeds?.get(breedSpinner.selectedItemPosition - 1)
                        Timber.d("raça=${breed?.name}")
                        val formatter = DecimalFormat("00")
                        // Calendar months are zero-based, so March 5, 2019 (MONTH 2) becomes
                        // "2019-03-05".
                        val birth = "${myCalendar.get(
                            Calendar.YEAR
                        )}-${formatter.format(myCalendar.get(Calendar.MONTH) + 1)}-${formatter.format(
                            myCalendar.get(Calendar.DAY_OF_MONTH))}"
                        Timber.d("birth=$birth")

                        newPet = Pet(
                            null,
                            null,
                            breed?.id,
                            UserPref.activeUser?.id,
                            nameEdt.text.toString(),
                            weightEdt.text.toString(),
                            birth,
                            when (genderSpinner.selectedItemPosition) { 1 -> "femea"; 2 -> "macho"; else -> "" },
                            null,
                            null, codeEdt.text.toString(), null, null, null, null
                        )
                    }
                    // Edit mode sends the new values under the existing pet's id; otherwise a new
                    // pet is registered.
                    if (editPet != null)
                        viewModel.editPet(editPet?.id.toString(),newPet)
                    else
                        viewModel.registerPet(newPet)
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Checks run in order name, breed, birthday and stop at the first failure; weight and gender
     * are never checked.
     */
    fun validate() : Boolean {
        hideKeyboard()

        inputName.error = null
        inputWeight.error = null
        inputBirthday.error = null

        // Entering a code skips every form check.
        if (codeEdt.text.toString().isNotEmpty()){
            return true
        }

        if (nameEdt.text.toString().isEmpty()) {
            inputName.error = "Digite o nome do pet"
            return false
        }
        if (breedSpinner.selectedItemPosition == 0){
            val snackbar = Snackbar.make(breedSpinner, "Selecione uma raça", Snackbar.LENGTH_SHORT)
            snackbar.view.setBackgroundColor(ContextCompat.getColor(breedSpinner.context, R.color.colorError))
            snackbar.show()
            return false
        }
        if (birthdayEdt.text.toString().isEmpty()) {
            inputBirthday.error = "Informe o aniversário do pet"
            return false
        }
        return true
    }
}
