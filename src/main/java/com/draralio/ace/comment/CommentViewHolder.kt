/*
 * Builds and binds one row of a comment list: a top-level comment with avatar, nickname, optional
 * author tag, content, time and like count, then an indented column of reply views and a bar for
 * showing more replies or collapsing them. createViewHolder builds the view tree with the Anko DSL
 * and hands the holder a shared reply-view pool, the current userID and a reply click callback.
 * bindViewHolder fills the row from a CommentEntity and rebuilds the reply column by returning old
 * CommentItemView children to the pool before taking new ones. addReplyData and addReplyDataHead
 * add a fetched page of replies to both the views and the entity's reply list, and closeReply cuts
 * both back to the first three. Each of those three methods casts the holder's data to
 * CommentEntity, so a CommentEntity must have been bound first.
 */
package com.draralio.ace.comment

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.common.AppConfig
import com.draralio.common.utils.Weak
import com.draralio.common.utils.toRoundString
import com.draralio.net.entity.CommentEntity
import com.draralio.net.entity.CommentItemEntity
import com.draralio.net.entity.CommentReplyListEntity
import com.draralio.net.loadUrl
import com.draralio.net.loadUrlCircle
import com.draralio.widget.LineView
import java.util.LinkedList
import org.jetbrains.anko.dip
import org.jetbrains.anko.find
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.textView

class CommentViewHolder(itemView: View): BaseViewHolder(itemView) {

