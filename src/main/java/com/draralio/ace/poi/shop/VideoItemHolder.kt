/*
 * Shows one video feed entry in a RecyclerView, built in code with Anko: an author row, a
 * description whose @ and # tokens are clickable, a video view with a self-scrolling horizontal
 * comment strip laid over its bottom edge, like, comment and share counters, the release time and
 * a divider. bindViewHolder fills the views from a VideoListEntity.Item and starts the like-check
 * and count requests. play, continuePlay and pause drive a pooled AceMediaPlayer and start or stop
 * the coroutine that scrolls the comment strip. Each attach resets comment paging and bumps
 * commentRequestSeq, so responses from an earlier attach are dropped. The player goes back to
 * MediaPool when the video view reports that it has detached.
 */
package com.draralio.ace.poi.shop

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.media.AudioManager
import android.os.Build
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.common.CommonRecycleAdapter
import com.draralio.ace.main.mine.BadgeAction
import com.draralio.ace.utils.NetPath
import com.draralio.ace.widget.AceStaggeredManager
import com.draralio.ace.widget.AceViewOutlineProvider
import com.draralio.common.AppConfig
import com.draralio.common.entity.BaseEntity
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.timeToStringAgo
import com.draralio.common.utils.toRoundString
import com.draralio.net.loadUrlCircle
import com.draralio.net.entity.CommentEntity
import com.draralio.net.entity.CommentListEntity
import com.draralio.net.entity.CountInfoEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.rest.CommentRest
import com.draralio.net.rest.CommonNewRest
import com.draralio.net.rest.VideoRest
import com.draralio.player.PlayerState
import com.draralio.player.media.AceMediaPlayer
import com.draralio.player.media.AceVideoViewSimple
import com.draralio.player.media.MediaPool
import com.draralio.widget.LineView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.constraint.layout.constraintLayout
import org.jetbrains.anko.constraint.layout.matchConstraint
import org.jetbrains.anko.recyclerview.v7.recyclerView

/**
 * The root is an empty vertical LinearLayout created from the context. init casts it to
 * _LinearLayout and adds every child to it in display order.
 */
class VideoItemHolder(context: Context) : BaseViewHolder(context.verticalLayout {}) {

    private lateinit var avatar: ImageView
    private lateinit var name: TextView
    private lateinit var vipImage: ImageView
    private lateinit var likeImage: ImageView
    private lateinit var likeText: TextView
    private lateinit var commentImage: ImageView
    private lateinit var commentText: TextView
    private lateinit var shareImage: ImageView
    private lateinit var shareText: TextView
    private lateinit var des: TextView
    // This is internal rather than private, so other code in the module can reach the strip.
    internal lateinit var commentRecycle: RecyclerView
    private lateinit var releaseTime: TextView
    private lateinit var videoView: AceVideoViewSimple
    private lateinit var lineView: View
    private lateinit var userContainer: ViewGroup
    // Non-null while the auto-scroll coroutine exists. startComment launches only when this is
    // null, so stopComment must clear it after cancelling.
    private var commentJob: Job? = null

    // Stops comment page requests from overlapping. It is cleared by both request callbacks and on
    // every attach.
    private var isLoading = false

    // Bumped on every attach so replies to requests made before it are ignored.
    private var commentRequestSeq = 0

    //媒体播放器
    private var mediaPlayer: AceMediaPlayer? = null

    //评论
    private var commentEntity = CommentListEntity()
    // The next page number, sent as "pg". It starts at 1 and advances only when a response
    // actually added comments.
    private var currentPg = 1

