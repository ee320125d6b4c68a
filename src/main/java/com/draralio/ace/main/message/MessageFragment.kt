/*
 * Builds a title bar and a message list in code, and sends user actions to a lazily created
 * MessagePresenter. The list adapter builds a MessageHeadView header whose clicks go to the
 * presenter. Item types come from each MessageItem's msgType, and item clicks also go to the
 * presenter. The presenter reloads data in three cases: on initData, when the fragment is unhidden
 * while resumed, and when it becomes visible to the user while resumed. Each time scrolling comes
 * to rest, an analytics event is logged.
 */
package com.draralio.ace.main.message

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.draralio.ace.R
import com.draralio.ace.base.BaseFragment
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.common.CommonViewHolder
import com.draralio.ace.common.HeadFootRecycleAdapter
import com.draralio.ace.common.SpaceItemDecoration
import com.draralio.ace.main.message.messageList.CommentMessageViewHolder
import com.draralio.ace.main.message.messageList.FansMessageViewHolder
import com.draralio.ace.main.message.messageList.LikeMessageViewHolder
import com.draralio.ace.umeng.UmengProxy
import com.draralio.ace.widget.TitleView
import com.draralio.common.utils.UMengEventID
import com.draralio.net.entity.MessageItem
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.textResource
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout

/**
 *    消息fragment
 */
class MessageFragment : BaseFragment() {

    lateinit var recycle: RecyclerView
    /**
     * Lazy, so the presenter is created on first use, and it is given this fragment.
     */
    public val presenter by lazy { MessagePresenter(this) }

    val messageAdapter by lazy {
        // The header factory stores the new view in headView and wraps it in a plain
        // CommonViewHolder. The !! relies on the assignment made just before it.
        HeadFootRecycleAdapter(createHeadHolder = {
            context ->
            headView = context.ankoView({ MessageHeadView(it) }, theme = 0) {
                clickView = { view ->
                    presenter.clickHead(view)
                }
            }
            CommonViewHolder(headView!!)
        },
                createNormalHolder = {
                    context, itemType ->
                    createViewHolder(context, itemType)
                },
                getType = {
                    dataItme ->
                    if (dataItme is MessageItem) {
                        dataItme.msgType
                    } else {
                        // Entries that are not MessageItem get type 101. createViewHolder has no
                        // case for 101, so they fall to its else branch and get a category holder.
                        101
                    }
                },
                clickItem = {
                    view, position ->
                    presenter.clickItem(view, position)
                }
        )
    }

    /**
     * Stays null until the adapter first creates its header holder.
     */
    var headView: MessageHeadView? = null

    override fun createView(): View {
        return UI {
            verticalLayout {
                ankoView({ TitleView(it) }, theme = 0) {
                    backgroundColorResource = R.color.color_D8_transparent
                    titleText.textResource = R.string.message
                    imageLeft.visibility = View.GONE
                    // The dimension resource goes through dip before it is used as top padding.
                    topPadding = dip(resources.getDimension(R.dimen.titleViewTopMargin))
                    imageRight.let {
                        it.imageResource = R.mipmap.back_right_white
                        val padding = dip(7)
                        it.setPadding(padding, padding, padding, padding)
                    }
                    // Only the right image is handled, and it sends the user back to home; clicks
                    // on other ids do nothing.
                    click = { it ->
                        when (it.id) {
                            R.id.title_view_rightImage -> {
                                presenter.backToHome()
                            }
                        }
                    }
                }
                recyclerView {
                    adapter = messageAdapter
                    layoutManager = LinearLayoutManager(activity)
                    addItemDecoration(SpaceItemDecoration(dip(1)))
                    addOnScrollListener(object : RecyclerView.OnScrollListener() {

                        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                            // Fires once each time scrolling settles, not on every scroll step.
                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                UmengProxy.onEvent(context, UMengEventID.SIMILAR_MESSAGE_SLIDE.value)
                            }
                        }
                    })

                }
            }
        }.view
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Both conditions must hold, so data is reloaded only when the fragment is shown again
        // while resumed, not when it is hidden.
        if (isResumed && !hidden) {
            presenter.initData()
        }
    }

    override fun initData() {
        super.initData()
        presenter.initData()
    }

    /**
     * 对用户可见且已resumed时，重新获取消息列表
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && isResumed) {
            presenter.initData()
        }
    }

    /**
     * 6：点赞，7：评论，8：粉丝，其余为消息分类
     */
    fun createViewHolder(context: Context, itemType: Int): BaseViewHolder {
        // For example, itemType 7 yields a comment holder, while 101 or any other unlisted type
        // gets the category holder.
        return when (itemType) {
            6 -> LikeMessageViewHolder.createViewHolder(context)
            7 -> CommentMessageViewHolder.createViewHolder(context)
            8 -> FansMessageViewHolder.createViewHolder(context)
            else -> MessageCategoryViewHolder.createViewHolder(context)
        }
    }

}
