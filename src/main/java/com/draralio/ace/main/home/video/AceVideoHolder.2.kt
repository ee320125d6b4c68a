package com.draralio.ace.main.home.video

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.common.CommonRecycleAdapter
import com.draralio.ace.dialog.CommonDialog
import com.draralio.ace.widget.AceLinearLayoutManager
import com.draralio.ace.widget.GamePlayView
import com.draralio.ace.widget.LoveView
import com.draralio.ace.widget.MarqueeText
import com.draralio.common.AppConfig
import com.draralio.net.entity.CommentListEntity
import com.draralio.player.media.AceVideoView
import com.draralio.widget.AceRecycleView
import com.draralio.widget.LineView
import org.jetbrains.anko.*
import org.jetbrains.anko.constraint.layout.*
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.sdk25.coroutines.onClick

/**
 * The item view starts as an empty RelativeLayout, and init fills it. isPure and isContinue are
 * functions, so every call reads the caller's current state rather than a value fixed at
 * construction.
 */
class AceVideoHolder(context: Context, private var isPure: () -> Boolean, private var isContinue: () -> Boolean) : BaseViewHolder(context.relativeLayout {}) {
    // Each lookup resolves by id on first access against the tree built in init. Renaming or
    // dropping an id there breaks the matching field only when it is first read.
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
    // No view built in init carries this id. The lookup only succeeds if R.layout.seekbar_video,
    // inflated into the progress row, supplies a SeekBar with it.
    private val progress by lazy { itemView.find<SeekBar>(R.id.videoItem_progress) }
    private val nowTime by lazy { itemView.find<TextView>(R.id.videoItem_now_time) }
    private val totalTime by lazy { itemView.find<TextView>(R.id.videoItem_total_time) }

    private val bigGoodContainer by lazy { itemView.find<RelativeLayout>(R.id.videoItem_good_big_container) }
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

    var videoID = ""

    var taskID = ""
    // This is set when the holder is constructed, not when a video is bound.
    private var prepareTime = System.currentTimeMillis()

