/*
 * Shows the pet vaccines not yet marked as checked, grouped under one header row per pet, and lets
 * the user request vaccines. The vaccine list and the profile data are read from UserPref. Whether
 * the request button and the schedule panel are visible depends on the main activity's current
 * user response. onActivityCreated builds the list with handleList and wires the RecyclerView and
 * both buttons. When the profile is incomplete, the request button sends the user to registration,
 * and onActivityResult clicks the button again once that screen returns OK.
 */
package gartetor.com.br.kotlinbaseapp.main

import gartetor.com.br.kotlinbaseapp.R
import gartetor.com.br.kotlinbaseapp.models.VaccineItem
import gartetor.com.br.kotlinbaseapp.register.RegisterActivity
import gartetor.com.br.kotlinbaseapp.selectvaccines.ORDER_BY_COMPLEMENTARY
import gartetor.com.br.kotlinbaseapp.selectvaccines.SelectVaccinesActivity
import gartetor.com.br.kotlinbaseapp.utils.UserPref

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.firebase.analytics.FirebaseAnalytics

import java.text.SimpleDateFormat
import java.util.Date

import org.jetbrains.anko.startActivity

import timber.log.Timber

class OtherVaccinesFragment : Fragment() {

    /**
     * Request code that onActivityResult checks to recognise the return from RegisterActivity.
     */
    val REQUEST_PROFILE_FROM_OTHER = 13

    companion object {
        fun newInstance(): OtherVaccinesFragment {
            return OtherVaccinesFragment()
        }
    }

    private lateinit var viewModel: ToDoVaccinesViewModel
    var adapter: MyAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.to_do_vaccines_fragment, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(ToDoVaccinesViewModel::class.java)

        val list = handleList(UserPref.timeline?.plan)

        // The adapter is not assigned until a few lines below, so this call only toggles the empty
        // layout; the rows reach the adapter through its constructor.
        setData()

