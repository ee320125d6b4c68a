/*
 * Builds a search bar from a text field with a search icon on its left, a clear button on its
 * right and a cancel label beside it, all created once in the initializer through Anko layout
 * builders. Gaining focus shows the clear button and cancel label. Losing focus hides the
 * keyboard. Both changes are reported through stateChange. Submitting with the keyboard's search
 * action passes the text to clickSearch and marks a search as active. The cancel label runs
 * resetSearch, which clears the text and pulls focus back to this container before collapsing the
 * controls and notifying the listeners.
 */
package com.draralio.widget

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftOf
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.sdk25.coroutines.onEditorAction
import org.jetbrains.anko.sdk25.coroutines.onFocusChange

class AceSearchView(context: Context) : FrameLayout(context) {

    /**
     * Set to true when the keyboard search action submits and cleared by resetSearch; showSearch
     * only restores the expanded controls while it is true.
     */
    var isSearchIng: Boolean = false
    /**
     * Receives the edit text's new focus state on every focus change, after the keyboard has been
     * hidden or the controls shown.
     */
    var stateChange: ((Boolean) -> Unit)? = null
    var resetListener: (() -> Unit)? = null
    var closeListener: (() -> Unit)? = null
    var clickSearch: ((String) -> Unit)? = null
    lateinit var editText: EditText
    lateinit var cancelText: TextView
    lateinit var imageRight: ImageView

    /**
     * cancelTextID is the anchor the field wrapper uses with leftOf, so the field ends before the
     * cancel label.
     */
    private val editID = 2
    private val cancelTextID = 1
    private var editBackground = R.drawable.background_colordf1f1f3round50
    private var iconLeft = R.drawable.icon_search

    private lateinit var imageLeft: ImageView

    init {
        relativeLayout {
            // Hidden until the edit text gains focus; a tap runs the full reset rather than just
            // hiding itself.
            cancelText = textView("取消") {
                id = cancelTextID
                textColorResource = R.color.color_B0AFB4
                textSize = 15f
                visibility = View.GONE
                onClick {
                    resetSearch()
                }
                gravity = Gravity.CENTER
            }.lparams {
                rightMargin = dip(14)
                centerVertically()
                alignParentRight()
            }
            //这里是个包框
            relativeLayout {
                editText = editText {
                    hint = "搜索歌曲名称"
                    textSize = 13f
                    id = editID
                    topPadding = 0
                    imeOptions = EditorInfo.IME_ACTION_SEARCH
                    inputType = InputType.TYPE_CLASS_TEXT
                    bottomPadding = 0
                    gravity = Gravity.CENTER_VERTICAL
                    // The 28dp left padding keeps text clear of the 12dp icon at a 12dp margin,
                    // which ends at 24dp; the 42dp right padding clears the 40dp clear button.
                    leftPadding = dip(28)
                    rightPadding = dip(42)
                    backgroundResource = R.drawable.background_colordf1f1f3round50
                    onFocusChange { _, hasFocus ->
                        if (!hasFocus) {
                            hideSoftInput()
                        } else {
                            imageRight.visibility = View.VISIBLE
                            cancelText.visibility = View.VISIBLE
                        }
                        stateChange?.invoke(hasFocus)
                    }
                    // Only the search action is handled; any other action ID falls through without
                    // effect.
                    onEditorAction { _, actionId, _ ->
                        when (actionId) {
                            EditorInfo.IME_ACTION_SEARCH -> {
                                clickSearch?.invoke(text.toString())
                                isSearchIng = true
                            }
                        }
                    }
                }.lparams {
                    width = matchParent
                    height = matchParent
                }
                imageRight = imageView {
                    imageResource = R.drawable.icon_search_clear
                    visibility = View.GONE
                    // Only empties the text; focus, isSearchIng and the visible controls stay as
                    // they are.
                    onClick {
                        editText.setText("")
                    }
                    padding = dip(8)
                }.lparams {
                    width = dip(40)
                    height = matchParent
                    alignParentRight()
                }
            }.lparams {
                width = matchParent
                height = matchParent
                rightMargin = dip(10)
                centerVertically()
                leftOf(cancelTextID)
            }
            // Added after the field wrapper so it is drawn on top of the edit text's left padding.
            imageLeft = imageView {
                scaleType = ImageView.ScaleType.FIT_CENTER
                imageResource = R.drawable.icon_search
            }.lparams {
                width = dip(12)
                height = dip(12)
                leftMargin = dip(12)
                centerVertically()
            }
        }
    }

    /**
     * Keeps the stored resource and the shown background in step.
     */
    private fun setEditBackground(value: Int) {
        editBackground = value
        editText.backgroundResource = value
    }

    private fun setIconLeft(value: Int) {
        iconLeft = value
        imageLeft.imageResource = value
    }

    /**
     * The safe cast makes this a no-op when the service is not an InputMethodManager.
     */
    fun hideSoftInput() {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(
                windowToken, 0)
    }

    /**
     * Making the container focusable and requesting focus takes focus off the edit text, which
     * fires its focus listener with false, hiding the keyboard and reporting stateChange(false);
     * closeSearch and resetListener run after that.
     */
    fun resetSearch() {
        editText.setText("")
        isSearchIng = false
        setFocusable(true)
        setFocusableInTouchMode(true)
        requestFocus()
        closeSearch()
        resetListener?.invoke()
    }

    /**
     * closeListener runs before the controls are hidden; text and isSearchIng are left alone, so
     * showSearch can reopen the same search.
     */
    fun closeSearch() {
        closeListener?.invoke()
        imageRight.visibility = View.GONE
        cancelText.visibility = View.GONE
    }

    /**
     * Does nothing unless a search was submitted and not yet reset.
     */
    fun showSearch() {
        if (isSearchIng) {
            editText.requestFocus()
            imageRight.visibility = View.VISIBLE
            cancelText.visibility = View.VISIBLE
        }
    }
}