    // 非WIFI环境下的播放提示弹窗
    private val dialog: CommonDialog by lazy {
        // The root is only a holder for positioning: the card below is centred horizontally with a
        // 65dp top margin, and the icon is laid over it.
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

                // The button row is 48dp tall and aligned to the bottom. A 49dp bottom margin puts
                // this 1dp line just above the row.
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
                        // Referring to dialog inside its own lazy initializer works because the
                        // click can only happen after the dialog exists.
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
                            dialog.dismiss()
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
            // The whole layout built above becomes the dialog's content.
            CommonDialog(it, R.style.AlertDialogTransparent)
        }

    }

    //评论列表
    private var commentEntity = CommentListEntity()

    /**
     * 当前页码
     */
    private var currentPg = 1

    internal lateinit var commentManager: AceLinearLayoutManager

    internal lateinit var commentRecycle: RecyclerView

    // These views get no id, so they can't be found the way the fields above are. They are kept
    // from the builder calls in init instead.
    private lateinit var locationIcon: ImageView
    private lateinit var locationTitle: TextView
    internal lateinit var distance: TextView

    private lateinit var locationContainer: LinearLayout

    private lateinit var goodShopTitle: TextView

    init {
        (itemView as RelativeLayout).apply {
            // Both dimensions match the parent, so each item fills the list it is shown in.
            layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)
            backgroundColorResource = R.color.black_Theme
            // RelativeLayout draws children in the order they are added. The video sits at the
            // bottom, the full-size LoveView above it takes touches over the whole item, and the
            // overlays come after both.
            ankoView({ AceVideoView(it) }, 0) {
                layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
                id = R.id.videoItem_videoView
            }
            ankoView({ LoveView(it) }, 0) {
                layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
                id = R.id.videoItem_click_love_view
                setUnLikeShow {
                    hideAll(it)
                }
            }
            frameLayout {
                // A 160dp bottom band is added before the text and buttons, so it is drawn beneath
                // them.
                layoutParams = RelativeLayout.LayoutParams(matchParent, dip(160)).apply {
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                }
                backgroundResource = R.drawable.background_main_item_back
            }

            verticalLayout {
                layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    bottomMargin = dip(62)
                }
                visibility = View.GONE
                id = R.id.videoItem_video_introduction_container
                leftPadding = dip(15)
                // The 70dp right padding keeps the text clear of the right-hand button column.
                // That column is 6dp from the edge, and its widest child is the 46dp avatar box,
                // so it takes about 52dp.
                rightPadding = dip(70)
                relativeLayout {
                    commentRecycle = ankoView({ AceRecycleView(it) }, 0) {
                        isVerticalFadingEdgeEnabled = true  //开启边缘渐隐
                        setFadingEdgeLength(dip(7))
                        commentManager = object : AceLinearLayoutManager(this.context) {}
                        layoutManager = commentManager

                        adapter = CommonRecycleAdapter(commentRowBinder, commentRowListener(this, this@AceVideoHolder))
                    }.lparams(matchParent, wrapContent){
                        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    }
                }.lparams(matchParent, dip(134))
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
                        // A single line, capped at 165dp and ellipsized at the end, keeps a long
                        // place name from pushing the distance text out of the pill.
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

                relativeLayout {
                    id = R.id.videoItem_good_small_container
                    visibility = View.GONE
                    ankoView({ MarqueeText(it) }, 0) {
                        id = R.id.videoItem_good_small_title
                        // Vertical padding is cleared, and the text is centred in a fixed 24dp
                        // height. The 30dp container leaves 3dp above and below.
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
                    // The image has no position rules, so it sits at the container's left edge. It
                    // is added after the title and draws over it: the title starts at 15dp with
                    // 20dp left padding, so its text begins at 35dp, just past the 30dp circle.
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
                // The card is 245dp wide, like the non-WIFI dialog card. It sits 60dp above the
                // bottom, overlaying the introduction block.
                layoutParams = RelativeLayout.LayoutParams(dip(245), wrapContent).apply {
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    bottomMargin = dip(60)
                    leftMargin = dip(15)
                }
                // The card starts at scale 0 as well as GONE, so setting it VISIBLE alone still
                // draws nothing until scaleX and scaleY are brought back to 1.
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
                                    // The source icon and the shop title are both anchored right
                                    // of the same label. If both are visible they overlap at the
                                    // same spot.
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
                                    // Assigning flags replaces every paint flag. Anti-aliasing has
                                    // to be listed again next to the strike-through, or the
                                    // crossed-out price renders jagged.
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
                    // Visibility is read once, when the holder is built. A later change to
                    // ideaShow does not reach holders that already exist.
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
                        // The shadow keeps the white count legible over bright frames of the
                        // video.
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
                imageView {
                    // INVISIBLE rather than GONE keeps its 42dp plus 30dp margin in the
                    // bottom-aligned column. The buttons above don't move when it is shown or
                    // hidden.
                    visibility = View.INVISIBLE
                    id = R.id.videoItem_challenge
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    imageResource = R.mipmap.icon_main_challenge
                }.lparams(dip(42), dip(42)){
                    topMargin = dip(30)
                }
            }

            verticalLayout {
                // The pure-mode controls sit 38dp above the bottom and start hidden. The
                // normal-mode introduction uses 62dp, and the button column uses 70dp.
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
                        // The looper control is right-aligned, with 21dp of space before the
                        // normal-mode toggle row.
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
                        // The 74dp gap separates the normal-mode toggle from the progress row
                        // below.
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
                    // With a non-null root, the inflated views are attached to this row. The
                    // SeekBar found by the progress field comes from here, placed by that layout's
                    // own params beside the two time labels.
                    View.inflate(context, R.layout.seekbar_video, this)
                }.lparams(matchParent, dip(30)) {
                    rightMargin = dip(7)
                }
            }

            ankoView({ GamePlayView(it) }, 0) {
                layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent).apply {
                    // Margins keep the game view off the top 71dp and the bottom 50dp, with a 15dp
                    // left inset. It is added last, so it draws over everything else in the item.
                    topMargin = dip(71)
                    leftMargin = dip(15)
                    bottomMargin = dip(50)
                }
                id = R.id.videoItem_gameView
                // When numDownView is present, its sound is turned off for this holder.
                numDownView?.setHasSound(false)
            }

        }
    }
}
