/*
 * Builds the camera recording screen: a full-size NvsLiveWindow preview with every control layered
 * over it inside one RelativeLayout, built with Anko in createView. The activity holds no
 * recording logic of its own. Lifecycle events, new intents, back presses, event messages and
 * every click, tab change or widget callback are forwarded to one lazily created RecordPresenter,
 * which is given the activity itself. The views are kept in public lateinit fields that are set
 * while createView runs. Two lazily built dialogs, one for game mode and one for download
 * progress, call back into the presenter when they are dismissed.
 */
package com.draralio.ace.buildVideo.record

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.media.AudioManager
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSnapHelper
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.meicam.sdk.NvsLiveWindow
import com.draralio.ace.R
import com.draralio.ace.base.NvsVideoActivity
import com.draralio.ace.buildVideo.DraftInfo
import com.draralio.ace.common.CommonRecycleAdapter
import com.draralio.ace.dialog.BottomDialog
import com.draralio.ace.dialog.CommonDialog
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.widget.MarqueeText
import com.draralio.ace.widget.NumDownView
import com.draralio.ace.widget.RecordView
import com.draralio.ace.widget.TimeProgressBar
import com.draralio.ace.widget.TimeTextView
import com.draralio.common.AppConfig
import com.draralio.common.utils.EventMessage
import com.draralio.widget.AceTabLayout
import com.draralio.widget.CycleProgressBar
import com.draralio.widget.MultipleProgressBar
import org.jetbrains.anko.UI
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.below
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.sdk25.coroutines.onClick

class RecordActivity : NvsVideoActivity() {

    /**
     * Built on first access and given this activity. Every lifecycle and UI callback below goes
     * through this one instance, so whatever initRecord sets up is still there across onPause and
     * onResume.
     */
    internal val presenter by lazy { RecordPresenter(this) }
    /**
     * Reads the draft from the launching intent. The safe cast gives null when the extra is
     * missing or holds another type, and initRecord then receives that null instead of the cast
     * throwing.
     */
    override fun initData(){
        presenter.initRecord(intent.getSerializableExtra(ArgumentKey.DRAFT.value) as? DraftInfo)
    }

