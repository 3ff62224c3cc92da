/*
 * Declares one callback, onClick, which its caller invokes with an Int position.
 */
package com.v2.listener

interface RecyclerViewClickListener {
    fun onClick(pos: Int)
}
