/*
 * Shows one row per key of a map from a label to its sessions, with a subtitle that counts the
 * recordings and the notes in that group. The row order is the order in which the map returns its
 * entries. Two flags, editMode and locked, apply to every row at once, and each setter calls
 * notifyDataSetChanged so that all rows are rebound. When a row is tapped, it reports a delete
 * request in edit mode and an open request otherwise, passing along the locked state it was bound
 * with.
 */
package com.gartetra.vocalfeel.ui.sessions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.gartetra.vocalfeel.R
import com.gartetra.vocalfeel.models.VocalFeelSession

class SessionsGroupAdapter(
  private var sessions: Map<String, List<VocalFeelSession>>,
  private val itemClickListener: OnItemClickListener
) : RecyclerView.Adapter<SessionsGroupAdapter.SessionsGroupViewHolder>() {

  private var editMode: Boolean = false
  /**
   * Rows start locked until setLocked is called.
   */
  private var locked: Boolean = true

  fun setEditMode() {
    editMode = true
    notifyDataSetChanged()
  }

  fun exitEditMode() {
    editMode = false
    notifyDataSetChanged()
  }

  fun setLocked(locked: Boolean) {
    this.locked = locked
    notifyDataSetChanged()
  }

  fun setData(newSessions: Map<String, List<VocalFeelSession>>) {
    sessions = newSessions
    notifyDataSetChanged()
  }

  override fun onCreateViewHolder(
    parent: ViewGroup,
    viewType: Int
  ): SessionsGroupViewHolder {
    return SessionsGroupViewHolder(
      LayoutInflater.from(parent.context).inflate(R.layout.list_item_session, parent, false)
    )
  }

  override fun getItemCount(): Int {
    return sessions.size
  }

  override fun onBindViewHolder(
    holder: SessionsGroupViewHolder,
    position: Int
  ) {
    // The entries are copied into a list on each bind so that the position can index into the
    // map's iteration order.
    holder.bind(sessions.entries.toList()[position], itemClickListener, locked, editMode)
  }

  class SessionsGroupViewHolder(
    itemView: View
  ) :
    RecyclerView.ViewHolder(itemView) {

    private val view: View = itemView

    private val title: AppCompatTextView = itemView.findViewById(R.id.title)
    private val subtitle: AppCompatTextView = view.findViewById(R.id.subtitle)
    private val icon: AppCompatImageView = view.findViewById(R.id.icon)

    fun bind(
      sessions: Map.Entry<String, List<VocalFeelSession>>,
      itemClickListener: OnItemClickListener,
      locked: Boolean,
      editMode: Boolean
    ) {
      val sessionsCount = sessions.value.size
      val notes = sessions.value.filter { it.hasNote() }.size

      title.text = sessions.key
      subtitle.text = composeSubtitle(sessionsCount, notes)

      // The listener uses editMode and locked as they were at bind time, so the setters must
      // rebind the rows for a tap to see a new state.
      itemView.setOnClickListener {
        if (editMode) {
          // The group's whole session list is passed, so a delete covers every session under this
          // key.
          itemClickListener.onItemEdit(sessions.value, OnItemClickListener.EditAction.DELETE)
        } else {
          itemClickListener.onItemClicked(sessions.key, locked)
        }
      }

      // Edit mode comes before locked, so a locked row still shows the delete icon while editing.
      val iconDrawable = when {
        editMode -> view.context.getDrawable(R.drawable.icon_delete)
        locked -> view.context.getDrawable(R.drawable.icon_lock)
        else -> view.context?.getDrawable(R.drawable.ic_keyboard_arrow_right)
      }
      icon.setImageDrawable(iconDrawable)
    }

    private fun composeSubtitle(
      sessionsCount: Int,
      notes: Int
    ): CharSequence {
      // Each part is dropped when its count is zero. For example, 3 sessions with 1 note give "3 "
      // plus multiple_recordings, then ", ", then "1 " plus single_note. With no sessions and no
      // notes the result is an empty string.
      val sessions = when {
        sessionsCount == 0 -> null
        sessionsCount == 1 -> "$sessionsCount ${view.context.getString(R.string.single_recording)}"
        else -> "$sessionsCount ${view.context.getString(R.string.multiple_recordings)}"
      }
      val notesSubtitle = when {
        notes == 0 -> null
        notes == 1 -> "$notes ${view.context.getString(R.string.single_note)}"
        else -> "$notes ${view.context.getString(R.string.multiple_notes)}"
      }
      return listOfNotNull(
        sessions,
        notesSubtitle
      ).joinToString()
    }
  }

  interface OnItemClickListener {
    fun onItemClicked(
      day: String,
      locked: Boolean
    )

    fun onItemEdit(
      sessions: List<VocalFeelSession>,
      action: EditAction
    )

    enum class EditAction {
      DELETE, NONE
    }
  }

}
