/*
 * Builds a screen with a title bar, a search field and a list of locations, and sends user actions
 * to a presenter. `createView` assigns `searchView` and `recycleView`. The list uses
 * `locationAdapter`, whose footer row wraps the single lazily built `loadView`. Row clicks,
 * searches and closing the search are each handed to `LocationPresenter`, which is created with
 * this activity the first time it is used.
 */
package com.draralio.ace.poi.location

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.common.CommonViewHolder
import com.draralio.ace.common.HeadFootRecycleAdapter
import com.draralio.ace.widget.LoadFootView
import com.draralio.ace.widget.TitleView
import com.draralio.widget.AceSearchView

import org.jetbrains.anko.*
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.sdk25.coroutines.textChangedListener

class LocationActivity : BaseActivity() {
    /**
     * Created lazily, so the first call from `initData` or from a view callback builds it with
     * this activity.
     */
    private val presenter: LocationPresenter by lazy { LocationPresenter(this) }
    /**
     * Normal rows are built from the context alone, and `viewType` is ignored. Every footer holder
     * wraps the same `loadView` instance. A click passes only the row position to the presenter.
     */
    val locationAdapter:HeadFootRecycleAdapter by lazy {
        HeadFootRecycleAdapter(createNormalHolder = { context, viewType -> LocationViewHolder(context) },
                createFootHolder = { _ -> CommonViewHolder(loadView) },
                clickItem = { _, i -> presenter.clickItem(i) }
        )
    }

    /**
     * Both views are assigned in `createView`. Reading them before that throws
     * `UninitializedPropertyAccessException`.
     */
    lateinit var searchView: AceSearchView
    lateinit var recycleView: RecyclerView
    val loadView:LoadFootView by lazy {
        // Built on a plain Context so it is not set as the activity's content view
        val context: Context = this
        context.ankoView(::LoadFootView, theme = 0) {
            footView.textColor = Color.GRAY
        }
    }


    override fun initData() {
        presenter.initData()
    }

    override fun createView() {
        verticalLayout {

            ankoView(::TitleView, theme = 0) {
                titleText.setText(R.string.your_location)
                // Only a click on the left image goes back; clicks on other parts of the title
                // view are ignored.
                click = {
                    if (it.id == R.id.title_view_leftImage)
                        onBackPressed()
                }
            }.lparams {
                topMargin = dip(resources.getDimension(R.dimen.titleViewTopMargin))
            }




            searchView = ankoView(::AceSearchView, theme = 0) {
                editText.hintResource = R.string.search_location
                editText.setHintTextColor(ContextCompat.getColor(context, R.color.white_transparent))
                editText.textColor = Color.WHITE

                imageRight.imageResource = R.mipmap.icon_cancel_cycle_black
                editText.backgroundResource = R.drawable.background_color2a2a3cround50
                imageRight.visibility = View.VISIBLE
                cancelText.visibility = View.VISIBLE
                // Trimming matters because the model restarts paging whenever the keyword differs
                // from its last one. Without it, " cafe" and "cafe" would count as different
                // searches.
                clickSearch = { content -> presenter.searchLocation(content.trim()) }
                resetSearch()
                editText.textChangedListener {

                    afterTextChanged {

                    }
                }
                stateChange = { }
                // Closing the search is handled by the presenter.
                closeListener = { presenter.closeSearch() }
            }.lparams(width = matchParent, height = dip(35)) {
                leftMargin = dip(10)
                topMargin = dip(5)
            }

            // The layout manager is built from the activity, and the list scrolls vertically.
            recycleView = recyclerView {
                layoutManager = LinearLayoutManager(this@LocationActivity)
                adapter = locationAdapter
            }.lparams {
                topMargin = dip(10)
            }

        }
    }

}
