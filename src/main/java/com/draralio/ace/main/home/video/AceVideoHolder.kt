/*
 * Builds and runs one full-screen entry of a vertical video feed: a RecyclerView holder that
 * creates its own view tree in code, fills it from a VideoListEntity.Item, and plays the video
 * through an AceMediaPlayer taken from MediaPool. Binding fills the cover, caption, counters,
 * location and goods views. Attaching to the window resets the comment state and loads its first
 * page. play or continuePlay then takes a player; its state changes go to the private
 * onStateChange, which updates the progress bar and sends reports before passing the state to the
 * public callback. Detaching stops playback, returns the player to the pool and cancels the
 * goods-card and comment timers, and clicks go either to the shared onClickListener or out through
 * EventBus.
 */
package com.draralio.ace.main.home.video

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Build
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps2d.AMapUtils
import com.amap.api.maps2d.model.LatLng
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.buildVideo.TimeGameInfo
import com.draralio.ace.common.CommonRecycleAdapter
import com.draralio.ace.dialog.CommonDialog
import com.draralio.ace.main.mine.BadgeAction
import com.draralio.ace.umeng.UmengProxy
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.utils.NetPath
import com.draralio.ace.widget.AceLinearLayoutManager
import com.draralio.ace.widget.GamePlayView
import com.draralio.ace.widget.LoveView
import com.draralio.ace.widget.MarqueeText
import com.draralio.common.AppConfig
import com.draralio.common.entity.UserEntity
import com.draralio.common.entity.BaseEntity
import com.draralio.common.gsonInstance
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.UMengEventID
import com.draralio.common.utils.getNetState
import com.draralio.common.utils.hasPermission
import com.draralio.common.utils.timeToString
import com.draralio.common.utils.toDistance
import com.draralio.common.utils.toRoundString
import com.draralio.locationlib.info
import com.draralio.locationlib.infoTime
import com.draralio.net.entity.ChallengeInfoEntity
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
import com.draralio.player.PlayerState
import com.draralio.player.media.AceMediaPlayer
import com.draralio.player.media.AceVideoView
import com.draralio.player.media.MediaPool
import com.draralio.widget.AceRecycleView
import com.draralio.widget.LineView
import java.util.regex.Pattern
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.*
import org.jetbrains.anko.constraint.layout.*
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.sdk25.coroutines.onSeekBarChangeListener

/**
 * isPure and isContinue are lambdas, so the holder reads the feed's current mode each time it
 * attaches or starts a player rather than copying it once. The root passed to BaseViewHolder is an
 * empty RelativeLayout that init fills, and every lazy find() below looks up an id assigned there.
 */
class AceVideoHolder(context: Context, private var isPure: () -> Boolean, private var isContinue: () -> Boolean) : BaseViewHolder(context.relativeLayout {}) {
    // Each lazy lookup runs find() once, on first access, and caches the view. Because the ids are
    // set by views built in init, renaming an id there breaks the matching field only when that
    // field is first used, not when the holder is built.
    private val authorName by lazy { itemView.find<TextView>(R.id.videoItem_author_name) }
    private val introduction by lazy { itemView.find<TextView>(R.id.videoItem_video_introduction) }
    private val container by lazy { itemView.find<LinearLayout>(R.id.videoItem_video_introduction_container) }
    private val authorAvatar by lazy { itemView.find<ImageView>(R.id.videoItem_author_avatar) }
    private val videoView by lazy { itemView.find<AceVideoView>(R.id.videoItem_videoView) }
    private val videoLikeCount by lazy { itemView.find<TextView>(R.id.videoItem_like_count) }
    private val videoCommentCount by lazy { itemView.find<TextView>(R.id.videoItem_comment_count) }
    private val videoShareCount by lazy { itemView.find<TextView>(R.id.videoItem_share_count) }
    private val videoLike by lazy { itemView.find<ImageView>(R.id.videoItem_like) }
    private val loveView by lazy { itemView.find<LoveView>(R.id.videoItem_click_love_view) }
    private val commentContainer by lazy { itemView.find<LinearLayout>(R.id.videoItem_comment_container) }
    private val likeContainer by lazy { itemView.find<LinearLayout>(R.id.videoItem_like_container) }
    private val shareContainer by lazy { itemView.find<LinearLayout>(R.id.videoItem_share_container) }
    private val challengeTag by lazy { itemView.find<LinearLayout>(R.id.videoItem_challenge_tag) }
    private val challengeText by lazy { itemView.find<TextView>(R.id.videoItem_challenge_tag_text) }

    private val buttons by lazy { itemView.find<LinearLayout>(R.id.videoItem_buttons) }
    private val thinkButton by lazy { itemView.find<ImageView>(R.id.videoItem_think) }
    private val follow by lazy { itemView.find<ImageView>(R.id.videoItem_follow) }
    private val shareButton by lazy { itemView.find<ImageView>(R.id.videoItem_share) }

    private val pureContainer by lazy{itemView.find<LinearLayout>(R.id.videoItem_pure_container)}
    private val looperContainer by lazy { itemView.find<LinearLayout>(R.id.videoItem_play_looper_container) }
    private val looperImage by lazy { itemView.find<ImageView>(R.id.videoItem_play_image) }
    private val looperText by lazy { itemView.find<TextView>(R.id.videoItem_play_text) }
    private val pureOn by lazy { itemView.find<LinearLayout>(R.id.videoItem_pure_on_container) }
    private val pureOff by lazy { itemView.find<LinearLayout>(R.id.videoItem_pure_off_container) }
    private val progress by lazy { itemView.find<SeekBar>(R.id.videoItem_progress) }
    private val nowTime by lazy { itemView.find<TextView>(R.id.videoItem_now_time) }
    private val totalTime by lazy { itemView.find<TextView>(R.id.videoItem_total_time) }

    // Internal, so code elsewhere in the module can reach the expanding goods card. It starts
    // scaled to 0 and GONE; updateGood grows scaleX and scaleY from 0 to 1, and cancelBigGood
    // shrinks them back and hides the card.
    internal val bigGoodContainer by lazy { itemView.find<RelativeLayout>(R.id.videoItem_good_big_container) }
    private val bigTitle by lazy { itemView.find<TextView>(R.id.videoItem_good_big_title) }
    private val bigImage by lazy {itemView.find<ImageView>(R.id.videoItem_good_big_image)}
    private val bigType by lazy { itemView.find<ImageView>(R.id.videoItem_good_big_type_icon) }
    private val bigTransmit by lazy { itemView.find<TextView>(R.id.videoItem_good_big_transmit_price) }
    private val bigOrigin by lazy { itemView.find<TextView>(R.id.videoItem_good_big_origin_price) }
    private val bigCancel by lazy { itemView.find<ImageView>(R.id.videoItem_good_big_cancel) }
    private val smallGoodContainer by lazy { itemView.find<RelativeLayout>(R.id.videoItem_good_small_container) }
    private val smallTitle by lazy { itemView.find<TextView>(R.id.videoItem_good_small_title) }
    private val smallImage by lazy {itemView.find<ImageView>(R.id.videoItem_good_small_image)}
    private val gameView by lazy { itemView.find<GamePlayView>(R.id.videoItem_gameView) }
    private val challengeView by lazy { itemView.find<ImageView>(R.id.videoItem_challenge) }

    // Video id attached to the buffer and completion reports in onStateChange. play overwrites it
    // with its videoID argument, so a call that passes an explicit id reports that id rather than
    // the bound item's.
    var videoID = ""

    var taskID = ""
    // Baseline for the btm and rtm report values. It is reset in play and continuePlay, on
    // PREPARE, and after each PREPARESTOP report, so each report measures the time since the most
    // recent of these.
    private var prepareTime = System.currentTimeMillis()

