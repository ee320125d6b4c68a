/*
 * Builds a user list screen with the Anko DSL: a title bar, a search field, a caption and a
 * RecyclerView. The activity hands data and actions to CallAPresenter: it forwards initData, sends
 * each trimmed search text to contentChange, sends closing the search to closeSearch and sends a
 * tapped row's position to clickItem. recycleView, searchView and typeText are set only in
 * createView, so reading them before that throws UninitializedPropertyAccessException. The adapter
 * and its footer view are lazy, so they are built when the RecyclerView is given its adapter.
 */
package com.draralio.ace.buildVideo.calla

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.common.CommonViewHolder
import com.draralio.ace.common.HeadFootRecycleAdapter
import com.draralio.ace.widget.LoadFootView
import com.draralio.ace.widget.TitleView
import com.draralio.widget.AceSearchView
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.hintResource
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.sdk25.coroutines.textChangedListener

class CallAActivity : BaseActivity() {

    lateinit var recycleView: RecyclerView
    lateinit var searchView: AceSearchView
    lateinit var typeText: TextView

    /**
     * Lazy, so the presenter is created on first use, whether that is initData or a view callback,
     * and it always gets this activity.
     */
    private val presenter : CallAPresenter by lazy {
        CallAPresenter(this)
    }

    val loadView : LoadFootView by lazy {
        // Built on a plain Context so it is not set as the activity's content view
        val context: Context = this
        context.ankoView({ LoadFootView(it) }, 0) {
            footView.apply {
                textColor = Color.GRAY
            }
        }
    }

    /**
     * Every footer holder wraps the same loadView instance. The view type passed to
     * createNormalHolder is ignored, so every normal row is a CallAViewHolder.
     */
    val userAdapter : HeadFootRecycleAdapter by lazy {
        HeadFootRecycleAdapter(createFootHolder = { CommonViewHolder(loadView) },
                createNormalHolder = { c, type -> CallAViewHolder(c) } ,clickItem = { _, position ->
            //点击item
            presenter.clickItem(position)
        })
    }


    override fun initData() {
        super.initData()
        presenter.initData()
    }

    override fun createView() {
        verticalLayout {

            ankoView({ TitleView(it) }, 0) {
                titleText.text = "@"
                // Only the left image's id is handled, and it acts as back navigation. Clicks with
                // any other id do nothing.
                click = {
                    when(it.id){
                        R.id.title_view_leftImage->{
                            onBackPressed()
                        }
                    }
                }
            }.lparams(wrapContent, wrapContent){
                topMargin = dip(resources.getDimension(R.dimen.titleViewTopMargin))
            }

            searchView = ankoView({ AceSearchView(it) }, 0) {
                editText.apply {
                    hintResource = R.string.input_name
                    hintTextColor = ContextCompat.getColor(context,R.color.white_transparent)
                    textColor = Color.WHITE
                }
                imageRight.apply {
                    imageResource = R.mipmap.icon_cancel_cycle_black
                }
                editText.backgroundResource = R.drawable.background_color2a2a3cround50
                imageRight.visibility = View.VISIBLE
                cancelText.visibility = View.VISIBLE
                resetSearch()
                // afterTextChanged runs on every edit, so the presenter receives each intermediate
                // value. Trimming means " ab " arrives as "ab", and text made only of spaces
                // arrives as an empty string.
                editText.textChangedListener {
                    afterTextChanged {
                        presenter.contentChange(it.toString().trim())
                    }
                }
                stateChange = {
                }
                closeListener = {
                    presenter.closeSearch()
                }

            }.lparams(matchParent, dip(35)){
                leftMargin = dip(10)
                topMargin = dip(5)
            }

            typeText = textView {
                text = "你关注的人"
                textColorResource = R.color.color_999
                textSize = 12f
            }.lparams(wrapContent, wrapContent){
                topMargin = dip(30)
                leftMargin = dip(15)
            }

            // Assigning userAdapter here is what first builds the adapter and loadView.
            // LinearLayoutManager lays the rows out vertically.
            recycleView = recyclerView {
                layoutManager = LinearLayoutManager(this@CallAActivity)
                adapter = userAdapter

            }.lparams(wrapContent , wrapContent ){ topMargin = dip(10) }

        }
    }
}
