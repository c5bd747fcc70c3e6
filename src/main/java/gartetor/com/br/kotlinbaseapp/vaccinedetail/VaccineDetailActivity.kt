/*
 * Shows one vaccine or service item passed in the launching intent and lets the user confirm it by
 * picking a date and posting it through VaccineDetailViewModel. The view model's currentState
 * LiveData is handed to handleState, and the show* overrides switch the action bar, progress
 * overlay and options menu for each state. Save validates the date text and builds a
 * year-month-day string from myCalendar, which the date dialog fills. On success a message is
 * shown and finish() is posted after 1200 ms on the handler. onStop cancels that post and
 * onRestart posts it again while the state is still SUCCESS.
 */
package gartetor.com.br.kotlinbaseapp.vaccinedetail

import gartetor.com.br.kotlinbaseapp.R
import gartetor.com.br.kotlinbaseapp.base.BaseActivity
import gartetor.com.br.kotlinbaseapp.models.VaccineDone
import gartetor.com.br.kotlinbaseapp.models.VaccineItem
import gartetor.com.br.kotlinbaseapp.models.ViewModelState
import gartetor.com.br.kotlinbaseapp.utils.hideKeyboard

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.DatePicker

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_vaccine_detail.*

import timber.log.Timber

class VaccineDetailActivity : BaseActivity() {

    var vaccine : VaccineItem? = null

    /**
     * Created with the activity on the main thread, so callbacks posted here run on the UI thread;
     * it only carries the delayed finish() from showSuccess.
     */
    val handler = Handler()

    /**
     * Resolved on first access, which is the observe call in onCreate; ViewModelProviders scopes
     * it to this activity, so it and its state survive configuration changes.
     */
    val viewModel by lazy {
        ViewModelProviders.of(this).get(VaccineDetailViewModel::class.java)
    }

    /**
     * Starts at the current moment; the date dialog opens on its day and writes the picked day
     * back into it, and save reads year, month and day from it.
     */
    var myCalendar: Calendar = Calendar.getInstance()

    override fun showLoading() {
        supportActionBar?.hide()
        progressLayout.visibility = View.VISIBLE
        // Rebuilds the options menu through onCreateOptionsMenu so it matches the new state.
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
        progressLayout.visibility = View.GONE
        // The snackbar is anchored to the progress overlay, which has just been hidden.
        val snackbar = Snackbar.make(progressLayout, getString(R.string.network_error), Snackbar.LENGTH_SHORT)
        snackbar.view.setBackgroundColor(ContextCompat.getColor(progressLayout.context, R.color.colorError))
        snackbar.show()
    }

    override fun showEmpty() {

    }

    override fun showSuccess() {
        supportActionBar?.show()
        invalidateOptionsMenu()
        // Only the spinner inside the overlay is hidden; the overlay itself stays up to show the
        // message until the activity finishes.
        login_progress.visibility = View.GONE
        progress_msg.text = "Vacina confirmada!"
        handler.postDelayed({
            finish()
        }, 1200)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vaccine_detail)
        // Passing the activity as lifecycle owner means state changes reach handleState only while
        // it is started, and the observer is removed on destroy.
        viewModel.currentState.observe(this, Observer(this::handleState))

        supportActionBar?.title = "Confirmar vacina"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The extra may be absent; every later read of vaccine is null-safe.
        this.vaccine = intent.getParcelableExtra("vaccine")
        about.text = vaccine?.vaccine?.about
        name.text = vaccine?.vaccine?.name
        petName.text = vaccine?.pet?.name

        // Only TYPE_SERVICE gets the service icon; a null item or type falls through to the
        // vaccine icon.
        img.setImageResource(
            if(vaccine?.type!=null && vaccine?.type == VaccineItem.TYPE_SERVICE) R.drawable.ic_servicosrealizados else R.drawable.ic_vacinasrealizadas
        )

        when {
            vaccine?.available_at == null -> {
                // No availability date: the name is left untouched
            }
            // Reached only when available_at is set; a missing pet or puppy flag counts as adult.
            vaccine?.pet?.puppy == true -> {
                if (vaccine?.vaccine?.puppy_doses == null || vaccine?.vaccine!!.puppy_doses!! <= 1)
                    name.text = "" + name.text
                else
                    name.text = "" + name.text
            }
            vaccine?.vaccine?.adult_doses == null || vaccine?.vaccine!!.adult_doses!! <= 1 -> {
                name.text = "" + name.text
            }
            else -> {
                name.text = "" + name.text
            }
        }


        var date: Date
        var formatter: SimpleDateFormat

        Timber.d("received date=${vaccine?.available_at}")


        formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        date = Date()