    // 非WIFI环境下的播放提示弹窗
    private val dialog: CommonDialog by lazy {
        // The content is built only on first use: a 245x185 dp white card holding the message and
        // two buttons, with a 114x106 dp wifi image. The image is added after the card at top 0
        // while the card sits at a 65 dp top margin, so the image overlaps the card's top by 41 dp
        // and is drawn above it.
        itemView.context.relativeLayout {
            relativeLayout {
                backgroundResource = R.drawable.background_white_round3

                textView {
                    text = "当前为非WIFI环境,是否使用流量观看视频"
                    horizontalPadding = dip(40)
                    gravity = Gravity.CENTER
                    textColorResource = R.color.color_515253
                    textSize = 15f
                }.lparams {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }

                ankoView({ LineView(it) }, 0) {
                    setBackgroundResource(R.color.color_E5E5E5)
                }.lparams(matchParent, dip(1)) {
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    bottomMargin = dip(49)
                }

                linearLayout {
                    button {
                        text = "暂停播放"
                        textSize = 16f
                        textColorResource = R.color.color_666
                        backgroundDrawable = null
                        // Only closes the dialog. Playback stays unstarted, and the play icon that
                        // play or continuePlay made visible before showing the dialog stays on
                        // screen.
                        onClick {
                            dialog.dismiss()
                        }
                    }.lparams(0, dip(48),1f)

                    //分割线
                    ankoView({ LineView(it) }, 0) {
                        setBackgroundResource(R.color.color_E5E5E5)
                    }.lparams(dip(1), dip(48))

                    button {
                        text = "继续播放"
                        textSize = 16f
                        textColor = Color.BLACK
                        backgroundDrawable = null
                        onClick {
                            dismissAndPlay(this@AceVideoHolder)
                        }
                    }.lparams(0, dip(48),1f)
                }.lparams(matchParent, wrapContent){
                    alignParentBottom()
                }
            }.lparams(dip(245), dip(185)){
                topMargin = dip(65)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
            }

            imageView {
                imageResource = R.mipmap.icon_wifi_state
            }.lparams(dip(114),dip(106)){
                addRule(RelativeLayout.CENTER_HORIZONTAL)
            }

        }.let {
            CommonDialog(it, R.style.AlertDialogTransparent)
        }

    }

    //评论列表
    private var commentEntity = CommentListEntity()

    /**
     * 当前页码
     */
    private var currentPg = 1

    // Assigned while init builds the comment list; reading it before that point throws
    // UninitializedPropertyAccessException.
    internal lateinit var commentManager: AceLinearLayoutManager

    internal lateinit var commentRecycle: RecyclerView

    private lateinit var locationIcon: ImageView
    private lateinit var locationTitle: TextView
    // Written both by bindViewHolder, from a cached distance, and by getDistance, once a location
    // result arrives.
    internal lateinit var distance: TextView

    private lateinit var locationContainer: LinearLayout

    private lateinit var goodShopTitle: TextView

    // External hook, called with the new state at the end of the private onStateChange, after this
    // holder has finished its own handling of that state.
    var onStateChange: ((PlayerState) -> Unit)? = null
    // Null while this holder has no player. play and continuePlay take one from MediaPool only
    // when this is null, and stop hands it back and clears the field, so the holder keeps at most
    // one pooled player at a time.
    internal var media: AceMediaPlayer? = null// 播放器
    // Delayed coroutine started by updateGood that expands the big goods card after 6000 ms;
    // cancelled when the small goods view is clicked, when a new good is set, or when the view
    // detaches.
    var job: Job? = null//延迟任务
    // Delayed coroutine started by updateGood that collapses the big goods card 21000 ms after the
    // good is set; cancelBigGood cancels and clears it.
    var cancelJob: Job? = null//取消延迟
    // Handle of the pending 4500 ms comment fetch. Only stopComment clears it, so while it is
    // non-null startComment does not schedule another fetch.
    private var commentTask: Job? = null//关闭评论定时任务
    // Set while a comment request is in flight and cleared in both the success and error
    // callbacks, so requestCommentList never runs two requests at once.
    private var isLoading = false//是否正在loading
    // Last value given to showProgress, kept so that hideAll can restore the pure-mode progress
    // bar after the unlike overlay closes.
    private var isProgressShow = false
    /**
     * 播放过程中，标题和时间是否隐藏
     */
    var titleIsHide = false
    // Last path given to play. continuePlay and the default argument of play reuse it, so a paused
    // or stopped video can restart without the caller passing the URL again.
    private var videoPath: String? = null
    // Screen the holder sits on; its name is sent with the CLICK_COMMENT event by jumpToComment.
    var from: ArgumentValue = ArgumentValue.MAIN

    // Children are added in drawing order, so each one is drawn on top of those before it: video,
    // double-tap LoveView, bottom gradient, caption block, big goods card, right-hand buttons,
    // pure-mode controls, and finally the game view on top.
    init {
        (itemView as RelativeLayout).apply {
            layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)
            backgroundColorResource = R.color.black_Theme
            ankoView({ AceVideoView(it) }, 0) {
                layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
                id = R.id.videoItem_videoView
            }
            // setUnLikeShow hands its Boolean to hideAll, which hides or restores the holder's
            // overlays and tells other screens through EventBus.
            ankoView({ LoveView(it) }, 0) {
                layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
                id = R.id.videoItem_click_love_view
                setUnLikeShow {
                    hideAll(it)
                }
            }
            // A 160 dp bottom strip with a background drawable, placed before the caption block so
            // that the caption text is drawn over it.
            frameLayout {
                layoutParams = RelativeLayout.LayoutParams(matchParent, dip(160)).apply {
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                }
                backgroundResource = R.drawable.background_main_item_back
            }

            // Starts GONE; bindViewHolder makes it visible. Its 62 dp bottom margin and 70 dp
            // right padding keep the text clear of the bottom controls and of the button column on
            // the right.
            verticalLayout {
                layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    bottomMargin = dip(62)
                }
                visibility = View.GONE
                id = R.id.videoItem_video_introduction_container
                leftPadding = dip(15)
                rightPadding = dip(70)
                relativeLayout {
                    commentRecycle = ankoView({ AceRecycleView(it) }, 0) {
                        isVerticalFadingEdgeEnabled = true  //开启边缘渐隐
                        setFadingEdgeLength(dip(7))
                        commentManager = object : AceLinearLayoutManager(this.context) {}
                        layoutManager = commentManager

                        // The comment rows come from AceVideoHolderCommentFactory, and their
                        // clicks go to AceVideoHolderCommentClick, which gets both this list and
                        // this holder.
                        adapter = CommonRecycleAdapter(AceVideoHolderCommentFactory, AceVideoHolderCommentClick(this, this@AceVideoHolder))
                    }.lparams(matchParent, wrapContent){
                        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    }
                }.lparams(matchParent, dip(134))
                // Hidden until bindViewHolder finds both a region title and a region id on the
                // item.
                locationContainer = linearLayout {
                    visibility = View.GONE
                    id = R.id.videoItem_location_container
                    backgroundResource = R.drawable.background_black_transparent_round3
                    leftPadding = dip(5)
                    rightPadding = dip(10)
                    verticalPadding = dip(4)
                    gravity = Gravity.CENTER_VERTICAL
                    locationIcon =  imageView {  }.lparams(dip(20), dip(20))
                    locationTitle = textView {
                        textSize = 14f
                        textColor = Color.WHITE
                        singleLine = true
                        maxWidth = dip(165)
                        ellipsize = TextUtils.TruncateAt.END
                    }.lparams(wrapContent, wrapContent){
                        leftMargin = dip(5)
                    }
                    distance = textView {
                        textSize = 14f
                        textColor = Color.WHITE
                    }.lparams(wrapContent, wrapContent){
                        leftMargin = dip(5)
                    }
                }.lparams(wrapContent, wrapContent){
                    bottomMargin = dip(6)
                }

                linearLayout{
                    id = R.id.videoItem_challenge_tag
                    backgroundResource = R.drawable.background_black_transparent_round3
                    horizontalPadding = dip(10)
                    verticalPadding = dip(3)
                    gravity = Gravity.CENTER_VERTICAL
                    visibility = View.GONE
                    imageView {
                        id = R.id.videoItem_challenge_tag_image
                        imageResource = R.mipmap.icon_tag
                    }.lparams(dip(13), dip(13))
                    ankoView({ MarqueeText(it) }, 0) {
                        id = R.id.videoItem_challenge_tag_text
                        textSize = 14f
                        textColor = Color.WHITE
                    }.lparams {
                        leftMargin = dip(4)
                    }
                }.lparams(wrapContent, wrapContent)

                // The title's 15 dp left margin plus its 20 dp left padding start the text at 35
                // dp. That is past the right edge of the 30 dp round image declared after it,
                // which is drawn over the text's left end.
                relativeLayout {
                    id = R.id.videoItem_good_small_container
                    visibility = View.GONE
                    ankoView({ MarqueeText(it) }, 0) {
                        id = R.id.videoItem_good_small_title
                        setPadding(0, 0, 0, 0)
                        leftPadding = dip(20)
                        rightPadding = dip(7)
                        maxWidth = dip(180)
                        gravity = Gravity.CENTER_VERTICAL
                        textColor = Color.WHITE
                        backgroundResource = R.drawable.background_black_transparent_round3
                    }.lparams(wrapContent, dip(24)){
                        leftMargin = dip(15)
                        addRule(RelativeLayout.CENTER_VERTICAL)
                    }
                    imageView{
                        backgroundResource = R.drawable.background_white_cycle
                        padding = dip(1)
                        id = R.id.videoItem_good_small_image
                    }.lparams(dip(30), dip(30)){}
                }.lparams(wrapContent, dip(30)){
                    topMargin = dip(6)
                }

                textView {
                    textColor = Color.WHITE
                    textSize = 17f
                    id = R.id.videoItem_author_name
                    typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                }.lparams {
                    topMargin = dip(8)
                }
                textView {
                    id = R.id.videoItem_video_introduction
                    textColor = Color.WHITE
                    textSize = 14f
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                }.lparams(matchParent, wrapContent){
                    topMargin = dip(8)
                }
            }

