/*
 * Builds a video trimming panel with a duration label, a strip of thumbnails with a CutView range
 * selector laid over it, and cancel and confirm buttons. The host supplies thumbnails through
 * setSequenceDescArray and the time scale through setPixelPerMicrosecond, which waits for layout
 * before it sets the first range. Ranges reported by CutView's cutChange go to rangeChange and
 * refresh the label. When the strip stops scrolling, the range moves to the scrolled position.
 */
package com.draralio.ace.widget

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.meicam.sdk.NvsMultiThumbnailSequenceView
import com.draralio.ace.R
import com.draralio.ace.buildVideo.record.RecordModel
import com.draralio.common.utils.timeToString

import java.util.ArrayList

import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.below
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class VideoCutView(context: Context) : FrameLayout(context) {

    /**
     * Both the cancel and the confirm button call this and pass the tapped image view, so a caller
     * tells them apart by its id.
     */
    var actionClick: ((View) -> Unit)? = null
    var rangeChange: ((start: Long, end: Long) -> Unit)? = null
    private lateinit var nvsMultiThumbnailSequenceView: NvsMultiThumbnailSequenceView
    private lateinit var cutView: CutView
    private lateinit var timeText: TextView
    private lateinit var container: RelativeLayout

    init {
        relativeLayout {
            lparams(matchParent, dip(170))
            backgroundResource = R.drawable.background_main_item_back

            linearLayout {
                id = R.id.local_edit_time_container
                horizontalPadding = dip(20)
                gravity = Gravity.CENTER_VERTICAL
                imageView(R.mipmap.icon_time_white) {
                }.lparams(dip(13), dip(13))

                timeText = textView {
                    textSize = 12f
                    textColor = Color.WHITE

                }.lparams(wrapContent, wrapContent) {
                    leftMargin = dip(4)
                }
            }.lparams(wrapContent, wrapContent) {
                topMargin = dip(10)
            }

            container = relativeLayout {

                id = R.id.container

                nvsMultiThumbnailSequenceView = ankoView({ AceMultiThumbnailSequenceView(it) }, 0) {
                    id = R.id.edit_video_image_sequence
                    scrollStateChange = { scrollState, value ->
                        // Move the cut range to the scrolled position, keeping its length
                        if (scrollState == AceMultiThumbnailSequenceView.State.STOP && value >= 0) {
                            // Converts the scroll offset in pixels to a start time. The end works
                            // out to that start plus the current range length. For example, an
                            // offset of 200 px at 0.0001 px per microsecond gives a start of
                            // 2,000,000, so a 0 to 5,000,000 range becomes 2,000,000 to 7,000,000.
                            val startTime = (value / pixelPerMicrosecond).toLong()
                            val endTime = (value / pixelPerMicrosecond).toLong() + cutView.rangeTimeEnd
                            cutView.setRange(startTime, endTime - cutView.rangeTimeStart)
                        }
                    }
                }.lparams(matchParent, dip(55)) {
                    centerVertically()
                }

                cutView = ankoView({ CutView(it) }, 0) {
                    // Multiplied by 1000 to match the microsecond scale the range uses.
                    minRange = RecordModel.videoCanPushTime * 1000
                    // Passes CutView's start and end to rangeChange unchanged. The label shows the
                    // range length divided by 1000.
                    cutChange = { start, end ->
                        rangeChange?.invoke(start, end)
                        timeText.text = (end - start).div(1000).timeToString()
                    }
                }.lparams(matchParent, dip(65))

            }.lparams(wrapContent, wrapContent) {
                topMargin = dip(8)
                leftMargin = dip(20)
                rightMargin = dip(20)
                below(R.id.local_edit_time_container)
            }

            imageView(R.mipmap.icon_cancel) {
                id = R.id.edit_video_cover_back
                onClick { actionClick?.invoke(this@imageView) }
            }.lparams(dip(20), dip(20)) {
                leftMargin = dip(20)
                bottomMargin = dip(18)
                alignParentBottom()
                below(container)
            }

            imageView(R.mipmap.icon_ok) {
                id = R.id.edit_video_cover_ok
                onClick { actionClick?.invoke(this@imageView) }
            }.lparams(dip(26), dip(23)) {
                rightMargin = dip(20)
                bottomMargin = dip(18)
                alignParentBottom()
                alignParentRight()
                below(container)
            }

        }

    }

    fun setPixelPerMicrosecond(microsecond: Long, duration: Long) {
        // The work is posted so the strip has been measured first. Before layout its width is
        // zero, which would make the scale zero.
        nvsMultiThumbnailSequenceView.post { applyPixelPerMicrosecond(microsecond, duration) }
    }

    private fun applyPixelPerMicrosecond(microsecond: Long, duration: Long) {
        // This makes the strip's full width stand for microsecond of time.
        nvsMultiThumbnailSequenceView.pixelPerMicrosecond = nvsMultiThumbnailSequenceView.width.div(microsecond.toDouble())
        // A clip shorter than the visible span shrinks the selector in proportion. For example, a
        // width of 1000 px, a span of 10,000,000 and a duration of 4,000,000 give a 400 px
        // selector with a range of 0 to 4,000,000.
        if (duration < microsecond) {
            val params = cutView.layoutParams
            params.width = (cutView.width * duration / microsecond).toInt()
            cutView.layoutParams = params
            cutView.setRange(0, duration, true)
        } else {
            cutView.setRange(0, microsecond, true)
        }

        // The label is set here directly, after the range has been set.
        timeText.text = ((cutView.rangeTimeEnd - cutView.rangeTimeStart) / 1000).timeToString()
    }

    fun setSequenceDescArray(arrayList: ArrayList<NvsMultiThumbnailSequenceView.ThumbnailSequenceDesc>) {
        // The list is handed to the strip as given, and the strip draws the thumbnails from it.
        nvsMultiThumbnailSequenceView.thumbnailSequenceDescArray = arrayList
    }
}
