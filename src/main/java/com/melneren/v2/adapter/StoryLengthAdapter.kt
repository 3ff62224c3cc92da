/*
 * Shows each length type as a row title with its word count beneath it, and reports taps to the
 * listener by the position at tap time.
 */
package com.melneren.v2.adapter

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.v2.listener.RecyclerViewClickListener

/** The length choices: each type with its word count; a tap gives its position. */
class StoryLengthAdapter(
    context: Context,
    private val lengths: List<String>,
    private val types: List<String>,
    private val listener: RecyclerViewClickListener
) : RecyclerView.Adapter<OptionHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = OptionHolder(parent)

    override fun onBindViewHolder(holder: OptionHolder, position: Int) {
        holder.bind(types[position], lengths[position]) { listener.onClick(holder.adapterPosition) }
    }

    /**
     * The row count comes from types, so lengths needs at least as many entries.
     */
    override fun getItemCount() = types.size
}