            //带货展示模块
            relativeLayout{
                layoutParams = RelativeLayout.LayoutParams(dip(245), wrapContent).apply {
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    bottomMargin = dip(60)
                    leftMargin = dip(15)
                }
                // Starts at scale 0 and GONE, which is the state cancelBigGood checks to decide
                // whether a collapse animation is needed.
                scaleX = 0f
                scaleY = 0f
                visibility = View.GONE
                id = R.id.videoItem_good_big_container
                backgroundResource = R.drawable.background_white_round3
                verticalLayout {
                    leftPadding = dip(12)
                    textView {
                        text = "此时大部分网友想买"
                        textSize = 12f
                        textColorResource = R.color.color_666
                    }.lparams {
                        topMargin = dip(12)
                    }
                    linearLayout {
                        gravity = Gravity.CENTER_VERTICAL
                        imageView {
                            id = R.id.videoItem_good_big_image
                            padding = dip(1)
                            backgroundResource = R.drawable.background_colore6e6e6_rect_round3
                            imageResource = R.mipmap.icon_launcher_round
                        }.lparams(dip(83), dip(83))
                        verticalLayout {
                            textView {
                                id = R.id.videoItem_good_big_title
                                textSize = 14f
                                textColor = Color.BLACK
                                singleLine = true
                                typeface = Typeface.DEFAULT_BOLD
                                ellipsize = TextUtils.TruncateAt.END
                            }.lparams {
                                rightMargin = dip(10)
                            }
                            constraintLayout{
                                id = R.id.videoItem_good_type_container
                                textView {
                                    textSize = 11f
                                    id = R.id.videoItem_good_type_text
                                    textColorResource = R.color.color_666
                                    text = "商品来源："
                                }.lparams {
                                    leftToLeft = R.id.videoItem_good_type_container
                                    topToTop = R.id.videoItem_good_type_container
                                    bottomToBottom = R.id.videoItem_good_type_container
                                }
                                imageView {
                                    id = R.id.videoItem_good_big_type_icon
                                }.lparams(dip(12), dip(12)){
                                    leftToRight = R.id.videoItem_good_type_text
                                    topToTop = R.id.videoItem_good_type_container
                                    bottomToBottom = R.id.videoItem_good_type_container
                                }
                                goodShopTitle = textView {
                                    padding = dip(2)
                                    textSize = 11f
                                    visibility = View.GONE
                                    textColor = Color.WHITE
                                    backgroundResource = R.drawable.background_coloraccent_round3
                                }.lparams(wrapContent, wrapContent){
                                    leftToRight = R.id.videoItem_good_type_text
                                    topToTop = R.id.videoItem_good_type_container
                                    bottomToBottom = R.id.videoItem_good_type_container
                                }
                            }.lparams {
                                topMargin = dip(4)
                            }
                            linearLayout {
                                gravity = Gravity.CENTER_VERTICAL
                                textView {
                                    id = R.id.videoItem_good_big_transmit_price
                                    textSize = 16f
                                    textColorResource = R.color.color_FF8500
                                    typeface = Typeface.DEFAULT_BOLD
                                }
                                textView {
                                    id = R.id.videoItem_good_big_origin_price
                                    textSize = 12f
                                    textColorResource = R.color.color_cc
                                    // Sets the paint flags, which both strikes through the
                                    // original price and keeps anti-aliasing.
                                    paint.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
                                }.lparams {
                                    leftMargin = dip(8)
                                }
                            }.lparams {
                                topMargin = dip(16)
                            }
                        }.lparams {
                            leftMargin = dip(11)
                        }
                    }.lparams {
                        topMargin = dip(5)
                        bottomMargin = dip(11)

                    }
                }
                imageView {
                    padding = dip(6)
                    id = R.id.videoItem_good_big_cancel
                    imageResource = R.mipmap.icon_cancel
                }.lparams(dip(24), dip(24)){
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                }
            }

            // Right-hand column holding the avatar with its follow badge, the think, like,
            // comment, share, pure-mode and challenge buttons; hideTitle shows and hides it as one
            // unit.
            verticalLayout {
                layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    rightMargin = dip(6)
                    bottomMargin = dip(70)
                }
                gravity = Gravity.CENTER_HORIZONTAL
                id = R.id.videoItem_buttons
                relativeLayout {
                    imageView {
                        backgroundResource = R.drawable.background_white_cycle
                        padding = dip(1)
                        id = R.id.videoItem_author_avatar
                    }.lparams(matchParent, dip(46))
                    imageView {
                        imageResource = R.mipmap.icon_follow
                        id = R.id.videoItem_follow
                        visibility = View.GONE
                    }.lparams(dip(20), dip(20)){
                        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                        addRule(RelativeLayout.CENTER_HORIZONTAL)
                    }

                }.lparams(dip(46), dip(56)){}

                imageView {
                    id = R.id.videoItem_think
                    alpha = 0.9f
                    // Visibility is decided once, from AppConfig, when the holder is built, so a
                    // later change to ideaShow does not affect holders that already exist.
                    visibility = if(AppConfig.initConfig.ideaConfig.ideaShow) View.VISIBLE else  View.GONE
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    imageResource = R.mipmap.icon_main_think
                }.lparams(dip(35), dip(35)){
                    topMargin = dip(21)
                }

                verticalLayout {
                    gravity = Gravity.CENTER
                    id = R.id.videoItem_like_container
                    imageView {
                        id = R.id.videoItem_like
                        alpha = 0.9f
                        setImageResource(R.mipmap.icon_heart_white)
                    }.lparams(dip(35), dip(35))
                    textView {
                        id = R.id.videoItem_like_count
                        text = "0"
                        textColor = Color.WHITE
                        textSize = 12f
                        gravity = Gravity.CENTER
                        setShadowLayer(5f, 1f, 1f, android.support.v4.content.ContextCompat.getColor(context, R.color.black_transparent))
                    }
                }.lparams {
                    topMargin = dip(14)
                }

