/*
 * A full-screen dialog that shows a horizontal, snapping carousel of badges and, beneath it, the
 * details of the badge that has snapped into place. createView builds the layout with Anko and
 * attaches a LinearSnapHelper. When scrolling stops, the snapped item's adapter position goes to
 * onPageSelect, which looks up that entry in data and hands it to setData to refresh the rarity
 * line and the progress views. show(list) uses badgeAdapter and the text views, which are lateinit
 * fields assigned in createView, so it must run after the view has been built.
 */
package com.draralio.ace.main.mine

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSnapHelper
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.draralio.ace.R
import com.draralio.ace.common.CommonRecycleAdapter
import com.draralio.ace.dialog.FullScreenDialog
import com.draralio.ace.entity.BadgeListEntity
import com.draralio.widget.ScheduleView

import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.recyclerview.v7.recyclerView

import com.draralio.common.AppConfig

class BadgeDialog(context: Context) : FullScreenDialog(context) {
    private lateinit var rarityText: TextView
    private lateinit var nextProgress: ScheduleView
    private lateinit var progressText: TextView
    private lateinit var remainingText: TextView
    private lateinit var usestauts: TextView
    private lateinit var badgeAdapter: CommonRecycleAdapter
    /**
     * Set by show. onPageSelect reads it by index, and a null list or an out-of-range index makes
     * a page change a no-op.
     */
    var data: List<BadgeListEntity.BadgeEntity>? = null
    /**
     * Index of the badge whose details are on screen. It starts at 0 to match show, which renders
     * the first entry, so snapping back onto the same item does not redraw.
     */
    var position = 0
    override fun createView(context: Context): View = context.relativeLayout {
        backgroundColorResource = R.color.black_transparent5
        verticalLayout {
            gravity= Gravity.CENTER
            recyclerView {
                id = R.id.badge_badge_recycle
                val manager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                layoutManager = manager
                // Every item uses a BadgeDialogViewHolder, and the lambda's second argument is
                // ignored.
                badgeAdapter = CommonRecycleAdapter {_context, _ ->
                    BadgeDialogViewHolder(_context)
                }
                adapter = badgeAdapter
                val helper = LinearSnapHelper()
                helper.attachToRecyclerView(this)
                addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        // Waiting for SCROLL_STATE_IDLE means the details change once per settled
                        // swipe, not on every frame while scrolling. A view with no adapter
                        // position yields -1, which onPageSelect rejects.
                        if (newState==RecyclerView.SCROLL_STATE_IDLE)
                            helper.findSnapView(manager)?.let {
                                onPageSelect(getChildAdapterPosition(it))
                            }
                    }
                })
                // Pad the first and last items so they can snap to the centre
                addItemDecoration(object : RecyclerView.ItemDecoration() {
                    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                        val position = parent.getChildAdapterPosition(view)
                        when (position) {
                            0 -> {
                                // Centres the first item by padding it with half of the screen
                                // width that is left after an 80dp slot. For example, on a 1080px
                                // screen at density 3 this gives (1080 - 240) / 2 = 420px. With
                                // only one item, this branch wins over the last-item branch.
                                outRect?.left = (AppConfig.screenWidth-dip(80))/2
                                outRect?.right = dip(55)
                            }
                            // Mirrors the first-item case so the last item can also snap to the
                            // centre.
                            adapter!!.itemCount - 1 -> {
                                outRect?.right = (AppConfig.screenWidth-dip(80))/2
                                outRect?.left = dip(50)
                            }
                            else -> {
                                outRect?.left = dip(50)
                                outRect?.right = dip(50)
                            }
                        }
                    }
                });
            }.lparams(matchParent, wrapContent)
            rarityText = textView {
                id = R.id.badge_rare
                text = "徽章稀有度"
                textSize = 14f
                gravity = Gravity.CENTER
                textColorResource = R.color.color_cc
            }.lparams(wrapContent, wrapContent) {
                topMargin = dip(12)
            }
            // The bar's max and progress are set from the badge in setData.
            nextProgress = ankoView({ ScheduleView(it) }, theme = 0) {
                color = ContextCompat.getColor(context,R.color.color_56D14D)
            }.lparams(dip(90), dip(12)) {
                topMargin = dip(20)
            }
            progressText = textView {
                text = "(1/100)"
                textColorResource = R.color.color_cc
                textSize = 11f
            }.lparams(wrapContent, wrapContent) {
                topMargin = dip(5)
            }
            remainingText = textView {
                text = "还需要99次转发"
                textColorResource = R.color.color_cc
                textSize = 14f
            }.lparams(wrapContent, wrapContent) {
                topMargin = dip(10)
            }
            usestauts = textView {
                id = R.id.badge_button_use
                text = "未解锁"
                textSize = 16f
                textColor = Color.WHITE
                padding = 0
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                backgroundResource = R.drawable.background_color666_round3
            }.lparams(dip(90), dip(30)) {
                topMargin = dip(30)
                bottomMargin = dip(150)
            }
        }.lparams(matchParent, wrapContent) {
            addRule(RelativeLayout.CENTER_IN_PARENT)
        }
        imageView {
            setImageResource(R.mipmap.icon_cancel_xx_cycle)
            padding = dip(2)
            // Tapping the round cancel icon closes the dialog.
            onClick {
                dismiss()
            }
        }.lparams(dip(39), dip(39)) {
            bottomMargin = dip(60)
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            addRule(RelativeLayout.CENTER_HORIZONTAL)
        }

    }
    public fun onPageSelect(position: Int){
        // Skips -1, which means no position, and a repeat of the badge already shown, so data is
        // looked up only on a real page change.
        if (position> -1&&this.position!=position) {
            this.position=position
            data?.getOrNull(position)?.let { setData(it) }
        }
    }

    fun setData(badge: BadgeListEntity.BadgeEntity) {
        rarityText.text = "徽章稀有度: ${badge.rarity}%"
        // Only status 0 shows the progress views; any other status hides them.
        val progressVisibility = if (badge.status == 0) View.VISIBLE else View.GONE
        nextProgress.visibility = progressVisibility
        progressText.visibility = progressVisibility
        remainingText.visibility = progressVisibility
        if (badge.status == 0) {
            // For example, total 100 and current 1 fill the bar to 1/100, show "(1/100)" and ask
            // for 100 - 1 = 99 more reposts.
            nextProgress.max = badge.total
            nextProgress.progress = badge.current
            progressText.text = "(${badge.current}/${badge.total})"
            remainingText.text = "还需${badge.total - badge.current}次转发"
        }

    }

    public fun show(badgeEntity: MutableList<BadgeListEntity.BadgeEntity>) {
        // The adapter is filled and data is stored before the first badge is rendered. first()
        // throws on an empty list, so the dialog is never shown in that case.
        badgeAdapter.setNewData(badgeEntity)
        data = badgeEntity
        setData(badgeEntity.first())
        show()
    }
}
