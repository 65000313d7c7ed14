/*
 * Shows one day's sessions as a list. Tapping a row opens it, or in edit mode deletes it. Each row
 * shows the file name, a formatted duration and whether the session has a note. The adapter holds
 * the list and the edit flag. The owner pushes new data through setData and switches the flag, and
 * each of these calls rebinds every row so click handlers and icons follow the current state.
 */
package com.gartetra.vocalfeel.ui.sessions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.gartetra.vocalfeel.R
import com.gartetra.vocalfeel.Utils
import com.gartetra.vocalfeel.models.VocalFeelSession

import java.sql.Timestamp

class SessionsDetailAdapter(private var sessions: List<VocalFeelSession>,
                            private val itemClickListener: OnItemClickListener) : RecyclerView.Adapter<SessionsDetailAdapter.SessionViewHolder>(){

    /**
     * Copied into each row's click handler when the row is bound, so a change takes effect only
     * after the rows are rebound.
     */
    private var editMode = false

    class SessionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val view = itemView
        private val title : AppCompatTextView = itemView.findViewById(R.id.title)
        private val subtitle : AppCompatTextView = view.findViewById(R.id.subtitle)
        private val icon : AppCompatImageView = view.findViewById(R.id.icon)

        fun bind(session: VocalFeelSession, itemClickListener: OnItemClickListener, editMode: Boolean) {
            title.text = session.getFileName()
            subtitle.text = composeSubtitle(session.duration, session.hasNote())
            itemView.setOnClickListener {
                // In edit mode a tap asks for deletion at once; there is no confirmation step
                // here.
                if(editMode)
                    itemClickListener.onItemEdit(session, OnItemClickListener.EditAction.DELETE)
                else
                    itemClickListener.onItemClicked(session)
            }
            icon.setImageDrawable(if(editMode) view.context.getDrawable(R.drawable.icon_delete) else view.context.getDrawable(R.drawable.ic_keyboard_arrow_right))
        }

        private fun composeSubtitle(duration: Long, hasNote: Boolean): CharSequence {
            // The duration is read as milliseconds and wrapped in a Timestamp for the shared
            // formatter. listOfNotNull drops the time part if the formatter returns null, and
            // joinToString separates the parts with ", ".
            val timestamp = Timestamp(duration)
            return listOfNotNull(Utils.formatTimestamp(
                timestamp, view.context),
                if(hasNote) view.context.getString(R.string.one_note) else view.context.getString(R.string.any_note)
            ).joinToString()
        }
    }

    fun setEditMode() {
        editMode = true
        notifyDataSetChanged()
    }

    fun exitEditMode() {
        editMode = false
        notifyDataSetChanged()
    }

    /**
     * Swaps the list reference without diffing, so every row is redrawn.
     */
    fun setData(newSessions: List<VocalFeelSession>) {
        this.sessions = newSessions
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SessionViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_session, parent, false)
        return SessionViewHolder(view)
    }

    override fun getItemCount(): Int = sessions.size

    override fun onBindViewHolder(holder: SessionViewHolder, position: Int) {
        val group = this.sessions[position]
        holder.bind(group, this.itemClickListener, editMode)
    }

    interface OnItemClickListener {
        fun onItemClicked(session: VocalFeelSession)

        enum class EditAction{DELETE, NONE}
        // action: 0) no alterano dati   1) vanno eliminati i dati
        fun onItemEdit(session: VocalFeelSession, action: EditAction)
    }
}