                verticalLayout {
                    gravity = Gravity.CENTER
                    id = R.id.videoItem_comment_container
                    imageView {
                        alpha = 0.9f
                        id = R.id.videoItem_comment
                        setImageResource(R.mipmap.icon_comment)
                    }.lparams(dip(34), dip(34))
                    textView {
                        id = R.id.videoItem_comment_count
                        text = "0"
                        textColor = Color.WHITE
                        textSize = 12f
                        gravity = Gravity.CENTER
                        setShadowLayer(5f, 1f, 1f, android.support.v4.content.ContextCompat.getColor(context, R.color.black_transparent))
                    }
                }.lparams {
                    topMargin = dip(14)
                }
                verticalLayout {
                    gravity = Gravity.CENTER
                    id = R.id.videoItem_share_container
                    imageView {
                        alpha = 0.9f
                        id = R.id.videoItem_share
                        setImageResource(R.mipmap.icon_share)
                    }.lparams(dip(34), dip(34))
                    textView {
                        id = R.id.videoItem_share_count
                        textSize = 12f
                        textColor = Color.WHITE
                        gravity = Gravity.CENTER
                        setShadowLayer(5f, 1f, 1f, android.support.v4.content.ContextCompat.getColor(context, R.color.black_transparent))
                    }
                }.lparams {
                    topMargin = dip(14)
                }
                verticalLayout {
                    gravity = Gravity.CENTER
                    id = R.id.videoItem_pure_on_container
                    imageView {
                        alpha = 0.9f
                        setImageResource(R.mipmap.icon_main_pure)
                    }.lparams(dip(35), dip(35))
                    textView {
                        textColor = Color.WHITE
                        textSize = 12f
                        gravity = Gravity.CENTER
                        textResource = R.string.pure_model
                        setShadowLayer(5f, 1f, 1f, android.support.v4.content.ContextCompat.getColor(context, R.color.black_transparent))
                    }.lparams {
                        topMargin = dip(4)
                    }
                }.lparams {
                    topMargin = dip(21)
                }
                // INVISIBLE rather than GONE, so the column keeps the same height whether or not
                // setVideoGameInfo shows the challenge image.
                imageView {
                    visibility = View.INVISIBLE
                    id = R.id.videoItem_challenge
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    imageResource = R.mipmap.icon_main_challenge
                }.lparams(dip(42), dip(42)){
                    topMargin = dip(30)
                }
            }

            // Pure-mode controls: the play-mode toggle, the switch back to normal mode, and the
            // seek bar with times. The whole group stays GONE until showProgress(true) runs.
            verticalLayout {
                layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    bottomMargin = dip(38)
                }
                visibility = View.GONE
                leftPadding = dip(15)
                rightPadding = dip(6)
                id = R.id.videoItem_pure_container
                relativeLayout {
                    verticalLayout {
                        gravity = Gravity.CENTER
                        id = R.id.videoItem_play_looper_container
                        imageView {
                            id = R.id.videoItem_play_image
                            alpha = 0.9f
                            setImageResource(R.mipmap.icon_main_play_nomal)
                        }.lparams(dip(43), dip(35))
                        textView {
                            id = R.id.videoItem_play_text
                            textColor = Color.WHITE
                            textSize = 12f
                            gravity = Gravity.CENTER
                            text = "自动连播"
                            setShadowLayer(5f, 1f, 1f, android.support.v4.content.ContextCompat.getColor(context, R.color.black_transparent))
                        }.lparams(dip(48), wrapContent){
                            topMargin = dip(4)
                        }
                    }.lparams {
                        alignParentRight()
                        bottomMargin = dip(21)
                    }
                }

                relativeLayout {
                    verticalLayout {
                        gravity = Gravity.CENTER
                        id = R.id.videoItem_pure_off_container
                        imageView {
                            alpha = 0.9f
                            setImageResource(R.mipmap.icon_main_pure_nomal)
                        }.lparams(dip(35), dip(35))
                        textView {
                            textColor = Color.WHITE
                            textSize = 12f
                            gravity = Gravity.CENTER
                            text = "普通模式"
                            setShadowLayer(5f, 1f, 1f, android.support.v4.content.ContextCompat.getColor(context, R.color.black_transparent))
                        }.lparams {
                            topMargin = dip(4)
                        }
                    }.lparams {
                        alignParentRight()
                        bottomMargin = dip(74)
                    }
                }

                relativeLayout {
                    id = R.id.videoItem_progress_container
                    textView {
                        id = R.id.videoItem_now_time
                        text = "00:00"
                        textSize = 12f
                        textColor = Color.WHITE
                    }.lparams(wrapContent, wrapContent){
                        addRule(RelativeLayout.CENTER_VERTICAL)
                    }
                    textView {
                        id = R.id.videoItem_total_time
                        text = "00:00"
                        textSize = 12f
                        textColor = Color.WHITE
                    }.lparams(wrapContent, wrapContent){
                        addRule(RelativeLayout.CENTER_VERTICAL)
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    }
                    // Inflates the seek bar layout straight into this container; the progress
                    // field is then found by id on first use.
                    View.inflate(context, R.layout.seekbar_video, this)
                }.lparams(matchParent, dip(30)) {
                    rightMargin = dip(7)
                }
            }

            // Added last, so the game view covers most of the screen above everything else; its
            // countdown view, when present, has sound turned off.
            ankoView({ GamePlayView(it) }, 0) {
                layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent).apply {
                    topMargin = dip(71)
                    leftMargin = dip(15)
                    bottomMargin = dip(50)
                }
                id = R.id.videoItem_gameView
                numDownView?.hasSound = false
            }

        }
    }

    // Resets every piece of per-item UI from data. Views that only some items use (challenge tag,
    // challenge image, location, follow badge) are hidden first and then shown again only when the
    // item carries that data. Items that are not VideoListEntity.Item are ignored after the base
    // bind.
    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        if (data !is VideoListEntity.Item) return
        if (data.challengeInfo.data.title.isEmpty()) {
            challengeTag.visibility = View.GONE
        }
        data.challengeInfo.apply { if (this.data.title.isNotEmpty()) setChallengeTag(this) }
        challengeView.visibility = View.INVISIBLE
        // The game parameters arrive as a JSON string and are parsed with gson into
        // TimeGameInfo.Param. setVideoGameInfo runs only when the action is not empty, and the
        // challenge image stays INVISIBLE when there is no game info.
        data.gameInfoEntity?.apply {
            val timeGameInfo = TimeGameInfo()
            timeGameInfo.action = this.data.action
            if (this.data.params.isNotEmpty()) timeGameInfo.params = gsonInstance.fromJson(this.data.params, TimeGameInfo.Param::class.java)
            if (timeGameInfo.action.isNotEmpty()) setVideoGameInfo(timeGameInfo)
        }
        container.visibility = View.VISIBLE
        if (data.videoName.isEmpty()) {
            introduction.text = data.videoName
        } else {
            introduction.highlightColor = Color.parseColor("#00ffffff")
            introduction.movementMethod = LinkMovementMethod.getInstance()
            // Mentions look like @[id:name] or #[id:name]; only the prefix and name are shown
            val pattern = Pattern.compile("(@|#)\\[([^:]+)\\:([^\\]]+)\\]")
            val matcher = pattern.matcher(data.videoName)
            val ssb = SpannableStringBuilder()
            var plainStart = 0
            // Worked example: for "hi @[12:Tom] go" the loop copies "hi ", then appends "@Tom" and
            // spans it with type 0 and id "12", and then the tail " go" is added after the loop.
            // The shown text is "hi @Tom go", with the span over positions 3 to 7.
            while (matcher.find()) {
                ssb.append(data.videoName.subSequence(plainStart, matcher.start()))
                val spanStart = if (ssb.length < 0) 0 else ssb.length
                val mentionType: Int
                if (matcher.group().startsWith("@")) {
                    ssb.append("@")
                    mentionType = 0
                } else {
                    ssb.append("#")
                    mentionType = 1
                }
                ssb.append(matcher.group(3))
                // The span covers the prefix and the name together. mentionType is 0 for @ and 1
                // for #, and group 2 (the id between the bracket and the colon) goes to
                // AceVideoHolderSpanClick with this holder and the item.
                ssb.setSpan(AceVideoHolderSpanClick(mentionType, matcher.group(2), this, data), spanStart, ssb.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                plainStart = matcher.end()
            }
            // Copies the text after the last match; when there is no match at all, plainStart is
            // still 0 and the whole name is copied unchanged.
            if (plainStart < data.videoName.length) {
                ssb.append(data.videoName.subSequence(plainStart, data.videoName.length))
            }
            introduction.text = ssb
        }
        data.countInfo.apply {
            videoLikeCount.text = numLike.toRoundString()
            videoCommentCount.text = numComment.toRoundString()
            videoShareCount.text = numShare.toRoundString()
        }
        videoView.imageUrl = data.cover
        val status = data.statusInfo
        if (status != null && status.isDeleted) {
            // Only deleted videos switch the cover to FIT_CENTER; otherwise the cover keeps
            // whatever scale type it already has, which may be left over from the previous item
            // bound to this recycled holder.
            videoView.cover?.scaleType = ImageView.ScaleType.FIT_CENTER
        }
        // A double tap counts as a like only for a logged-in user; it then goes through the same
        // onClickListener with loveView as the source.
        loveView.setDoubleClick {
            if (AppConfig.isLogin) likeDoubleClick()
        }
        // The author's own video shows the more icon in the share slot instead of the share icon.
        if (data.userID == AppConfig.userEntity.userID) {
            shareButton.imageResource = R.mipmap.icon_more
        } else {
            shareButton.imageResource = R.mipmap.icon_share
        }
        val avatar = data.user?.avatar
        // Falls back to the default avatar when the URL is null or empty. Otherwise it appends a
        // resize query asking for height 160 and keeps the default avatar as the placeholder.
        if (avatar.isNullOrEmpty()) authorAvatar.imageResource = R.mipmap.icon_avatar_defult
        else authorAvatar.loadUrlCircle(avatar + "?x-oss-process=image/resize,h_160", false, R.mipmap.icon_avatar_defult)
        follow.visibility = View.GONE
        authorName.text = "@${data.user?.nickName ?: "--"}"
        if (data.regionTitle.isNotEmpty() && data.regionID.isNotEmpty()) {
            locationContainer.visibility = View.VISIBLE
            locationTitle.text = data.regionTitle
            // A negative distance means none has been worked out yet, so getDistance works it out
            // and caches it on the item. Any value of 0 or above is shown straight away.
            if (data.distance < 0) getDistance(data.regionID, data) else distance.text = data.distance.toDistance()
        } else {
            locationContainer.visibility = View.GONE
        }
        setLocationIcon(data.regionCategoryID)
        // Cancels any comment fetch left over from the item this recycled holder showed before.
        stopComment()
    }

    // Picks the place icon from the prefix of the POI type code
    private fun setLocationIcon(id: String) {
        try {
            // Worked example: "060100" starts with "06" and gets the icon_gouwu icon. The
            // two-digit prefixes are checked before the numeric ranges, so an id matching both
            // uses the prefix icon.
            when {
                id.startsWith("05") -> locationIcon.setImageResource(R.mipmap.icon_meishi)
                id.startsWith("06") -> locationIcon.setImageResource(R.mipmap.icon_gouwu)
                id.startsWith("10") -> locationIcon.setImageResource(R.mipmap.icon_jiudian)
                id.startsWith("11") -> locationIcon.setImageResource(R.mipmap.icon_jingdian)
                id.startsWith("15") -> locationIcon.setImageResource(R.mipmap.icon_jiaotongzhan)
                // substring(1, 4) takes the 2nd to 4th characters. "080300" gives "803", which
                // falls in 803..806 and gets the icon_yule icon. The later rules read the first
                // four characters instead, so "141300" gives 1413 and the icon_xuexiao icon.
                id.substring(1, 4).toInt() in 800..802 ->
                    locationIcon.setImageResource(R.mipmap.icon_gouwu)
                id.substring(1, 4).toInt() in 803..806 ->
                    locationIcon.setImageResource(R.mipmap.icon_yule)
                id.substring(0, 4).toInt() in 1400..1410 ->
                    locationIcon.setImageResource(R.mipmap.icon_wenhua)
                id.substring(0, 4).toInt() in 1412..1415 ->
                    locationIcon.setImageResource(R.mipmap.icon_xuexiao)
                else -> locationIcon.setImageResource(R.mipmap.icon_didian)
            }
        } catch (e: Exception) {
            // Ids shorter than four characters, and digits that are not numbers, make substring or
            // toInt throw. Both cases end here with the generic place icon, the same as the else
            // branch.
            locationIcon.setImageResource(R.mipmap.icon_didian)
        }
    }

    // Computes the straight-line distance from the user to the video's coordinates, stores it in
    // data.distance and shows it. Nothing happens unless all four listed permissions are granted.
    private fun getDistance(id: String, data: VideoListEntity.Item) {
        val permission = itemView.context.hasPermission(
                Manifest.permission.ACCESS_COARSE_LOCATION) &&
                itemView.context.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) &&
                itemView.context.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                itemView.context.hasPermission(Manifest.permission.READ_PHONE_STATE)
        if (permission) {
            val locationInfo = info
            // A cached fix is reused only when it has a city and is less than 600000 ms (ten
            // minutes) old; otherwise a new one-shot fix is requested.
            if (locationInfo.city.isNotEmpty() && System.currentTimeMillis() -
                    infoTime < 600000L) {
                if (data == data) {
                    try {
                        data.distance = AMapUtils
                                .calculateLineDistance(LatLng(locationInfo.latitude, locationInfo.longitude), LatLng(data.lat.toDouble(), data.lng.toDouble())).roundToInt()
                        distance.text = data.distance.toDistance()
                    } catch (e: Exception) {

                    }
                }
            } else {
                // Requests one battery-saving fix with an 8000 ms HTTP timeout, created on the
                // application context so the client does not hold the activity.
                val locationClient = AMapLocationClient(itemView.context.applicationContext)
                val option = AMapLocationClientOption()
                option.locationMode = AMapLocationClientOption.AMapLocationMode.Battery_Saving
                option.isOnceLocation = true
                option.isOnceLocationLatest = true
                option.httpTimeOut = 8000
                locationClient.setLocationOption(option)
                locationClient.startLocation()
                locationClient.setLocationListener(object : AMapLocationListener {
                    override fun onLocationChanged(location: AMapLocation?) {
                        // The client is stopped and destroyed on its first callback, so each call
                        // to getDistance receives at most one result.
                        locationClient.stopLocation()
                        locationClient.onDestroy()
                        // If the holder has been rebound to another item in the meantime, the
                        // result is dropped so that one video's distance is not written over
                        // another's.
                        if (location == null || data != this@AceVideoHolder.data)
                            return
                        try {
                            data.distance = AMapUtils
                                    .calculateLineDistance(LatLng(location.latitude, location.longitude), LatLng(data.lat.toDouble(), data.lng.toDouble())).roundToInt()
                            distance.text = data.distance.toDistance()
                        } catch (e: Exception) {

                        }
                    }
                })

            }
        }
    }

    // Forwards the double tap as a click on loveView, letting the shared listener tell a
    // double-tap like apart from a single tap, which passes itemView.
    private fun likeDoubleClick() {
        onClickListener.onClick(loveView)
    }

    // The challenge image becomes visible for any game info. The game view only gets the data when
    // params.type is not 0.
    fun setVideoGameInfo(info: TimeGameInfo) {
        challengeView.visibility = View.VISIBLE
        if (info.params.type != 0) {
            gameView.setData(info)
        }
    }

    // An empty title hides the tag; otherwise the tag is shown with the title in its scrolling
    // text view.
    fun setChallengeTag(challengeInfoEntity: ChallengeInfoEntity){
        if (challengeInfoEntity.data.title.isEmpty()) {
            challengeTag.visibility = View.GONE
            return
        }
        challengeTag.visibility = View.VISIBLE
        challengeText.text = challengeInfoEntity.data.title
    }

    // The videoID and taskID defaults cast data to VideoListEntity.Item. Calls that leave them out
    // therefore need a bound Item, or they throw ClassCastException.
    fun play(path: String = videoPath
             ?: "",
             videoID: String = (data as VideoListEntity.Item).videoID,
             image: String = "",
             isLooping: Boolean = true,
             canPlay: Boolean = true,
             taskID: String = (data as VideoListEntity.Item).taskID) {
        // An empty path shows a short "video deleted" toast and returns before anything else
        // happens; it is also what the default gives when no path was stored before.
        if (path.isEmpty()) {
            Toast.makeText(itemView.context, "视频已删除", Toast.LENGTH_SHORT).show()
            return
        }
        // The cover is replaced only when the caller plays a video other than the bound item and
        // also supplies a cover image.
        if (image.isNotEmpty() && videoID != (data as VideoListEntity.Item).videoID) {
            videoView.imageUrl = image
        }
        videoPath = path
        // When getNetState reports 0, play returns after storing the path, so a later continuePlay
        // can still start it.
        if (getNetState(itemView.context) == 0)
            return
        // On a non-wifi connection, with playback not yet allowed in AppConfig, the dialog is
        // shown and the play icon is left visible. Passing canPlay = false skips this check.
        if (getNetState(itemView.context) != ConnectivityManager.TYPE_WIFI && !AppConfig.canPlay && canPlay) {
            showNetDialog()
            videoView.playIcon.visibility = View.VISIBLE
            return
        }
        dialog.dismiss()
        // Asks for transient audio focus with no listener before starting, so the focus change
        // cannot be observed here.
        val audioManager = AppConfig.appContext?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)

        // The state callback is set only when the player is first taken from the pool, so a reused
        // player keeps routing states to this holder.
        if (media == null) {
            media = MediaPool.getMedia()
            media!!.onStateChange = { state, lastState -> onStateChange(state, lastState) }
        }
        // Sends a VIEW badge action for the video; reportBadge does nothing when no user is logged
        // in.
        reportBadge(BadgeAction.VIEW.id,videoID)
        media?.isLooping(isLooping)
        if (videoID.isNotEmpty()) {
            this.videoID = videoID
            this.taskID = taskID
        }
        prepareTime = System.currentTimeMillis()
        // isLooping is applied first, so media.isLoop already holds the new flag when start reads
        // it; the looping flag falls back to true only when there is no player.
        media?.start(path, media?.isLoop ?: true,canPlay)
        media?.isContinue = isContinue?.invoke() ?: false
        this.videoID = videoID
        this.taskID = taskID
        // Attaches the player to the video view after it has started; the !! relies on the block
        // above having set media.
        videoView.setMediaPlayer(media!!)
    }

    fun setLooping(isLooping: Boolean) {
        media?.isLooping(isLooping)
    }

    // Showing again restores only the buttons and the caption block. The big goods card hidden
    // here comes back only through updateGood's timer.
    fun hideTitle(isHide: Boolean) {
        titleIsHide = isHide
        if (isHide) {
            buttons.visibility = View.GONE
            bigGoodContainer.visibility = View.GONE
            container.visibility = View.GONE
        } else {
            buttons.visibility = View.VISIBLE
            container.visibility = View.VISIBLE
        }
    }

    // Pure mode shows the progress controls and hides the title, buttons and caption; normal mode
    // does the reverse, and the flag is saved for hideAll.
    private fun showProgress(isShow: Boolean) {
        isProgressShow = isShow
        if (!isShow) pureContainer.visibility = View.GONE
        else pureContainer.visibility = View.VISIBLE
        hideTitle(isShow)
    }

    // With isHide true, the earlier layout comes back through showProgress(isProgressShow) and
    // UNLIKE_HIDE is posted. With false, everything is hidden and UNLIKE_SHOW is posted, so other
    // screens can follow the overlay's state.
    private fun hideAll(isHide: Boolean) {
        val type = if (isHide){
            showProgress(isProgressShow)
            EventType.UNLIKE_HIDE
        }else{
            pureContainer.visibility = View.GONE
            hideTitle(true)
            EventType.UNLIKE_SHOW
        }
        EventBus.getDefault().post(EventMessage(type))
    }

    // Applies the feed's current pure and play-mode settings, then discards the comment list and
    // paging state and loads page 1. The scroll listeners are cleared before a new load-more
    // listener is added, so repeated attaches do not stack listeners.
    override fun onViewAttachedToWindow() {
        super.onViewAttachedToWindow()

        showProgress(isPure?.invoke() ?: false)
        setLooperWithUI(isContinue?.invoke() ?: true)
        isLoading = false
        commentEntity = CommentListEntity()
        currentPg = 1
        commentEntity.data.comments.clear()
        commentEntity.lastPage = 0
        (commentRecycle.adapter as? CommonRecycleAdapter)?.setNewData(commentEntity.data.comments)
        val video = data as VideoListEntity.Item
        requestCommentList(video.videoID)
        commentRecycle.clearOnScrollListeners()

        commentRecycle.addOnScrollListener(AceVideoHolderLoadMoreListener(commentRecycle,this))

    }


    // Schedules one fetch of the next comment page 4500 ms from now, on the main thread. It does
    // nothing when the view is detached, when a fetch is already pending, or when the adapter list
    // is empty.
    fun startComment() {
        if (!isViewAttached) {
            return
        }
        if (commentTask == null && !commentRecycle.adapter.let { (it as? CommonRecycleAdapter)?.data?.size == 0 })
            commentTask = GlobalScope.launch(Dispatchers.Main) inside@{
                delay(4500)
                requestCommentList((data as VideoListEntity.Item).videoID)
            }
    }

    // Cancels and forgets the pending fetch, which lets the next startComment schedule a new one.
    fun stopComment() {
        commentTask?.cancel()
        commentTask = null
    }

    // Releases everything tied to being on screen: the goods views are hidden, the player is
    // stopped and returned to the pool, both goods timers are cancelled, the game view is reset,
    // and the comment loop stops.
    override fun onViewDetachedFromWindow() {
        super.onViewDetachedFromWindow()
        smallGoodContainer.visibility = View.GONE
        bigGoodContainer.visibility = View.GONE
        stop()
        job?.cancel()
        cancelJob?.cancel()
        job = null
        cancelJob = null
        gameView.reset()
        gameView.info = null
        stopComment()
    }

    // Resumes or restarts playback of the stored path after the same network checks as play. It
    // returns true when the network blocks playback and false only when no path can be found,
    // which means the caller cannot tell the two blocked cases apart.
    fun continuePlay(): Boolean {
        if (getNetState(itemView.context) == 0) {
            return true
        }
        if (getNetState(itemView.context) == ConnectivityManager.TYPE_WIFI || AppConfig.canPlay) {
            dialog.dismiss()
        } else {
            showNetDialog()
            videoView.playIcon.visibility = View.VISIBLE
            return true
        }
        (AppConfig.appContext?.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
                .requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        // With no stored path, the item's playUrl is used. An empty or null playUrl leaves
        // videoPath null, and the method returns false.
        if (videoPath == null) {
            val playUrl: String = (data as VideoListEntity.Item).playUrl ?: ""
            if (playUrl.isNotEmpty()) {
                videoPath = playUrl
            }
        }
        val path = videoPath ?: return false
        if (media == null) {
            media = MediaPool.getMedia()
            media?.onStateChange = { state, last -> onStateChange(state, last) }
        }
        prepareTime = System.currentTimeMillis()
        // Unlike play, this always starts with looping on and does not set videoID, taskID or the
        // badge report, so reports keep the ids from the last play call.
        media?.start(path, true)
        media?.isContinue = isContinue?.invoke() ?: false
        videoView.setMediaPlayer(media!!)
        return true
    }

    // Turns player states into UI updates and report calls. Every state, including those with no
    // branch here, is then passed to the external onStateChange.
    private fun onStateChange(state: PlayerState, last: PlayerState) {
        when (state) {
            PlayerState.PREPARESTOP -> {
                // Fixed field values are sent with the elapsed time since prepareTime. The timer
                // is then reset, so the next buffer report measures only the new wait.
                ReportRest.instance.report(EventURL.VIDEO_BUFFER
                        , *arrayOf("taskid" to taskID
                        , "videoid" to videoID
                        , "local" to "0"
                        , "definition" to "sd"
                        , "buffer" to "7"
                        , "btm" to "${System.currentTimeMillis() - prepareTime}"
                        , "rtm" to "${System.currentTimeMillis() - prepareTime}"))
                prepareTime = System.currentTimeMillis()
            }
            // Once prepared, the seek bar's max and the total time label are set from the
            // duration. The seek bar, the progress listener and seekTo all use the same units as
            // getDuration.
            PlayerState.PREPAREOK -> {
                // 设置进度条
                media?.let {
                    val duration = it.getDuration()
                    progress.max = duration.toInt()
                    totalTime.text = duration.timeToString()
                }
                /**
                 * 视频缓冲完成
                 */
                ReportRest.instance.report(EventURL.VIDEO_BUFFER
                        , *arrayOf("taskid" to taskID
                        , "videoid" to videoID
                        , "local" to "0"
                        , "definition" to "sd"
                        , "buffer" to "0"
                        , "btm" to "${System.currentTimeMillis() - prepareTime}"
                        , "rtm" to "${System.currentTimeMillis() - prepareTime}"))

            }
            // Sets the progress listener each time preparation starts, so the seek bar, current
            // time and game view follow this holder's player even when that player came from the
            // pool.
            PlayerState.PREPARE -> {
                prepareTime = System.currentTimeMillis()
                media?.let {
                    it.progressListener = { duration ->
                        progress.progress = duration.toInt()
                        nowTime.text = duration.timeToString()
                        gameView.setTime(duration)
                    }
                }
            }
            // A completion report is sent on pause only when both ids are known and a player
            // exists. The "et" value is playTotal divided by 1000 with integer division, so 12500
            // gives 12.
            PlayerState.PAUSE -> {
                if (videoID.isNotEmpty() && taskID.isNotEmpty() && media != null) {
                    /**
                     * 播放完成
                     */
                    ReportRest.instance.report(EventURL.VIDEO_PLAY_COMPLETE
                            , *arrayOf("taskid" to taskID
                            , "videoid" to videoID
                            , "definition" to "sd"
                            , "buffer" to "3"
                            , "bt" to "0"
                            , "et" to "${(media?.playTotal ?: 0L) / 1000}"
                            , "local" to "0"))
                }
            }
            PlayerState.STOP, PlayerState.COMPLETE -> {
                // 设置进度条
                progress.progress = 0
                // Skipped when the previous state was PAUSE, because that pause already sent a
                // completion report for the same play.
                if (last != PlayerState.PAUSE) {
                    /**
                     * 播放完成
                     */
                    ReportRest.instance.report(EventURL.VIDEO_PLAY_COMPLETE
                            , *arrayOf("taskid" to taskID
                            , "videoid" to videoID
                            , "definition" to "sd"
                            , "buffer" to "3"
                            , "bt" to "0"
                            , "et" to "${(media?.playTotal ?: 0L) / 1000}"
                            , "local" to "0"))
                }


            }
            else -> {
            }
        }
        onStateChange?.invoke(state)
    }

    // Stops the player and returns it to the pool. The field is cleared, so the next play or
    // continuePlay takes a fresh player and sets its callback again.
    fun stop() {
        media?.stop()
        media?.let { MediaPool.releaseMedia(it) }
        media = null
    }

    fun pause() {
        media?.pause()
    }


    // Pauses only while playing; any other state, including having no player at all, goes through
    // continuePlay with its network checks.
    fun clickVideo() {
        if (media?.state == PlayerState.PLAY) {
            pause()
        } else {
            continuePlay()
        }
    }

    // Most controls share one onClickListener, which tells them apart by the view it receives. The
    // pure-mode toggles, the seek bar and the goods controls also have their own side effects
    // here.
    override fun proxyClick() {
        commentContainer.setOnClickListener(onClickListener)
        shareContainer.setOnClickListener(onClickListener)
        authorName.setOnClickListener(onClickListener)
        likeContainer.setOnClickListener(onClickListener)
        thinkButton.setOnClickListener(onClickListener)
        follow.setOnClickListener(onClickListener)
        challengeView.setOnClickListener(onClickListener)
        // A single tap on the video reports itemView as the source, keeping it distinct from the
        // double tap, which reports loveView.
        loveView.setSingleClick { onClickListener.onClick(itemView) }
        locationContainer.setOnClickListener(onClickListener)
        challengeTag.setOnClickListener(onClickListener)
        // Switching to pure mode logs a Umeng event, shows the progress controls, posts
        // CHANGE_PURE, and then also sends the shared listener a click on looperContainer.
        pureOn.onClick {
            UmengProxy.onEvent(pureOn.context, UMengEventID.HOME_PURE_CLICK.value)
            showProgress(true)
            EventBus.getDefault().post(EventMessage(EventType.CHANGE_PURE))
            onClickListener.onClick(looperContainer)
        }
        pureOff.onClick {
            showProgress(false)
            EventBus.getDefault().post(EventMessage(EventType.CHANGE_NORMAL))
        }
        progress.onSeekBarChangeListener {
            // 拖动结束后跳转到所选位置
            onStopTrackingTouch {
                // The seek happens only when the drag ends, so moving the thumb does not seek on
                // every step.
                media?.seekTo(progress.progress.toLong())
            }
        }
        // Opening the small goods view cancels the pending expansion, so the big card does not pop
        // up after the user has already acted.
        smallGoodContainer.onClick {
            onClickListener.onClick(smallGoodContainer)
            job?.cancel()
            job = null
        }
        commentRecycle.setOnClickListener(onClickListener)
        bigGoodContainer.setOnClickListener(onClickListener)
        // Collapses the big card and reports the close with the video id and the good id, or an
        // empty string when the item has no good.
        bigCancel.onClick {
            cancelBigGood()
            val item = data as VideoListEntity.Item
            ReportRest.instance.report(EventURL.EVENT_UGC_ACTION, *arrayOf("referpage" to EventPage.HOME_TAB_PAGE_PLAY_PAGE.value
                    , "action" to ActionID.CLICK_PRODUCT_CLOSE.value
                    , "param1" to item.videoID
                    , "param2" to (item.goodInfoEntity?.data?.goodID ?: "")))
        }
        looperContainer.setOnClickListener(onClickListener)
    }

    // false selects the single-loop icon and text, and true selects auto-continue. The flag is
    // also pushed to the current player, if there is one.
    fun setLooperWithUI(isContinue: Boolean) {
        if (!isContinue) {
            looperImage.imageResource = R.mipmap.icon_main_play_looper
            looperText.text = "单循环"
        } else {
            looperImage.imageResource = R.mipmap.icon_main_play_nomal
            looperText.text = "自动连播"
        }
        media?.isContinue = isContinue
    }


    // Refreshes the caption, cover, like icon and counters from data without touching playback,
    // location or goods; input that is not VideoListEntity.Item is ignored.
    fun updateView(data: Any) {

        if (data is VideoListEntity.Item) {
            var text = data.videoName
            var introductionTxt = introduction
            if (text.isEmpty()) {
                introductionTxt.text = text
            } else {
                introductionTxt.highlightColor = Color.parseColor("#00ffffff")
                introductionTxt.movementMethod = LinkMovementMethod.getInstance()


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
                    // start first holds the mention type (0 for @, 1 for #) and is then set to
                    // matcher.end() before the next find. The double use therefore does not
                    // disturb the slicing; for "@[7:Ann] hi" the span gets type 0 and the tail
                    // starts at index 8.
                    start = 1
                    if (matcher.group().startsWith("@")) {
                        ssb.append("@")
                        start = 0
                    } else {
                        ssb.append("#")
                    }
                    ssb.append(matcher.group(3))
                    val spanClick = AceVideoTextClick(start, matcher.group(2), this, data)
                    ssb.setSpan(spanClick, begin, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    start = matcher.end()
                }
                if (start < text.length) {
                    ssb.append(text.subSequence(start, text.length))
                }
                introductionTxt.text = ssb
            }
            videoView.imageUrl = data.cover

            // isLike 0 shows the white heart; any other value shows the red one.
            if (data.isLike == 0) {
                videoLike.setImageResource(R.mipmap.icon_heart_white)

            } else {
                videoLike.setImageResource(R.mipmap.heart_red)
            }


            val countInfo = data.countInfo

            //点赞数
            videoLikeCount.text = countInfo.numLike.toRoundString()
            //评论数
            videoCommentCount.text = countInfo.numComment.toRoundString()
            //分享数
            videoShareCount.text = countInfo.numShare.toRoundString()
        }
    }

    // Redraws only the like icon from the bound item; data must be a VideoListEntity.Item or the
    // cast throws.
    fun updateLike() {
        val data = data as VideoListEntity.Item
        if (data.isLike == 0) {
            videoLike.setImageResource(R.mipmap.icon_heart_white)

        } else {
            videoLike.setImageResource(R.mipmap.heart_red)
        }
    }

    // Counters are shown through toRoundString, the same way bindViewHolder and updateView show
    // them.
    fun updateCount(data: VideoListEntity.Item) {

        var countInfo = data.countInfo

        //点赞数
        videoLikeCount.text = countInfo.numLike.toRoundString()
        //评论数
        videoCommentCount.text = countInfo.numComment.toRoundString()
        //分享数
        videoShareCount.text = countInfo.numShare.toRoundString()
    }

    // Refreshes the avatar with a height-160 resize query and sets the name with an @ prefix. The
    // follow badge is set to GONE in both branches; only its scale and icon are reset in the first
    // one.
    fun updateUser(userEntity: UserEntity) {


        if (userEntity.isFollow == 0 && AppConfig.userEntity.userID != userEntity.userID) {
            follow.visibility = View.GONE
            follow.scaleX =1f
            follow.imageResource = R.mipmap.icon_follow
        } else {
            follow.visibility = View.GONE
        }

        authorAvatar.loadUrlCircle(userEntity.avatar+"?x-oss-process=image/resize,h_160", placeHolder = R.mipmap.icon_avatar_defult)

        authorName.text = "@"+userEntity.nickName

    }



    // An empty item id hides the small goods view and returns before any timer is touched.
    // Otherwise both goods views are filled, a SHOW_PRODUCT report is sent, and the big card is
    // scheduled to open after 6000 ms and close after 21000 ms.
    fun updateGood(goodInfoEntity: GoodInfoEntity) {

        val itemID = goodInfoEntity.data?.itemID ?: ""

        if (itemID.isEmpty()) {
            smallGoodContainer.visibility = View.GONE

            return
        }
        val goodInfo = goodInfoEntity.data
        if (goodInfo != null) {

            smallGoodContainer.visibility = View.VISIBLE

            // The title is repeated four times, with four spaces between copies, in the scrolling
            // MarqueeText.
            smallTitle.text = goodInfo.title + "    " + goodInfo.title + "    " + goodInfo.title + "    " + goodInfo.title

            smallImage.loadUrlCircle(goodInfo.image + "?x-oss-process=image/resize,h_100", false, R.mipmap.icon_defult_good)

            bigImage.loadUrlRound(goodInfo.image + "?x-oss-process=image/resize,h_200", 3)
            bigTransmit.text = "¥ " + goodInfo.transmitPrice
            bigOrigin.text = "¥ " + goodInfo.originPrice

            // The original price is hidden when it equals the transfer price, so a struck-through
            // price appears only when the two differ.
            if (goodInfo.originPrice == goodInfo.transmitPrice) {
                bigOrigin.visibility = View.GONE
            } else {
                bigOrigin.visibility = View.VISIBLE
            }

            // A type icon takes the place of the text label; only when there is no icon URL is the
            // type name shown in goodShopTitle.
            if (goodInfo.typeIcon.isNotEmpty()) {
                bigType.loadUrl(goodInfo.typeIcon)
                bigType.visibility = View.VISIBLE
                goodShopTitle.visibility = View.GONE
            } else {
                bigType.visibility = View.GONE
                goodShopTitle.visibility = View.VISIBLE
                goodShopTitle.text = goodInfo.typeName
            }
            bigTitle.text = goodInfo.title



            ReportRest.instance.report(
                EventURL.EVENT_UGC_ACTION,
                "referpage" to EventPage.HOME_TAB_PAGE_PLAY_PAGE.value,
                "action" to ActionID.SHOW_PRODUCT.value,
                "param1" to videoID,
                "param2" to (goodInfoEntity.data?.goodID ?: ""),
                "param3" to "0"
            )


        }
        // Earlier timers are cancelled first, so calling updateGood twice cannot leave two
        // expansions or two collapses pending.
        job?.cancel()
        cancelJob?.cancel()
        // Detached holders fill the views but schedule nothing, because onViewDetachedFromWindow
        // would not be there to cancel the timers.
        if (!isViewAttached) {
            return
        }
        job = GlobalScope.launch(Dispatchers.Main) {
            delay(6000)
            if (isViewAttached) {
                // The card grows from its left edge, at one third of its height; for a card 150 px
                // tall, pivotY is 50.
                bigGoodContainer.pivotY = bigGoodContainer.height.toFloat() / 3
                bigGoodContainer.pivotX = 0f
                bigGoodContainer.visibility = View.VISIBLE
                val animationX = ObjectAnimator.ofFloat(bigGoodContainer, "scaleX", 0f, 1f)
                val animationY = ObjectAnimator.ofFloat(bigGoodContainer, "scaleY", 0f, 1f)
                animationX.setDuration(300)
                animationY.setDuration(300)
                val animatorSet = AnimatorSet()  //组合动画
                animatorSet.play(animationX).with(animationY)   //设置动画
                animatorSet.start()  //启动
            }
        }

        // Both timers start at the same moment, so the card stays fully open for about 21000 -
        // 6000 - 300 = 14700 ms before it collapses.
        cancelJob = GlobalScope.launch(Dispatchers.Main) {
            delay(21000)
            cancelBigGood()
        }
    }

    // Hides the big goods card, animating only when it is actually open. The pending close timer
    // is cancelled in every case, so a manual close stops the later automatic one.
    internal fun cancelBigGood() {

        cancelJob?.cancel()
        cancelJob = null

        // A card that never opened or is already hidden is put straight back to the collapsed
        // state (GONE, scale 0) that the next expansion starts from.
        if (bigGoodContainer.scaleX == 0f || bigGoodContainer.visibility == View.GONE) {
            bigGoodContainer.visibility = View.GONE
            bigGoodContainer.scaleX = 0f
            bigGoodContainer.scaleY = 0f
            return
        }
        var animationX = ObjectAnimator.ofFloat(bigGoodContainer, "scaleX", 1f, 0f)
        var animationY = ObjectAnimator.ofFloat(bigGoodContainer, "scaleY", 1f, 0f)
        bigGoodContainer.pivotY = bigGoodContainer.height.toFloat() / 3
        bigGoodContainer.pivotX = 0f
        animationX.setDuration(300)
        animationY.setDuration(300)
        var animatorSet = AnimatorSet()  //组合动画
        animatorSet.play(animationX).with(animationY)   //设置动画
        animatorSet.start()  //启动
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {

            }

            // Visibility goes to GONE only after the 300 ms shrink finishes. A cancelled animation
            // would leave the card visible at whatever scale it had reached.
            override fun onAnimationEnd(animation: Animator) {
                bigGoodContainer.visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {

            }
        })
    }


    internal fun dismiss() {
        dialog.dismiss()
    }


    // Shows the network dialog only while the host can still show one.
    private fun showNetDialog() {
        val isContextUsable = itemView.context.let { context ->
            if (context is FragmentActivity) {
                // This reads as (SDK at least 17 and destroyed) or finishing: isDestroyed is used
                // only from API 17, where it first exists, while isFinishing is checked on every
                // level.
                !(Build.VERSION.SDK_INT >= 17 && context.isDestroyed || context.isFinishing)
            } else {
                true
            }
        }
        if (isContextUsable) dialog.show()
    }

    // Replaces the comment counter, for example after a comment is posted elsewhere, without
    // rebinding the item.
    fun setCommentNum(num: Int) {
        videoCommentCount.text = num.toRoundString()
    }

    // Same rules as the follow badge in updateUser: the badge is GONE for both values, and 0 also
    // resets its scale and icon.
    fun setFollow(follow: Int) {

        if (follow == 0) {
            this.follow.visibility = View.GONE
            this.follow.scaleX =1f
            this.follow.imageResource = R.mipmap.icon_follow
        } else {
            this.follow.visibility = View.GONE
        }
    }



    // Loads the next comment page for videoID. Nothing is sent while a request is in flight, for
    // an empty id, or once the server has reported the last page.
    internal fun requestCommentList(videoID: String) {
        if (isLoading || videoID.isEmpty()) {
            return
        }
        // lastPage 1 marks the end of the list; it is reset to 0 only by onViewAttachedToWindow.
        if (commentEntity.lastPage == 1) {
            return
        }
        isLoading = true
        val data = commentEntity.data.comments
        // The cursor is the id of the last comment held locally, or "0" when there is none. The
        // blank end entries are added only on the last page, after which no request is sent, so
        // they never become the cursor.
        val last = if (!data.isNullOrEmpty()) {
            data.last().commentID
        } else {
            "0"
        }
        data.isNullOrEmpty()

        // Both the cursor and the page number are sent; hot is always "1".
        val param = mutableMapOf("video_id" to videoID,
                "last_comment_id" to last,
                "pg" to currentPg.toString(),
                "hot" to "1")

        CommentRest.instance.getCommentList(param, { entity ->
            commentEntity.lastPage = entity.lastPage
            // On the last page, four blank CommentEntity rows are appended after the real
            // comments.
            if(entity.lastPage == 1){
                entity.data.comments.addLast(CommentEntity())
                entity.data.comments.addLast(CommentEntity())
                entity.data.comments.addLast(CommentEntity())
                entity.data.comments.addLast(CommentEntity())
            }
            val list = entity.data.comments
            // The result is applied only if the holder still shows the same video; otherwise it is
            // dropped, though isLoading is still cleared below.
            if (!list.isNullOrEmpty()&& (this@AceVideoHolder.data as VideoListEntity.Item).videoID == videoID) {

                val positionStart = commentEntity.data.comments.size
                // On the first page, four blank rows are put in front of the comments.
                if(positionStart == 0){
                    entity.data.comments.addFirst(CommentEntity())
                    entity.data.comments.addFirst(CommentEntity())
                    entity.data.comments.addFirst(CommentEntity())
                    entity.data.comments.addFirst(CommentEntity())
                }
                // list and entity.data.comments are the same list, so the blank rows added above
                // are included in this addAll. For a first page of 10 comments that is the last
                // page, 18 rows are added.
                commentEntity.data.comments.addAll(list)
                commentEntity.data.commentNum = entity.data.commentNum
                // The first page resets the adapter to the combined list. Later pages report only
                // the inserted range, which starts at the old size, with list.size rows counting
                // any blank rows.
                if(positionStart == 0){
                    (commentRecycle.adapter as? CommonRecycleAdapter)?.setNewData(commentEntity.data.comments)
                    // Two seconds after the first page is shown, the list scrolls once and the
                    // timed fetch loop is started through startComment.
                    commentRecycle.postDelayed({
                        // scroll so the item after the last visible one comes into view
                        val nextPosition = commentManager.findLastVisibleItemPosition() + 1
                        var nextHolder = commentRecycle.findViewHolderForAdapterPosition(nextPosition)
                        if (nextHolder != null) {
                            // Scrolls just far enough to bring the next hidden row fully into the
                            // window. For example, a next row whose bottom is at 170 px in a 134
                            // px list scrolls by 36 px, and nothing scrolls when that row has no
                            // view yet.
                            commentRecycle.smoothScrollBy(0, nextHolder.itemView.bottom - commentRecycle.height)
                        }

                        startComment()
                    }, 2 * 1000)
                }else{
                    (commentRecycle.adapter as? CommonRecycleAdapter)?.notifyItemRangeInserted(positionStart, list.size)

                }

                // The page number moves forward only when a page is actually applied, so a dropped
                // result is asked for again on the next call.
                currentPg += 1

            }
            isLoading = false

        }, {
            // A failure only clears the loading flag; the cursor and page number are kept, so the
            // next call asks for the same page.
            isLoading = false
        })
    }

    // Stops the comment loop before handing the tapped comment and the screen name to whoever
    // listens for CLICK_COMMENT.
    internal fun jumpToComment(item: CommentEntity) {
        stopComment()
        EventBus.getDefault().post(EventMessage(EventType.CLICK_COMMENT, item,from.name))
    }

    // Sends the action id and object id to ACTION_REPORT only for logged-in users. The call's
    // result is not read here.
    fun reportBadge(action:Int,objectID: String){
        if (!AppConfig.isLogin){
            return
        }
        val rest = CommonNewRest.instance
        val path = NetPath.ACTION_REPORT.value
        val param = mutableMapOf("action" to action.toString(),
                "object_id" to objectID)
        rest.getData<BaseEntity>(path, param)
    }
}
