/*
 * Feeds a RecyclerView from a list of VaccineItem rows, and each item's type picks one of three
 * layouts: a selectable vaccine or service row, a show-all row, or a header. Selection lives on
 * each item's vaccine.selected flag. A checkbox change writes that flag back and asks the hosting
 * SelectVaccinesActivity to recompute its total, which can then use getValue, getCheckedList or
 * getCheckedCount over the same list. The context passed in must be that activity, because the
 * holders cast it.
 */
package gartetor.com.br.kotlinbaseapp.selectvaccines

import gartetor.com.br.kotlinbaseapp.R
import gartetor.com.br.kotlinbaseapp.models.VaccineItem
import gartetor.com.br.kotlinbaseapp.utils.UserPref

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.NumberFormat

import timber.log.Timber

class SelectVaccinesAdapter(var context: Context, var itemList: ArrayList<VaccineItem>, var done: Boolean = false) :
    RecyclerView.Adapter<SelectVaccinesAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            when {
                // Regular and service rows share the checkbox layout, and any type other than
                // these three falls to the header layout.
                viewType == VaccineItem.TYPE_REGULAR || viewType == VaccineItem.TYPE_SERVICE -> LayoutInflater.from(parent.context).inflate(R.layout.view_vaccine_select, parent, false)
                viewType == VaccineItem.TYPE_SHOW_ALL -> LayoutInflater.from(parent.context).inflate(R.layout.view_show_all, parent, false)
                else -> LayoutInflater.from(parent.context).inflate(R.layout.view_header, parent, false)
            },
            context, done, itemList
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Binding uses the position it is given, but the checkbox listener set up during binding
        // looks the item up again through adapterPosition.
        holder.bindItems(itemList[position])
    }

    override fun getItemCount(): Int = itemList.size

    /**
     * Stores the passed list as it is rather than a copy, and notifyDataSetChanged redraws every
     * row.
     */
    fun updateList(list: ArrayList<VaccineItem>) {
        itemList = list
        notifyDataSetChanged()
    }

    /**
     * Adds the amount of each selected vaccine, so selected amounts of 50 and 30 with an
     * unselected 20 give 80.0. Items with a null or unselected vaccine add nothing.
     */
    fun getValue(): Double {
        var value = 0.0
        itemList.forEach {
            if (it.vaccine?.selected == true && it.vaccine != null)
                value += it.vaccine?.amount?.toDouble()!!
        }
        return value
    }

    /**
     * Keeps list order and returns an empty list when nothing is selected.
     */
    fun getCheckedList(): ArrayList<VaccineItem> {
        val checkedList = arrayListOf<VaccineItem>()
        itemList.forEach {
            if (it.vaccine?.selected == true)
                checkedList.add(it)
        }
        return checkedList
    }

    fun getCheckedCount(): Int {
        var count = 0
        itemList.forEach {
            if (it.vaccine?.selected == true)
                count += 1
        }
        return count
    }

    /**
     * The item's own type field is the view type, and onCreateViewHolder maps it to a layout.
     */
    override fun getItemViewType(position: Int): Int {
        return itemList[position].type
    }

    /**
     * Each holder keeps the context, done flag and list it was given when it was created.
     */
    class ViewHolder(itemView: View, var ctx: Context, var done: Boolean, var itemList: ArrayList<VaccineItem>) : RecyclerView.ViewHolder(itemView) {
        @SuppressLint("SetTextI18n")
        fun bindItems(item: VaccineItem) {
            if (item.type == VaccineItem.TYPE_SHOW_ALL) {
                // Casts the context to SelectVaccinesActivity, so any other context throws a
                // ClassCastException on tap.
                itemView.setOnClickListener {
                    (ctx as SelectVaccinesActivity).showAll()
                }
            } else if (item.type == VaccineItem.TYPE_HEADER) {
                itemView.findViewById<TextView>(R.id.headerName).text = item.headerName
            } else {
                //vaccine
                if (Timber.treeCount() > 0)
                    Timber.d("$adapterPosition")
                // Sets the checkbox from the model because a recycled view still shows the
                // previous row's state.
                itemView.findViewById<CheckBox>(R.id.checkbox).isChecked = item.vaccine?.selected == true

                // A tap anywhere on the row clicks the checkbox, which toggles it and fires the
                // change listener below.
                itemView.setOnClickListener {
                    itemView.findViewById<CheckBox>(R.id.checkbox).performClick()
                }
                itemView.findViewById<CheckBox>(R.id.checkbox).setOnCheckedChangeListener { _, b ->
                    itemList[adapterPosition].vaccine?.selected = b
                    (ctx as SelectVaccinesActivity).setTotalValue()
                }

                // Service rows read "Serviço". Other rows read "Essencial" when checked is true,
                // and "Complementar" when it is false or null.
                if (itemViewType == VaccineItem.TYPE_SERVICE) {
                    itemView.findViewById<TextView>(R.id.recommend).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.recommend).text = "Serviço"
                }else{
                    if (item.vaccine?.checked != null) {
                        if (item.vaccine?.checked!!) {
                            itemView.findViewById<TextView>(R.id.recommend).visibility = View.VISIBLE
                            itemView.findViewById<TextView>(R.id.recommend).text = "Essencial"
                        } else {
                            itemView.findViewById<TextView>(R.id.recommend).visibility = View.VISIBLE
                            itemView.findViewById<TextView>(R.id.recommend).text = "Complementar"
                        }
                    } else {
                        itemView.findViewById<TextView>(R.id.recommend).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.recommend).text = "Complementar"
                    }
                }

                itemView.findViewById<TextView>(R.id.name).text = item.vaccine?.name
                val format = NumberFormat.getCurrencyInstance()
                // When the active user's no_charge is true, the price shows as 0 in the device
                // locale's currency. The item's amount, and so getValue, stay unchanged.
                itemView.findViewById<TextView>(R.id.price).text = format.format(if(UserPref.activeUser?.no_charge == true) 0.0 else item.vaccine?.amount?.toDouble())


                // Each branch tests whether the puppy or adult dose count is above one, and each
                // ends by showing the pet's name in petName.
                if (item.available_at != null && item.pet?.puppy == true && item.vaccine?.puppy_doses != null && item.vaccine?.puppy_doses!! > 1) {
                    itemView.findViewById<TextView>(R.id.name).text = "${itemView.findViewById<TextView>(R.id.name).text}"
                    itemView.findViewById<TextView>(R.id.petName).text = item.pet?.name
                } else if (item.available_at != null && item.pet?.puppy == false && item.vaccine?.adult_doses != null && item.vaccine?.adult_doses!! > 1) {
                    itemView.findViewById<TextView>(R.id.name).text = "${itemView.findViewById<TextView>(R.id.name).text}"
                    itemView.findViewById<TextView>(R.id.petName).text = item.pet?.name
                } else {
                    if (item.available_at != null)
                        itemView.findViewById<TextView>(R.id.name).text = "${itemView.findViewById<TextView>(R.id.name).text}"
                    itemView.findViewById<TextView>(R.id.petName).text = item.pet?.name
                }
            }
        }

    }
}
