/*
 * Renders pets as RecyclerView rows that show only the name, redrawing every row whenever
 * updateList swaps the list or clearList empties it; a tapped row hands its pet to the hosting
 * PetsListActivity.
 */
package gartetor.com.br.kotlinbaseapp.petslist

import gartetor.com.br.kotlinbaseapp.R
import gartetor.com.br.kotlinbaseapp.models.Pet
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class PetsAdapter(var context: Context, var itemList: ArrayList<Pet>, var done: Boolean = false): RecyclerView.Adapter<PetsAdapter.ViewHolder>()  {

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    holder.bindItems(itemList[position])
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val v = LayoutInflater.from(parent.context).inflate(R.layout.view_pet_item, parent, false)
    return ViewHolder(v, context, done)
  }

  override fun getItemCount(): Int {
    return itemList.size
  }

  /**
   * A null list is ignored, keeping the current rows; otherwise the given list is kept by
   * reference, not copied.
   */
  fun updateList(list: ArrayList<Pet>?){
    if(list != null){
      itemList = list
      notifyDataSetChanged()
    }
  }

  fun clearList(){
    itemList.clear()
    notifyDataSetChanged()
  }

  class ViewHolder(itemView: View, var ctx: Context, var done: Boolean): RecyclerView.ViewHolder(itemView){

    fun bindItems(item: Pet){
      itemView.findViewById<TextView>(R.id.name).text = item.name
      // The context must be a PetsListActivity, or this cast throws on tap.
      itemView.setOnClickListener {
        (ctx as PetsListActivity).openEdit(item)
      }
    }

  }

}
