/*
 * Presenter for a comment list screen: it handles taps on comment rows and their reply controls,
 * switches the input box between posting a new comment and replying to one, and drives paging and
 * list refreshes. Its state lives in a lazily created CommentModel, which holds the comment list,
 * the reply target in model.position (-1 means a new top-level comment), replyMap, the video and
 * paging fields and the report page. initData resets that state from the fragment's arguments,
 * starts the first load and installs a scroll listener that asks for further pages.
 * updateCommentList, updateListInsert, hasNoMore, addReply and addReplyFirst take positions in the
 * model's comment list and update the adapter, the title count and the row holders to match. User
 * actions are also reported through ReportRest with the page and video ID.
 */
package com.draralio.ace.comment

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View
import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.common.HeadFootRecycleAdapter
import com.draralio.ace.main.mine.mineActivity.MineActivity
import com.draralio.ace.utils.ArgumentKey
import com.draralio.common.AppConfig
import com.draralio.common.entity.ThinkEntity
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.net.entity.CommentEntity
import com.draralio.net.entity.CommentReplyListEntity
import com.draralio.net.report.EventPage
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.setTextResource

/**
 * The fragment is kept for all view access, and its activity is passed up to BasePresenter.
 */
class CommentPresenter(internal val fragment: CommentFragment) : BasePresenter(fragment.activity){

    /**
     * Built on first access, and given this presenter.
     */
    internal val model : CommentModel by lazy { CommentModel(this) }

    /**
     * Kept so that a later initData call can remove the old listener before adding a new one;
     * otherwise listeners would pile up and each one would call loadingComments on every scroll.
     */
    private var scrollListener: RecyclerView.OnScrollListener? = null

