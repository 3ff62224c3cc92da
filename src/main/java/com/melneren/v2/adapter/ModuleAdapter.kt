/*
 * Lists a session's chapters in OptionHolder rows, titling each one "Chapter" plus its number with
 * the chapter name below, and reports taps to the listener by position.
 */
package com.melneren.v2.adapter

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.v2.database.model.ChapterDetails
import com.v2.listener.RecyclerViewClickListener

/** A row for each chapter: its number and name; a tap gives its position. */
class ModuleAdapter(private val chapters: ArrayList<ChapterDetails>, private val listener: RecyclerViewClickListener) :
    RecyclerView.Adapter<OptionHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = OptionHolder(parent)

    override fun onBindViewHolder(holder: OptionHolder, position: Int) {
        val chapter = chapters[position]
        // adapterPosition is read at tap time, so the reported index matches the row's current
        // place in the list.
        holder.bind("Chapter ${chapter.chapterNumber}", chapter.chapterName) { listener.onClick(holder.adapterPosition) }
    }

    override fun getItemCount() = chapters.size
}
