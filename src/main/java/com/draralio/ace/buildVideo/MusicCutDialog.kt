/*
 * Shows a bottom sheet for choosing a segment of music: a MusicCutView between two time labels,
 * with a title underneath. The view's scroll callbacks drive the presenter: startCutMusic when
 * dragging begins, endCutMusic after the labels are refreshed, and musicProgressToMax on its own
 * signal. Dismissing the dialog reports the final start and end through completeCutMusic. The
 * fluent setters return the dialog for chaining and read lateinit views, so createView must have
 * run before they are called.
 */
package com.draralio.ace.buildVideo

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.dialog.BottomDialog
import com.draralio.ace.widget.MusicCutView
import com.draralio.common.utils.timeToString
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.below
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView

class MusicCutDialog : BottomDialog {
    private val presenter: BuildVideoPresenter<*>
    private lateinit var startTime: TextView
    private lateinit var totalTime: TextView
    private lateinit var musicCutView: MusicCutView

    constructor(
        context: Context,
        theme: Int = R.style.Dialog_Bottom_transparent,
        presenter: BuildVideoPresenter<*>
    ) : super(context, theme) {
        this.presenter = presenter
        // Registered in the constructor, so every dismissal hands the view's current start and end
        // to the presenter.
        setOnDismissListener {
            presenter.completeCutMusic(musicCutView.start, musicCutView.end)
        }
    }

    override fun createView(context: Context): View {
        return context.relativeLayout {
            backgroundColorResource = R.color.black_transparent
            textView {
                // This id anchors the MusicCutView, which is laid out below it.
                id = R.id.record_music_cut_start
                text = "00:00"
                textColor = Color.WHITE
                textSize = 14f
            }.lparams {
                topMargin = dip(35)
                leftMargin = dip(15)
            }.run { startTime = this }

            textView {
                id = R.id.record_music_cut_end
                text = "00:30"
                textColor = Color.WHITE
                textSize = 14f
            }.lparams {
                topMargin = dip(35)
                rightMargin = dip(15)
                // Pins the end label to the right edge, opposite the start label.
                alignParentRight()
            }.run { totalTime = this }

            // Passing theme 0 builds the view with the layout's own context instead of a themed
            // wrapper.
            ankoView({ MusicCutView(it) }, theme = 0) {
                id = R.id.record_music_cut
                startScroll = { presenter.startCutMusic() }
                // Labels are refreshed before the presenter hears of the new range; the floats are
                // truncated, so a start of 12.9 shows as 12.
                endScroll = { start, end ->
                    setTotalTime(end.toLong()).setStartTime(start.toLong())
                    presenter.endCutMusic(start, end)
                }
                progressToMax = { presenter.musicProgressToMax() }
            }.lparams(matchParent, dip(30)) {
                topMargin = dip(30)
                leftMargin = dip(15)
                rightMargin = dip(15)
                below(R.id.record_music_cut_start)
            }.run { musicCutView = this }

            textView {
                text = "剪音乐"
                textColor = Color.WHITE
                textSize = 16f
            }.lparams {
                centerHorizontally()
                below(R.id.record_music_cut)
                topMargin = 60
                bottomMargin = dip(21)
            }
        }
    }

    fun setCurrentPosition(currentPosition: Float) {
        // Updates that arrive while the dialog is hidden are dropped, not queued.
        if (isShowing) {
            musicCutView.currentPosition = currentPosition
        }
    }

    fun setMusicData(select: Float, max: Float): MusicCutDialog {
        musicCutView.setValues(select, max)
        return this
    }

    fun setCutPosition(cutPosition: Float): MusicCutDialog {
        musicCutView.setCutPosition(cutPosition)
        return this
    }

    fun setTotalTime(totalTime: Long): MusicCutDialog {
        this.totalTime.text = totalTime.timeToString()
        return this
    }

    fun setStartTime(startTime: Long): MusicCutDialog {
        this.startTime.text = startTime.timeToString()
        return this
    }
}