    /**
     * position indexes model.commentEntity.data.comments directly, so it must be a valid index
     * into that list.
     */
    fun clickItemView(view: View, position: Int){
        when(view.id){
            R.id.comment_item_avatar -> AnkoInternals.internalStartActivity(
                fragment.requireActivity(),
                MineActivity::class.java,
                arrayOf(ArgumentKey.USER_ID.value to model.commentEntity.data.comments[position].UserID)
            )
            // A like is applied only when isLike is 0, so tapping an already liked comment does
            // nothing. The flag and count change locally and only that row is redrawn.
            R.id.comment_item_like,R.id.comment_item_like_number -> {
                if (!AppConfig.isLogin) {
                    EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
                }else {
                    // Liking your own comment stops here with a toast, before any state change,
                    // request or report.
                    if (model.commentEntity.data.comments[position].UserID == AppConfig.userEntity.userID){
                        showToast("不能给自己的评论点赞")
                        return
                    }
                    if (model.commentEntity.data.comments[position].isLike == 0) {
                        model.commentEntity.data.comments[position].isLike = 1
                        model.commentEntity.data.comments[position].likeNum++
                        model.likeComment(model.commentEntity.data.comments[position].commentID)
                        fragment.recycleView.adapter?.notifyItemChanged(position)

                        ReportRest.instance.report(
                            EventURL.EVENT_COMMENT,
                            "action" to "likecomm",
                            "referpage" to model.pageFrom,
                            "param1" to model.videoID,
                            "param2" to model.commentEntity.data.comments[position].commentID
                        )
                    }
                }
            }
            else -> {
                // Any other tapped view in the row toggles the keyboard and, when it opens, makes
                // this comment the reply target.
                if (!AppConfig.isLogin){
                    EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
                }else {
                    if (fragment.softShow) {
                        fragment.hideSoftInput()
                    } else {
                        fragment.commentEdit.isFocusable = true
                        fragment.commentEdit.isFocusableInTouchMode = true
                        fragment.commentEdit.requestFocus()
                        fragment.showSoftInput(fragment.commentEdit)
                        // Switch the input to reply mode once the keyboard has had time to open
                        GlobalScope.launch(Dispatchers.Main) {
                            // After 500 ms the hint names the comment's author and model.position
                            // is set, so the next clickSend posts a reply to it.
                            delay(500)
                            if (isActive) {
                                fragment.commentEdit.hint =
                                    "回复 ${model.commentEntity.data.comments[position].nickname}"
                                model.position = position
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts the input back into top-level comment mode: the hint comes from commentData.title, and
     * position -1 makes clickSend post a new comment.
     */
    fun resetEdit(){
        fragment.commentEdit.hint = if (model.commentData.title.isEmpty())
            "有爱评论，说点好听的" else "我${model.commentData.title}:"
        model.position = -1
    }

    fun clickReply(position: Int, itemData: CommentEntity, view: View){
        when(view.id){
            R.id.comment_item_reply_close,R.id.comment_item_reply_close_icon -> {
                // Drops the cached reply state for this comment. A row that is off screen has no
                // holder, so in that case only the map is cleared.
                model.replyMap.remove(itemData.commentID)
                val holder = fragment.recycleView.findViewHolderForAdapterPosition(position)
                if (holder is CommentViewHolder){
                    holder.closeReply()
                }
            }
            // Loads more replies for this comment; the position lets the result reach this row
            // later.
            R.id.comment_item_reply_more -> model.requestReplyList(itemData, position)
        }
    }

    fun addReply(entity: CommentReplyListEntity, position: Int){
        // Only a row that is currently bound gets the replies; for an off-screen position the
        // holder is null and nothing happens.
        val holder = fragment.recycleView.findViewHolderForAdapterPosition(position)
        if (holder is CommentViewHolder){
            holder.addReplyData(entity)
        }
    }

    fun addReplyFirst(entity: CommentReplyListEntity, position: Int) {
        val holder = fragment.recycleView.findViewHolderForAdapterPosition(position)
        if (holder is CommentViewHolder){
            holder.addReplyDataHead(entity)
        }
    }

    /**
     * The list and paging are reset before the arguments are read, so the adapter is given the
     * emptied list.
     */
    fun initData(){
        model.commentEntity.data.comments.clear()
        model.commentEntity.lastPage = 0
        model.currentPg = 1
        model. replyMap = HashMap()
        initLogin()
        (fragment.arguments?.getSerializable(ArgumentKey.COMMENT_ITEM.value) as? CommentEntity)?.let {
            model.firstItem = it
        }
        (fragment.recycleView.adapter as? HeadFootRecycleAdapter)?.setNewData(model.commentEntity.data.comments)
        (fragment.arguments?.getString(ArgumentKey.VIDEO_ID.value) ?: "").let {
            // This compares the new VIDEO_ID with the previous model.videoID before the next lines
            // overwrite it, so draft text is kept only when the same video is opened again.
            if (it != model.videoID) {
                fragment.commentEdit.setText("")
            }
        }
        model.videoID = fragment.arguments?.getString(ArgumentKey.VIDEO_ID.value) ?: ""
        model.userID = fragment.arguments?.getString(ArgumentKey.USER_ID.value) ?: ""
        model.pageFrom = fragment.arguments?.getString(ArgumentKey.REPORT_PAGE.value) ?: EventPage.HOME_PAGE.value

        model.commentData =
            fragment.arguments?.getSerializable(ArgumentKey.COMMENT_DATA.value) as?
                    ThinkEntity.Item ?: ThinkEntity.Item()
        // A non-empty title replaces the default hint.
        if (model.commentData.title.isNotEmpty()){
            fragment.commentEdit.hint = model.commentData.title
        }
        // Shows a count of 0 until updateCommentList writes the real commentNum.
        fragment.textTitle.text = "${ fragment.activity?.resources?.getString(R.string.comment)} 0"
        loadingComments()
        // Load the next page when the list is scrolled near its end
        scrollListener?.let { fragment.recycleView.removeOnScrollListener(it) }
        fragment.recycleView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // onScrolled can also be called with no movement, for example after a layout pass,
                // so those calls cannot trigger paging.
                if (dx == 0 && dy == 0) return
                fragment.recycleView.layoutManager?.let {
                    when(it) {
                        is LinearLayoutManager -> if (it.findLastVisibleItemPosition() <= it.itemCount - 3) {
                            return
                        }
                        is GridLayoutManager -> if (it.findLastVisibleItemPosition() <= (it.itemCount - it.spanCount * 2)) {
                            return
                        }
                        is StaggeredGridLayoutManager -> {
                            // Takes the furthest last-visible position across all spans; with 2
                            // spans and 30 items, loading starts once it passes 26.
                            val lastPositions = IntArray(it.spanCount)
                            val lastVisible = it.findLastVisibleItemPositions(lastPositions).maxOrNull()
                            if (lastVisible == null || lastVisible <= (it.itemCount - it.spanCount * 2)) {
                                return
                            }
                        }
                        else -> return
                    }

                    // The footer shows the loading text before the request, and hasNoMore later
                    // changes or hides it.
                    fragment.footView.visibility = View.VISIBLE
                    fragment.footView.setTextResource(R.string.loading_more)
                    loadingComments()
                }
            }
        }.also { scrollListener = it })
        (fragment.recycleView.adapter as? HeadFootRecycleAdapter)?.viewAttachedToWindowListener = {
            if (it is CommentViewHolder) {
                ReportRest.instance.report(EventURL.EVENT_COMMENT,
                    "action" to "showcomm",
                    "referpage" to model.pageFrom,
                    "param1" to model.videoID,
                    "param2" to ((it.data as? CommentEntity)?.commentID ?: "")
                )
            }
        }
    }

    private fun initLogin(){
        if (!AppConfig.isLogin){
            fragment.isLoginView.visibility = View.VISIBLE
        }else{
            fragment.isLoginView.visibility = View.GONE
        }
    }

    internal fun loadingComments(){
        model.requestCommentList()
    }

    fun hasNoMore(){
        // When there are comments, the footer turns into the no-more-comments note; with none it
        // is hidden.
        if (model.commentEntity.data.comments.size > 0) {
            fragment.commentNull.visibility = View.GONE
            fragment.footView.setTextResource(R.string.have_no_more_comment)
        }else{
            fragment.footView.visibility = View.GONE
        }
    }

    fun updateCommentList(start:Int, size:Int){
        // Adapter, title and COMMENT_NUM updates happen only while the fragment is added and
        // visible, so a hidden fragment skips them.
        if(fragment.isDetached) return
        if (fragment.isVisible && fragment.isAdded) {
            (fragment.recycleView.adapter as? HeadFootRecycleAdapter)?.apply {
                // A start of 0 means the list was refilled from the beginning, so everything is
                // redrawn; otherwise only the appended range is inserted.
                if (start == 0) {
                    notifyDataSetChanged()
                } else {
                    notifyItemRangeInserted(start,size)
                }
                if(!model.commentEntity.data.comments.isNullOrEmpty()){
                    fragment.commentNull.visibility = View.GONE
                }
                if(model.commentEntity.data.comments.isNullOrEmpty()){
                }
                fragment.textTitle.text =
                    "${fragment.resources.getString(R.string.comment)} ${model.commentEntity.data.commentNum}"
                // The current videoID is stamped on the data before it is posted, so receivers of
                // COMMENT_NUM can tell which video the count belongs to.
                model.commentEntity.data.videoID = model.videoID
                sendEvent(
                    EventMessage(
                        EventType.COMMENT_NUM,
                        model.commentEntity.data
                    )
                )
            }
        }
    }

    fun clickSend(){
        // A negative position posts a top-level comment with parent ID "0"; otherwise it replies
        // to the comment at model.position.
        if (model.position < 0) {
            sendComment()
        }else{
            sendComment(model.commentEntity.data.comments[model.position].commentID, model.position)
        }
    }

    private fun sendComment(commentID: String = "0", position: Int = -1){
        fragment.commentEdit.text.toString().trim().let {
            if (it.isNotEmpty()) {
                model.sendComment(it, commentID, position,
                    if (model.position != -1) 0 else model.commentData.type)
                ReportRest.instance.report(EventURL.EVENT_COMMENT,
                    "action" to "postcomm",
                    "referpage" to model.pageFrom,
                    "param1" to model.videoID,
                    "param2" to "1"
                )
            }
        }
        (fragment.activity as? BaseActivity)?.hideSoftInput()
        // The input is cleared and the keyboard hidden even when the trimmed text was empty and
        // nothing was sent.
        fragment.commentEdit.setText("")
        model.commentText = ""
    }

    fun updateListInsert(position: Int){
        if (fragment.isDetached) return
        // Unlike updateCommentList, this only needs the fragment to be added, not visible.
        if (fragment.isAdded) {
            (fragment.recycleView.adapter as? HeadFootRecycleAdapter)?.apply {
                notifyItemInserted(position)
                if(!model.commentEntity.data.comments.isNullOrEmpty()){
                    fragment.commentNull.visibility = View.GONE
                }
                if(model.commentEntity.data.comments.isNullOrEmpty()){
                }
                fragment.textTitle.text =
                    "${fragment.resources.getString(R.string.comment)} ${model.commentEntity.data.commentNum}"
                model.commentEntity.data.videoID = model.videoID
                sendEvent(
                    EventMessage(
                        EventType.COMMENT_NUM,
                        model.commentEntity.data
                    )
                )
            }
        }
    }

    fun message(eventMessage: EventMessage){
        // Only LOGIN_CHANGE is acted on: it updates the visibility of the login prompt.
        when(eventMessage.messageType){
            EventType.LOGIN_CHANGE -> {
                initLogin()
            }
            else -> {}
        }
    }

}
