/*
 * Full-screen screen for trimming a local video. A NvsLiveWindow shows the preview, with back and
 * next buttons and a VideoCutView laid over it. Lifecycle events, button clicks and cut range
 * changes all go to LocalEditPresenter. The draft from the intent goes to the presenter in
 * initData.
 */
package com.draralio.ace.buildVideo.localVideo

import android.graphics.Color
import android.view.Gravity
import android.view.WindowManager
import com.meicam.sdk.NvsLiveWindow
import com.draralio.ace.R
import com.draralio.ace.base.NvsVideoActivity
import com.draralio.ace.buildVideo.DraftInfo
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.widget.VideoCutView
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onClick

class LocalEditActivity : NvsVideoActivity() {

    private val presenter by lazy { LocalEditPresenter(this) }
    /**
     * Both views are assigned only inside createView, so reading them before it runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var liveWindow: NvsLiveWindow
    lateinit var videoCutView: VideoCutView

    override fun initData() {
        hideBottomUIMenu()
        val draftInfo = intent.getSerializableExtra(ArgumentKey.DRAFT.value)
        // The safe cast gives null when the extra is missing or is not a DraftInfo, so the
        // presenter must accept a null draft.
        presenter.initData(draftInfo as? DraftInfo)
    }

    override fun onRestart() {
        super.onRestart()
        presenter.onReStart()
    }

    override fun onPause() {
        super.onPause()
        presenter.onPause()
    }

    override fun createView() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) //保持屏幕一直亮着

        relativeLayout {
            liveWindow = ankoView({ NvsLiveWindow(it) }, 0) {
                // Preserve-aspect-fit shows the whole frame and letterboxes it rather than
                // cropping it.
                fillMode = NvsLiveWindow.FILLMODE_PRESERVEASPECTFIT
                id = R.id.edit_video_liveWindow
            }.lparams(matchParent, matchParent)

            imageView {
                onClick { onBackPressed() }
                setImageResource(R.mipmap.record_back)
            }.lparams(dip(41), dip(41)) {
                leftMargin = dip(15)
                topMargin = dip(37)
            }

            textView {
                id = R.id.record_next
                textSize = 13f
                textColor = Color.WHITE
                gravity = Gravity.CENTER
                isEnabled = true
                backgroundResource = R.drawable.background_coloraccent_round3
                onClick { presenter.clickNext() }
                setText(R.string.record_next)
            }.lparams(dip(65), dip(35)) {
                alignParentRight()
                topMargin = dip(43)
                rightMargin = dip(15)
            }

            // The presenter gets each cut view action and every start and range change.
            videoCutView = ankoView({ VideoCutView(it) }, 0) {
                actionClick = { presenter.clickView(it) }
                rangeChange = { start, range -> presenter.cutChange(start, range) }
            }.lparams(matchParent, wrapContent) {
                // Added last in the RelativeLayout, so it is drawn above the live window.
                alignParentBottom()
            }
        }
    }
}