    companion object {

        /**
         * Creates the row view and its holder; views supplies the reply rows, userID is compared
         * with each comment's and reply's UserID to decide where the author tag shows, and
         * clickReply is told which of the more or close controls was tapped.
         */
        fun createViewHolder(context: Context, views: ViewPool<CommentItemView>, userID: String,
                             clickReply: ((Int, CommentEntity, View) -> Unit)? = null): CommentViewHolder {
            val view = context.verticalLayout {

                relativeLayout {

                    relativeLayout {
                        id = R.id.comment_item_avatar_container

                        imageView {
                            id = R.id.comment_item_avatar
                        }.lparams(matchParent, matchParent) //头像

                        // The badge is 9dp and pinned to the bottom-right corner of the 32dp
                        // avatar; it starts hidden and nothing in this holder makes it visible.
                        imageView {
                            setImageResource(R.mipmap.icon_vip_1)
                            id = R.id.user_vip
                            visibility = View.GONE
                        }.lparams(context.dip(9), context.dip(9)) {
                            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        } //会员标志

                    }.lparams(context.dip(32), context.dip(32)) {
                        leftMargin = context.dip(16)
                        topMargin = context.dip(10)
                    } //头像布局

                    verticalLayout {

                        linearLayout {
                            gravity = Gravity.CENTER_VERTICAL
                            textView {
                                id = R.id.comment_item_nickname
                                alpha = 0.5f
                                textColorResource = R.color.color_EB
                                textSize = 14f
                                singleLine = true
                            }.lparams(wrapContent, wrapContent) //昵称

                            // The tag starts visible, but bindViewHolder shows it only when the
                            // comment's UserID equals userID.
                            textView {
                                horizontalPadding = context.dip(3)
                                verticalPadding = context.dip(1)
                                id = R.id.comment_item_tag
                                textSize = 9f
                                text = "作者"
                                textColorResource = R.color.colorAccent
                                setBackgroundResource(R.drawable.background_coloraccent_rect_round1)
                            }.lparams(wrapContent, wrapContent) {
                                leftMargin = context.dip(5)
                            } //标签(作者)
                        }.lparams(wrapContent, wrapContent)

                        linearLayout {

                            // The type icon stays hidden unless bindViewHolder finds a matching
                            // group entry for the comment.
                            imageView {
                                id = R.id.comment_item_type_image
                            }.lparams(context.dip(15), context.dip(15)) {
                                rightMargin = context.dip(6)
                                topMargin = context.dip(2)
                            }

                            textView {
                                id = R.id.comment_item_content
                                setTextColor(Color.WHITE)
                                textSize = 14f
                            } //评论内容
                        }.lparams(wrapContent, wrapContent) {
                            topMargin = context.dip(4)
                        }

                        textView {
                            id = R.id.comment_item_time
                            alpha = 0.5f
                            textColorResource = R.color.color_EB
                            textSize = 12f
                        }.lparams(wrapContent, wrapContent) {
                            topMargin = context.dip(5)
                        } //评论时间

                    }.lparams(wrapContent, wrapContent) {
                        addRule(RelativeLayout.CENTER_VERTICAL)
                        addRule(RelativeLayout.RIGHT_OF, R.id.comment_item_avatar_container)
                        // The 38dp right margin keeps the text block from running under the like
                        // column, which is aligned to the parent's right edge.
                        rightMargin = context.dip(38)
                        leftMargin = context.dip(10)
                        topMargin = context.dip(8)
                        bottomMargin = context.dip(8)
                    } //右侧内容

                    // Tapping the heart or the count goes to the base class click listener through
                    // proxyClick.
                    verticalLayout {
                        gravity = Gravity.CENTER_HORIZONTAL

                        imageView {
                            id = R.id.comment_item_like
                            padding = context.dip(3)
                        }.lparams(context.dip(24), context.dip(21))

                        textView {
                            textColorResource = R.color.color_EB
                            textSize = 12f
                            id = R.id.comment_item_like_number
                        }.lparams(wrapContent, wrapContent) {
                            topMargin = context.dip(2)
                        }

                    }.lparams(wrapContent, wrapContent) {
                        addRule(RelativeLayout.CENTER_VERTICAL)
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        rightMargin = context.dip(12)
                    } //赞

                }

                relativeLayout {

                    leftPadding = context.dip(48) //根据头像的间距可以得出与左侧的间距48dp

                    // A 2dp vertical line spanning the reply area's height, drawn at 30% opacity.
                    addView(LineView(context).apply {
                        alpha = 0.3f
                        setBackgroundResource(R.color.white)
                    }.apply {
                        layoutParams = RelativeLayout.LayoutParams(context.dip(2), matchParent)
                    })

                    // Holds only pooled CommentItemView rows, which bind, addReplyData,
                    // addReplyDataHead and closeReply add and remove.
                    verticalLayout {
                        id = R.id.comment_item_reply_comment_container
                        leftPadding = context.dip(10)
                    }

                    // A 15dp bar below the replies: the load-more text and arrow on the left, and
                    // the collapse text and icon on the right, which stay hidden until a page of
                    // replies has been added.
                    relativeLayout {
                        leftPadding = context.dip(10)
                        id = R.id.comment_item_reply_more_container

                        textView { //最左侧提示
                            id = R.id.comment_item_reply_more
                            text = "查看更多回复"
                            setTextColor(Color.WHITE)
                            textSize = 12f
                            alpha = 0.5f
                        }.lparams(wrapContent, matchParent) {
                            addRule(RelativeLayout.CENTER_VERTICAL)
                        }

                        imageView {
                            leftPadding = context.dip(3)
                            id = R.id.comment_item_reply_more_icon
                            topPadding = context.dip(4)
                            scaleType = ImageView.ScaleType.FIT_CENTER
                            setImageResource(R.mipmap.icon_comment_more)
                        }.lparams(context.dip(13), matchParent) {
                            addRule(RelativeLayout.RIGHT_OF, R.id.comment_item_reply_more)
                        }

                        imageView {
                            leftPadding = context.dip(3)
                            id = R.id.comment_item_reply_close_icon
                            topPadding = context.dip(4)
                            visibility = View.GONE
                            setImageResource(R.mipmap.icon_comment_close)
                        }.lparams(context.dip(13), matchParent) {
                            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                            rightMargin = context.dip(12)
                        }

                        textView {
                            id = R.id.comment_item_reply_close
                            text = "收起"
                            setTextColor(Color.WHITE)
                            textSize = 12f
                            alpha = 0.5f
                            visibility = View.GONE
                        }.lparams(wrapContent, matchParent) {
                            addRule(RelativeLayout.CENTER_VERTICAL)
                            addRule(RelativeLayout.LEFT_OF, R.id.comment_item_reply_close_icon)
                        }

                    }.lparams(matchParent, context.dip(15)) {
                        addRule(RelativeLayout.BELOW, R.id.comment_item_reply_comment_container)
                    }

                }

                // A 1px divider at 12% opacity closes the row, 9dp below the replies.
                addView(LineView(context).apply {
                    alpha = 0.12f
                    setBackgroundResource(R.color.white)
                }.apply {
                    layoutParams = LinearLayout.LayoutParams(matchParent, 1).apply {
                        topMargin = context.dip(9)
                    }
                })

            }
            // The pool, userID and callback are set after construction because the constructor
            // takes only the view.
            val viewHold = CommentViewHolder(view)
            viewHold.viewPool = views
            viewHold.userID = userID
            viewHold.clickReply = clickReply
            return viewHold
        }

    }

    /**
     * Read through the Weak delegate; when it yields null, every reply step below hits "?:
     * continue" and no reply rows are added or returned to the pool.
     */
    private var viewPool: ViewPool<CommentItemView>? by Weak()
    private var userID = ""

