/*
 * Shows the services each of the user's pets can receive, read from the timeline cached in
 * UserPref, as a flat RecyclerView list of pet headers and service rows. onActivityCreated builds
 * that list with handleList, toggles the empty message through setData, and sets the request
 * button and the appointment panel from the host MainActivity's user response. Tapping the request
 * button either sends the user to RegisterActivity to complete the profile or opens
 * SelectVaccinesActivity with the plan items that can be requested. A successful return from
 * RegisterActivity replays that tap through onActivityResult. The fragment must be hosted by
 * MainActivity, since several steps cast the activity to it.
 */
package gartetor.com.br.kotlinbaseapp.main

import gartetor.com.br.kotlinbaseapp.R
import gartetor.com.br.kotlinbaseapp.models.Pet
import gartetor.com.br.kotlinbaseapp.models.VaccineItem
import gartetor.com.br.kotlinbaseapp.register.RegisterActivity
import gartetor.com.br.kotlinbaseapp.selectvaccines.ORDER_BY_SERVICES
import gartetor.com.br.kotlinbaseapp.selectvaccines.SelectVaccinesActivity
import gartetor.com.br.kotlinbaseapp.utils.UserPref
import android.app.Activity
import android.app.AlertDialog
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

class ServicesFragment : Fragment() {

    private lateinit var viewModel: ToDoVaccinesViewModel
    /**
     * Null until onActivityCreated creates it, so setData's adapter update does nothing before
     * then.
     */
    var adapter: MyAdapter? = null
    /**
     * One dialog instance is created on first use and reused by showPhoneDialog.
     */
    var typePhoneDialog: TypePhoneDialog? = null

    companion object {
        fun newInstance() = ServicesFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.to_do_vaccines_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(ToDoVaccinesViewModel::class.java)
        val timeline = UserPref.timeline
        // This list feeds the adapter's constructor below; setData computes the same list again on
        // its own.
        val list = handleList(timeline?.pets)

        // The adapter is still null at this point, so this call only shows or hides the empty
        // layout; the rows reach the adapter through its constructor below.
        setData()

        requireView().findViewById<TextView>(R.id.emptyMsg).text = "Não há serviços para fazer."

        val activity = requireActivity()
        val layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        layoutManager.isAutoMeasureEnabled = false
        requireView().findViewById<RecyclerView>(R.id.recycler).layoutManager = layoutManager
        adapter = MyAdapter(activity, ArrayList(list))
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        requireView().findViewById<ImageView>(R.id.contactBtn).setOnClickListener {
            (requireActivity() as MainActivity).sendEmail()
        }

        // A null or false can_request hides the button.
        showButton((requireActivity() as MainActivity).mainViewModel.userResponse.value?.can_request)

        // Whether the panel is shown depends on the main view model's user response, but its date
        // and time text come from the schedule in UserPref.activeUser.
        if ((requireActivity() as MainActivity).mainViewModel.userResponse.value?.schedule != null) {
            showRequestLayout(true)
        } else {
            showRequestLayout(false)
        }

        requireView().findViewById<MaterialButton>(R.id.requestBtn).setOnClickListener {
            // A complete profile (phone, city and address) is required before requesting services
            if (UserPref.activeUser?.phone.isNullOrEmpty() || UserPref.activeUser?.city == null || UserPref.activeUser?.address.isNullOrEmpty()) {
                AlertDialog.Builder(requireActivity() as MainActivity)
                    .setTitle("Complete seu perfil")
                    .setMessage("Para continuar, complete os dados do seu perfil")
                    .setPositiveButton("Entendi") { _, _ ->
                        val intent = Intent(requireActivity(), RegisterActivity::class.java)
                        // The result comes back to this fragment's onActivityResult under
                        // REQUEST_PROFILE_FROM_TODO.
                        startActivityForResult(intent, REQUEST_PROFILE_FROM_TODO)
                    }.show()
            } else {
                // Starts empty, so a missing or empty plan still sends a list, just an empty one.
                var vaccines = ArrayList<VaccineItem>()
                val timeline = UserPref.timeline
                if (timeline?.plan != null) {
                    if (timeline.plan!!.size > 0) {
                        vaccines = ArrayList(timeline.plan)
                    }
                }
                // Items whose can_request is null or false are dropped.
                val canReqVaccines = vaccines.filter { it.can_request == true }
                (requireActivity() as MainActivity).startActivity<SelectVaccinesActivity>(
                    "vaccines" to ArrayList(canReqVaccines),
                    "order" to ORDER_BY_SERVICES
                )

            }
        }

    }

