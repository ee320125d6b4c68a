/*
 * Builds the tag-choosing screen in code with the Anko layout DSL and hands every user action to a
 * TagChoosePresenter. The layout is a vertical stack: a header row with a back arrow and a
 * complete button, a liked-categories section with a horizontal list, and an all-categories
 * section with a vertical list. Both lists use CommonRecycleAdapter. Their click callbacks, and
 * the complete button's click, all go to the presenter. The view fields are lateinit and are
 * assigned only inside createView, so reading them before that method runs throws.
 */
package com.draralio.ace.main.discover.tagChoose

import android.graphics.Color
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.common.CommonRecycleAdapter
import com.draralio.ace.common.SpaceItemDecoration

import org.jetbrains.anko.*
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.sdk25.coroutines.onClick

class TagChooseActivity : BaseActivity() {

    /**
     * Created lazily on first use, so the presenter and its reference to this activity exist only
     * once initData, a click or other code touches it.
     */
    private val presenter by lazy { TagChoosePresenter(this) }
    lateinit var likeContainer: LinearLayout
    lateinit var complete: Button
    lateinit var likeRecycle: RecyclerView
    lateinit var allRecycle: RecyclerView

    override fun initData() {
        // Data loading is left entirely to the presenter; this activity only builds views and
        // forwards events.
        presenter.iniData()
    }

    override fun createView() {
        verticalLayout {

            relativeLayout {

                //返回箭头
                imageView {
                    id = R.id.left_back
                    imageResource = R.mipmap.back_left_white
                    // With 4dp of padding on each side of the 25dp square, the arrow image is
                    // drawn in the remaining 17dp.
                    setPadding(dip(4), dip(4), dip(4), dip(4))

                    onClick {
                        onBackPressed()
                    }
                }.lparams(dip(25), dip(25)) {
                    leftMargin = dip(15)
                    centerVertically()
                }

                //完成
                complete = button {
                    setBackgroundResource(R.drawable.background_coloraccent_round3)
                    textSize = 14f
                    textColor = Color.WHITE
                    textResource = R.string.complete
                    // Zero padding leaves the whole 55×25dp area for the label.
                    setPadding(0, 0, 0, 0)
                    // Hidden at creation, and nothing in this file makes it visible.
                    visibility = View.GONE

                    onClick {
                        presenter.clickComplete()
                    }
                }.lparams(dip(55), dip(25)) {
                    alignParentRight()
                    centerVertically()
                    rightMargin = dip(15)
                }
            }.lparams(matchParent, dip(25)) {
                topMargin = dip(30)
            }

            //喜欢分类
            likeContainer = verticalLayout {
                // The whole liked section, title included, starts hidden, and no code here reveals
                // it.
                visibility = View.GONE
                setPadding(dip(35), dip(30), 0, 0)

                textView("喜欢的分类") {
                    textSize = 20f
                    textColor = Color.WHITE
                }
                likeRecycle = recyclerView {
                    layoutManager = LinearLayoutManager(this@TagChooseActivity, LinearLayoutManager.HORIZONTAL, false)
                    // Each row is a LikeViewHolder. Item clicks pass the clicked view and its
                    // adapter position to presenter.likeItemClick.
                    adapter = createLikeAdapter()
                    // dip(5) converts 5dp to pixels for the spacing between liked items.
                    addItemDecoration(SpaceItemDecoration(dip(5)))
                }.lparams {
                    topMargin = dip(15)
                    width = wrapContent
                    height = wrapContent
                }
            }

            //全部分类
            verticalLayout {
                setPadding(dip(35), dip(40), 0, 0)

                textView("全部分类") {
                    textSize = 20f
                    textColor = Color.WHITE
                }
                allRecycle = recyclerView {
                    layoutManager = LinearLayoutManager(this@TagChooseActivity, LinearLayoutManager.VERTICAL, false)
                    // Unlike the liked list, this adapter gets no item click handler. Each
                    // TagViewHolder reports taps on a tag as view, tag position and row view to
                    // presenter.tagTextClick.
                    adapter = createTagAdapter()
                    addItemDecoration(SpaceItemDecoration(dip(25)))
                }.lparams {
                    width = wrapContent
                    height = wrapContent
                    topMargin = dip(25)
                }
            }
        }
    }


    //region like------------------------------------------------------------------------------------

    private fun createLikeAdapter() = CommonRecycleAdapter(
            createCustomHolder = { context, _ ->
                LikeViewHolder.createHolder(context)
            },
            clickItem = { view, position ->
                presenter.likeItemClick(view, position)
            }
    )

    //endregion

    //region tag-------------------------------------------------------------------------------------

    private fun createTagAdapter() = CommonRecycleAdapter(
            createCustomHolder = { context, _ ->
                TagViewHolder.createHolder(context
                ) { view, tagPosition, itemView ->
                    presenter.tagTextClick(view, tagPosition, itemView)
                }
            }
    )

    //endregion
}
