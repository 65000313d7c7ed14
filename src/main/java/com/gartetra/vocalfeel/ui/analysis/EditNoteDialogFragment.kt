/*
 * Full-screen dialog for editing a note's text. newInstance stores the text in the arguments,
 * onCreate reads it back, and onCreateView fills the editor and shows the keyboard after a short
 * delay. Whatever ends the dialog, onDismiss passes the editor's current text to the listener
 * registered with setDismissListener. That listener lives only in a field, so a fragment rebuilt
 * by the system has none until it is set again.
 */
package com.gartetra.vocalfeel.ui.analysis

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment

import com.gartetra.vocalfeel.R

class EditNoteDialogFragment : DialogFragment() {

    companion object {
        private const val ARG_NOTE = "note"

        /**
         * Arguments are restored when the fragment manager rebuilds the fragment, which
         * constructor parameters would not be.
         */
        fun newInstance(noteText: String) : EditNoteDialogFragment {
            val fragment = EditNoteDialogFragment()
            val args = Bundle()
            args.putString(ARG_NOTE, noteText)
            fragment.arguments = args
            return fragment
        }

        val TAG: String = EditNoteDialogFragment::class.java.simpleName
    }

    private var onNoteChangedListener: OnNoteChangedListener? = null
    private lateinit var noteEditText: AppCompatEditText
    private lateinit var noteText: String

    interface OnNoteChangedListener {
        fun onNoteChanged(note: String)
    }

    fun setDismissListener(noteChangedListener: OnNoteChangedListener) {
        this.onNoteChangedListener = noteChangedListener
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after the dialog and its window exist, so the animation style can be applied to
        // them.
        dialog?.window?.attributes?.windowAnimations = R.style.DialogAnimation
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to come before the dialog is created, so it is called here and not in
        // onCreateView.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
        // A fragment built without newInstance has no arguments and fails here.
        noteText = arguments?.getString(ARG_NOTE) ?: throw IllegalStateException("No args provided")
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val layout = inflater.inflate(R.layout.fragment_edit_note_dialog, container, false)
        // Raises the toolbar above its siblings in drawing order within the layout.
        layout.findViewById<Toolbar>(R.id.toolbar).bringToFront()
        layout.findViewById<Toolbar>(R.id.toolbar).apply {
            setNavigationIcon(R.drawable.ic_arrow_back)
            setNavigationOnClickListener {
                dismiss()
            }
        }
        noteEditText = layout.findViewById(R.id.note)
        noteEditText.setText(noteText)
        // The focus and keyboard request is posted to run 200 ms after this method returns. If the
        // fragment has lost its context by then, it does nothing.
        noteEditText.postDelayed({
            context?.run {
                with(noteEditText) {
                    requestFocus()
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
                }
            }
        }, 200)
        return layout
    }

    override fun onStart() {
        super.onStart()
        // Sets the window to fill the screen each time the dialog starts.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Reports the text on every dismissal, including the back arrow and unchanged text.
        onNoteChangedListener?.onNoteChanged("${noteEditText.text}")
    }

}
