/*
 * Shows a list of exercises as rows with a video background, a play or lock icon and a
 * description. The adapter hands each row's holder its exercise and the single listener given at
 * construction. The holder uses the exercise's locked flag to decide which listener method its
 * taps call and which icon it shows. setData swaps the whole list, so callers can start with an
 * empty list and fill it later.
 */
package com.gartetra.vocalfeel.ui.tutorial

import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.gartetra.vocalfeel.R
import com.gartetra.vocalfeel.corelogic.ZipFileContentProvider
import com.gartetra.vocalfeel.models.VocalFeelExercise

class ExercisesAdapter(private var exercises: List<VocalFeelExercise>, private val lockedVideoClickListener: OnLockedVideoClickListener) : RecyclerView.Adapter<ExercisesAdapter.TutorialExerciseViewHolder>() {

    /**
     * Callback pair for row taps: a locked row only reports that it was tapped, while an open row
     * passes the video URI built from its exercise.
     */
    interface OnLockedVideoClickListener { fun onLockedVideoClicked(); fun onOpenVideoClicked(videoUri: Uri) }

    fun setData(newExercises: List<VocalFeelExercise>) {
        this.exercises = newExercises
        // Redraws every row, since no per-item change is worked out.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TutorialExerciseViewHolder {
        return TutorialExerciseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_exercise, parent, false))
    }

    override fun getItemCount(): Int { return exercises.size }

    override fun onBindViewHolder(holder: TutorialExerciseViewHolder, position: Int) { holder.bind(exercises[position], lockedVideoClickListener) }

    class TutorialExerciseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val TAG = javaClass.simpleName
        private val view: View = itemView
        private val backgroundImage: ImageView = itemView.findViewById(R.id.backgroundView)
        private val playView: ImageView = view.findViewById(R.id.playView)
        private val description: AppCompatTextView = view.findViewById(R.id.description)

        fun bind(vocalFeelExercise: VocalFeelExercise, lockedVideoClickListener: OnLockedVideoClickListener) {
            val vidUri = ZipFileContentProvider.buildUri(vocalFeelExercise.filenameAsRawResource())
            description.text = vocalFeelExercise.description

            // Both branches set the listeners, the icon and the description visibility, so a
            // recycled holder keeps nothing from the item it showed before.
            if (vocalFeelExercise.locked) {
                playView.setOnClickListener { lockedVideoClickListener.onLockedVideoClicked() }
                backgroundImage.setOnClickListener { lockedVideoClickListener.onLockedVideoClicked() }
                playView.setImageDrawable(view.context.getDrawable(R.drawable.icon_lock))
                description.visibility = View.GONE

            } else {
                playView.setOnClickListener { lockedVideoClickListener.onOpenVideoClicked(vidUri) }
                backgroundImage.setOnClickListener { lockedVideoClickListener.onOpenVideoClicked(vidUri) }
                playView.setImageDrawable(view.context.getDrawable(R.drawable.icon_video_play))
                description.visibility = View.VISIBLE
            }

            // Any exception raised while starting the Glide load is logged and the row stays bound
            // without its background; a load that fails later shows the placeholder instead.
            try {
                Glide.with(view.context)
                        .load(vidUri)
                        .placeholder(R.drawable.video_place_holder).error(R.drawable.video_place_holder).into(backgroundImage)
            } catch (ex: Exception) { Log.e(TAG, ex.message, ex) }
        }
    }
}
