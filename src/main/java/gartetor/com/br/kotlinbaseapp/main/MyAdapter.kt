/*
 * A RecyclerView adapter that turns a list of VaccineItem into header, vaccine and service rows.
 * The adapter fixes each row's layout from the item type and the done flag. ViewHolder.bindItems
 * then fills in the name, pet, formatted date, icon and colours. Those values depend on done mode
 * and on the item's appointment, can_request and checked fields. Tapping any non-header row opens
 * VaccineDetailActivity through the host activity, passing the item under the key "vaccine".
 * updateList and clearList change the backing list and call notifyDataSetChanged so the
 * RecyclerView asks again for the count, types and bindings.
 */
package gartetor.com.br.kotlinbaseapp.main

import gartetor.com.br.kotlinbaseapp.R
import gartetor.com.br.kotlinbaseapp.donevaccines.DoneVaccinesActivity
import gartetor.com.br.kotlinbaseapp.models.VaccineItem
import gartetor.com.br.kotlinbaseapp.vaccinedetail.VaccineDetailActivity

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import org.jetbrains.anko.startActivity

import timber.log.Timber

/**
 * context must be a MainActivity or a DoneVaccinesActivity, because the row click listener casts
 * it to one of those two. done switches the whole adapter between pending mode and
 * completed-vaccine mode, for both layouts and binding.
 */
class MyAdapter(var context: Context, var itemList: ArrayList<VaccineItem>, var done: Boolean = false) : RecyclerView.Adapter<MyAdapter.ViewHolder>() {

    /**
     * viewType comes from getItemViewType, which is the item's type. A regular item uses
     * view_vaccine. A service item uses view_service outside done mode and view_vaccine in done
     * mode. Every other type, headers included, uses view_header.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v: View
        if (viewType == VaccineItem.TYPE_REGULAR) {
            v = LayoutInflater.from(parent.context).inflate(R.layout.view_vaccine, parent, false)
        } else if (viewType == VaccineItem.TYPE_SERVICE) {
            // In done mode, bindItems does not take the service-only branch, so the row needs the
            // vaccine-style fields such as petName, batch and chip.
            if (!done) {
                v = LayoutInflater.from(parent.context).inflate(R.layout.view_service, parent, false)
            } else {
                v = LayoutInflater.from(parent.context).inflate(R.layout.view_vaccine, parent, false)
            }
        } else {
            v = LayoutInflater.from(parent.context).inflate(R.layout.view_header, parent, false)
        }
        // The holder gets the adapter's context, not parent.context, so clicks can reach the host
        // activity. done is copied into the holder when it is created, so a later change to the
        // adapter's done does not reach holders that already exist.
        return ViewHolder(v, context, done)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(itemList[position])
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    /**
     * Only the reference is stored, not a copy, so later changes the caller makes to the same list
     * show up here after the next notify.
     */
    fun updateList(list: ArrayList<VaccineItem>) {
        this.itemList = list
        notifyDataSetChanged()
    }

    /**
     * Clears the list object in place, so the list handed to the constructor or to updateList is
     * emptied for its owner too.
     */
    fun clearList() {
        this.itemList.clear()
        notifyDataSetChanged()
    }

    /**
     * The type returned here must match the constants tested in onCreateViewHolder and bindItems,
     * or the row gets the header layout.
     */
    override fun getItemViewType(position: Int): Int {
        return itemList.get(position).type
    }

    class ViewHolder(itemView: View, var ctx: Context, var done: Boolean) : RecyclerView.ViewHolder(itemView) {

        /**
         * Headers only get their text. Every other row gets a click listener and is then styled by
         * one of three paths: pending service, done mode, or pending vaccine. Each path sets
         * visibility and colours explicitly because recycled views keep whatever the last binding
         * left.
         */
        fun bindItems(item: VaccineItem) {
            if (item.type == VaccineItem.TYPE_HEADER) {
                itemView.findViewById<TextView>(R.id.headerName).text = item.headerName
            } else {
                // A new listener replaces the one from the previous binding, so the click always
                // opens the item bound now.
                itemView.setOnClickListener {
                    if (ctx is MainActivity){
                       (ctx as MainActivity).startActivity<VaccineDetailActivity>("vaccine" to item)
                    } else {
                        (ctx as DoneVaccinesActivity).startActivity<VaccineDetailActivity>("vaccine" to item)
                    }
                }
                Timber.d("${this.adapterPosition}")
                // Pending service rows set only the name, icon, colours and date label, then
                // return before any date parsing.
                if (item.type == VaccineItem.TYPE_SERVICE && !done) {
                    itemView.findViewById<TextView>(R.id.name).text = item.vaccine?.name


                    // A null vaccine or a null requested value counts as not requested.
                    if (item.vaccine?.requested == true) {
                        itemView.findViewById<ImageView>(R.id.img).setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_vaccine_check))
                        itemView.findViewById<TextView>(R.id.name).setTextColor(ContextCompat.getColor(ctx, R.color.colorAccent))
                        itemView.findViewById<TextView>(R.id.date).setTextColor(ContextCompat.getColor(ctx, R.color.colorAccent))
                        itemView.findViewById<TextView>(R.id.recommend).setTextColor(ContextCompat.getColor(ctx, R.color.colorAccent))
                        itemView.findViewById<TextView>(R.id.date).setText("Solicitado")
                        itemView.findViewById<TextView>(R.id.date).visibility = View.VISIBLE

                    } else {
                        itemView.findViewById<ImageView>(R.id.img).setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_service))
                        itemView.findViewById<TextView>(R.id.name).setTextColor(ContextCompat.getColor(ctx, R.color.primary_text))
                        itemView.findViewById<TextView>(R.id.date).setTextColor(ContextCompat.getColor(ctx, R.color.colorGray))
                        // The date field is hidden here and shown in the requested branch, so a
                        // recycled row never keeps a stale label.
                        itemView.findViewById<TextView>(R.id.date).visibility = View.GONE
                        itemView.findViewById<TextView>(R.id.recommend).setTextColor(ContextCompat.getColor(ctx, R.color.colorGray))
                    }