        view!!.findViewById<RecyclerView>(R.id.recycler).layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false).apply {
                isAutoMeasureEnabled = false
            }

        adapter = MyAdapter(
            activity as Context,
            ArrayList(list)
        )

        view!!.findViewById<RecyclerView>(R.id.recycler).adapter = adapter

        view!!.findViewById<ImageView>(R.id.contactBtn).setOnClickListener {
           (activity as MainActivity).sendEmail()
        }

        // A null user response or a null can_request hides the button, because showButton treats
        // anything but true as hidden.
        showButton((requireActivity() as MainActivity).mainViewModel.userResponse.value?.can_request)
        showRequestLayout((requireActivity() as MainActivity).mainViewModel.userResponse.value?.schedule!=null)

        // The selection screen receives every plan item with can_request == true, taken from the
        // full timeline plan rather than the filtered list, so it can include checked vaccines.
        view!!.findViewById<MaterialButton>(R.id.requestBtn).setOnClickListener {

            // A phone or address that is null or empty, or a null city, counts as an incomplete
            // profile.
            if(UserPref.activeUser?.phone.isNullOrEmpty() || UserPref.activeUser?.city==null || UserPref.activeUser?.address.isNullOrEmpty()){

                AlertDialog.Builder(activity as MainActivity)
                    .setTitle("Complete seu perfil")
                    .setMessage("Para continuar, complete os dados do seu perfil")
                    .setPositiveButton("Entendi") { _, _ ->
                        startActivityForResult(
                            Intent(
                                requireActivity(),
                                RegisterActivity::class.java
                            ), REQUEST_PROFILE_FROM_OTHER
                        )
                    }.show()

                // Stops here so the selection screen opens only once the profile check passes.
                return@setOnClickListener
            }

            (activity as MainActivity).startActivity<SelectVaccinesActivity>(
                "vaccines" to ArrayList(
                    UserPref.timeline?.plan.orEmpty().filter { it.can_request == true }
                ), "order" to ORDER_BY_COMPLEMENTARY
            )
        }

    }

    fun showButton(show: Boolean?) {
        if (show == true) {
            view!!.findViewById<MaterialButton>(R.id.requestBtn).visibility = View.VISIBLE
        } else {
            view!!.findViewById<MaterialButton>(R.id.requestBtn).visibility = View.GONE
        }
    }

    fun showRequestLayout(show: Boolean?) {
        if (show == true) {
            view!!.findViewById<LinearLayout>(R.id.scheduleLayout).visibility = View.VISIBLE

            // The panel's visibility follows the user response in the main view model, but its
            // text comes from UserPref.activeUser. If that schedule is null, the panel is shown
            // with its existing text unchanged.
            if (UserPref.activeUser?.schedule != null) {
                val date = UserPref.activeUser?.schedule?.begin

                if (Timber.treeCount() > 0) Timber.d("schedule date=$date")

                // Expects year-month-day followed by a 24-hour time with seconds; the result is
                // split into day/month/year and hour:minute strings.
                val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                // If parsing fails, the date and time are left blank.
                var fullDate: Date? = null

                try {
                    fullDate = inputFormat.parse(date)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                if (Timber.treeCount() > 0) Timber.d("format date=$fullDate")

                val dateFormat = SimpleDateFormat("dd/MM/yyyy")
                val timeFormat = SimpleDateFormat("HH:mm")

                var realFinalDate = ""
                var realFinalTime = ""

                // Formatting a null fullDate throws, so when parsing failed both strings stay
                // empty.
                try {
                    realFinalDate = dateFormat.format(fullDate)
                    realFinalTime = timeFormat.format(fullDate)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                view!!.findViewById<TextView>(R.id.schedule_date).text = realFinalDate
                view!!.findViewById<TextView>(R.id.schedule_time).text = realFinalTime
            }

        } else {
            view!!.findViewById<LinearLayout>(R.id.scheduleLayout).visibility = View.GONE
        }
    }

    /**
     * Rebuilds the rows from UserPref and pushes them to the adapter when there are any. An empty
     * result only shows the empty layout and leaves the adapter's old rows in place.
     */
    fun setData() {
        if (Timber.treeCount() > 0) Timber.d("setData")

        val list = handleList(UserPref.timeline?.plan)

        // Any non-empty result has at least two rows, because every group adds a header before its
        // items.
        if (list.size > 0) {
            hideEmpty()
            adapter?.updateList(ArrayList(list))
        } else
            showEmpty()
    }

    // Keeps the unchecked vaccines, grouped by pet name, each group preceded by a header row
    fun handleList(newList: ArrayList<VaccineItem>?): ArrayList<VaccineItem> {
        if (newList == null) return ArrayList()

        // A null checked flag counts as unchecked. groupBy keeps groups in order of first
        // appearance, so unchecked items for pets A, B, A give [header A, A1, A3, header B, B2].
        // Items whose pet or name is null share one group whose header name is null.
        val grouped = newList.filter { it.vaccine?.checked != true }.groupBy { it.pet?.name }

        val list = ArrayList<VaccineItem>()
        for ((name, items) in grouped) {
            list.add(VaccineItem(type = VaccineItem.TYPE_HEADER, headerName = name))
            for (item in items) {
                list.add(item)
            }
        }
        return list
    }

    fun showEmpty() {
        view!!.findViewById<LinearLayout>(R.id.emptyLayout).visibility = View.VISIBLE
    }

    fun hideEmpty() {
        view!!.findViewById<LinearLayout>(R.id.emptyLayout).visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        // Reports the screen name to Firebase Analytics on every resume, not only on first
        // display.
        FirebaseAnalytics.getInstance(activity as Context).setCurrentScreen(
            (activity as MainActivity), "Complementares", null
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A successful registration replays the request click, which runs the profile check again.
        // If the data is still incomplete, the dialog appears again.
        if (requestCode == REQUEST_PROFILE_FROM_OTHER && resultCode == Activity.RESULT_OK) {
            view!!.findViewById<MaterialButton>(R.id.requestBtn).performClick()
        }
    }
}