    fun showPhoneDialog() {
        // Returns early when the dialog is already showing or added, so repeated calls never show
        // a second copy.
        if (typePhoneDialog?.isVisible == true) {
            return
        }
        if (typePhoneDialog == null) {
            typePhoneDialog = TypePhoneDialog()
        }
        if (typePhoneDialog != null) {
            if (typePhoneDialog!!.isAdded) {
                return
            }
            typePhoneDialog!!.show(childFragmentManager, "")
        }
    }

    fun showButton(show: Boolean?) {
        if (show == true) {
            requireView().findViewById<MaterialButton>(R.id.requestBtn).visibility = View.VISIBLE
        } else {
            requireView().findViewById<MaterialButton>(R.id.requestBtn).visibility = View.GONE
        }
    }

    fun showRequestLayout(show: Boolean?) {
        if (show == true) {

            requireView().findViewById<LinearLayout>(R.id.scheduleLayout).visibility = View.VISIBLE

            // If activeUser has no schedule, the panel is visible but its date and time views keep
            // whatever text they already held.
            if (UserPref.activeUser?.schedule != null) {
                val dateStr = UserPref.activeUser?.schedule?.begin
                if (Timber.treeCount() > 0) {
                    Timber.d("schedule date=${dateStr}")
                }

                // Parses the stored begin value in the device's default locale and time zone; it
                // is then shown again as dd/MM/yyyy and HH:mm.
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                // If parsing fails, including when dateStr is null, the date and time are left
                // blank.
                var date: Date? = null
                try {
                    date = sdf.parse(dateStr)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                if (Timber.treeCount() > 0) {
                    Timber.d("format date=${date}")
                }

                val sdfPortuguese = SimpleDateFormat("dd/MM/yyyy")
                val sdfPortugueseTime = SimpleDateFormat("HH:mm")

                var dateF = ""
                var timeF = ""

                try {
                    dateF = sdfPortuguese.format(date)
                    timeF = sdfPortugueseTime.format(date)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                requireView().findViewById<TextView>(R.id.schedule_date).text =
                    dateF
                requireView().findViewById<TextView>(R.id.schedule_time).text =
                    timeF
            }

        } else {
            requireView().findViewById<LinearLayout>(R.id.scheduleLayout).visibility = View.GONE
        }
    }

    fun setData() {
        if (Timber.treeCount() > 0) {
            Timber.d("setData")
        }
        val timeline = UserPref.timeline
        val list = handleList(timeline?.pets)

        // When the list is empty the adapter is not updated, so it keeps its previous rows and
        // only the empty layout's visibility changes.
        if (list.size > 0) {
            hideEmpty()
            adapter?.updateList(ArrayList(list))
        } else {
            showEmpty()
        }
    }

    /**
     * Flattens the pets into one list: a TYPE_HEADER row with the pet's name, then one
     * TYPE_SERVICE row for each entry in can_services. Pets with null or empty can_services get no
     * header at all. For example, pet A with two services and pet B with none give three items:
     * header A and A's two service rows. A null pet list gives an empty list.
     */
    fun handleList(newList: ArrayList<Pet>?): ArrayList<VaccineItem> {
        if (newList == null) {
            return arrayListOf()
        }
        val newVaccineList = ArrayList<VaccineItem>()
        newList.forEach { pet ->
            if (!pet.can_services.isNullOrEmpty()) {

                newVaccineList.add(VaccineItem(type = VaccineItem.TYPE_HEADER, headerName = pet.name))

                pet.can_services?.forEach { service ->
                    newVaccineList.add(
                        VaccineItem(
                            type = VaccineItem.TYPE_SERVICE,
                            vaccine = service,
                            pet = Pet(
                                id = pet.id,
                                name = pet.name
                            )
                        )
                    )
                }
            }
        }
        return newVaccineList
    }

    fun showEmpty() {
        requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility = View.VISIBLE
    }

    fun hideEmpty() {
        requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back from another screen reports this screen again.
        FirebaseAnalytics.getInstance(requireActivity()).setCurrentScreen(requireActivity() as MainActivity, "Serviços", null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_PROFILE_FROM_TODO) {
            if (resultCode == Activity.RESULT_OK) {
                // Replays the tap, which checks the profile again. If it is still incomplete the
                // dialog reappears; otherwise SelectVaccinesActivity opens. Any other result code
                // does nothing.
                requireView().findViewById<MaterialButton>(R.id.requestBtn).performClick()
            }
        }
    }
}
