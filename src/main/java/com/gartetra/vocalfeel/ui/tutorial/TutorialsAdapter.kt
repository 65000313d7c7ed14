/*
 * Binds a list of tutorials to rows showing each title, and reports a tapped row's tutorial to the
 * OnItemClickListener given by the owning fragment. setData swaps the whole list, and unlock marks
 * every exercise of every tutorial unlocked in place. Both redraw all rows with
 * notifyDataSetChanged, because no per-item change is tracked.
 */
package com.gartetra.vocalfeel.ui.tutorial

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.gartetra.vocalfeel.R
import com.gartetra.vocalfeel.models.VocalFeelTutorial

class TutorialsAdapter(
    private var tutorials: List<VocalFeelTutorial>,
    private val itemClickListener: OnItemClickListener
) :
    RecyclerView.Adapter<TutorialsAdapter.TutorialViewHolder>() {

    /**
     * Change the current data with the new one, updating the view.
     */
    fun setData(newTutorials: List<VocalFeelTutorial>) {
        this.tutorials = newTutorials
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TutorialsAdapter.TutorialViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.list_item_tutorial, parent, false)
        return TutorialViewHolder(view)
    }

    override fun getItemCount(): Int {
        return tutorials.size
    }

    override fun onBindViewHolder(holder: TutorialViewHolder, position: Int) {
        // The click listener is attached again on each bind, so a recycled row reports the
        // tutorial at its current position.
        holder.bind(tutorials[position], this.itemClickListener)
    }

    class TutorialViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val title = itemView.findViewById<AppCompatTextView>(R.id.title)
        private var view: View = itemView

        fun bind(tutorial: VocalFeelTutorial, itemClickListener: OnItemClickListener) {

            title.text = tutorial.title
            itemView.setOnClickListener {
                itemClickListener.onItemClicked(tutorial)
            }

        }
    }

    /**
     * Unlock all exercises in this list.
     */
    fun unlock() {
        // Mutates the exercises in place rather than building new tutorials; with an empty list
        // nothing changes but rows are still redrawn.
        tutorials.forEach { tutorial ->
            tutorial.exercises.forEach { exercise ->
                exercise.unlock()
            }
        }
        notifyDataSetChanged()
    }
}
