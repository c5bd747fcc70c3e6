/*
 * Lets the user pick a date and a time slot and then confirm an appointment, either by booking it
 * directly or by passing it on to card payment. Each change of the view model's currentState goes
 * to handleState, and showSuccess turns the view model's response list into the date spinner.
 * Picking a date loads that entry's appointments into ScheduleAdapter, whose selected slot the
 * confirm button reads. The bookState observer then reacts to the booking call. One Handler runs
 * the delayed UI work and is cleared in onStop.
 */
package gartetor.com.br.kotlinbaseapp.schedule

import gartetor.com.br.kotlinbaseapp.R
import gartetor.com.br.kotlinbaseapp.base.BaseActivity
import gartetor.com.br.kotlinbaseapp.creditcard.CreditCardActivity
import gartetor.com.br.kotlinbaseapp.models.BookedAppointmentRequest
import gartetor.com.br.kotlinbaseapp.models.Schedule
import gartetor.com.br.kotlinbaseapp.models.ServiceRequest
import gartetor.com.br.kotlinbaseapp.models.VaccineItem
import gartetor.com.br.kotlinbaseapp.models.ViewModelState
import gartetor.com.br.kotlinbaseapp.selectvaccines.SelectVaccinesActivity
import gartetor.com.br.kotlinbaseapp.utils.UserPref
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.github.javiersantos.materialstyleddialogs.enums.Style
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.android.synthetic.main.activity_schedule.*
import org.jetbrains.anko.startActivity
import timber.log.Timber

class ScheduleActivity : BaseActivity() {

    /**
     * Null until the end of onCreate, so every access uses a safe call.
     */
    var adapter: ScheduleAdapter? = null

    /**
     * Taken from the launching intent and handed on, unchanged, to the card screen and to the
     * vaccine selection screen.
     */
    var order: String? = null

    /**
     * Lazy, so the view model is first fetched when onCreate starts observing it.
     */
    val viewModel: ScheduleViewModel by lazy {
        ViewModelProviders.of(this).get(ScheduleViewModel::class.java)
    }

    /**
     * Posts the delayed finish in showError and the delayed hiding of the progress layout in
     * showSuccess.
     */
    val handler = Handler()

    /**
     * Replaced in onCreate from the intent. Items are split by type into regular vaccines and
     * services when prices and the booking request are built.
     */
    var vaccines = ArrayList<VaccineItem>()

    /****************************************************************

    show loading

     ****************************************************************/

    override fun showLoading() {
        progressLayout.visibility = View.VISIBLE
    }

    override fun hideLoading() {
        progressLayout.visibility = View.GONE
    }

    override fun showError() {

        val snackbar = Snackbar.make(progressLayout, "Ops, algo deu errado. Tente novamente.", Snackbar.LENGTH_SHORT)
        snackbar.view.setBackgroundColor(ContextCompat.getColor(progressLayout.context, R.color.colorError))
        snackbar.show()

        // Closes the screen two seconds after the error. If onStop runs first, the callback is
        // removed and finish does not happen.
        handler.postDelayed({
            this.finish()
        }, 2000L)
    }

