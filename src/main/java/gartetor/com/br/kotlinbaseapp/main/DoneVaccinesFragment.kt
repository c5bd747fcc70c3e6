/*
 * Shows a pet owner's completed vaccinations and service orders as one list. The data comes from
 * the timeline stored in UserPref. setData runs once, from onActivityCreated, after the view model
 * has been fetched. It turns each pet with at least one done vaccination or order into a header
 * row with the pet's name, then the pet's done vaccinations, then each order converted to a
 * service-type VaccineItem. It then fills the recycler and shows emptyLayout only when there are
 * no item rows. onResume reports the screen name to Firebase Analytics.
 */
package gartetor.com.br.kotlinbaseapp.main

import gartetor.com.br.kotlinbaseapp.R
import gartetor.com.br.kotlinbaseapp.donevaccines.DoneVaccinesActivity
import gartetor.com.br.kotlinbaseapp.models.Pet
import gartetor.com.br.kotlinbaseapp.models.ServiceItem
import gartetor.com.br.kotlinbaseapp.models.VaccineItem
import gartetor.com.br.kotlinbaseapp.utils.UserPref

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.firebase.analytics.FirebaseAnalytics

import kotlinx.android.synthetic.main.done_vaccines_fragment.*

class DoneVaccinesFragment : Fragment() {

    private var viewModel: DoneVaccinesViewModel? = null
    var adapter: MyAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.done_vaccines_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(DoneVaccinesViewModel::class.java)

        setData()
    }

    fun setData() {

        // A null timeline or null pets list gives an empty list, so the loop is skipped, total
        // stays 0 and the empty layout is shown.
        val petList: ArrayList<Pet> = (UserPref.timeline?.pets ?: ArrayList())
        var newList = ArrayList<VaccineItem>()
        var total = 0
        for (pet in petList) {
            var done: ArrayList<VaccineItem> = (pet.done_vaccinations ?: ArrayList())
            var orders: ArrayList<ServiceItem> = (pet.orders ?: ArrayList())
            val currentTotal = done.size + orders.size
            // Pets with no done vaccinations and no orders get no header, so the list never shows
            // an empty section.
            if (currentTotal > 0) {
                newList.add(VaccineItem(type = VaccineItem.TYPE_HEADER, headerName = pet.name))
                newList.addAll(done)
                // total counts item rows only, never headers. For example, a pet with 2 done
                // vaccinations and 1 order adds 2 here and 1 in the loop, giving 3, while newList
                // gets 4 rows.
                total += pet.done_vaccinations?.size ?: 0
                orders.forEach {
                    newList.add(
                        VaccineItem(
                            done_at = it.done_at,
                            batch = it.batch,
                            chip = it.chip,
                            vaccine = it.service,
                            type = VaccineItem.TYPE_SERVICE,
                            appointment = it.appointment
                        )
                    )
                    total++
                }
            }
        }

        if (total == 0) showEmpty() else hideEmpty()

        val mLayoutManager = LinearLayoutManager(
            activity,
            LinearLayoutManager.VERTICAL, false
        )
        // The layout manager and adapter are replaced on each call, so calling setData again
        // rebuilds the list from the current UserPref data.
        recycler.layoutManager = mLayoutManager


        adapter = MyAdapter(
            activity as Context,
            newList, true
        )
        recycler.adapter = adapter
    }

    fun showEmpty() {
        emptyLayout.visibility = View.VISIBLE
    }

    fun hideEmpty() {
        emptyLayout.visibility = View.GONE
    }


    override fun onResume() {
        super.onResume()
        // Both casts require the fragment to be attached to a DoneVaccinesActivity; any other host
        // makes the second cast throw.
        FirebaseAnalytics.getInstance(activity as Context).setCurrentScreen(
            activity as DoneVaccinesActivity,
            "Vacinas realizadas",
            null
        )
    }

    companion object {
        fun newInstance() = DoneVaccinesFragment()
    }

}
