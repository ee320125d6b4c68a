/*
 * Shows a paging list footer made of a small spinner beside a label. Assigning state switches it
 * among hidden, loading, error and no-more looks. Each state value maps to one of the four public
 * methods. Calling those methods directly changes the look but leaves state unchanged.
 */
package com.draralio.ace.widget

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.draralio.ace.R
import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent

class LoadFootView(context: Context) : RelativeLayout(context) {

    lateinit var footProgress : ProgressBar
    lateinit var footView : TextView
    /**
     * Starts as RESET, but the setter does not run for the initial value, so the footer stays
     * visible with the loading text until a state is assigned.
     */
    var state :LoadingState = LoadingState.RESET
    set(value) {
        field = value
        when(field){
            LoadingState.RESET -> { hideLoading()}
            LoadingState.LOADING -> { showLoading()}
            LoadingState.LOAD_ERROR -> {loadError()}
            LoadingState.HAS_NO_MORE -> {hasNoMore()}
        }
    }
    init {
        linearLayout {
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
            gravity = Gravity.CENTER
            verticalPadding = dip(6)
            // The spinner is 13dp square with a 2dp gap before the label, and both are centred in
            // the row.
            footProgress = progressBar(theme = R.style.AppTheme){
            }.lparams(dip(13), dip(13)){
                rightMargin = dip(2)
            }
            footView =  textView{
                verticalPadding = dip(5)
                gravity = Gravity.CENTER
                textResource = R.string.loading_more
                textSize = 12f
                textColor = Color.DKGRAY
                alpha = 0.5f
            }.lparams(wrapContent, wrapContent)
        }
    }

    /**
     * 加载更多
     */
    fun showLoading() {
        visibility = View.VISIBLE
        footView.textResource = R.string.loading_more
        footProgress.visibility = View.VISIBLE
    }

    /**
     * 隐藏加载
     */
    fun hideLoading() {
        // Hides the whole footer; the label and spinner keep whatever they last showed.
        visibility = View.GONE
    }

    /**
     * 已无更多内容
     */
    fun hasNoMore() {
        visibility = View.VISIBLE
        // Error and no-more share this look and differ only in the label, with the spinner hidden.
        footView.textResource = R.string.has_no_more
        footProgress.visibility = View.GONE
    }

    /**
     * 加载错误
     */
    fun loadError() {
        visibility = View.VISIBLE
        footView.textResource = R.string.net_error
        footProgress.visibility = View.GONE
    }
}
