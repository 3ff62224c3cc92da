/*
 * Inflates one item_option row and binds its title, description and click listener; the icon is
 * left for the adapter to set.
 */
package com.melneren.v2.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.ai.app.lib_main_android_v2.R

/** A row of item_option: an icon, a title and a description. */
class OptionHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_option, parent, false)) {
    val imgIcon: AppCompatImageView = itemView.findViewById(R.id.imgIcon)
    val txtTitle: AppCompatTextView = itemView.findViewById(R.id.txtTitle)
    val txtDescription: AppCompatTextView = itemView.findViewById(R.id.txtDescription)

    /**
     * Each bind replaces the row's click listener, so a recycled row never keeps the previous
     * item's action. The icon is not touched here.
     */
    fun bind(title: String?, description: String?, onClick: View.OnClickListener) {
        txtTitle.text = title
        txtDescription.text = description
        itemView.setOnClickListener(onClick)
    }
}
