/*
 * Shows a title bar above a vertical list of avatar groups. The activity owns the list adapter and
 * reads the page it was opened from. A presenter, created lazily on first use, fills the adapter
 * in initData and handles title and row clicks. The title text, and whether the left image and the
 * right text appear, depend on pageForm.
 */
package com.draralio.ace.setting.selectAvatar

import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.common.CommonRecycleAdapter
import com.draralio.ace.common.SpaceItemDecoration
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.widget.TitleView

import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.textResource
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.recyclerview.v7.recyclerView

class SelectAvatarActivity : BaseActivity() {


    /**
     * Built on first access, from initData or from a click callback, and given this activity so it
     * can reach adapter and pageForm.
     */
    private val presenter: SelectAvatarPresenter by lazy {
        SelectAvatarPresenter(this)
    }

    val adapter: CommonRecycleAdapter by lazy {
        // Every row uses AvatarViewHolder whatever the viewType. A click hands only the position
        // to the presenter, which indexes its own data list, so the rows must come from that same
        // list.
        CommonRecycleAdapter(createCustomHolder = { context, viewType -> AvatarViewHolder.createViewHolder(context) },
                clickItem = { _, position -> presenter.clickItem(position) })
    }

    // Falls back to the personal page when no valid origin was passed in
    val pageForm: ArgumentValue by lazy {
        intent.getSerializableExtra(ArgumentKey.AVATAR_PAGE_FROM.value) as? ArgumentValue ?: ArgumentValue.AVATAR_PAGE_PERSONAL
    }


    override fun initData() {
        // The base setup runs before the presenter pushes its avatar groups into the adapter.
        super.initData()
        presenter.initData()
    }

    override fun createView() {
        verticalLayout {
            ankoView(::TitleView, theme = 0) {
                id = R.id.title
                // For example, a personal origin gives change_avatar with the left image kept. Any
                // other origin gives select_avatar, hides the left image and shows jump_over as
                // the right text.
                titleText.textResource = if (pageForm == ArgumentValue.AVATAR_PAGE_PERSONAL)
                    R.string.change_avatar else
                    R.string.select_avatar
                if(pageForm != ArgumentValue.AVATAR_PAGE_PERSONAL){
                    imageLeft.visibility = View.GONE
                    rightText.textResource = R.string.jump_over
                }
                click = { view -> presenter.clickView(view) }
            }.lparams {
                topMargin = dip(resources.getDimension(R.dimen.titleViewTopMargin))
            }
            recyclerView {
                horizontalPadding = dip(15)
                layoutManager = LinearLayoutManager(this@SelectAvatarActivity)
                // The qualified this is needed because a bare adapter here names the
                // RecyclerView's own property, not the activity's lazy adapter.
                adapter = this@SelectAvatarActivity.adapter
                // Passes a 33dip spacing to SpaceItemDecoration for the list items.
                addItemDecoration(SpaceItemDecoration(dip(33)))
            }.lparams(width = org.jetbrains.anko.matchParent, height = org.jetbrains.anko.matchParent) {
                topMargin = dip(10)
            }
        }
    }

}