        try {
            // If available_at is null or not in this pattern, parse throws, the exception is
            // logged, and date keeps the current time.
            date = formatter.parse(vaccine?.available_at)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        Timber.d("format date=$date")

        formatter = SimpleDateFormat("dd/MM/yyyy")
        try {
            val dateString = formatter.format(date)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // TYPE_NULL keeps the soft keyboard away; the focus listener catches the first tap, which
        // only gives focus, and the click listener catches later taps.
        dateEdt.inputType = InputType.TYPE_NULL
        dateEdt.setOnClickListener {
            showDateDialog()
        }
        dateEdt.setOnFocusChangeListener { v, hasFocus ->
            if(hasFocus){
                showDateDialog()
            }

        }

        supportActionBar?.title = if(vaccine?.type!=null && vaccine?.type == VaccineItem.TYPE_SERVICE) "Serviço" else "Vacina"

        dateEdt.visibility = View.GONE

    }

    /**
     * Opens a date picker on myCalendar's day, limited to dates from 40 years ago up to now; a
     * chosen date updates myCalendar and the dateEdt text.
     */
    fun showDateDialog() {
        hideKeyboard()
        val dateSetListener: DatePickerDialog.OnDateSetListener =
            object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(
                    view: DatePicker, year: Int, monthOfYear: Int,
                    dayOfMonth: Int
                ) {
                    myCalendar.set(Calendar.YEAR, year)
                    myCalendar.set(Calendar.MONTH, monthOfYear)
                    myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                    // Built on each pick with the default locale, formatting only day, month and
                    // year.
                    val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

                    dateEdt.setText(sdf.format(myCalendar.time))
                    // Puts the cursor after the new text and clears any earlier error on the
                    // field.
                    dateEdt.setSelection(dateEdt.text!!.toString().length)
                    dateEdt.error = null
                }
            }

        val mYear = myCalendar.get(Calendar.YEAR)
        val mMonth = myCalendar.get(Calendar.MONTH)
        val mDay = myCalendar.get(Calendar.DAY_OF_MONTH)

        val dpd = DatePickerDialog(
            this, dateSetListener, mYear, mMonth,
            mDay
        )
        // Read when the dialog is built, so any day after today cannot be picked.
        dpd.datePicker.maxDate = Calendar.getInstance().timeInMillis
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.YEAR, -40)
        dpd.datePicker.minDate = calendar.timeInMillis
        // Back presses and outside touches do not dismiss the dialog.
        dpd.setCancelable(false)
        // Negative button with no label and no action
        dpd.setButton(DialogInterface.BUTTON_NEGATIVE, "", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {

            }
        })
        dpd.show()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        menuInflater.inflate(R.menu.register, menu)

        if(viewModel.currentState.value == ViewModelState.LOADING || viewModel.currentState.value == ViewModelState.SUCCESS) {
        }

        // Inflation runs first so getItem(0) refers to the register menu's first item, which is
        // always hidden here.
        menu?.getItem(0)?.apply {
            isVisible = false
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onStop() {
        // Drops the delayed finish() posted by showSuccess, so it never runs after the activity
        // has stopped; onRestart posts it again.
        handler.removeCallbacksAndMessages(null)
        super.onStop()
    }

    override fun onRestart() {
        super.onRestart()
        // Reposts the delayed finish dropped in onStop, so a success reached before the activity
        // stopped still closes it.
        if (viewModel.currentState.value == ViewModelState.SUCCESS) showSuccess()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            item.itemId == R.id.save -> {
                if (validate()) {
                    hideKeyboard()
                    // Calendar months are 0-based, so month index 2 becomes "03", and day 5
                    // becomes "05"; the request date reads year-03-05.
                    val df = DecimalFormat("00")
                    val date = "${myCalendar.get(Calendar.YEAR)}-" +
                            "${df.format(myCalendar.get(Calendar.MONTH)+1)}-" +
                            "${df.format(myCalendar.get(Calendar.DAY_OF_MONTH))}"
                    // Posting only starts the view model's work; the outcome reaches the UI
                    // through currentState.
                    viewModel.postVaccine(vaccine?.id.toString(), VaccineDone(date))
                }
                true
            }

            item.itemId == android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Only checks that the field is non-empty; it shows an error snackbar and returns false when
     * the text is blank, otherwise true.
     */
    fun validate(): Boolean {
        if (dateEdt.text.toString().isEmpty()) {
            val snackbar = Snackbar.make(dateEdt, "Preencha a data de realização", Snackbar.LENGTH_SHORT)
            snackbar.view.setBackgroundColor(ContextCompat.getColor(dateEdt.context, R.color.colorError))
            snackbar.show()
            return false
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        // Reports the screen name to Firebase Analytics each time the activity resumes.
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "Detalhe vacina", null)
    }
}
