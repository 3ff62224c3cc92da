/*
 * Lists plain strings in a bottom sheet. Tapping one passes that string and this sheet's
 * dropDownName to the listener, then closes the sheet.
 */
package com.melneren.v2.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** A dropdown's choices in a bottom sheet; a tap hands the item and the dropdown's name back. */
class BtmSheetFrag(private val items: List<String>, private val dropDownName: String) : BottomSheetDialogFragment() {
    /**
     * Stays null until setListener is called; until then a tap only closes the sheet.
     */
    private var listener: OnItemSelectedListener? = null

    interface OnItemSelectedListener {
        /**
         * Passing dropDownName lets one listener serve several dropdowns.
         */
        fun onItemSelected(item: String, dropDownName: String)
    }

    fun setListener(listener: OnItemSelectedListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ListView(inflater.context).apply {
            adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1, items)
            setOnItemClickListener { _, _, position, _ ->
                listener?.onItemSelected(items[position], dropDownName)
                dismiss()
            }
        }
}
