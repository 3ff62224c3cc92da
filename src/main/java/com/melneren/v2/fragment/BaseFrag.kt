/*
 * Sets the host activity and a fresh SharedPref when the fragment attaches, so subclasses can use
 * both only from onAttach on; as lateinit fields, reading them earlier throws. Also offers helpers
 * to show and hide the keyboard.
 */
package com.melneren.v2.fragment

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.fragment.app.Fragment

import com.v2.sharedPref.SharedPref

/** The create screens' base: the host activity, the stored settings and the keyboard. */
open class BaseFrag : Fragment() {
    lateinit var mActivity: Activity
    lateinit var sharedPref: SharedPref

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = requireActivity()
        sharedPref = SharedPref(context)
    }

    fun closeKeyboard(activity: Activity, view: View) {
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun openKeyBoard(view: View) {
        // Focus is requested first because the input method shows the keyboard for the focused
        // view.
        view.requestFocus()
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
}
