/*
 * Adapts a nullable list of City objects for a spinner and shows each item's name in a newly
 * inflated row. The closed spinner and its drop-down both go through getView. getView reads names
 * from this adapter's own list field, not from the items ArrayAdapter holds.
 */
package gartetor.com.br.kotlinbaseapp.register

import gartetor.com.br.kotlinbaseapp.R
import gartetor.com.br.kotlinbaseapp.models.City
import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * textViewId goes to ArrayAdapter as its resource; this class inflates only layoutId.
 */
class CitySpinnerAdapter (internal var context: Activity, internal var layoutId: Int, textViewId : Int, internal var list : ArrayList<City>?) : ArrayAdapter<City>(context, textViewId, list ?: ArrayList()) {

    internal var inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    init {
        if (list == null) {
            list = ArrayList()
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Each call inflates a fresh row from layoutId; convertView is never reused.
        val itemView = inflater.inflate(layoutId, parent, false)
        // The layout named by layoutId must contain a TextView with id tvCountryName for the text
        // assignment below to work.
        val itemLabel = itemView.findViewById<TextView>(R.id.tvCountryName)

        itemLabel.text = list?.get(position)?.name ?: ""

        return itemView
    }

    // Drop-down rows use the same layout as the selected view
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {

        return this.getView(position, convertView, parent)
    }

}
