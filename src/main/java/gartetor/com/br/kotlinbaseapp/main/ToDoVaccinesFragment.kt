/*
 * Shows the user's checked vaccines from the stored timeline, grouped under one header per pet
 * name, and lets the user ask to schedule the ones that can be requested. onActivityCreated builds
 * the grouped list with handleList, wires the recycler and buttons, and reads the main activity's
 * user response to decide whether the request button and the schedule box appear. If the profile
 * is incomplete, a request first opens the registration screen. When that screen returns OK,
 * onActivityResult clicks the request button again, so the same check runs once more. setData
 * refreshes the adapter from UserPref.
 */
package gartetor.com.br.kotlinbaseapp.main

import gartetor.com.br.kotlinbaseapp.R
import gartetor.com.br.kotlinbaseapp.models.VaccineItem
import gartetor.com.br.kotlinbaseapp.register.RegisterActivity
import gartetor.com.br.kotlinbaseapp.selectvaccines.ORDER_BY_ESSENCIALS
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

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.firebase.analytics.FirebaseAnalytics

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.to_do_vaccines_fragment.*

import org.jetbrains.anko.startActivity

import timber.log.Timber

/**
 * Request code for the registration screen opened from the request button; onActivityResult
 * matches it to retry the request.
 */
val REQUEST_PROFILE_FROM_TODO = 12

class ToDoVaccinesFragment : Fragment() {

    private lateinit var viewModel: ToDoVaccinesViewModel
    var typePhoneDialog: TypePhoneDialog? = null

    companion object {
        fun newInstance() = ToDoVaccinesFragment()
    }

    var adapter: MyAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.to_do_vaccines_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(ToDoVaccinesViewModel::class.java)

        val timeline = UserPref.timeline
        val list = handleList(timeline?.plan)

        // At this point adapter is still null, so setData only toggles the empty layout; the
        // adapter built below takes the grouped list directly.
        setData()

        recycler.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false).apply {
            isAutoMeasureEnabled = false
        }
        adapter = MyAdapter(activity as Context, ArrayList(list))
        recycler.adapter = adapter

        contactBtn.setOnClickListener{
            (activity as MainActivity).sendEmail()
        }

        // Both flags come from the activity's current user response; a null response hides both
        // the request button and the schedule box.
        showButton((requireActivity() as MainActivity).mainViewModel.userResponse.value?.can_request)
        showRequestLayout((requireActivity() as MainActivity).mainViewModel.userResponse.value?.schedule != null)
        requestBtn.setOnClickListener {
            // The profile counts as incomplete when phone or address is null or empty, or when
            // city is null.
            if (UserPref.activeUser?.phone.isNullOrEmpty() || UserPref.activeUser?.city == null || UserPref.activeUser?.address.isNullOrEmpty()) {
                // Profile incomplete: ask the user to fill it in first
                AlertDialog.Builder(activity as MainActivity)
                    .setTitle("Complete seu perfil")
                    .setMessage("Para continuar, complete os dados do seu perfil")
                    .setPositiveButton("Entendi") { _, _ ->
                        startActivityForResult(
                            Intent(requireActivity(), RegisterActivity::class.java),
                            REQUEST_PROFILE_FROM_TODO
                        )
                    }.show()
            } else {
                var arrayList = ArrayList<VaccineItem>()
                if (UserPref.timeline?.plan != null && UserPref.timeline?.plan!!.size > 0) {
                    arrayList = ArrayList(UserPref.timeline!!.plan)
                }
                // Only plan items whose can_request is exactly true are passed on; a null or empty
                // plan sends an empty list.
                val modifiedList = arrayList.filter { it.can_request == true }
                (activity as MainActivity).startActivity<SelectVaccinesActivity>(
                    "vaccines" to ArrayList(modifiedList),
                    "order" to ORDER_BY_ESSENCIALS
                )
            }
        }
    }

    fun showPhoneDialog(){
        // Shows the dialog only if it is neither visible nor already added, so repeated calls do
        // not stack copies of the one reused instance.
        if(typePhoneDialog?.isVisible != true) {
            if(typePhoneDialog == null)
                typePhoneDialog = TypePhoneDialog()
            if(!typePhoneDialog!!.isAdded)
                typePhoneDialog?.show(childFragmentManager, "")
        }
    }

    fun showButton(show: Boolean?){
        if(show == true)
            requestBtn.visibility = View.VISIBLE
        else
            requestBtn.visibility = View.GONE
    }

    /**
     * When the flag is true, shows the schedule box and fills its date and time from the active
     * user's schedule begin, parsed with the pattern yyyy-MM-dd HH:mm:ss.
     */
    fun showRequestLayout(show: Boolean?){
        if(show == true) {
            scheduleLayout.visibility = View.VISIBLE
            if(UserPref.activeUser?.schedule != null){
                var date: Date? = null
                Timber.d("schedule date=${UserPref.activeUser?.schedule?.begin}")


                val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

                try{
                    date = inputFormat.parse("${UserPref.activeUser?.schedule?.begin}")
                }catch (e: Exception) {
                    e.printStackTrace()
                }

                // A parse failure is caught and leaves date null; a null begin is interpolated to
                // the text null, which also fails to parse, so in either case the current time is
                // shown.
                if(date == null){       // if new parse failed
                    date = Date()       // apply current date
                }
                Timber.d("format date=$date")
                // The same instant is split into a dd/MM/yyyy date text and an HH:mm time text; if
                // formatting throws, the views get empty strings.
                var out = SimpleDateFormat("dd/MM/yyyy")
                var dateText = ""
                var timeText = ""
                try {
                    dateText = out.format(date!!)
                    out = SimpleDateFormat("HH:mm")
                    try {
                        timeText = out.format(date!!)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                schedule_date.text = dateText
                schedule_time.text = timeText
            }
        }
        else
            scheduleLayout.visibility = View.GONE
    }

    fun setData(){
        Timber.d("setData")
        val timeline = UserPref.timeline
        val list = handleList(timeline?.plan)
        if(list.size > 0){
            hideEmpty()
            adapter?.updateList(ArrayList(list))
        } else
            showEmpty()
    }

    /**
     * Keeps only items whose vaccine is checked and groups them by pet name in order of first
     * appearance, with a header item before each group. For example, checked items for pets A, B,
     * A give: header A, A item, A item, header B, B item. A null input gives an empty list, and a
     * null pet name gets its own header with a null name.
     */
    fun handleList(newList: ArrayList<VaccineItem>?): ArrayList<VaccineItem>{

        var list = ArrayList<VaccineItem>()
        if(newList == null) return list

        val modifiedList = ArrayList(newList.filter {
            it.vaccine?.checked == true
        })

        val groupByName = modifiedList.groupBy {
            it.pet?.name
        }

        groupByName.forEach{
            list.add(VaccineItem(type = VaccineItem.TYPE_HEADER, headerName = it.key))
            it.value.forEach {
                list.add(it)
            }
        }

        return list
    }

    fun showEmpty(){
        emptyLayout.visibility = View.VISIBLE
    }

    fun hideEmpty(){
        emptyLayout.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        // Reports this tab to Firebase Analytics under the screen name Essenciais each time it
        // resumes.
        FirebaseAnalytics.getInstance(activity as Context).setCurrentScreen(activity as MainActivity, "Essenciais", null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only an OK result retries; a cancelled registration leaves the user here without a new
        // dialog.
        if(requestCode == REQUEST_PROFILE_FROM_TODO && resultCode == Activity.RESULT_OK)
            requestBtn.performClick()
    }

}