    /**
     * Each lookup runs once on first access, and the holder then reuses the same view on every
     * later bind.
     */
    private val avatarImage by lazy { itemView.find<ImageView>(R.id.comment_item_avatar) }
    private val content by lazy { itemView.find<TextView>(R.id.comment_item_content) }
    private val time by lazy { itemView.find<TextView>(R.id.comment_item_time) }
    private val likeImage by lazy { itemView.find<ImageView>(R.id.comment_item_like) }
    private val likeNum by lazy { itemView.find<TextView>(R.id.comment_item_like_number) }
    private val nickname by lazy { itemView.find<TextView>(R.id.comment_item_nickname) }
    private val nameTag by lazy { itemView.find<TextView>(R.id.comment_item_tag) }
    private val replyContainer by lazy { itemView.findViewById<LinearLayout>(R.id.comment_item_reply_comment_container) }
    private val moreContainer by lazy { itemView.findViewById<RelativeLayout>(R.id.comment_item_reply_more_container) }
    private val moreText by lazy { itemView.findViewById<TextView>(R.id.comment_item_reply_more) }
    private val moreImage by lazy { itemView.findViewById<ImageView>(R.id.comment_item_reply_more_icon)}
    private val closeText by lazy { itemView.findViewById<TextView>(R.id.comment_item_reply_close) }
    private val closeImage by lazy { itemView.findViewById<ImageView>(R.id.comment_item_reply_close_icon) }
    private val typeImage by lazy { itemView.find<ImageView>(R.id.comment_item_type_image) }

    /**
     * Called with the adapter position, the bound comment and the tapped view, so the caller can
     * tell a load-more tap (moreText) from a collapse tap (closeText or closeImage).
     */
    private var clickReply: ((Int, CommentEntity, View) -> Unit)? = null

