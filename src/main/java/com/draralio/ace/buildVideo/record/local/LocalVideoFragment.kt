/*
 * Shows a grid of local videos in a panel that slides up from the bottom, with a title bar and an
 * empty-list message. The fragment only builds views; loading data and handling item and title
 * clicks go to LocalVideoPresenter, which is given the fragment itself. The view is built in code
 * with Anko, and during that build the empty-message TextView and the RecyclerView are stored in
 * lateinit fields. Presenter loading is started both from initData and when the enter animation
 * ends.
 */
package com.draralio.ace.buildVideo.record.local

import android.graphics.Color
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseFragment
import com.draralio.ace.common.CommonRecycleAdapter
import com.draralio.ace.selectMusic.local.LocalViewHolder
import com.draralio.ace.widget.TitleView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout

class LocalVideoFragment : BaseFragment() {

    internal val presenter: LocalVideoPresenter by lazy {
        LocalVideoPresenter(this)
    }

    /**
     * The first lambda makes a LocalViewHolder for each new cell; the second passes its second
     * argument, the clicked item's index, to the presenter.
     */
    private val localAdapter: CommonRecycleAdapter by lazy {
        CommonRecycleAdapter(
                { context, _ ->
                    LocalViewHolder.createHolder(context)

                }, { _, i ->

            presenter.clickLocalItem(i)
        })
    }
    /**
     * Set only while createView runs, so reading either before the view is built throws
     * UninitializedPropertyAccessException.
     */
    lateinit var nullText: TextView
    lateinit var recycleView: RecyclerView

    override fun initData() {
        presenter.initData()
    }

    override fun createView(): View {

        return UI {
            frameLayout {
                // Leaves a 25dp strip above the panel, whose rounded-top background starts below
                // it.
                topPadding = dip(25)
                verticalLayout {
                    setBackgroundResource(R.drawable.background_white_round_top8)

                    val titleView = TitleView(context)
                    titleView.titleText.text = "本地视频"
                    titleView.titleText.setTextColor(Color.BLACK)
                    titleView.titleText.textSize = 17f
                    titleView.imageRight.imageResource = R.mipmap.cancel_x_black
                    titleView.click = {
                        presenter.clickTitle(it)
                    }
                    addView(titleView)

                    relativeLayout {

                        // Hidden by default and centred in the same RelativeLayout as the grid, so
                        // it can be shown in the grid's place.
                        textView {
                            textColorResource = R.color.black_transparent
                            textSize = 15f
                            visibility = View.GONE
                            text = "未找到任何视频文件"
                            layoutParams = RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                            ).apply {
                                addRule(RelativeLayout.CENTER_IN_PARENT)
                            }

                            nullText = this
                        }


                        // Added after the text, so it is drawn above it; the grid has three
                        // columns and uses the lazily created adapter.
                        recyclerView {
                            layoutManager = GridLayoutManager(activity, 3)

                            adapter = localAdapter
                            recycleView = this

                        }


                    }


                }
            }
        }.view
    }


    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        // Entering uses the bottom enter animation and exiting the bottom exit one; transit and
        // nextAnim are not used.
        return if (enter) {
            val anim = AnimationUtils.loadAnimation(
                    activity, R.anim.dialog_bottom_enter)

            anim.setAnimationListener(object : Animation.AnimationListener {

                override fun onAnimationStart(animation: Animation) {

                }

                override fun onAnimationEnd(animation: Animation) {

                    // Calls presenter.initData once the slide-in has finished, in addition to the
                    // call made from initData.
                    presenter.initData()
                }

                override fun onAnimationRepeat(animation: Animation) {

                }
            })
            anim
        } else AnimationUtils.loadAnimation(activity, R.anim.dialog_bottom_exit)
    }
}