    override fun showSuccess() {

        // With no response, the spinner and the slot list stay empty.
        val list = viewModel.response.value ?: arrayListOf()

        val dates = arrayListOf<String>()

        list.forEach {

            // A null date becomes the text "null". Parsing that fails, so the entry falls back to
            // the current date.
            val date = it?.data.toString()

            val parser = SimpleDateFormat("yyyy-MM-dd")

            var formatted: Date = Date()

            try {
                // On a parse failure, formatted keeps the current time. The entry is still added,
                // which keeps dates index-aligned with list.
                formatted = parser.parse(date)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Reorders the parsed date from year-month-day to day/month/year for display.
            val formatter = SimpleDateFormat("dd/MM/yyyy")
            var date_ = ""
            try {
                date_ = formatter.format(formatted)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            dates.add(date_)
        }

        // Replaces the empty adapter set up in onCreate.
        val spinnerArrayAdapter = ArrayAdapter(this, R.layout.view_spinner_date, R.id.name, dates)
        spinnerArrayAdapter.setDropDownViewResource(R.layout.view_spinner_dropdown)
        dateSpinner.adapter = spinnerArrayAdapter


        // Replaces the listener set in onCreate, adding an update of the slot list.
        dateSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {


                // The spinner position indexes list directly, because dates holds exactly one text
                // per list entry. This runs before the null-view check, so the slots update even
                // when no view is given.
                adapter?.updateList(list[position].appointment)

                if (view == null) {
                    return
                }

                val item = view.findViewById<TextView>(R.id.name)
                item.setTextColor(resources.getColor(R.color.colorPrimary))
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

        Timber.d("my list = $list")

        // The loading layout stays up 900 ms after the data arrives. If the screen stops first, it
        // is not hidden by this callback.
        handler.postDelayed({

            progressLayout.visibility = View.GONE

        }, 900L)

    }

    override fun showEmpty() {
        progressLayout.visibility = View.GONE
    }


    /****************************************************************

    on create

     ****************************************************************/


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_schedule)
        // May be null; it is forwarded as is.
        order = intent.getStringExtra("order")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Agendar solicitação"

        viewModel.currentState.observe(this, Observer {
            handleState(it)
        })

        // The booking progress is shown on LOADING. It is hidden on ERROR, which keeps the screen
        // open for another try, but not on SUCCESS, where a non-cancelable dialog closes the
        // screen through its only button.
        viewModel.bookState.observe(this, Observer {
            when (it) {

                ViewModelState.LOADING -> {

                    progressBook.visibility = View.VISIBLE

                }

                ViewModelState.SUCCESS -> {

                    MaterialStyledDialog.Builder(this)
                            .setTitle("Solicitação confirmada!")
                            .setHeaderColor(R.color.colorPrimary)
                            .setCancelable(false)
                            .setDescription("Você receberá um email com os dados do Médico Veterinário!")
                            .setPositiveText("Entendi")
                            .onPositive { _, _ ->

                                finish()
                            }
                            .withIconAnimation(true)
                            .withDialogAnimation(true)
                            .setIcon(R.drawable.ic_check_white)
                            .setStyle(Style.HEADER_WITH_ICON)
                            .show()

                }

                ViewModelState.ERROR -> {

                    progressBook.visibility = View.GONE

                    val snackbar = Snackbar.make(progressBook, "Ops, algo deu errado. Tente novamente", Snackbar.LENGTH_SHORT)
                    snackbar.view.setBackgroundColor(ContextCompat.getColor(progressBook.context, R.color.colorError))
                    snackbar.show()

                }
            }
        })

        // Ties the view model to this activity's lifecycle events.
        lifecycle.addObserver(viewModel)

        // A missing extra gives an empty list, so the vaccine and service amounts are zero and the
        // total is just the city fee.
        vaccines = intent.getParcelableArrayListExtra<VaccineItem>("vaccines") ?: ArrayList()

        // The spinner starts empty until showSuccess fills it.
        val spinnerArrayAdapter = ArrayAdapter(this, R.layout.view_spinner_date, R.id.name, arrayListOf<String>())
        spinnerArrayAdapter.setDropDownViewResource(R.layout.view_spinner_dropdown)
        dateSpinner.adapter = spinnerArrayAdapter

        dateSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                if (view == null) {
                    return
                }
                val item = view.findViewById<TextView>(R.id.name)
                item.setTextColor(resources.getColor(R.color.colorPrimary))
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

        confirmBtn.setOnClickListener {

            // Null when no slot has been chosen.
            val schedule = adapter?.getSelected()

            if (schedule == null) {

                val snackbar = Snackbar.make(confirmBtn, "Selecione um horário", Snackbar.LENGTH_SHORT)
                snackbar.view.setBackgroundColor(ContextCompat.getColor(confirmBtn.context, R.color.colorError))
                snackbar.show()

                return@setOnClickListener
            }

            val user = UserPref.activeUser

            // A missing user or a null no_charge counts as false and sends the user to card
            // payment. Only a true value books directly.
            val canPay = user?.no_charge ?: false

            if (canPay) {

                bookAppointment(schedule)

            } else {

                // Finishing here means pressing back on the card screen does not return to this
                // one.
                startActivity<CreditCardActivity>("vaccines" to vaccines, "appointment_id" to schedule.id, "order" to order)
                finish()
            }
        }

        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        recycler.layoutManager = layoutManager

        // Starts empty and is filled when a date is selected.
        adapter = ScheduleAdapter(this, arrayListOf())

        recycler.adapter = adapter
    }

    /****************************************************************

    "book appointment"

     ****************************************************************/

    fun bookAppointment(schedule: Schedule) {

        // This local list shadows the field. It keeps only regular items that have an id.
        val vaccines = arrayListOf<Int>()
        this.vaccines.forEach {

            if (it.id != null && it.type == VaccineItem.TYPE_REGULAR)
                vaccines.add(it.id!!)
        }

        val services = arrayListOf<ServiceRequest>()
        this.vaccines.forEach {

            if (it.type == VaccineItem.TYPE_SERVICE) {
                // A missing pet or vaccine id is sent as 0.
                val service = ServiceRequest(it.pet?.id ?: 0, it.vaccine?.id
                        ?: 0)
                services.add(service)
            }
        }

        val user = UserPref.activeUser

        // no_charge is always true here, because this method is only reached on the no-charge
        // path. Amounts are sent as Double text, for example "120.0".
        val request = BookedAppointmentRequest(

                guardian_id = user?.id,
                fee = UserPref.activeUser?.city_fee,
                amount_vaccines = getVaccinePrice().toString(),
                amount_services = getServicesPrice().toString(),
                total = getTotalPrice().toString(),
                vaccinations = vaccines,
                services = services,
                no_charge = true

        )

        // A schedule without an id is booked as 0.
        viewModel.bookAppointment(schedule.id ?: 0, request)

    }

    /****************************************************************

    "get total"

     ****************************************************************/

    fun getTotalPrice(): Double {

        // Sums every item whatever its type, then adds the city fee. For example, a regular item
        // of 50, a service of 30 and a fee of 10 give 90.0. This equals the vaccine price plus the
        // service price plus the fee only when each item is one of those two types.
        var total = 0.0
        vaccines.forEach {
            total += it.vaccine?.amount?.toDouble() ?: 0.0
            Timber.d("adding - $total")
        }
        return total + (UserPref.activeUser?.city_fee?.toDouble() ?: 0.0)
    }

    /**
     * Items with no vaccine or no amount count as 0.0, and an empty list gives 0.0.
     */
    fun getVaccinePrice(): Double {
        return vaccines.filter { it.type == VaccineItem.TYPE_REGULAR }.map {
            it.vaccine?.amount?.toDouble() ?: 0.0
        }.sum()
    }

    fun getServicesPrice(): Double {
        return vaccines.filter { it.type == VaccineItem.TYPE_SERVICE }.map {
            it.vaccine?.amount?.toDouble() ?: 0.0
        }.sum()
    }

    /****************************************************************

    on options item selected

     ****************************************************************/

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The toolbar up arrow goes through onBackPressed, so both lead to the same place.
        when (item.itemId) {

            android.R.id.home -> {
                onBackPressed()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    /****************************************************************

    on back pressed

     ****************************************************************/

    override fun onBackPressed() {
        // Instead of returning to the previous screen, back opens a new vaccine selection screen
        // carrying the current items and order.
        startActivity<SelectVaccinesActivity>("vaccines" to vaccines, "order" to order)
        finish()
    }


    /****************************************************************

    on stop

     ****************************************************************/

    override fun onStop() {
        super.onStop()
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()

        // Reports this screen to Firebase Analytics under a fixed screen name.
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "Agendamento", null)
    }
}