    /**
     * Fully resets every part of the row that an earlier bind may have changed, because the holder
     * is reused for different comments.
     */
    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)

        if (data is CommentEntity) {

            // Appends an OSS image-processing query so a version resized to 160px high is loaded,
            // then clipped to a circle.
            avatarImage.loadUrlCircle("${data.avatar}?x-oss-process=image/resize,h_160")
            time.text = data.createTime

            // Hidden and set to the plain text first, so a recycled row does not keep an earlier
            // comment's type.
            typeImage.visibility = View.GONE
            content.text = data.content
            // A groupID of 0 skips the lookup; otherwise the first config item whose type equals
            // groupID shows its icon and prefixes the text, so for a title T and content C the
            // text becomes "我T: C". With no match, the plain text stays.
            if (data.groupID != 0) {
                for (item in AppConfig.thinkData.data.items) {
                    if (item.type == data.groupID) {
                        typeImage.visibility = View.VISIBLE
                        typeImage.loadUrl(item.icon)
                        content.text = "我${item.title}: ${data.content}"
                        break
                    }
                }
            }

            // Only a value of exactly 1 counts as liked; any other value shows the gray heart.
            if (data.isLike == 1) {
                likeImage.setImageResource(R.mipmap.heart_red)
            } else {
                likeImage.setImageResource(R.mipmap.heart_gray)
            }
            likeNum.text = data.likeNum.toRoundString()
            nickname.text = data.nickname
            // The more bar appears only when the comment has 4 or more replies, for example hidden
            // at 3 and shown at 4, which matches the three replies closeReply keeps.
            if (data.replyNum < 4) {
                moreContainer.visibility = View.GONE
            } else {
                moreContainer.visibility = View.VISIBLE
                moreText.text = "查看更多回复"
                moreText.visibility = View.VISIBLE
                moreImage.visibility = View.VISIBLE
            }

            // Listeners are set again on each bind so the lambdas capture this bind's position and
            // data, replacing those of the earlier bind.
            moreText.onClick {
                clickReply?.invoke(position, data, moreText)
            }
            // Each bind starts collapsed; addReplyData or addReplyDataHead show the collapse
            // controls again.
            closeImage.visibility = View.GONE
            closeText.visibility = View.GONE
            closeText.onClick {

                clickReply?.invoke(position, data, closeText)
            }
            closeImage.onClick {
                clickReply?.invoke(position, data, closeImage)
            }

            if (data.UserID == userID)
                nameTag.visibility = View.VISIBLE
            else
                nameTag.visibility = View.GONE

            //先回收
            val replyViews = (0 until replyContainer.childCount).map { replyContainer.getChildAt(it) }
            // The children are copied to a list before any change, and only CommentItemView
            // children go back to the pool.
            for (reply in replyViews) {
                if (reply is CommentItemView) {
                    viewPool?.reBackView(reply) ?: continue
                }
            }

            // This removal does not request a layout, so the next line asks for one when no
            // replies will be added; adding views below triggers layout on its own.
            replyContainer.removeAllViewsInLayout()

            if (data.reply.isEmpty()) replyContainer.requestLayout()

            // Takes one pooled view for each reply in the entity's order and shows its author mark
            // when the reply's UserID equals userID.
            for (reply in data.reply) {//添加新view
                val view = viewPool?.getView(itemView.context) ?: continue
                replyContainer.addView(view)
                view.setData(reply)
                view.showOrHide(reply.UserID == userID)
                view.onClick {  }
            }

        }
    }

    /**
     * Appends a fetched page below the current replies and adds it to the end of the entity's
     * reply list, keeping views and data in the same order. The more text then shows the total as
     * "全部回复(n)" using replyNum. A lastPage of 1 hides the load-more text and arrow, and any other
     * value keeps them visible.
     */
    fun addReplyData(entity: CommentReplyListEntity) {

        for (reply in entity.data.reply) {
            val view = viewPool?.getView(itemView.context) ?: continue
            replyContainer.addView(view)
            view.setData(reply)
            view.showOrHide(reply.UserID == userID)
            view.onClick {  }
        }

        (data as CommentEntity).reply.addAll(entity.data.reply)
        moreText.text = "全部回复(${(data as CommentEntity).replyNum})"
        closeImage.visibility = View.VISIBLE
        closeText.visibility = View.VISIBLE

        if (entity.lastPage == 1) {
            moreText.visibility = View.GONE
            moreImage.visibility = View.GONE
        } else {
            moreText.visibility = View.VISIBLE
            moreImage.visibility = View.VISIBLE
        }

    }

    /**
     * Inserts each reply at index 0, so a page [a, b, c] ends up on screen as c, b, a above the
     * current rows. The second loop uses addFirst in the same order, which gives the entity list
     * the same c, b, a start and keeps data and views matching. The controls are then updated as
     * in addReplyData.
     */
    fun addReplyDataHead(entity: CommentReplyListEntity) {

        for (reply in entity.data.reply) {
            val view = viewPool?.getView(itemView.context) ?: continue
            replyContainer.addView(view, 0)
            view.setData(reply)
            view.showOrHide(reply.UserID == userID)
            view.onClick {  }
        }

        for (reply in entity.data.reply)
            (data as CommentEntity).reply.addFirst(reply)
        moreText.text = "全部回复(${(data as CommentEntity).replyNum})"
        closeImage.visibility = View.VISIBLE
        closeText.visibility = View.VISIBLE

        if (entity.lastPage == 1) {
            moreText.visibility = View.GONE
            moreImage.visibility = View.GONE
        } else {
            moreText.visibility = View.VISIBLE
            moreImage.visibility = View.VISIBLE
        }

    }

    /**
     * Sends taps on the heart, the like count and the avatar to the base class onClickListener.
     */
    override fun proxyClick() {
        likeImage.setOnClickListener(onClickListener)
        likeNum.setOnClickListener(onClickListener)
        avatarImage.setOnClickListener(onClickListener)
    }

    /**
     * When more than three replies are held, keeps the first three by taking them off the front of
     * the list, clears the rest and rebuilds the reply views from those three. With three or
     * fewer, only the controls change. In both cases the row returns to the collapsed state with
     * the more bar shown.
     */
    fun closeReply() {
        (data as? CommentEntity)?.apply {
            if (reply.size > 3) {
                val firstThree = LinkedList<CommentItemEntity>()
                firstThree.addLast(reply.removeFirst())
                firstThree.addLast(reply.removeFirst())
                firstThree.addLast(reply.removeFirst())
                reply.clear()
                reply.addAll(firstThree)
                //先回收
                val replyViews = (0 until replyContainer.childCount).map { replyContainer.getChildAt(it) }
                for (reply in replyViews) {
                    if (reply is CommentItemView) {
                        viewPool?.reBackView(reply) ?: continue
                    }
                }

                replyContainer.removeAllViewsInLayout()

                // Inside apply the receiver is the CommentEntity, so the holder's userID is
                // reached through the qualified this.
                for (reply in reply) {//添加新view
                    val view = viewPool?.getView(itemView.context) ?: continue
                    replyContainer.addView(view)
                    view.setData(reply)
                    view.showOrHide(reply.UserID == this@CommentViewHolder.userID)
                    view.onClick {  }
                }
            }
            closeImage.visibility = View.GONE
            closeText.visibility = View.GONE
            moreContainer.visibility = View.VISIBLE
            moreText.visibility = View.VISIBLE
            moreImage.visibility = View.VISIBLE
            moreText.text = "查看更多回复"
        }
    }

}