    /**
     * Runs when the running activity gets a new intent. The draft is read from the parameter
     * because, without setIntent, the activity's intent property still returns the intent it was
     * first started with. initRecord runs again on the same presenter.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        presenter.initRecord(intent.getSerializableExtra(ArgumentKey.DRAFT.value) as? DraftInfo)
    }


    override fun onResume() {
        super.onResume()
        presenter.onResume()
    }

    override fun onPause() {
        super.onPause()
        presenter.onPause()
    }

    /**
     * super.onDestroy runs first, then presenter.destroy, so the presenter tears down after the
     * base class.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }

    /**
     * Children added later to a RelativeLayout are drawn above earlier ones. The preview is added
     * first and so lies under every control, while the fragment container and countdown overlay
     * are added last and cover the rest. Every lateinit view field of this class is assigned
     * somewhere in this block.
     */
    override fun createView() {
        // Keeps the display on while this window is visible, so a long take or countdown is not
        // cut off by the screen timeout. The next call asks for transient audio focus on the music
        // stream with no listener, so the activity gets no callback when focus is lost.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        (this.getSystemService(Context.AUDIO_SERVICE) as AudioManager).requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        relativeLayout{
            // Full-size preview surface. It must stay the first child for the controls added after
            // it to draw on top.
            liveWindow = ankoView({ NvsLiveWindow(it) }, theme = 0){
                id = R.id.record_liveWindow
            }.lparams{
                width = matchParent
                height = matchParent
            }
            // Segment bar along the top, with its maximum set to RecordModel.videoMaxTime, so
            // progress given to it must use that same unit. Its id is the anchor that
            // timeProgressBar and uiContainer reference with below().
            progressbar = ankoView({ MultipleProgressBar(it) }, theme = 0){
                id = R.id.record_progressbar
                max = RecordModel.videoMaxTime
            }.lparams{
                width = matchParent
                height = context.dip(10)
                topMargin = context.dip(10)
            }
            // 45-dip round timer centred under the progress bar. When it completes it calls
            // presenter.timeDownComplete, its only link into the recording flow in this file.
            timeProgressBar = ankoView({ TimeProgressBar(it) }, theme = 0){
                progressColor = ContextCompat.getColor(context,R.color.colorAccent_transparent8)
                textSize = 24f
                backCycleColor = ContextCompat.getColor(context,R.color.color_575757_transparent4)
                complete = {
                    presenter.timeDownComplete()
                }
            }.lparams{
                width = context.dip(45)
                height = context.dip(45)
                centerHorizontally()
                topMargin = context.dip(13)
                below(R.id.record_progressbar)
            }
            // Full-width layer holding the side column and the bottom row, kept in one field so
            // the whole group can be handled at once. It starts 10 dip below the progress bar.
            uiContainer = relativeLayout{
                id = R.id.record_ui_container
                imageView{
                    // Goes through the activity's onBackPressed, so the presenter gets the same
                    // chance to consume this tap as it does the system back key.
                    onClick {
                        onBackPressed()
                    }
                    imageResource = R.mipmap.record_back
                }.lparams{
                    width = context.dip(41)
                    height = context.dip(41)
                    leftMargin = context.dip(15)
                }
                // Right-hand column of four tool buttons. Each one is a vertical icon-and-label
                // group, and the click listener sits on the whole group, so the label is tappable
                // too.
                verticalLayout {
                    gravity = Gravity.CENTER_HORIZONTAL
                    verticalLayout {
                        gravity = Gravity.CENTER
                        onClick {
                            presenter.clickChangeCamera()
                        }
                        changeCamera = imageView{
                            id = R.id.record_change_camera
                            imageResource = R.mipmap.change_camera
                        }.lparams{
                            width = context.dip(30)
                            height = context.dip(30)
                        }
                        textView(R.string.flip_camera){
                            textSize = 12f
                            gravity = Gravity.CENTER
                            textColor = Color.WHITE
                            // The shadow keeps white labels readable over a bright camera image.
                            // Every overlay label below uses the same shadow settings.
                            setShadowLayer(5f, 1f, 1f, ContextCompat.getColor(context, R.color.black_transparent))
                        }
                    }.lparams{
                        topMargin = context.dip(20)
                    }
                    // The music group is held in a field together with its title view. The 60-dip
                    // maxWidth on the marquee title keeps a long music name from widening the
                    // column.
                    musicContainer = verticalLayout {
                        id = R.id.record_flash_container
                        onClick {
                            presenter.clickSelectMusic()
                        }
                        gravity = Gravity.CENTER
                        imageView {
                            rightPadding = context.dip(2)
                            imageResource = R.mipmap.icon_select_music
                        }.lparams{
                            width = context.dip(32)
                            height = context.dip(30)
                        }
                        musicTitle = ankoView({ MarqueeText(it) }, theme = 0){
                            textResource = R.string.record_select_music
                            textSize = 12f
                            gravity = Gravity.CENTER
                            textColor = Color.WHITE
                            maxWidth = context.dip(60)
                            setShadowLayer(5f, 1f, 1f, ContextCompat.getColor(context, R.color.black_transparent))
                        }.lparams{
                            width = wrapContent
                            height = wrapContent
                        }
                    }.lparams{
                        topMargin = context.dip(20)
                    }
                    flashContainer = verticalLayout {
                        gravity = Gravity.CENTER
                        onClick {
                            presenter.clickFlash()
                        }
                        // Starts with the flash-off icon. Nothing in this file changes it after
                        // clickFlash, so the icon only shows a new state if other code updates
                        // flashView.
                        flashView = imageView {
                            id = R.id.record_flash
                            imageResource = R.mipmap.flash_off
                        }.lparams{
                            width = context.dip(30)
                            height = context.dip(30)
                        }
                        textView{
                            gravity = Gravity.CENTER
                            textResource = R.string.flash
                            textSize = 12f
                            textColor = Color.WHITE
                            setShadowLayer(5f, 1f, 1f, ContextCompat.getColor(context, R.color.black_transparent))
                        }.lparams{
                            width = wrapContent
                            height = wrapContent
                        }
                    }.lparams{
                        topMargin = context.dip(20)
                    }
                    verticalLayout {
                        id = R.id.record_filter
                        gravity = Gravity.CENTER
                        onClick {
                            presenter.clickMagic()
                        }
                        // The filter button keeps handles to both its icon and its label, starting
                        // from the normal icon.
                        magicImage = imageView{
                            imageResource = R.mipmap.magic_icon_nomal
                        }.lparams{
                            width = context.dip(36)
                            height = context.dip(36)
                        }
                        magicText = textView(R.string.record_filter){
                            gravity = Gravity.CENTER
                            textSize = 12f
                            textColor = Color.WHITE
                            setShadowLayer(5f, 1f, 1f, ContextCompat.getColor(context, R.color.black_transparent))
                        }
                    }.lparams{
                        topMargin = context.dip(20)
                    }
                }.lparams{
                    width = wrapContent
                    height = wrapContent
                    alignParentRight()
                    rightMargin = context.dip(16)
                }
                // Bottom row holding the upload, delete and next controls: 52 dip tall, 78 dip
                // above the bottom, aligned right. The right margins below are all measured from
                // the space left on one side of an 80-dip centre area.
                relativeLayout{
                    verticalLayout{
                        id = R.id.record_local
                        onClick {
                            presenter.clickLocal()
                        }
                        gravity = Gravity.CENTER
                        recordLocalImage = imageView{
                            padding = context.dip(1)
                            imageResource = R.mipmap.icon_local_video_defalut
                            backgroundResource = R.drawable.background_white_rect_round5
                        }.lparams{
                            width = context.dip(35)
                            height = context.dip(35)
                        }
                        textView {
                            text = "上传"
                            textSize = 11f
                            textColor = Color.WHITE
                            padding = 0
                            setShadowLayer(5f, 1f, 1f, ContextCompat.getColor(context, R.color.black_transparent))
                        }.lparams{
                            width = wrapContent
                            height = wrapContent
                            topMargin = context.dip(4)
                        }
                    }.lparams{
                        width = wrapContent
                        height = wrapContent
                        centerVertically()
                        alignParentRight()
                        // Half of one side's free space, minus 30 dip. On a 1080-pixel screen at 3
                        // pixels per dip: (1080 - 240) / 2 = 420, minus 90 is 330, halved is 165
                        // pixels. gameModel's left margin uses the same expression, so the two
                        // controls sit mirrored about the centre.
                        rightMargin = ((AppConfig.screenWidth - context.dip(80)) / 2 - context.dip(30)) / 2
                    }.also {
                        // lparams returns the view it was applied to, so this captures the whole
                        // upload group rather than the image inside it.
                        recordLocal = it
                    }
                    // Hidden at first. Its margin takes the side space minus 61 dip (the 28-dip
                    // delete and 33-dip next widths) and splits it into three equal gaps. With the
                    // numbers above: 420 - 183 = 237, / 3 = 79, × 2 = 158, + 99 for the next
                    // button gives 257 pixels. The division happens before the multiplication, so
                    // any remainder is dropped first.
                    deleteImage = imageView{
                        id = R.id.record_delete
                        visibility = View.GONE
                        onClick {
                            presenter.clickDelete()
                        }
                        imageResource = R.mipmap.record_delete_video
                    }.lparams{
                        width = context.dip(28)
                        height = context.dip(28)
                        centerVertically()
                        alignParentRight()
                        rightMargin = ((AppConfig.screenWidth - context.dip(80)) / 2 - context.dip(61)) / 3 * 2 + context.dip(33)
                    }
                    // Also hidden at first, and drawn at 60% opacity. Its margin is one gap, 79
                    // pixels in the example, which leaves a second 79-pixel gap (257 - 79 - 99)
                    // between it and the delete icon.
                    nextImage = imageView{
                        imageResource = R.mipmap.icon_record_next
                        alpha = 0.6f
                        visibility = View.GONE
                        onClick {
                            presenter.clickNext()
                        }
                    }.lparams{
                        width = context.dip(33)
                        height = context.dip(33)
                        centerVertically()
                        alignParentRight()
                        rightMargin = ((AppConfig.screenWidth - context.dip(80)) / 2 - context.dip(61)) / 3
                    }
                }.lparams{
                    width = wrapContent
                    height = context.dip(52)
                    bottomMargin = context.dip(78)
                    alignParentBottom()
                    alignParentRight()
                }
                // Game-mode entry at the bottom left, held together with its icon. Its left margin
                // mirrors recordLocal's right margin.
                gameModel = verticalLayout {
                    gravity = Gravity.CENTER
                    onClick {
                        presenter.clickGameModel()
                    }
                    gameImage = imageView{
                        imageResource = R.mipmap.icon_game_model
                    }.lparams{
                        width = context.dip(40)
                        height = context.dip(36)
                    }
                    textView {
                        text = "玩法"
                        textSize = 11f
                        textColor = Color.WHITE
                        setShadowLayer(5f, 1f, 1f, ContextCompat.getColor(context, R.color.black_transparent))
                    }.lparams{
                        topMargin = context.dip(5)
                    }
                }.lparams{
                    width = wrapContent
                    height = context.dip(64)
                    bottomMargin = context.dip(71)
                    alignParentBottom()
                    leftMargin = ((AppConfig.screenWidth - context.dip(80)) / 2 - context.dip(30)) / 2
                }
            }.lparams{
                width = matchParent
                height = matchParent
                topMargin = context.dip(10)
                below(R.id.record_progressbar)
            }
            // Hidden restart control. Its right margin repeats deleteImage's expression, so it
            // lines up horizontally with the delete icon, but it sits 90 dip above the bottom
            // instead of inside the bottom row.
            clearVideo = textView {
                visibility = View.GONE
                padding = context.dip(4)
                gravity = Gravity.CENTER
                textSize = 14f
                textColor = Color.WHITE
                text = "重玩"
                setShadowLayer(5f, 1f, 1f, ContextCompat.getColor(context, R.color.black_transparent))
                onClick {
                    presenter.clickRestartVideo()
                }
            }.lparams{
                width = wrapContent
                height = wrapContent
                centerVertically()
                alignParentRight()
                alignParentBottom()
                bottomMargin = context.dip(90)
                rightMargin = ((AppConfig.screenWidth - context.dip(80)) / 2 - context.dip(61)) / 3 * 2 + context.dip(33)
            }
            // Main record button. Start and stop are reported through its callbacks, and
            // clickCallBack goes to clickRecordCancel, so what recording actually does is decided
            // by the presenter, not by this view.
            recordView = ankoView({ RecordView(it) }, theme = 0) {
                id = R.id.record_recording
                clickCallBack = {
                    presenter.clickRecordCancel()
                }
                startRecord = {
                    presenter.startRecord()
                }
                stopRecord = {
                    presenter.stopRecord()
                }
            }.lparams {
                width = context.dip(110)
                height = context.dip(110)
                alignParentBottom()
                centerHorizontally()
                bottomMargin = context.dip(50)
            }
            // Uses exactly the same 110-dip square and position as recordView but starts hidden.
            // Because it is added later, it is drawn over the record button whenever it is
            // visible.
            storyConfirm = textView{
                visibility = View.GONE
                text = "确认\n故事"
                textColor = Color.WHITE
                textSize = 15f
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                onClick {
                    presenter.confirmStory()
                }
            }.lparams{
                width = context.dip(110)
                height = context.dip(110)
                alignParentBottom()
                centerHorizontally()
                bottomMargin = context.dip(50)
            }
            // Hidden horizontal story picker 154 dip above the bottom. The small accent dot under
            // it marks the centre slot that the snap helper lines items up with.
            storyContainer = verticalLayout{
                visibility = View.GONE
                gravity = Gravity.CENTER_HORIZONTAL
                storyRecycle = recyclerView {
                    id = R.id.location_address
                    val manager = LinearLayoutManager(this@RecordActivity, LinearLayoutManager.HORIZONTAL, false)
                    layoutManager = manager
                    adapter = this@RecordActivity.storyAdapter
                    // Pads the first and last items so that each item can be snapped to the center
                    addItemDecoration(object : RecyclerView.ItemDecoration() {
                        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                            super.getItemOffsets(outRect, view, parent, state)
                            val position = parent.getChildAdapterPosition(view)
                            // This uses the item's layout-params width, so it matches the real
                            // width only when items declare a fixed pixel width. Example: a
                            // 1080-pixel list with 300-pixel items gets 390 pixels of padding,
                            // which lets the first item sit centred at the start and the last
                            // centred at the end.
                            val offset = (this@recyclerView.width - view.layoutParams.width) / 2
                            if (position == 0) {
                                outRect.left = offset
                            }
                            // The item count is read from storyAdapter every time offsets are
                            // computed, not from the RecyclerView. So the trailing padding goes to
                            // whichever item is last when the list is next laid out.
                            if (position == this@RecordActivity.storyAdapter.getItemCount() - 1) {
                                outRect.right = offset
                            }
                        }
                    })
                    // Snaps the nearest item to the centre after a drag or fling. The scroll
                    // listener below reuses this same helper to find out which item that is.
                    val helper = LinearSnapHelper()
                    helper.attachToRecyclerView(this)
                    // Reports the snapped story once scrolling has stopped
                    addOnScrollListener(object : RecyclerView.OnScrollListener() {
                        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                            super.onScrollStateChanged(recyclerView, newState)
                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                // findSnapView returns null when no child is laid out, and then
                                // nothing is reported. Otherwise the snapped child's position goes
                                // to onPageSelect once each time scrolling comes to rest.
                                val snapView = helper.findSnapView(manager) ?: return
                                presenter.onPageSelect(manager.getPosition(snapView))
                            }
                        }
                    })
                }.lparams{
                    width = matchParent
                    height = wrapContent
                }
                imageView{
                    id = R.id.line
                    imageResource = R.drawable.background_coloraccent_circle
                }.lparams{
                    width = context.dip(7)
                    height = context.dip(7)
                    topMargin = context.dip(5)
                }
            }.lparams{
                width = matchParent
                height = wrapContent
                alignParentBottom()
                bottomMargin = context.dip(154)
            }
            // Five equally weighted speed tabs. The indicator is a fifth of the screen width less
            // 57 dip, close to one tab's share of a bar with 29 dip of margin on each side. At
            // 1080 pixels and 3 pixels per dip: (1080 - 171) / 5 = 181 pixels.
            speedTab = ankoView({ AceTabLayout(it) }, theme = 0) {
                backgroundResource = R.drawable.background_color15132b_transparent8_round3
                textColor = Color.WHITE
                textSelectColor = ContextCompat.getColor(context, R.color.color_15132B)
                textSize = 13f
                textSelectSize = 13f
                indicatorHeight = matchParent
                indicatorWith = (AppConfig.screenWidth - context.dip(57)) / 5
                indicatorDrawableRes = R.drawable.background_white_round3
                tabItem("极慢",1f)
                tabItem("慢",1f)
                tabItem("标准",1f)
                tabItem("快",1f)
                tabItem("极快",1f)
                // Selects index 2, the middle of the five tabs. This runs before onTabSelectAfter
                // is assigned, so the initial selection happens before the presenter hook is
                // attached.
                resSetSelect(2)
                onTabSelectAfter = {
                    presenter.onSpeedChange(it)
                }
            }.lparams{
                width = matchParent
                height = context.dip(34)
                bottomMargin = context.dip(162)
                alignParentBottom()
                leftMargin = context.dip(29)
                rightMargin = context.dip(29)
            }
            // Countdown group: four duration tabs from 10 to 60 seconds, a start button on the
            // right and a hidden hint bubble above it. The container is 95 dip tall so the bubble
            // fits above the 34-dip tab bar.
            timeTab2Container = relativeLayout{
                timeTab2 = ankoView({ AceTabLayout(it) }, theme = 0) {
                    rightPadding = context.dip(27)
                    backgroundResource = R.drawable.background_color15132b_transparent8_round3
                    textColor = Color.WHITE
                    textSelectColor = ContextCompat.getColor(context, R.color.color_15132B)
                    textSize = 15f
                    textSelectSize = 15f
                    indicatorHeight = matchParent
                    indicatorWith = context.dip(65)
                    indicatorDrawableRes = R.drawable.background_white_round3
                    tabItem("10s",1f)
                    tabItem("20s",1f)
                    tabItem("30s",1f)
                    tabItem("60s",1f)
                    // Only the selection is passed on. Nothing here turns it into a number of
                    // seconds.
                    onTabSelectAfter = {
                        presenter.onTimeDownChanged(it)
                    }
                }.lparams{
                    width = matchParent
                    height = context.dip(34)
                    rightMargin = context.dip(30)
                    alignParentBottom()
                    bottomMargin = context.dip(1)
                }
                // The disabled look is only an image. The tap is not blocked here and always
                // reaches clickStartTimeDown.
                timeDownImage = imageView{
                    imageResource = R.mipmap.icon_down_start_disable
                    onClick {
                        presenter.clickStartTimeDown()
                    }
                }.lparams{
                    width = context.dip(50)
                    height = context.dip(50)
                    alignParentRight()
                    alignParentBottom()
                }
                timeDownText = textView{
                    visibility = View.GONE
                    backgroundResource = R.mipmap.background_game_timeout
                    topPadding = context.dip(7)
                    bottomPadding = context.dip(15)
                    horizontalPadding = context.dip(10)
                    textSize = 14f
                    textColor = Color.WHITE
                    text ="时间有限，请尽快开始吧"
                }.lparams{
                    width = wrapContent
                    height = wrapContent
                    alignParentRight()
                }
            }.lparams{
                width = matchParent
                height = context.dip(95)
                bottomMargin = context.dip(180)
                alignParentBottom()
                leftMargin = context.dip(39)
                rightMargin = context.dip(40)
            }
            // Count-up timer group: a fixed 175 by 96 dip box, centred. It sits at the same
            // 180-dip height above the bottom as timeTab2Container, so the two overlap whenever
            // both are visible.
            timeTab1Container = relativeLayout{
                timeText = ankoView({ TimeTextView(it) }, theme = 0) {
                    backgroundResource = R.drawable.background_color15132b_transparent8_round3
                    leftPadding = context.dip(20)
                    gravity = Gravity.CENTER
                    rightPadding = context.dip(27)
                    textColor = Color.WHITE
                    textSize = 15f
                    time = 0L
                }.lparams{
                    width = matchParent
                    height = context.dip(34)
                    alignParentBottom()
                    rightMargin = context.dip(30)
                    leftMargin = context.dip(10)
                    bottomMargin = context.dip(1)
                }
                // As with the countdown button, the disabled icon does not block the tap.
                // clickStartTime is always called.
                timeUpImage = imageView{
                    imageResource = R.mipmap.icon_time_start_disable
                    onClick {
                        presenter.clickStartTime()
                    }
                }.lparams{
                    width = context.dip(50)
                    height = context.dip(50)
                    alignParentRight()
                    rightMargin = context.dip(10)
                    alignParentBottom()
                }
                timeOverText = textView{
                    visibility = View.GONE
                    backgroundResource = R.mipmap.background_game_timeout
                    topPadding = context.dip(7)
                    bottomPadding = context.dip(15)
                    horizontalPadding = context.dip(8)
                    textSize = 13f
                    textColor = Color.WHITE
                    text ="时间有限，请尽快开始吧"
                }.lparams{
                    width = wrapContent
                    height = wrapContent
                    alignParentRight()
                    rightMargin = context.dip(10)
                }
            }.lparams{
                width = context.dip(175)
                height = context.dip(96)
                bottomMargin = context.dip(180)
                alignParentBottom()
                centerHorizontally()
            }
            // Mode labels for tap versus long-press recording. Tapping this label calls
            // changeRecordType with 1, and tapping longPressRecord calls it with 0. The long-press
            // label starts at 60% opacity while this one is fully opaque, so tap mode is what the
            // screen first shows.
            pressRecord = textView{
                text = "单击拍摄"
                id = R.id.record_click_text
                textColor = Color.WHITE
                textSize = 14f
                onClick {
                    presenter.changeRecordType(1)
                }
                typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            }.lparams{
                centerHorizontally()
                alignParentBottom()
                bottomMargin = context.dip(20)
            }
            longPressRecord = textView{
                text = "长按拍摄"
                id = R.id.record_press_text
                onClick {
                    presenter.changeRecordType(0)
                }
                textColor = Color.WHITE
                typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                alpha = 0.6f
            }.lparams{
                alignParentBottom()
                bottomMargin = context.dip(20)
                // Positioned by the tap label's id, so that id must stay set for this placement to
                // resolve.
                rightOf(R.id.record_click_text)
                leftMargin = context.dip(26)
            }
            // Empty container with an id that fragments can be attached to. It is added after the
            // controls, so anything placed in it covers them.
            frameLayout{
                id = R.id.record_fragment_container
            }.lparams {
                width = matchParent
                height = matchParent
            }
            // Full-screen countdown overlay, added last so it sits above every other view,
            // including the fragment container. When it completes it calls presenter.startTime.
            numDownView = ankoView({ NumDownView(it) }, theme = 0) {
                touchAble = true
                complete {
                    presenter.startTime()
                }
            }.lparams{
                width = matchParent
                height = matchParent
                centerInParent()
                bottomMargin = context.dip(100)
            }
        }
    }

    /**
     * The presenter returns true when it has consumed the press. The activity's default back
     * handling runs only when it returns false.
     */
    override fun onBackPressed() {
        if (!presenter.onBackPressed()){
            super.onBackPressed()
        }
    }

    /**
     * Event messages delivered to the activity are passed on unchanged to the presenter.
     */
    override fun message(eventMessage: EventMessage) {
        presenter.message(eventMessage)
    }

    /**
     * Each lateinit view field is assigned inside createView. Reading one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var timeProgressBar: TimeProgressBar
    lateinit var magicImage: ImageView
    lateinit var magicText: TextView
    lateinit var deleteImage: ImageView
    lateinit var timeDownImage: ImageView
    lateinit var timeUpImage: ImageView
    lateinit var timeOverText: TextView
    lateinit var timeDownText: TextView
    lateinit var clearVideo: TextView
    lateinit var nextImage: ImageView
    lateinit var recordView: RecordView
    lateinit var speedTab: AceTabLayout
    lateinit var recordLocal: View
    lateinit var recordLocalImage: ImageView
    lateinit var progressbar: MultipleProgressBar
    lateinit var liveWindow: NvsLiveWindow
    lateinit var uiContainer: RelativeLayout
    lateinit var changeCamera: ImageView
    lateinit var musicContainer: LinearLayout
    lateinit var musicTitle: MarqueeText
    lateinit var flashView: ImageView
    lateinit var flashContainer:LinearLayout
    lateinit var gameModel: LinearLayout
    lateinit var gameImage: ImageView
    lateinit var timeTab1Container: RelativeLayout
    lateinit var timeTab2: AceTabLayout
    lateinit var timeTab2Container: RelativeLayout
    lateinit var timeText: TimeTextView
    lateinit var numDownView: NumDownView
    lateinit var pressRecord: TextView
    lateinit var longPressRecord: TextView
    lateinit var storyConfirm: TextView
    lateinit var storyContainer: LinearLayout
    var modelPoint1: View? = null
    var modelPoint2: View? = null
    var modelPoint3: View? = null
    lateinit var storyRecycle: RecyclerView
    /**
     * Created on first use, which happens when storyRecycle is built in createView. The item
     * decoration also reads its count from this field, so the list's adapter and this field must
     * stay the same object.
     */
    val storyAdapter: CommonRecycleAdapter by lazy { CommonRecycleAdapter(StoryViewHolderFactory, StoryItemClickListener(this)) }

    /**
     * Bottom dialog built on first access, with GameModelDialogView as its content. Every
     * dismissal, whether by the user or from code, calls presenter.hideAllUI(false).
     */
    val gameModelDialog: BottomDialog by lazy {
        BottomDialog(this,theme = R.style.Dialog_Bottom_transparent,createContent = GameModelDialogView(this)).apply {
            setOnDismissListener {
                presenter.hideAllUI(false)
            }
        }
    }

    /**
     * Assigned only when progressDialog is first built, so it stays null until something accesses
     * the dialog.
     */
    var progressView: CycleProgressBar? = null
    /**
     * Download progress dialog, built on first access from an Anko UI block. Touching outside does
     * not cancel it, but the back key does. Any dismissal, including one made from code, calls
     * presenter.cancelDownload.
     */
    val progressDialog: CommonDialog by lazy {
        CommonDialog(
                UI {
                    relativeLayout{
                        verticalLayout{
                            gravity = Gravity.CENTER_HORIZONTAL
                            verticalPadding = dip(14)
                            backgroundResource = R.drawable.background_black_transparent_round9
                            progressView = ankoView({ CycleProgressBar(it) }, theme = 0){
                                id = R.id.music_dialog_progress
                                // The progress ring starts at 0 percent when the dialog is first
                                // built, with a 3-dip stroke in white.
                                percent = 0
                                textSize = 10f
                                progressColor = ContextCompat.getColor(context,R.color.white)
                                progressWith = dip(3)
                            }.lparams{
                                width = dip(40)
                                height = dip(40)
                            }
                            textView{
                                text = "正在下载资源"
                                textSize = 12f
                                textColor = Color.WHITE
                            }.lparams{
                                topMargin = dip(10)
                                width = wrapContent
                                height = wrapContent
                            }
                        }.lparams{
                            width = dip(120)
                            height = wrapContent
                            centerInParent()
                        }
                    }
                }.view,theme = R.style.AlertDialogTransparent,cancelOutSide = false,cancelable = true
        ).apply {
            setOnDismissListener {
                presenter.cancelDownload()
            }
        }
    }
}
