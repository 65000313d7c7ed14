/*
 * Shows FAQ entries as collapsible rows: tapping a row's header expands or collapses its content
 * with a height animation while the arrow icon turns between 90 and 270 degrees. The content's
 * visibility holds the real state; toggle reads it on every tap, and binding resets each row to
 * collapsed, with the content gone and the icon at 90. Expand measures the content's full height
 * and grows it from 1 pixel to that height. Collapse shrinks it from its last measured height and
 * hides it at the end.
 */
package com.gartetra.vocalfeel.ui.tutorial

import android.animation.ObjectAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.gartetra.vocalfeel.R
import com.gartetra.vocalfeel.models.VocalFeelFAQ

class FaqsAdapter(private var faqs: List<VocalFeelFAQ>): RecyclerView.Adapter<FaqsAdapter.FaqsViewHolder>() {

    fun setData(tutorials: List<VocalFeelFAQ>) { this.faqs = tutorials; notifyDataSetChanged() }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FaqsViewHolder {
        return FaqsViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_faq, parent, false))
    }

    override fun getItemCount(): Int { return faqs.size }

    override fun onBindViewHolder(holder: FaqsViewHolder, position: Int) {
        holder.title.text = faqs[position].faqtitle
        holder.content.text = faqs[position].faqcontent
        // A reused row starts collapsed, as a new one does, whatever the item it showed before.
        holder.content.visibility = View.GONE
        holder.icon.rotation = 90f
    }

    class FaqsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val view: View = itemView
        private val header: View = itemView.findViewById(R.id.header)
        val title: AppCompatTextView = view.findViewById(R.id.title)
        val content: AppCompatTextView = view.findViewById(R.id.content)
        val icon: AppCompatImageView = itemView.findViewById(R.id.icon)
        /**
         * Kept in step with the content's visibility on creation and on each tap; the choice of
         * direction reads the visibility, not this field.
         */
        var expanded = false

        init {
            expanded = this.content.visibility == View.VISIBLE
            header.setOnClickListener(this)
        }

        private fun toggle() {
            expanded = this.content.visibility == View.VISIBLE
            if (expanded) {
                animateCollapseRotation(icon)
            } else {
                animateExpandRotation(icon)
            }
            if (expanded) { collapse(content) } else { expand(content) }
        }

        private fun animateExpandRotation(v: View) {
            val anim = ObjectAnimator.ofFloat(v, "rotation", 90f, 270f)
            anim.duration = 500
            anim.start()
        }

        private fun animateCollapseRotation(v: View) {
            val anim = ObjectAnimator.ofFloat(v, "rotation", 270f, 90f)
            anim.duration = 500
            anim.start()
        }

        override fun onClick(v: View) { toggle() }

        private fun expand(view: View) {
            val parent = view.parent as View
            // Measuring at the parent's exact width with unbounded height gives the height the
            // text needs once wrapped, before the view is ever shown.
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            val initialHeight = view.measuredHeight
            //set current height and make visible
            view.layoutParams.height = 1
            view.visibility = View.VISIBLE
            //animate in the open direction
            val a = object : android.view.animation.Animation() {
                override fun applyTransformation(interpolatedTime: Float, transformation: android.view.animation.Transformation) {
                    // Height grows linearly with interpolated time, so 300 px measured is 150 px
                    // at time 0.5. On the last frame it becomes WRAP_CONTENT so the row can resize
                    // normally afterwards.
                    view.layoutParams.height = if (interpolatedTime == 1f) ConstraintLayout.LayoutParams.WRAP_CONTENT else (initialHeight * interpolatedTime).toInt()
                    view.requestLayout()
                }
                override fun willChangeBounds(): Boolean { return true }
            }
            //set how fast to animate, based on screen density
            a.duration = (initialHeight / view.context.resources.displayMetrics.density).toLong()
            view.startAnimation(a)
        }

        private fun collapse(view: View) {
            // Uses the height from the content's last measure pass; the heights set along the way
            // are overwritten by the next expand, which starts again from 1.
            val initialHeight = view.measuredHeight
            //run the animation in close direction
            val a = object : android.view.animation.Animation() {
                override fun applyTransformation(interpolatedTime: Float, transformation: android.view.animation.Transformation) {
                    // On the last frame the view is hidden instead of being set to zero height.
                    if (interpolatedTime == 1f) {
                        view.visibility = View.GONE
                    } else {
                        view.layoutParams.height = initialHeight - (initialHeight * interpolatedTime).toInt()
                        view.requestLayout()
                    }
                }
                override fun willChangeBounds(): Boolean { return true }
            }
            a.duration = (initialHeight / view.context.resources.displayMetrics.density).toLong()
            view.startAnimation(a)
        }
    }
}