                    return
                }

                // Done rows show the vaccine's labname, and pending rows show its name.
                if (done) {
                    itemView.findViewById<TextView>(R.id.name).text = item.vaccine?.labname
                } else {
                    itemView.findViewById<TextView>(R.id.name).text = item.vaccine?.name
                }
                if (item.available_at != null) {
                    if (item.pet?.puppy == true){
                        if (item.vaccine?.puppy_doses != null && item.vaccine?.puppy_doses!! > 1) {
                            itemView.findViewById<TextView>(R.id.name).text = "${itemView.findViewById<TextView>(R.id.name).text}"
                        } else {
                            itemView.findViewById<TextView>(R.id.name).text = "${itemView.findViewById<TextView>(R.id.name).text}"
                        }
                    }else {
                        if (item.vaccine?.adult_doses != null && item.vaccine?.adult_doses!! > 1) {
                            itemView.findViewById<TextView>(R.id.name).text = "${itemView.findViewById<TextView>(R.id.name).text}"
                        } else {
                            itemView.findViewById<TextView>(R.id.name).text = "${itemView.findViewById<TextView>(R.id.name).text}"
                        }
                    }

                }
                // The date source is done_at in done mode and available_at otherwise.
                var dateText = item.available_at
                if (done) {
                    dateText = item.done_at
                }
                Timber.d("received date=" + dateText)
                // The input pattern is year-month-day with a 24-hour time, and the output below is
                // day/month/year.
                val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                // date starts at the current time. A null dateText sets it to null. Parsing null
                // then throws, the exception is caught, and date stays null. Non-null text that
                // does not match the pattern is also caught, and date keeps the current time.
                var date: Date? = Date()
                if (dateText == null) {
                    date = null
                }
                try {
                    date = format.parse(dateText)
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }

                Timber.d("format date=" + date)
                // Formatting a null date throws, the exception is caught, and finalDate stays
                // empty. Outside done mode, that empty text later hides the date field.
                val out = SimpleDateFormat("dd/MM/yyyy")
                var finalDate = ""
                try {
                    finalDate = out.format(date)
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }

                Timber.d("final date=" + finalDate)


                itemView.findViewById<TextView>(R.id.petName).text = item.pet?.name
                itemView.findViewById<TextView>(R.id.date).text = finalDate

                // batch starts hidden and is shown again only in done mode when a batch exists.
                itemView.findViewById<TextView>(R.id.batch).visibility = View.GONE
                if (done) {
                    itemView.findViewById<TextView>(R.id.recommend).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.recommend).setTextColor(ContextCompat.getColor(ctx, R.color.colorGray))
                    // The vet line is the appointment user's name, with " / CRMV " and the number
                    // added when crmv is non-empty. The line is hidden when the result is null or
                    // empty.
                    var doctor = item.appointment?.user?.name
                    if (!item.appointment?.user?.crmv.isNullOrEmpty()) {
                        doctor = "$doctor / CRMV ${item.appointment?.user?.crmv}"
                    }
                    itemView.findViewById<TextView>(R.id.recommend).text = doctor
                    itemView.findViewById<TextView>(R.id.recommend).visibility = if (doctor.isNullOrEmpty()) View.GONE else View.VISIBLE
                    // itemViewType is the holder's bound type, so done-mode service rows, which
                    // use the vaccine layout, still get the service icon.
                    if (itemViewType == VaccineItem.TYPE_SERVICE) {
                        itemView.findViewById<ImageView>(R.id.img).setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_service_ok))
                    } else {
                        itemView.findViewById<ImageView>(R.id.img).setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_vaccine_ok))
                    }
                    itemView.findViewById<TextView>(R.id.name).setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary))
                    itemView.findViewById<TextView>(R.id.date).setTextColor(ContextCompat.getColor(ctx, R.color.colorGray))
                    itemView.findViewById<TextView>(R.id.batch).visibility = View.GONE
                    if (!item.batch.isNullOrEmpty()) {
                        itemView.findViewById<TextView>(R.id.batch).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.batch).text = item.batch.toString()
                    }
                    // chip is shown only when the item has a non-empty value.
                    itemView.findViewById<TextView>(R.id.chip).visibility = if (item.chip.isNullOrEmpty()) View.GONE else View.VISIBLE
                    itemView.findViewById<TextView>(R.id.chip).text = item.chip
                } else {
                    itemView.findViewById<TextView>(R.id.date).text = finalDate
                    // An existing appointment wins over can_request. The row gets the requested
                    // icon and accent colours, and the formatted date is replaced by a fixed
                    // label.
                    if (item.appointment != null) {
                        if (item.vaccine?.checked != null) {
                            if (item.vaccine?.checked!!) {
                                itemView.findViewById<TextView>(R.id.recommend).text = "Clique e saiba mais"
                            } else {
                                itemView.findViewById<TextView>(R.id.recommend).text = "Clique e saiba mais"
                            }
                        } else {
                            itemView.findViewById<TextView>(R.id.recommend).text = "Clique e saiba mais"
                        }
                        itemView.findViewById<TextView>(R.id.recommend).visibility = View.VISIBLE
                        itemView.findViewById<ImageView>(R.id.img).setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_vaccine_check))
                        itemView.findViewById<TextView>(R.id.name).setTextColor(ContextCompat.getColor(ctx, R.color.colorAccent))
                        itemView.findViewById<TextView>(R.id.date).setTextColor(ContextCompat.getColor(ctx, R.color.colorAccent))
                        itemView.findViewById<TextView>(R.id.date).text = "Solicitado"
                    } else if (item.can_request != null && item.can_request!!) {

                        // checked true picks the ic_vaccine_on icon, and null or false picks
                        // ic_vaccine_on_a_fazer.
                        if (item.vaccine?.checked != null && item.vaccine?.checked!!) {
                            itemView.findViewById<TextView>(R.id.recommend).visibility = View.VISIBLE
                            itemView.findViewById<TextView>(R.id.recommend).text = "Clique e saiba mais"
                            itemView.findViewById<ImageView>(R.id.img).setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_vaccine_on))
                        } else {
                            itemView.findViewById<TextView>(R.id.recommend).visibility = View.VISIBLE
                            itemView.findViewById<TextView>(R.id.recommend).text = "Clique e saiba mais"
                            itemView.findViewById<ImageView>(R.id.img).setImageDrawable((ContextCompat.getDrawable(ctx, R.drawable.ic_vaccine_on_a_fazer)))
                        }

                        itemView.findViewById<TextView>(R.id.name).setTextColor(ContextCompat.getColor(ctx, R.color.colorAccent))
                        itemView.findViewById<TextView>(R.id.date).setTextColor(ContextCompat.getColor(ctx, R.color.colorAccent))
                        val today = Date()
                        // date is null only when the source text was null. In that case, checked
                        // items get a fixed label and the rest get empty text, which the
                        // visibility check below hides.
                        if (date == null) {
                            if (item.vaccine?.checked != null && item.vaccine?.checked!!) {
                                itemView.findViewById<TextView>(R.id.date).text = "A fazer"
                            } else {
                                itemView.findViewById<TextView>(R.id.date).text = ""
                            }
                        } else if (date.time < today.time) {
                            itemView.findViewById<TextView>(R.id.date).text = "${itemView.findViewById<TextView>(R.id.date).text}"
                        } else {
                            itemView.findViewById<TextView>(R.id.date).text = "${itemView.findViewById<TextView>(R.id.date).text}"
                        }
                    } else {
                        // Neither an appointment nor can_request: the row shows the off icon,
                        // default text colours, and no recommend line.
                        itemView.findViewById<TextView>(R.id.recommend).visibility = View.GONE
                        itemView.findViewById<ImageView>(R.id.img).setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_vaccine_off))
                        itemView.findViewById<TextView>(R.id.name).setTextColor(ContextCompat.getColor(ctx, R.color.primary_text))
                        itemView.findViewById<TextView>(R.id.date).setTextColor(ContextCompat.getColor(ctx, R.color.colorGray))
                    }
                    // The date field is hidden here whenever its text ended up empty, and shown
                    // otherwise. This check runs only for rows outside done mode.
                    if (itemView.findViewById<TextView>(R.id.date).text.toString().isEmpty()) {
                        itemView.findViewById<TextView>(R.id.date).visibility = View.GONE
                    } else {
                        itemView.findViewById<TextView>(R.id.date).visibility = View.VISIBLE
                    }
                }

            }
        }
    }
}