    // The counters are shown at once from the item's countInfo. checkLike and getCount then
    // refresh them asynchronously through callbacks that hold this holder.
    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        if (data is VideoListEntity.Item) {
            name.text = data.user?.nickName

            setCount(data.countInfo)
            videoView.imageUrl = data.cover
            setLike(data.isLike)
            checkLike(data.videoID)
            getCount(data.videoID)

            // The size is applied only when both dimensions are positive, which keeps
            // setVideoParam from dividing by zero. Otherwise the size from init or from an earlier
            // bind stays.
            if (data.width > 0 && data.height > 0) {
                setVideoParam(data.width, data.height)
            }
            releaseTime.text = data.createTime.timeToStringAgo()
            // When the item has both a challenge ID and a title, a token in the same syntax the
            // regex parses is put in front. For example, ID "42", title "dance" and name "hi" give
            // "#[42:dance]hi", so the challenge becomes a clickable topic.
            val tags = if (!data.challengeTitle.isEmpty() && !data.challengeID.isEmpty()) {
                "#[" + data.challengeID + ":" + data.challengeTitle + "]" + data.videoName
            } else {
                data.videoName.toString()
            }
            if (tags.isEmpty()) {
                des.text = tags
            } else {
                // A transparent highlight stops a tapped span from flashing a background colour.
                // LinkMovementMethod is what lets a ClickableSpan receive taps at all.
                des.highlightColor = Color.parseColor("#00ffffff")
                des.movementMethod = LinkMovementMethod.getInstance()
                // Group 1 is the @ or # marker, group 2 is the ID (no colon allowed) and group 3
                // is the text up to "]". Tracing "#[42:dance]hi": the display becomes "#dance"
                // with a span over 0..6, the ID 42 lives only in the click handler, and "hi" is
                // added after the loop.
                val p = "(@|#)\\[([^:]+)\\:([^\\]]+)\\]".toPattern()
                val m = p.matcher(tags)
                val ssb = SpannableStringBuilder()
                var index = 0
                while (m.find()) {
                    // Copies the plain text between the previous match's end and this match's
                    // start.
                    ssb.append(tags.subSequence(index, m.start()))
                    var start = ssb.length
                    if (start < 0) {
                        start = 0
                    }

                    // 0 for a mention, 1 for a topic
                    val spanType: Int
                    if (m.group().startsWith("@")) {
                        ssb.append("@")
                        spanType = 0
                    } else {
                        ssb.append("#")
                        spanType = 1
                    }

                    ssb.append(m.group(3))

                    // The ID and spanType are captured per match, so each span posts its own ID as
                    // CLICK_USER or CLICK_CHALLENGE.
                    val cid = m.group(2)
                    ssb.setSpan(object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            EventBus.getDefault().post(
                                    EventMessage(if (spanType == 0) EventType.CLICK_USER else EventType.CLICK_CHALLENGE, cid)
                            )
                        }

                        // White and not underlined, so a token looks like the surrounding text
                        // rather than a link.
                        override fun updateDrawState(ds: TextPaint) {
                            ds.color = Color.WHITE
                            ds.isUnderlineText = false
                        }
                    }, start, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                    index = m.end()
                }
                // Adds whatever text follows the last match, or the whole string when nothing
                // matched.
                if (index < tags.length) {
                    ssb.append(tags.subSequence(index, tags.length))
                }
                des.text = ssb
            }

