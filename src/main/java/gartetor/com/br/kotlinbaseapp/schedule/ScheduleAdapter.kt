/*
 * Shows Schedule entries in a RecyclerView with single-choice checkbox rows, each showing the
 * user's name, an optional city and the begin time as HH:mm. The adapter and every ViewHolder hold
 * the same itemList reference. A holder's click handler therefore sets the isChecked flags
 * directly, then asks the adapter to redraw all rows. getSelected reads the choice back from those
 * flags, and updateList resets the flags on the old entries before swapping in new contents.
 */
package gartetor.com.br.kotlinbaseapp.schedule

import gartetor.com.br.kotlinbaseapp.R
import gartetor.com.br.kotlinbaseapp.models.Schedule

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date

import timber.log.Timber

class ScheduleAdapter(var context: Context,var itemList:ArrayList<Schedule>,var done:Boolean = false) : RecyclerView.Adapter<ScheduleAdapter.ViewHolder> () {

    /**
     * True only while a single bindItems call is running.
     */
    var onBind:Boolean = false
    /**
     * Handed to each holder when it is created; setChecked compares entry ids against it.
     */
    var selectedSchedule:Schedule? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.view_vet, parent, false)
        // The holder gets the adapter itself so its click handler can trigger a redraw of every
        // row.
        return ViewHolder(v,context,done,itemList,selectedSchedule,this,onBind)

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
         onBind = true
        holder.bindItems(itemList[position])
        onBind = false
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    /**
     * A null list leaves both the contents and the flags untouched. Old flags are cleared first,
     * so any of the same objects that come back in the new list arrive unchecked. isChecked must
     * be non-null on every entry.
     */
    fun updateList(list: ArrayList<Schedule>?) {
        if(list == null)return
        for(u in itemList){
            if(u.isChecked!!){
                u.isChecked = false
            }
        }
        itemList.clear()
        itemList.addAll(list)
        notifyDataSetChanged()
    }

    fun clearList() {
        itemList.clear()
        notifyDataSetChanged()
    }
    /**
     * Scans in list order and returns the first entry flagged true, or null when none is checked.
     */
    fun getSelected():Schedule?{
        for(u in itemList){
            if(u.isChecked!!){
                return u

            }
        }
        return null
    }

    class ViewHolder(itemView: View,var ctx:Context,var done:Boolean,var itemList: ArrayList<Schedule>, var selectedSchedule:Schedule? ,var adapter: ScheduleAdapter,var onBind:Boolean) : RecyclerView.ViewHolder(itemView) {

        /**
         * Unchecks every flagged entry and checks each entry whose id matches selectedSchedule,
         * notifying the position of every row it changes.
         */
        fun setChecked(){
            for((i,u) in itemList.withIndex()){
                if(u.isChecked!!){
                    u.isChecked = false
                    adapter.notifyItemChanged(i)
                }

                if(u.id == selectedSchedule?.id){

                    u.isChecked = true
                    adapter.notifyItemChanged(i)
                }
            }


        }


        fun bindItems(item: Schedule) {

            if(Timber.treeCount() > 0) {
                Timber.d("${adapterPosition}")
            }

            // A null flag is drawn with the same "off" icon as false.
            if(item.isChecked != null && item.isChecked!!){
                itemView.findViewById<ImageView>(R.id.checkbox).setImageResource(R.drawable.ic_vaccine_check_on)
            }else{
                itemView.findViewById<ImageView>(R.id.checkbox).setImageResource(R.drawable.ic_vaccine_check_off)
            }
            // Forwards a tap anywhere on the row to the checkbox, so the whole row toggles it.
            itemView.setOnClickListener({
                itemView.findViewById<ImageView>(R.id.checkbox).performClick()
            })
            itemView.findViewById<ImageView>(R.id.checkbox).setOnClickListener(View.OnClickListener {
                // adapterPosition is read at click time, so the handler acts on the row's current
                // position. Tapping a checked row clears every flag, leaving nothing selected.
                if(itemList[adapterPosition].isChecked != null &&  itemList[adapterPosition].isChecked!!){
                    for(u in itemList){
                        if(u.isChecked!!){
                            u.isChecked = false
                        }
                    }
                    itemList[adapterPosition].isChecked = false
                    itemView.findViewById<ImageView>(R.id.checkbox).setImageResource(R.drawable.ic_vaccine_check_off)
                    adapter.notifyDataSetChanged()
                    return@OnClickListener
                }

                // Tapping an unchecked row clears the others and checks only this one;
                // notifyDataSetChanged then redraws the icons of the rows that lost their check.
                for(u in itemList){
                    if(u.isChecked!!){
                        u.isChecked = false
                    }
                }
                itemList[adapterPosition].isChecked = true
                itemView.findViewById<ImageView>(R.id.checkbox).setImageResource(R.drawable.ic_vaccine_check_on)
                adapter.notifyDataSetChanged()
            })
            itemView.findViewById<TextView>(R.id.name).text = item.user?.name
            // Visibility is set in both branches because a recycled row may still be GONE from a
            // previous entry.
            if(item.user?.city.isNullOrEmpty()){
                itemView.findViewById<TextView>(R.id.city).visibility = View.GONE

            }else{
                itemView.findViewById<TextView>(R.id.city).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.city).text = item.user?.city

            }

            val format = NumberFormat.getCurrencyInstance()
            val date = item.begin
            // begin is expected as "yyyy-MM-dd HH:mm:ss"; for example, a value ending in 14:30:00
            // is shown as "14:30".
            val inputFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            // Falls back to the current time when a begin value is present but cannot be parsed
            var dateObject: Date? = null
            if (date != null) {
                dateObject = Date()
            }
            try {
                dateObject = inputFormatter.parse(date)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val outputFormatSimple = SimpleDateFormat("HH:mm")
            var outputResultString = ""
            // If begin is null, parsing fails and dateObject stays null, so formatting throws and
            // the hour text is left empty.
            try {
                outputResultString = outputFormatSimple.format(dateObject)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            itemView.findViewById<TextView>(R.id.hour).text = outputResultString


        }

    }

}
