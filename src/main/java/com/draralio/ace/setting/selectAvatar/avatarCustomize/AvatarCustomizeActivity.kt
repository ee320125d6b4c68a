/*
 * Builds an avatar picking screen in code with Anko: a scroll view holding a title bar, a round
 * head image, a four-column grid of avatar choices and a confirm button, all centered
 * horizontally. The activity holds no selection logic of its own. Title clicks, grid taps and the
 * confirm tap all go to a presenter that is created on first use. That presenter's initData runs
 * after the base class's initData.
 */
package com.draralio.ace.setting.selectAvatar.avatarCustomize

import android.support.v7.widget.GridLayoutManager
import android.view.Gravity

import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.common.CommonRecycleAdapter
import com.draralio.ace.common.SpaceItemDecoration
import com.draralio.ace.widget.CycleImageView
import com.draralio.ace.widget.TitleView

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.button
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.sdk25.coroutines.onClick

class AvatarCustomizeActivity : BaseActivity() {

    /**
     * Assigned in createView, so reading it before the view is built throws
     * UninitializedPropertyAccessException.
     */
    lateinit var headImage: CycleImageView

    /**
     * Created on first access, whether that comes from initData or a click, with this activity
     * passed in.
     */
    internal val presenter by lazy { AvatarCustomizePresenter(this) }

    val avatarAdapter by lazy {
        // Each grid cell comes from AvatarCustomizeViewHolder.createViewHolder; a tap only reports
        // its adapter position to presenter.clickItem.
        CommonRecycleAdapter({ context, _ -> AvatarCustomizeViewHolder.createViewHolder(context) },
                { _, position -> presenter.clickItem(position) })
    }

    override fun initData() {
        super.initData()
        presenter.initData()
    }

    override fun createView() {
        scrollView {
            verticalLayout {
                gravity = Gravity.CENTER_HORIZONTAL

                ankoView({ TitleView(it) }, 0) {
                    id = R.id.title
                    // Whatever the title's click callback receives is handed to
                    // presenter.clickView unchanged.
                    click = { presenter.clickView(it) }
                }.lparams(wrapContent, wrapContent) { topMargin = dip(resources.getDimension(R.dimen.titleViewTopMargin)) }

                headImage = ankoView({ CycleImageView(it) }, 0) {
                    id = R.id.avatar_holder_head1
                }.lparams(dip(75), dip(75)) { topMargin = dip(15) }

                recyclerView {
                    adapter = avatarAdapter
                    // Four cells per row, so a fifth item starts a second row.
                    layoutManager = GridLayoutManager(this@AvatarCustomizeActivity, 4)
                    addItemDecoration(SpaceItemDecoration(dip(12), dip(23)))
                }.lparams(matchParent, wrapContent) {
                    topMargin = dip(35)
                    leftMargin = dip(12)
                }

                button {
                    backgroundResource = R.drawable.background_coloraccent_rect_round3
                    textResource = R.string.confirm
                    textSize = 18f
                    textColorResource = R.color.colorAccent

                    // Confirm does nothing here beyond calling presenter.clickOK.
                    onClick { presenter.clickOK() }
                }.lparams(matchParent, wrapContent) {
                    topMargin = dip(40)
                    leftMargin = dip(38)
                    rightMargin = dip(38)
                    bottomMargin = dip(20)
                }
            }

        }
    }
}
