/*
 * An EditText that runs a registered callback when the back key is released before the input
 * method sees it.
 */
package com.draralio.widget

import android.content.Context
import android.view.KeyEvent
import android.widget.EditText

class AceEditText(context: Context) : EditText(context) {

    private var keyBoardHideListener: (() -> Unit)? = null

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        // Acting only on ACTION_UP fires the callback once per press; the key still passes on to
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_UP) {
            keyBoardHideListener?.invoke()
        }
        return super.onKeyPreIme(keyCode, event)
    }

    fun setKeyBoardHideListener(keyBoardHideListener: () -> Unit) {
        this.keyBoardHideListener = keyBoardHideListener
    }

}
