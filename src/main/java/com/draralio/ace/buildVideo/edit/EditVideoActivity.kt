/*
 * Builds the video-editing screen in code with Anko and hands every user action, lifecycle
 * callback, incoming draft and message to a lazily created EditVideoPresenter. A DraftInfo read
 * from the intent extras reaches the presenter through initData on first launch and through
 * onNewIntent when the activity is reused. The views the presenter needs are kept in public
 * lateinit fields that are only assigned inside createView, so reading them before that call
 * throws UninitializedPropertyAccessException. Layout stacks, in drawing order, a bottom panel,
 * the preview window above it, an overlay of tool buttons, a hidden game view and an empty frame
 * on top.
 */
package com.draralio.ace.buildVideo.edit

import android.content.Intent
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.meicam.sdk.NvsLiveWindow
import com.draralio.ace.R
import com.draralio.ace.base.NvsVideoActivity
import com.draralio.ace.buildVideo.DraftInfo
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.widget.AudioRecordView
import com.draralio.ace.widget.CoverSelectView
import com.draralio.ace.widget.GamePlayView
import com.draralio.common.utils.EventMessage
import org.jetbrains.anko.*
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.sdk25.coroutines.onClick

class EditVideoActivity: NvsVideoActivity() {

    /**
     * Created on first access, not at construction; it receives this activity, so it can reach the
     * public view fields below.
     */
    private val presenter by lazy { EditVideoPresenter(this)}
    override fun initData() {
        // The safe cast yields null when the extra is missing or is not a DraftInfo, and then the
        // presenter is not initialised at all.
        val draft = intent.getSerializableExtra(ArgumentKey.DRAFT.value) as? DraftInfo
        draft?.let {
            presenter.initData(it)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Reads the draft from the newly delivered intent parameter, so a draft passed to an
        // already running instance is handed to the same presenter again.
        val draft = intent.getSerializableExtra(ArgumentKey.DRAFT.value) as? DraftInfo
        draft?.let {
            presenter.initData(it)
        }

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
     * These views are assigned only while createView builds the layout; they are public so code
     * holding the activity can show, hide or restyle them.
     */
    lateinit var liveWindow: NvsLiveWindow
    lateinit var leftText: TextView
    lateinit var audioRecordView: AudioRecordView
    lateinit var coverView: CoverSelectView
    lateinit var viewContainer: RelativeLayout
    lateinit var cutImage: ImageView
    lateinit var cutText: TextView
    lateinit var gamePlayView: GamePlayView


    override fun createView() {
        // Keeps the display awake for as long as this window is visible, so playback is not
        // interrupted by the screen timeout.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        relativeLayout{
            // Bottom panel; the preview is laid out ABOVE its id, so while both children are GONE
            // the panel has no height and the preview fills the screen, and showing either child
            // shrinks the preview.
            relativeLayout {
                id = R.id.edit_cover_audio_container
                // Theme 0 means the default theme; the cover selector and audio recorder share
                // this panel without position rules, so both sit at its top-left corner.
                coverView = ankoView({ CoverSelectView(it) }, 0) {
                    id = R.id.edit_video_view_cover
                    visibility = View.GONE
                }
                audioRecordView = ankoView({ AudioRecordView(it) }, 0) {
                    visibility = View.GONE
                }
            }.lparams(wrapContent, wrapContent){
                alignParentBottom()
            }
            liveWindow = ankoView({ NvsLiveWindow(it) }, 0) {
                // Fits the whole frame inside the window, letterboxing rather than cropping when
                // aspect ratios differ.
                setFillMode(NvsLiveWindow.FILLMODE_PRESERVEASPECTFIT)
                id = R.id.edit_video_liveWindow

                onClick {
                    presenter.clickWindow()
                }
            }.lparams(matchParent, matchParent){
                addRule(RelativeLayout.ABOVE, R.id.edit_cover_audio_container)
            }
            // Overlay holding the next button, the back controls and the row of tool buttons; it
            // is drawn after the preview, so it sits on top of it.
            viewContainer = relativeLayout {
                id = R.id.edit_video_view_container
                textView {
                    id = R.id.edit_video_next
                    textSize = 13f
                    textColor = Color.WHITE
                    gravity = Gravity.CENTER
                    setBackgroundResource(R.drawable.background_coloraccent_round3)
                    onClick { presenter.nextStep() }
                    setText(R.string.record_next)
                }.lparams(dip(65), dip(35)){
                    alignParentRight()
                    rightMargin = dip(9)
                    alignParentBottom()
                }
                imageView {
                    id = R.id.left_back
                    padding = dip(4)
                    rightPadding = dip(2)
                    // Unlike the system back key below, the result of presenter.onBackPressed is
                    // ignored here, so the activity never falls through to the default back
                    // behaviour from this arrow.
                    onClick {
                        presenter.onBackPressed()
                    }
                    setImageResource(R.mipmap.back_left_white)
                }.lparams(dip(26), dip(26)){
                    leftMargin = dip(11)
                    topMargin = dip(22)
                }
                leftText = textView {
                    textColor = Color.WHITE
                    textSize = 14f
                    gravity = Gravity.CENTER
                    // Shadow radius 5 with a 1,1 offset keeps white text readable over bright
                    // video frames; the same shadow is repeated on every label.
                    setShadowLayer(5f, 1f, 1f, ContextCompat.getColor(context, R.color.black_transparent))
                    onClick {
                        presenter.onBackPressed()
                    }
                }.lparams(wrapContent, dip(26)){
                    leftMargin = dip(3)
                    rightOf(R.id.left_back)
                    topMargin = dip(22)
                }
                // Right-most tool button; the others are chained leftwards with leftOf, 20 dp
                // apart: audio record left of this one, cover left of audio record, music left of
                // cover, and cut music left of music.
                verticalLayout {
                    id = R.id.edit_video_change_voice
                    gravity = Gravity.CENTER_HORIZONTAL
                    // The whole column, icon and label together, is the click target.
                    onClick { presenter.clickChangeVolume() }
                    imageView {
                        setImageResource(R.mipmap.change_volume)
                    }.lparams(dip(26), dip(26))
                    textView {
                        gravity = Gravity.CENTER
                        textSize = 12f
                        singleLine = true
                        textColor = Color.WHITE
                        setShadowLayer(5f, 1f, 1f, ContextCompat.getColor(context, R.color.black_transparent))
                        setText(R.string.record_change_voice)
                    }.lparams(wrapContent, wrapContent){
                        topMargin = dip(8)
                    }
                }.lparams(wrapContent, wrapContent){
                    alignParentRight()
                    rightMargin = dip(12)
                    topMargin = dip(23)
                }
                verticalLayout {
                    id = R.id.edit_video_audio_record
                    gravity = Gravity.CENTER_HORIZONTAL
                    onClick { presenter.openAudioRecord() }
                    imageView {
                        setImageResource(R.mipmap.icon_audio_record)
                    }.lparams(dip(26), dip(26))
                    textView {
                        gravity = Gravity.CENTER
                        textSize = 12f
                        singleLine = true
                        textColor = Color.WHITE
                        setShadowLayer(5f, 1f, 1f, ContextCompat.getColor(context, R.color.black_transparent))
                        setText(R.string.record_audio_record)
                    }.lparams(wrapContent, wrapContent){
                        topMargin = dip(8)
                    }
                }.lparams(wrapContent, wrapContent){
                    rightMargin = dip(20)
                    leftOf(R.id.edit_video_change_voice)
                    topMargin = dip(23)
                }
                // 设置封面
                verticalLayout {
                    id = R.id.edit_video_select_cover
                    gravity = Gravity.CENTER_HORIZONTAL
                    onClick {
                        presenter.selectCover()
                    }
                    imageView {
                        setImageResource(R.mipmap.select_cover)
                    }.lparams(dip(26), dip(26))
                    textView {
                        gravity = Gravity.CENTER
                        textSize = 12f
                        singleLine = true
                        textColor = Color.WHITE
                        setShadowLayer(5f, 1f, 1f, ContextCompat.getColor(context, R.color.black_transparent))
                        setText(R.string.record_select_cover)
                    }.lparams(wrapContent, wrapContent){
                        topMargin = dip(8)
                    }
                }.lparams(wrapContent, wrapContent){
                    rightMargin = dip(20)
                    leftOf(R.id.edit_video_audio_record)
                    topMargin = dip(23)
                }
                verticalLayout {
                    id = R.id.edit_video_select_music
                    gravity = Gravity.CENTER_HORIZONTAL
                    onClick {
                        presenter.selectMusic()
                    }
                    imageView {
                        setImageResource(R.mipmap.icon_select_music)
                    }.lparams(dip(26), dip(26))
                    textView {
                        gravity = Gravity.CENTER
                        textSize = 12f
                        singleLine = true
                        textColor = Color.WHITE
                        setShadowLayer(5f, 1f, 1f, ContextCompat.getColor(context, R.color.black_transparent))
                        setText(R.string.record_select_music)
                    }.lparams(wrapContent, wrapContent){
                        topMargin = dip(8)
                    }
                }.lparams(wrapContent, wrapContent){
                    rightMargin = dip(20)
                    leftOf(R.id.edit_video_select_cover)
                    topMargin = dip(23)
                }
                verticalLayout {
                    id = R.id.edit_video_cut_music
                    gravity = Gravity.CENTER_HORIZONTAL
                    onClick {
                        presenter.clickCutMusic()
                    }
                    // The cut-music icon and label are kept in fields and start in a dimmed look
                    // (the unenable icon and text at 50% alpha), so their appearance can be
                    // changed later.
                    cutImage = imageView {
                        setImageResource(R.mipmap.cut_music_unenable)
                    }.lparams(dip(26), dip(26))
                    cutText = textView {
                        gravity = Gravity.CENTER
                        textSize = 12f
                        alpha = 0.5f
                        singleLine = true
                        textColor = Color.WHITE
                        setShadowLayer(5f, 1f, 1f, ContextCompat.getColor(context, R.color.black_transparent))
                        setText(R.string.record_cut_music)
                    }.lparams(wrapContent, wrapContent){
                        topMargin = dip(8)
                    }
                }.lparams(wrapContent, wrapContent){
                    rightMargin = dip(20)
                    leftOf(R.id.edit_video_select_music)
                    topMargin = dip(23)
                }
            }.lparams(wrapContent, wrapContent){
                bottomMargin = dip(21)
            }

            // Hidden until shown; the margins (71 dp top, 15 dp left, 50 dp bottom) keep it clear
            // of the back controls and the bottom panel.
            gamePlayView = ankoView({ GamePlayView(it) }, 0) {
                visibility = View.GONE
                // The safe call leaves sound untouched when numDownView is null; otherwise its
                // sound is switched off in this screen.
                numDownView?.hasSound = false
            }.lparams(matchParent, matchParent){
                topMargin = dip(71)
                leftMargin = dip(15)
                bottomMargin = dip(50)
            }
            // Added last, so it is drawn above every sibling; it starts empty, and its id lets
            // content be placed into it later.
            frameLayout{
                id = R.id.edit_video_container
            }.lparams(matchParent, matchParent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Called after super.onDestroy, so the presenter is released as the activity's last step.
        presenter.destroy()
    }

    override fun onBackPressed() {
        // The presenter gets the first chance at the back key; only a false result lets the
        // activity run its default back handling.
        if (!presenter.onBackPressed()) {
            super.onBackPressed()
        }
    }

    override fun message(eventMessage: EventMessage) {
        // Every message delivered to this activity is forwarded unchanged; the presenter decides
        // what to do with it.
        presenter.message(eventMessage)
    }

}