            if (tags.isEmpty()) {
                des.visibility = View.GONE
            } else {
                des.visibility = View.VISIBLE
            }
            val avatarUrl = data.user?.avatar
            if (!avatarUrl.isNullOrEmpty()) {
                // A query is appended asking the image server for a version resized to height 160.
                // The default avatar serves both as placeholder and as the fallback when there is
                // no URL.
                avatar.loadUrlCircle("$avatarUrl?x-oss-process=image/resize,h_160", placeHolder = R.mipmap.icon_avatar_defult)
            } else {
                avatar.imageResource = R.mipmap.icon_avatar_defult
            }

        }
    }

    // Tall videos (height/width above 1.1) get the screen width minus 125dp, and all others the
    // screen width minus 32dp. The height keeps the aspect ratio using integer division. For
    // example, at 1080px screen width with 125dp = 375px, a 1080x1920 video gets width 705 and
    // height 1920*705/1080 = 1253.
    private fun setVideoParam(width: Int, height: Int) {
        if (height.toFloat() / width > 1.1) {
            val videoW = AppConfig.screenWidth - itemView.context.dip(125)
            val videoH = height * videoW / width
            videoView.layoutParams.width = videoW
            videoView.layoutParams.height = videoH
        } else {
            val videoW = AppConfig.screenWidth - itemView.context.dip(32)
            val videoH = height * videoW / width
            videoView.layoutParams.width = videoW
            videoView.layoutParams.height = videoH
        }
    }

    // Skipped for logged-out users. The result goes to CheckLikeCallback, which receives the video
    // ID and this holder.
    private fun checkLike(videoID: String) {
        if (!AppConfig.isLogin) return
        val paramsMap = mutableMapOf("video_id" to videoID)

        VideoRest.instance.checkLike(paramsMap, CheckLikeCallback(videoID, this))
    }


    // Unlike checkLike, this runs whether or not the user is logged in.
    private fun getCount(videoID: String) {
        val paramsMap = mutableMapOf("video_id" to videoID)
        VideoRest.instance.getVideoCount(paramsMap, VideoCountCallback(videoID, this))

    }

    // A count of zero or below shows the label text instead of a number.
    fun setCount(countInfo: CountInfoEntity) {

        likeText.text = if (countInfo.numLike > 0) countInfo.numLike.toRoundString() else "点赞"
        commentText.text = if (countInfo.numComment > 0) countInfo.numComment.toRoundString() else "评论"
        shareText.text = if (countInfo.numShare > 0) countInfo.numShare.toRoundString() else "分享"

    }

    // Only the value 1 counts as liked; any other value shows the white heart.
    fun setLike(isLike: Int) {
        if (isLike == 1) {
            likeImage.imageResource = R.mipmap.heart_red
        } else {
            likeImage.imageResource = R.mipmap.icon_heart_white
        }
    }

    // Every tappable view forwards to the same onClickListener from BaseViewHolder. The views
    // carry the ids set in init.
    override fun proxyClick() {

        likeImage.setOnClickListener(onClickListener)
        likeText.setOnClickListener(onClickListener)

        commentImage.setOnClickListener(onClickListener)
        commentText.setOnClickListener(onClickListener)

        shareText.setOnClickListener(onClickListener)
        shareImage.setOnClickListener(onClickListener)

        videoView.setOnClickListener(onClickListener)

        userContainer.setOnClickListener(onClickListener)
    }


    // Reached through the videoView.onVideoDetached callback set in init. Dropping the reference
    // makes the next play take a fresh player from the pool.
    private fun onVideoDetached() {
        mediaPlayer?.let { MediaPool.releaseMedia(it) }
        mediaPlayer = null
    }

    // The player is kept, so continuePlay can restart it later without going to the pool.
    fun pause() {
        mediaPlayer?.pause()
        stopComment()
    }

    // Returns false when there is no player or the item has no playUrl, so the caller knows
    // playback did not resume. The cast throws if data is not a VideoListEntity.Item.
    fun continuePlay(): Boolean {
        if (mediaPlayer == null) return false
        // Stopping first clears commentJob, so startComment is free to launch a fresh scroller.
        stopComment()
        startComment()
        val item = data as VideoListEntity.Item
        if (item.playUrl.isNotEmpty()) {
            mediaPlayer?.start(item.playUrl, true)
            return true
        }
        return false
    }

    // Reuses the held player or takes one from MediaPool. It then requests transient audio focus
    // with no listener, attaches the player to the view and starts it. After that it reports a
    // VIEW action for the item and restarts the comment scroll.
    fun play(url: String, looping: Boolean, taskID: String?) {
        if (mediaPlayer == null) {
            mediaPlayer = MediaPool.getMedia()
        }
        mediaPlayer?.let { player ->
            if (player.state.value < PlayerState.RESET.value || player.state.value > PlayerState.PAUSE.value) {
                player.reset()
            }
            (AppConfig.appContext?.getSystemService(Context.AUDIO_SERVICE) as AudioManager).requestAudioFocus(
                null,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            )

            videoView.setMediaPlayer(player)
            player.start(url, looping)
        }


        if (data is VideoListEntity.Item) {
            reportBadge(BadgeAction.VIEW.id, (data as VideoListEntity.Item).videoID)
        }
        // Stop then start replaces any running scroller, because startComment does nothing while a
        // job exists.
        stopComment()
        startComment()
    }


    // Children are added top to bottom in the order written here: user row, description, video
    // with comment strip, counters, release time, divider.
    init {
        (itemView as _LinearLayout).apply {
            horizontalPadding = dip(15)
            userContainer = linearLayout {
                id = R.id.shop_item_user
                gravity = Gravity.CENTER_VERTICAL
                relativeLayout {
                    avatar = imageView {
                        padding = 1
                        backgroundResource = R.drawable.background_white_cycle
                    }.lparams(dip(36), dip(36))

                    vipImage = imageView {
                        id = R.id.user_vip
                        visibility = View.GONE
                    }.lparams(dip(12), dip(12)) {
                        alignParentBottom()
                        alignParentRight()
                    }
                }.lparams(dip(36), dip(36))

                name = textView {
                    textColor = Color.WHITE
                    textSize = 14f
                }.lparams(wrapContent, wrapContent) {
                    leftMargin = dip(8)
                }
            }.lparams(matchParent, wrapContent) {
                topMargin = dip(25)
                bottomMargin = dip(10)
            }

            des = textView {
                textColor = Color.WHITE
                textSize = 14f
            }.lparams(matchParent, wrapContent) {

                leftMargin = dip(2)
                bottomMargin = dip(5)
            }


            constraintLayout {
                // Corners are rounded by an outline on API 21 and later. The default size assumes
                // a 1.77 height-to-width ratio until setVideoParam sets the real one.
                videoView = ankoView({ AceVideoViewSimple(it) }, theme = 0) {
                    id = R.id.shop_item_video
                    backgroundColor = Color.BLACK
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        clipToOutline = true
                        val radius = dip(9)
                        outlineProvider = AceViewOutlineProvider(radius.toFloat())
                    }
                    // This links the view's detachment to returning the pooled player.
                    onVideoDetached = { this@VideoItemHolder.onVideoDetached() }
                }.lparams(AppConfig.screenWidth - dip(125), ((AppConfig.screenWidth - dip(125)) * 1.77F).toInt()) {
                    topMargin = dip(15)
                }

                // Constrained to the video's bottom, left and right, so the strip sits over the
                // lower part of the video.
                commentRecycle = recyclerView {
                    isHorizontalFadingEdgeEnabled = true
                    setFadingEdgeLength(dip(7))
                    adapter =
                            CommonRecycleAdapter({ context, _ -> VideoCommentViewHolder(context) }, { _, position ->
                                stopScroll()
                                // The adapter shows commentEntity's own list, so the position
                                // indexes the same list here. Scrolling is stopped before the
                                // click is reported.
                                this@VideoItemHolder.jumpToComment(this@VideoItemHolder.commentEntity.data.comments[position])
                            })
                    layoutManager = AceStaggeredManager(1, StaggeredGridLayoutManager.HORIZONTAL)
                    addItemDecoration(object : RecyclerView.ItemDecoration() {
                        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                            // Adds an 8dp gap to the right of every comment.
                            outRect.right = dip(8)
                        }
                    })
                }.lparams(matchConstraint, wrapContent) {
                    bottomToBottom = R.id.shop_item_video
                    bottomMargin = dip(10)
                    rightToRight = R.id.shop_item_video
                    leftToLeft = R.id.shop_item_video
                }
            }

            linearLayout {
                likeImage = imageView {
                    id = R.id.shop_item_like_image
                    imageResource = R.mipmap.icon_heart_white
                }.lparams(dip(22), dip(21))

                likeText = textView {
                    id = R.id.shop_item_like_text
                    textSize = 14f
                    textColor = Color.WHITE
                }.lparams {
                    leftMargin = dip(7)
                }
                commentImage = imageView {
                    id = R.id.shop_item_comment_image
                    imageResource = R.mipmap.icon_comment
                }.lparams(dip(22), dip(21)) {
                    leftMargin = dip(20)
                }
                commentText = textView {
                    id = R.id.shop_item_comment_text
                    textSize = 14f
                    textColor = Color.WHITE
                }.lparams {
                    leftMargin = dip(7)
                }


                shareImage = imageView {
                    id = R.id.shop_item_share_image
                    imageResource = R.mipmap.icon_share
                }.lparams(dip(22), dip(21)) {
                    leftMargin = dip(20)
                }
                shareText = textView {
                    id = R.id.shop_item_share_text
                    textSize = 14f
                    textColor = Color.WHITE
                }.lparams {
                    leftMargin = dip(7)
                }

            }.lparams(matchParent, wrapContent) {
                topMargin = dip(15)
            }

            releaseTime = textView {
                textSize = 11f
                textColorResource = R.color.color_666
            }.lparams(matchParent, wrapContent) {
                topMargin = dip(15)
                bottomMargin = dip(25)
            }


            lineView = ankoView({ LineView(it) }, theme = 0) {
                alpha = 0.1F
                setBackgroundResource(R.color.white)
            }.lparams(matchParent, 1) {
            }
        }

    }


    // Replaces the comment list and resets page, lastPage and the loading flag, then gives the
    // adapter the new empty list. The sequence bump makes any response still in flight from an
    // earlier attach ignore itself.
    override fun onViewAttachedToWindow() {
        super.onViewAttachedToWindow()
        isLoading = false
        commentRequestSeq += 1

        commentEntity = CommentListEntity()
        currentPg = 1
        commentEntity.data.comments.clear()
        commentEntity.lastPage = 0
        (commentRecycle.adapter as? CommonRecycleAdapter)?.setNewData(commentEntity.data.comments)

        val item = data as? VideoListEntity.Item
        val videoID = item?.videoID
        if (videoID != null) {
            requestCommentList(videoID)
            // Clearing first keeps repeated attaches from stacking scroll listeners.
            commentRecycle.clearOnScrollListeners()
            commentRecycle.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // load the next page once the end of the strip is reached
                    if (!recyclerView.canScrollHorizontally(1)) {
                        requestCommentList(videoID)
                    }
                }
            })
        }

    }

    // Only the scroller is stopped here. Releasing the player depends on the video view's own
    // detach callback.
    override fun onViewDetachedFromWindow() {
        super.onViewDetachedFromWindow()
        stopComment()
    }


    // Does nothing while a request is pending, when the ID is empty, or when the last response
    // reported lastPage 1. Each request sends the last loaded comment ID ("0" when none are
    // loaded) along with the page number.
    internal fun requestCommentList(videoID: String) {
        if (isLoading || videoID.isEmpty()) return
        if (commentEntity.lastPage == 1) return
        isLoading = true

        val comments = commentEntity.data.comments

        val lastCommentID = if (comments?.isEmpty() == false) comments.last().commentID else "0"

        val paramsMap = mutableMapOf(
                "video_id" to videoID,
                "last_comment_id" to lastCommentID,
                "pg" to currentPg.toString(),
                "hot" to "1"
        )
        // Snapshot of the attach generation. A response whose snapshot differs belongs to an
        // earlier attach and is discarded.
        val seq = commentRequestSeq
        CommentRest.instance.getCommentList(paramsMap, { entity ->
            if (seq != commentRequestSeq) return@getCommentList
            // The video ID is compared again because the holder may have been bound to another
            // item while the request was pending.
            if ((data as VideoListEntity.Item).videoID == videoID) commentEntity.lastPage = entity.lastPage
            val newComments = entity.data.comments
            if (!newComments.isNullOrEmpty() && (data as VideoListEntity.Item).videoID == videoID) {
                val size = commentEntity.data.comments.size
                commentEntity.data.comments.addAll(newComments)
                commentEntity.data.commentNum = entity.data.commentNum
                // The first batch replaces the adapter data. Later batches are announced as an
                // insert at the old size, so with 10 loaded and 5 arriving it calls
                // notifyItemRangeInserted(10, 5).
                if (size == 0) {
                    (commentRecycle.adapter as? CommonRecycleAdapter)?.setNewData(commentEntity.data.comments)
                } else {
                    (commentRecycle.adapter as? CommonRecycleAdapter)?.notifyItemRangeInserted(size, newComments.size)
                }
                currentPg += 1
            }
            isLoading = false
        }, {
            if (seq != commentRequestSeq) return@getCommentList
            isLoading = false
        })
    }

    // Cancelling only ends the coroutine at its next suspension point, the delay.
    private fun stopComment() {
        commentJob?.cancel()
        commentJob = null
    }

    // Runs only while the view is attached. It moves the strip 1px after each delay of at least
    // 10ms on the main thread, so it scrolls at most about 100px per second. The job is in
    // GlobalScope and is not tied to the view, so only stopComment ends it.
    fun startComment() {
        if (!isViewAttached) return
        if (commentJob == null) {
            commentJob = GlobalScope.launch(Dispatchers.Main) {
                // keep the comment strip moving while the video plays
                while (isActive) {
                    delay(10L)
                    commentRecycle.scrollBy(1, 0)
                }
            }
        }
    }

    // Scrolling stops before the event is posted, so the strip stays where the user tapped.
    internal fun jumpToComment(item: CommentEntity) {
        stopComment()

        EventBus.getDefault().post(EventMessage(EventType.CLICK_COMMENT_HORIZONTAL, item))
    }

    // Only for logged-out-excluded users: nothing is sent unless logged in. No response handling
    // is attached to the request.
    fun reportBadge(action: Int, objectID: String) {
        if (!AppConfig.isLogin) return
        val paramsMap = mutableMapOf(
                "action" to action.toString(),
                "object_id" to objectID
        )
        CommonNewRest.instance.getData<BaseEntity>(NetPath.ACTION_REPORT.value, paramsMap)
    }
}
