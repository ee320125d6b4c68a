package com.draralio.ace.main.home.video

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Color
import android.os.Build
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.common.CommonRecycleAdapter
import com.draralio.ace.dialog.CommonDialog
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.utils.NetPath
import com.draralio.ace.widget.AceLinearLayoutManager
import com.draralio.common.AppConfig
import com.draralio.common.entity.UserEntity
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.toRoundString
import com.draralio.net.entity.CommentEntity
import com.draralio.net.entity.CommentListEntity
import com.draralio.net.entity.GoodInfoEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.loadUrl
import com.draralio.net.loadUrlCircle
import com.draralio.net.loadUrlRound
import com.draralio.net.report.ActionID
import com.draralio.net.report.EventPage
import com.draralio.net.report.EventURL
import com.draralio.net.rest.CommentRest
import com.draralio.net.rest.CommonNewRest
import com.draralio.net.rest.ReportRest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.imageResource
import java.util.regex.Pattern

class AceVideoHolder : BaseViewHolder() {


    fun updateView(data: Any) {

        if (data is VideoListEntity.Item) {
            var text = data.videoName
            var introductionTxt = getIntroduction()
            if (text.isEmpty()) {
                introductionTxt.text = text
            } else {
                // The highlight colour has zero alpha, so pressing a span shows no background.
                introductionTxt.highlightColor = Color.parseColor("#00ffffff")
                introductionTxt.movementMethod = LinkMovementMethod.getInstance()


                // Caption tokens look like "@[id:name]" or "#[id:name]": group 2 is the id passed
                // to the click span, group 3 the shown text. "hi @[12:Tom]!" shows as "hi @Tom!".
                val pattern = "(@|#)\\[([^:]+)\\:([^\\]]+)\\]"
                val matcher = Pattern.compile(pattern).matcher(text)
                val ssb = SpannableStringBuilder()
                var start = 0
                while (matcher.find()) {
                    ssb.append(text.subSequence(start, matcher.start()))
                    var begin = ssb.length
                    if (begin < 0) {
                        begin = 0
                    }
                    // start briefly holds the span kind, 0 for "@" and 1 for "#". It must be reset
                    // to matcher.end() before the next find, or the next plain-text slice would
                    // start at 0 or 1.
                    start = 1
                    if (matcher.group().startsWith("@")) {
                        ssb.append("@")
                        start = 0
                    } else {
                        ssb.append("#")
                    }
                    ssb.append(matcher.group(3))
                    val spanClick = SpannedWithClick(start, matcher.group(2), this, data)
                    ssb.setSpan(spanClick, begin, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    start = matcher.end()
                }
                // Appends the text after the last token. With no tokens start stays 0, so the
                // whole caption is copied unchanged.
                if (start < text.length) {
                    ssb.append(text.subSequence(start, text.length))
                }
                introductionTxt.text = ssb
            }
            getVideoView().setImageUrl(data.cover)

            if (data.isLike == 0) {
                getVideoLike().setImageResource(R.mipmap.icon_heart_white)

            } else {
                getVideoLike().setImageResource(R.mipmap.heart_red)
            }


            val ci = data.countInfo

            //点赞数
            getVideoLikeCount().text = ci.numLike.toRoundString()
            //评论数
            getVideoCommentCount().text = ci.numComment.toRoundString()
            //分享数
            getVideoShareCount().text = ci.numShare.toRoundString()
        }
    }

    fun updateLike() {
        val data = getData() as VideoListEntity.Item
        if (data.isLike == 0) {
            getVideoLike().setImageResource(R.mipmap.icon_heart_white)

        } else {
            getVideoLike().setImageResource(R.mipmap.heart_red)
        }
    }

    fun updateCount(data: VideoListEntity.Item) {

        var ci = data.countInfo

        //点赞数
        getVideoLikeCount().text = ci.numLike.toRoundString()
        //评论数
        getVideoCommentCount().text = ci.numComment.toRoundString()
        //分享数
        getVideoShareCount().text = ci.numShare.toRoundString()
    }

    fun updateUser(userEntity: UserEntity) {


        if (userEntity.isFollow() == 0 && AppConfig.userEntity.userID != userEntity.userID) {
            getFollow().visibility = View.GONE
            getFollow().scaleX =1f
            getFollow().imageResource = R.mipmap.icon_follow
        } else {
            getFollow().visibility = View.GONE
        }

        // The query asks the image server for a copy 160 px high, keeping downloads small.
        getAuthorAvatar().loadUrlCircle(userEntity.avatar+"?x-oss-process=image/resize,h_160", defaultImg = R.mipmap.icon_avatar_defult)

        getAuthorName().text = "@"+userEntity.nickName

    }


    var job: Job? = null
    var cancelJob: Job? = null
    private lateinit var goodShopTitle: TextView

    fun updateGood(goodInfoEntity: GoodInfoEntity) {

        // A missing or empty item id hides the small card and skips the rest, including the
        // timers.
        val itemID = goodInfoEntity.data?.itemID ?: ""

        if (itemID.isEmpty()) {
            getSmallGoodContainer().visibility = View.GONE

            return
        }
        val goodInfo = goodInfoEntity.data
        if (goodInfo != null) {

            getSmallGoodContainer().visibility = View.VISIBLE

            getSmallTitle().text = goodInfo.title + "    " + goodInfo.title + "    " + goodInfo.title + "    " + goodInfo.title

            getSmallImage().loadUrlCircle(goodInfo.image + "?x-oss-process=image/resize,h_100", false, R.mipmap.icon_defult_good)

            getBigImage().loadUrlRound(goodInfo.image + "?x-oss-process=image/resize,h_200", 3)
            getBigTransmit().text = "¥ " + goodInfo.transmitPrice
            getBigOrigin().text = "¥ " + goodInfo.originPrice

            // The struck original price only shows when it differs from the current price.
            if (goodInfo.originPrice == goodInfo.transmitPrice) {
                getBigOrigin().visibility = View.GONE
            } else {
                getBigOrigin().visibility = View.VISIBLE
            }

            // Either the type icon or the shop title text is shown, never both.
            if (goodInfo.typeIcon.isNotEmpty()) {
                getBigType().loadUrl(goodInfo.typeIcon)
                getBigType().visibility = View.VISIBLE
                goodShopTitle.visibility = View.GONE
            } else {
                getBigType().visibility = View.GONE
                goodShopTitle.visibility = View.VISIBLE
                goodShopTitle.text = goodInfo.typeName
            }
            getBigTitle().text = goodInfo.title



            ReportRest.instance.report(
                EventURL.EVENT_UGC_ACTION,
                "referpage" to EventPage.HOME_TAB_PAGE_PLAY_PAGE.value,
                "action" to ActionID.SHOW_PRODUCT.value,
                "param1" to getVideoID(),
                "param2" to (goodInfoEntity.data?.goodID ?: ""),
                "param3" to "0"
            )


        }
        // Both timers are cancelled before new ones are scheduled, so rebinding never stacks two
        // pop-ins or two hides. A detached view gets no timers.
        job?.cancel()
        cancelJob?.cancel()
        if (!isViewAttached()) {
            return
        }
        // The large card pops in after 6 s, growing from scale 0 to 1 over 300 ms. The hide timer
        // at 21 s leaves it up for about 15 s.
        job = GlobalScope.launch(Dispatchers.Main) {
            delay(6000)
            if (isViewAttached()) {
                // Pivot is set before scaling, so the card grows out of its left edge, one third
                // of the way down.
                getBigGoodContainer().pivotY = getBigGoodContainer().height.toFloat() / 3
                getBigGoodContainer().pivotX = 0f
                getBigGoodContainer().visibility = View.VISIBLE
                val animationX = ObjectAnimator.ofFloat(getBigGoodContainer(), "scaleX", 0f, 1f)
                val animationY = ObjectAnimator.ofFloat(getBigGoodContainer(), "scaleY", 0f, 1f)
                animationX.setDuration(300)
                animationY.setDuration(300)
                val animatorSet = AnimatorSet()  //组合动画
                animatorSet.play(animationX).with(animationY)   //设置动画
                animatorSet.start()  //启动
            }
        }

        cancelJob = GlobalScope.launch(Dispatchers.Main) {
            delay(21000)
            cancelBigGood()
        }
    }

    /**
     * Cancels the pending 21 s hide first, so an early call is not followed by a second hide
     * later.
     */
    internal fun cancelBigGood() {

        cancelJob?.cancel()
        cancelJob = null

        // Already collapsed or gone: snap to hidden without animating.
        if (getBigGoodContainer().scaleX == 0f || getBigGoodContainer().visibility == View.GONE) {
            getBigGoodContainer().visibility = View.GONE
            getBigGoodContainer().scaleX = 0f
            getBigGoodContainer().scaleY = 0f
            return
        }
        var animationX = ObjectAnimator.ofFloat(getBigGoodContainer(), "scaleX", 1f, 0f)
        var animationY = ObjectAnimator.ofFloat(getBigGoodContainer(), "scaleY", 1f, 0f)
        getBigGoodContainer().pivotY = getBigGoodContainer().height.toFloat() / 3
        getBigGoodContainer().pivotX = 0f
        animationX.setDuration(300)
        animationY.setDuration(300)
        var animatorSet = AnimatorSet()  //组合动画
        animatorSet.play(animationX).with(animationY)   //设置动画
        animatorSet.start()  //启动
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(p0: Animator?) {

            }

            // GONE is set only once the shrink finishes, so the animation stays visible.
            override fun onAnimationEnd(p0: Animator?) {
                getBigGoodContainer().visibility = View.GONE
            }

            override fun onAnimationCancel(p0: Animator?) {

            }

            override fun onAnimationStart(p0: Animator?) {

            }
        })
    }

    val dialog: CommonDialog by lazy {
        CommonDialog(itemView.context)
    }

    internal fun dismiss() {
        dialog.dismiss()
    }


    private fun showNetDialog() {
        val isViewAttached = itemView.context.let { context ->
            if (context is FragmentActivity) {
                // isDestroyed exists only from API 17, and the && check skips it on older devices.
                // Read as (API ≥ 17 && destroyed) || finishing. Contexts that are not a
                // FragmentActivity always count as usable.
                !(Build.VERSION.SDK_INT >= 17 && context.isDestroyed || context.isFinishing)
            } else {
                true
            }
        }
        if (isViewAttached) dialog.show()
    }

    private var commentEntity: CommentListEntity = CommentListEntity()
    fun setCommentNum(num: Int) {
        getVideoCommentCount().text = num.toRoundString()
    }

    fun setFollow(follow: Int) {

        if (follow == 0) {
            getFollow().visibility = View.GONE
            getFollow().scaleX =1f
            getFollow().imageResource = R.mipmap.icon_follow
        } else {
            getFollow().visibility = View.GONE
        }
    }


    private lateinit var commentManager: AceLinearLayoutManager
    lateinit var commentRecycle: RecyclerView
    private var isLoading = false
    private var currentPg = 0

    /**
     * Pages by cursor. There is one request at a time, none for an empty id, and none once
     * lastPage is 1. The first request sends "0" as last_comment_id, later ones the id of the last
     * stored comment.
     */
    internal fun requestCommentList(videoID: String) {
        if (isLoading || videoID.isEmpty()) {
            return
        }
        if (commentEntity.lastPage == 1) {
            return
        }
        isLoading = true
        val data = commentEntity.data.comments
        val last = if (!data.isNullOrEmpty()) {
            data.last().commentID
        } else {
            "0"
        }
        data.isNullOrEmpty()

        val param = mutableMapOf("video_id" to videoID,
                "last_comment_id" to last,
                "pg" to currentPg.toString(),
                "hot" to "1")

        CommentRest.instance.getCommentList(param, { entity ->
            commentEntity.lastPage = entity.lastPage
            // On the last page, four blank entries are appended after the real comments.
            if(entity.lastPage == 1){
                entity.data.comments.addLast(CommentEntity())
                entity.data.comments.addLast(CommentEntity())
                entity.data.comments.addLast(CommentEntity())
                entity.data.comments.addLast(CommentEntity())
            }
            val list = entity.data.comments
            // The reply is dropped if this holder has since been bound to another video. In that
            // case currentPg does not advance.
            if (!list.isNullOrEmpty()&& (getData() as VideoListEntity.Item).videoID == videoID) {

                // positionStart is the size before this page, so it is also where the new rows
                // start in the adapter.
                val positionStart = commentEntity.data.comments.size
                // First page: four blank entries go in front and the adapter gets the whole list.
                // Later pages are only announced as an inserted range.
                if(positionStart == 0){
                    entity.data.comments.addFirst(CommentEntity())
                    entity.data.comments.addFirst(CommentEntity())
                    entity.data.comments.addFirst(CommentEntity())
                    entity.data.comments.addFirst(CommentEntity())
                }
                commentEntity.data.comments.addAll(list)
                commentEntity.data.commentNum = entity.data.commentNum
                if(positionStart == 0){
                    (commentRecycle.adapter as? CommonRecycleAdapter)?.setNewData(commentEntity.data.comments)
                    // After 2000 ms, scrolls by just enough to line up the bottom of the next row
                    // (last visible + 1) with the list bottom, then starts auto-scrolling. The
                    // scroll is skipped if that row has no view yet.
                    commentRecycle.postDelayed({
                        // scroll so the item after the last visible one comes into view
                        val lastVisibleItemPosition = commentManager.findLastVisibleItemPosition() + 1
                        var firstOrNull = commentRecycle.findViewHolderForAdapterPosition(lastVisibleItemPosition)
                        if (firstOrNull != null) {
                            commentRecycle.smoothScrollBy(0, firstOrNull.itemView.bottom - commentRecycle.height)
                        }

                        startComment()
                    }, 2 * 1000)
                }else{
                    (commentRecycle.adapter as? CommonRecycleAdapter)?.notifyItemRangeInserted(positionStart, list.size)

                }

                currentPg += 1

            }
            // isLoading is cleared on both success and failure, so a failed page can be requested
            // again.
            isLoading = false

        }, {
            isLoading = false
        })
    }

    var from : ArgumentValue = ArgumentValue.MAIN
    internal fun jumpToComment(item: CommentEntity) {
        // Auto-scrolling stops before the click event is posted.
        stopComment()
        EventBus.getDefault().post(EventMessage(EventType.CLICK_COMMENT, item,from.name))
    }

    fun reportBadge(action:Int,objectID: String){
        // Sent only for logged-in users, and the reply is ignored.
        if (!AppConfig.isLogin){
            return
        }
        val instance = CommonNewRest.instance
        val value = NetPath.ACTION_REPORT.value
        val param = mutableMapOf("action" to action.toString(),
                "object_id" to objectID)
        instance.getData(value, param)
    }
}
