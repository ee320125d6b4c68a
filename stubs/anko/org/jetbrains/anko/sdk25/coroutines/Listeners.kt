// Replaces Anko (org.jetbrains.anko, not served by any registry) for this project:
// view listeners whose handlers are suspend lambdas launched on the main dispatcher.
// Each event starts its own coroutine, tied to no scope (GlobalScope), as a listener callback is.
@file:OptIn(DelicateCoroutinesApi::class)

package org.jetbrains.anko.sdk25.coroutines

import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Handlers always run on Dispatchers.Main. Anko's versions take a coroutine context argument,
 * which every listener in this file lacks.
 */
fun View.onClick(handler: suspend CoroutineScope.(v: View?) -> Unit) {
    setOnClickListener { v -> GlobalScope.launch(Dispatchers.Main) { handler(v) } }
}

fun View.onTouch(returnValue: Boolean = false, handler: suspend CoroutineScope.(v: View, event: MotionEvent) -> Unit) {
    setOnTouchListener { v, event ->
        GlobalScope.launch(Dispatchers.Main) { handler(v, event) }
        returnValue
    }
}

fun View.onFocusChange(handler: suspend CoroutineScope.(v: View, hasFocus: Boolean) -> Unit) {
    setOnFocusChangeListener { v, hasFocus -> GlobalScope.launch(Dispatchers.Main) { handler(v, hasFocus) } }
}

fun CompoundButton.onCheckedChange(
    handler: suspend CoroutineScope.(buttonView: CompoundButton?, isChecked: Boolean) -> Unit) {
    setOnCheckedChangeListener { buttonView, isChecked -> GlobalScope.launch(Dispatchers.Main) { handler(buttonView, isChecked) } }
}

fun TextView.onEditorAction(returnValue: Boolean = false,
                            handler: suspend CoroutineScope.(v: TextView?, actionId: Int, event: KeyEvent?) -> Unit) {
    setOnEditorActionListener { v, actionId, event ->
        GlobalScope.launch(Dispatchers.Main) { handler(v, actionId, event) }
        returnValue
    }
}

fun TextView.textChangedListener(init: __TextWatcher.() -> Unit) {
    addTextChangedListener(__TextWatcher().apply(init))
}

class __TextWatcher : TextWatcher {
    private var _onTextChanged: (suspend CoroutineScope.(CharSequence?, Int, Int, Int) -> Unit)? = null
    private var _afterTextChanged: (suspend CoroutineScope.(Editable?) -> Unit)? = null

    /**
     * Nothing is dispatched before a change. Anko's watcher lets a beforeTextChanged handler be
     * set, and this stub has no setter for one.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val handler = _onTextChanged ?: return
        GlobalScope.launch(Dispatchers.Main) { handler(s, start, before, count) }
    }

    fun onTextChanged(listener: suspend CoroutineScope.(s: CharSequence?, start: Int, before: Int, count: Int) -> Unit) {
        _onTextChanged = listener
    }

    override fun afterTextChanged(s: Editable?) {
        val handler = _afterTextChanged ?: return
        GlobalScope.launch(Dispatchers.Main) { handler(s) }
    }

    fun afterTextChanged(listener: suspend CoroutineScope.(s: Editable?) -> Unit) {
        _afterTextChanged = listener
    }
}

fun SeekBar.onSeekBarChangeListener(                                    init: __SeekBar_OnSeekBarChangeListener.() -> Unit) {
    setOnSeekBarChangeListener(__SeekBar_OnSeekBarChangeListener().apply(init))
}

class __SeekBar_OnSeekBarChangeListener : SeekBar.OnSeekBarChangeListener {
    private var _onProgressChanged: (suspend CoroutineScope.(SeekBar?, Int, Boolean) -> Unit)? = null
    private var _onStopTrackingTouch: (suspend CoroutineScope.(SeekBar?) -> Unit)? = null

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        val handler = _onProgressChanged ?: return
        GlobalScope.launch(Dispatchers.Main) { handler(seekBar, progress, fromUser) }
    }

    fun onProgressChanged(listener: suspend CoroutineScope.(seekBar: SeekBar?, progress: Int, fromUser: Boolean) -> Unit) {
        _onProgressChanged = listener
    }

    /**
     * The start of tracking is ignored, while Anko lets an onStartTrackingTouch handler be set.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        val handler = _onStopTrackingTouch ?: return
        GlobalScope.launch(Dispatchers.Main) { handler(seekBar) }
    }

    fun onStopTrackingTouch(listener: suspend CoroutineScope.(seekBar: SeekBar?) -> Unit) {
        _onStopTrackingTouch = listener
    }
}
