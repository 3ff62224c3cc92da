/*
 * Shows heading styles as OptionHolder rows with icons and keeps one of them selected, drawn with
 * the selected background and white text. A tap moves the selection, redraws every row and then
 * tells the listener the new position. descriptions and images need at least as many entries as
 * titles, because the row count comes from titles.
 */
package com.melneren.v2.adapter

import android.graphics.Color
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ai.app.lib_main_android_v2.R

/** The heading styles with their icons; the chosen one is marked, the first at the start. */
class OutlineAdapter(
    private val titles: List<String>,
    private val descriptions: List<String>,
    private val images: List<Int>,
    private val listener: OnAcademicOutlineSelectedListener
) : RecyclerView.Adapter<OptionHolder>() {
    /**
     * Starts at 0, so the first row is marked before any tap.
     */
    private var selected = 0

    interface OnAcademicOutlineSelectedListener {
        fun onOutlineSelected(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = OptionHolder(parent)

    override fun onBindViewHolder(holder: OptionHolder, position: Int) {
        holder.bind(titles[position], descriptions[position]) {
            selected = holder.adapterPosition
            // Rebinding all the rows unmarks the previous choice as well as marking the new one.
            notifyDataSetChanged()
            listener.onOutlineSelected(selected)
        }
        holder.imgIcon.visibility = View.VISIBLE
        holder.imgIcon.setImageResource(images[position])
        val isSelected = position == selected
        holder.itemView.setBackgroundResource(if (isSelected) R.drawable.bg_levels_select else R.drawable.bg_levels_unselect)
        holder.txtTitle.setTextColor(if (isSelected) Color.WHITE else Color.BLACK)
        holder.txtDescription.setTextColor(if (isSelected) Color.WHITE else Color.BLACK)
    }

    override fun getItemCount() = titles.size
}
