/*
 * An EditText that passes every selection change, after the base class handles it, to at most one
 * callback set by setOnSelectChangeListener.
 */
package com.draralio.ace.widget

import android.content.Context
import android.widget.EditText

class AceEditText(context: Context) : EditText(context) {

    private var onSelectChangeListener: ((selStart: Int, selEnd: Int) -> Unit)? = null

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        onSelectChangeListener?.invoke(selStart, selEnd)
    }

    fun setOnSelectChangeListener(l: ((selStart: Int, selEnd: Int) -> Unit)) {
        this.onSelectChangeListener = l
    }

}
