package com.draralio.ace.main.home.video

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.widget.AceCommentView
import com.draralio.ace.widget.AceLinearLayoutManager
import com.draralio.ace.widget.FillProportionImageView
import com.draralio.net.entity.CommentListEntity
import com.draralio.player.PlayerState
import com.draralio.player.PlayerView
import com.draralio.player.media.AceMediaPlayer
import kotlinx.coroutines.Job

/**
 * Only holds state. Each lazy view lookup runs on first access against itemView, and its result is
 * cached for the holder's lifetime, so rebinding to new data reuses the same view objects.
 */
class AceVideoHolder : BaseViewHolder() {
    /**
     * The state argument is nullable, so a listener has to handle null as well as real player
     * states.
     */
    var onStateChange: ((PlayerState?) -> Unit)? = null
    internal var media: AceMediaPlayer? = null// 播放器
    /**
     * Job handles are kept so pending coroutine work can be cancelled. Cancelling a job that
     * already finished has no effect.
     */
    private var job: Job? = null//延迟任务
    private var cancelJob: Job? = null//取消延迟
    private var commentTask: Job? = null//关闭评论定时任务
    private var isLoading = false//是否正在loading
    private var isProgressShow = false
    /**
     * 播放过程中，标题和时间是否隐藏
     */
    private var titleIsHide = false
    private var videoPath: String? = null
    /**
     * Stays MAIN until something assigns another source.
     */
    private var from: ArgumentValue = ArgumentValue.MAIN

    /**
     * If the inflated layout lacks this id, findViewById gives null. The failure then shows up on
     * first use, not when the holder is created.
     */
    private val authorName by lazy { itemView.findViewById<TextView>(R.id.home_video_author_name) }

    /**
     * 视频介绍
     */
    private val introduction by lazy { itemView.findViewById<TextView>(R.id.home_video_introduction) }

    private val container by lazy { itemView.findViewById<ViewGroup>(R.id.video) }

    private val authorAvatar by lazy { itemView.findViewById<FillProportionImageView>(R.id.home_video_author_avatar) }

    private val videoView by lazy { itemView.findViewById<PlayerView>(R.id.home_video_container) }

    /**
     * 点赞数
     */
    private val videoLikeCount by lazy { itemView.findViewById<TextView>(R.id.home_video_like_count) }
    /**
     * 评论数
     */
    private val videoCommentCount by lazy { itemView.findViewById<TextView>(R.id.home_video_comment_count) }
    /**
     * 分享数
     */
    private val videoShareCount by lazy { itemView.findViewById<TextView>(R.id.home_video_share_count) }

    //点赞按钮
    private val videoLike by lazy { itemView.findViewById<ImageView>(R.id.home_video_like) }

    private val loveView by lazy { itemView.findViewById<LinearLayout>(R.id.body_music)}

    /**
     * 点击评论 打开评论列表的view。
     */
    internal val commentContainer by lazy { itemView.findViewById<LinearLayout>(R.id.comment) }

    /**
     * 点击点赞
     */
    private val likeContainer by lazy { itemView.findViewById<LinearLayout>(R.id.like) }

    /**
     * 点击分享
     */
    private val shareContainer by lazy { itemView.findViewById<LinearLayout>(R.id.share) }

    private val challengeTag by lazy { itemView.findViewById<LinearLayout>(R.id.challenge_tag) }

    private val challengeText by lazy { itemView.findViewById<TextView>(R.id.challenge_text) }

    /**
     * 控件
     */
    private val buttons by lazy { itemView.findViewById<FrameLayout>(R.id.buttons) }

    private val thinkButton by lazy { itemView.findViewById<TextView>(R.id.challenge_button) }
    private val follow by lazy { itemView.findViewById<TextView>(R.id.follow) }

    private val shareButton by lazy {itemView.findViewById<FillProportionImageView>(R.id.share_button)}
    private val pureContainer by lazy {itemView.findViewById<FrameLayout>(R.id.pure_container)}
    private val looperContainer by lazy {itemView.findViewById<LinearLayout>(R.id.looper_container)}
    private val looperImage by lazy {itemView.findViewById<ImageView>(R.id.looper_image)}
    private val looperText by lazy {itemView.findViewById<TextView>(R.id.looper_text)}
    private val pureOn by lazy {itemView.findViewById<ImageView>(R.id.pure_button_on)}
    private val pureOff by lazy {itemView.findViewById<ImageView>(R.id.pure_button_off)}
    private val progress by lazy {itemView.findViewById<SeekBar>(R.id.progress)}
    private val nowTime by lazy {itemView.findViewById<TextView>(R.id.progress_now_time)}
    private val totalTime by lazy {itemView.findViewById<TextView>(R.id.progress_total_time)}
    private val bigGoodContainer by lazy {itemView.findViewById<LinearLayout>(R.id.big_good_container)}
    private val bigTitle by lazy {itemView.findViewById<TextView>(R.id.commodity_title)}
    private val bigImage by lazy {itemView.findViewById<FillProportionImageView>(R.id.commodity_image)}
    private val bigType by lazy {itemView.findViewById<TextView>(R.id.good_type_view)}
    private val bigTransmit by lazy {itemView.findViewById<TextView>(R.id.commodity_transmit_rebate)}
    private val bigOrigin by lazy {itemView.findViewById<TextView>(R.id.commodity_origin_price)}
    private val bigCancel by lazy {itemView.findViewById<TextView>(R.id.cancel_good_button)}
    private val smallGoodContainer by lazy {itemView.findViewById<LinearLayout>(R.id.commodity_laying_layer)}
    private val smallTitle by lazy {itemView.findViewById<TextView>(R.id.commodity_title_view)}
    private val smallImage by lazy {itemView.findViewById<FillProportionImageView>(R.id.commodity_good_image_view)}
    private val gameView by lazy { itemView.findViewById<LinearLayout>(R.id.game) }
    private val challengeView by lazy{this.itemView.findViewById<ImageView>(R.id.challenge_result_view)}
    /**
     * Per-bind data. A recycled holder keeps the previous item's values until they are
     * overwritten.
     */
    private var videoID: String? = null
    private var taskID: String? = null
    private var prepareTime: Long = 0L
    private val dialog by lazy { itemView.findViewById<AceCommentView>(R.id.dialog) }
    private var commentEntity: CommentListEntity? = null
    private var currentPg = 0
    internal var commentManager: AceLinearLayoutManager? = null
    internal var commentRecycle: RecyclerView? = null
    /**
     * Stored as functions rather than Booleans, so the current answer is read at each call instead
     * of a value captured once.
     */
    private var isPure: (() -> (Boolean))? = null
    private var isContinue: (() -> (Boolean))? = null
    /**
     * Plain nullable fields, not lazy lookups. They stay null until assigned, so every access
     * needs a null check.
     */
    private var locationIcon: ImageView? = null
    private var locationTitle: TextView? = null
    internal var distance: TextView? = null
    private var locationContainer: LinearLayout? = null
    private var goodShopTitle: TextView? = null
}
