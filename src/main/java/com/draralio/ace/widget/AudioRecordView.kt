/*
 * A panel for recording voice over a video timeline: a scrolling thumbnail strip picks the current
 * time, a record button drives AudioRecord, and each recorded clip appears as wave points in an
 * AudioWaveView laid over the strip. Scroll offsets become microseconds through
 * pixelPerMicrosecond, which onMeasure sets. That time feeds nowTime, scrollChange and the start
 * of the next clip. Level callbacks append LineData points under each file path, and state
 * callbacks lock or unlock the controls. nowLineData tracks clips added in this session and
 * nowDeleteData tracks older clips deleted in it, so cancel can undo both while ok keeps them.
 */
package com.draralio.ace.widget

import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.meicam.sdk.NvsMultiThumbnailSequenceView
import com.meicam.sdk.NvsTimeline
import com.draralio.ace.R
import com.draralio.ace.buildVideo.record.RecordModel
import com.draralio.common.utils.audioRecordPath
import com.draralio.record.AudioRecord
import com.draralio.widget.LineView
import java.util.ArrayList
import java.util.LinkedHashMap
import org.jetbrains.anko.alert
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.appcompat.v7.Appcompat
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding

class AudioRecordView(context: Context) : LinearLayout(context) {
    /**
     * Receives the view id of okImage or cancelImage once that button has finished its own work.
     */
    var actionClick: ((Int) -> Unit)? = null
    /**
     * playOrStop is called on every assignment, even when the value does not change. The pause
     * icon is shown only while playIcon is fully opaque, so it is never shown while preparing or
     * recording.
     */
    var isPlay = false
        set(value) {
            field = value
            if (value){
                if (playIcon.alpha == 1f){
                    playIcon.imageResource = R.mipmap.icon_audio_record_pause
                }
                playOrStop?.let { it(true) }
            }else{
                playIcon.imageResource = R.mipmap.icon_audio_record_play
                playOrStop?.let { it(false) }
            }
        }
    /**
     * The first callback ignores its time argument: each point's x and time come from nowTime,
     * which advances as the strip scrolls during recording.
     */
    private val audioRecord by lazy{
        AudioRecord({ db: Double, time: Long, path: String ->
            if (nowRange == null) {
                val nowLenght = nowTime * nvsMultiThumbnailSequenceView.pixelPerMicrosecond
                audioWaveView?.addLineData(path, AudioWaveView.LineData(nowLenght.toFloat(), db.toFloat(), nowTime))
            } else {
                // When recording started inside a gap, points are clamped at the gap end. For
                // example, with 0.0001 px/µs and a limit of 500f, nowTime 5,100,000 gives 510 >
                // 499, so the point is x=500 with time 5,000,000.
                nowRange?.second?.let { filerLength ->
                    val nowDuration = (nowTime * nvsMultiThumbnailSequenceView.pixelPerMicrosecond)
                    if (nowDuration > filerLength - 1){
                        val nowDurationTime = filerLength.toDouble() / nvsMultiThumbnailSequenceView.pixelPerMicrosecond
                        audioWaveView?.addLineData(path, AudioWaveView.LineData(filerLength, db.toFloat(), nowDurationTime.toLong()))
                    }else{
                        audioWaveView?.addLineData(path, AudioWaveView.LineData(nowDuration.toFloat(), db.toFloat(), nowTime))
                    }
                }
            }
        }, { state: AudioRecord.State, path: String ->
            setTitle(state)
            // While preparing or recording, scrolling is locked, the play icon is dimmed to 0.202
            // and ok/cancel are hidden. The dimmed alpha also blocks the play toggle, which checks
            // for alpha 1f.
            if (state != AudioRecord.State.PREPARE && state != AudioRecord.State.RECORDING) {
                nvsMultiThumbnailSequenceView.scrollEnable = true
                playIcon.alpha = 1f
                okImage.visibility = View.VISIBLE
                cancelImage.visibility = View.VISIBLE
            } else {
                playIcon.alpha = 0.202f
                nvsMultiThumbnailSequenceView.scrollEnable = false
                okImage.visibility = View.GONE
                cancelImage.visibility = View.GONE
            }
            this.state = state
            when (state) {
                AudioRecord.State.STOP -> {
                    // On STOP, a clip that produced points becomes part of this session. Without a
                    // gap limit a closing point is added, and it snaps to the timeline end when
                    // nowTime is within 0.8 s of it. With duration 10,000,000 and nowTime
                    // 9,500,000, 10,000,000 > 10,300,000 is false, so the close is at 10,000,000.
                    if (audioWaveView?.dbList?.get(path) != null) {
                        val dataList = audioWaveView?.dbList?.get(path)
                        nowLineData[path] = dataList!!
                        if (nowRange == null) {
                            val duration = if (this.duration > nowTime + 800000) nowTime else this.duration
                            val nowLength = (duration * nvsMultiThumbnailSequenceView.pixelPerMicrosecond)
                            audioWaveView?.addLineData(path, AudioWaveView.LineData(nowLength.toFloat(), dataList.last().db, duration))
                        }
                        // Scrolling two pixels past the clip's first point lands inside it, so
                        // setSelectItem selects the new clip.
                        nvsMultiThumbnailSequenceView.setScrollX(dataList.first().x.toInt() + 2)
                    }
                    // Cleared on every STOP, so the next recording computes its own gap.
                    nowRange = null
                }
                else -> {}
            }
            // Called last, after the controls and stored clip data reflect the new state.
            if (recordListener != null)
                recordListener!!(state, path)
        }) 
    }
    var recordListener: ((AudioRecord.State, String) -> Unit)? = null
    /**
     * Current strip position in microseconds, kept up to date by the scroll listener.
     */
    var nowTime = 0L
    /**
     * Range from AudioWaveView.getRange at the recording start; only its second value is read
     * here, as the pixel x where recording must end.
     */
    var nowRange: Pair<Float, Float>? = null
    private var nowSelectAudio: String? = null
    var playOrStop: ((Boolean) -> Unit)? = null
    var scrollChange: ((Long) -> Unit)? = null
    var duration = 0L
    /**
     * Clips recorded since the last ok or cancel, keyed by file path.
     */
    var nowLineData: LinkedHashMap<String, MutableList<AudioWaveView.LineData>> = LinkedHashMap()
    /**
     * Clips that existed before this session but were deleted during it, kept so cancel can
     * restore them.
     */
    var nowDeleteData: LinkedHashMap<String, MutableList<AudioWaveView.LineData>> = LinkedHashMap()
    /**
     * Mirrors the last state reported by audioRecord and gates the control updates in
     * setSelectItem.
     */
    var state: AudioRecord.State = AudioRecord.State.STOP
    var audioAdd: ((String, Long) -> Unit)? = null
    var audioDelete: ((String, Long) -> Unit)? = null
    var audioWaveView: AudioWaveView? = null
    private lateinit var deleteText: TextView
    internal lateinit var playIcon: ImageView
    private lateinit var recordView: RecordView
    internal lateinit var nvsMultiThumbnailSequenceView: AceMultiThumbnailSequenceView
    internal lateinit var cancelImage: ImageView
    internal lateinit var okImage: ImageView
    /**
     * Clip data handed to the wave view when onMeasure creates it.
     */
    var lineDataMap: LinkedHashMap<String, MutableList<AudioWaveView.LineData>> = LinkedHashMap()

    /**
     * Builds three rows: a status/delete label, the strip with its play button and centre line,
     * and the cancel, record and ok buttons.
     */
    init {
        orientation = VERTICAL
        topPadding = context.dip(19)
        bottomPadding = context.dip(22)
        horizontalPadding = context.dip(22)
        gravity = Gravity.CENTER_HORIZONTAL
        // The label doubles as the delete button. Every tap asks for confirmation, but deleteClick
        // acts only while the label reads the delete string.
        deleteText = textView {
            textResource = R.string.drag_the_progress_audio_record
            textColorResource = R.color.color_CFCFD4
            textSize = 13f
            gravity = Gravity.CENTER_HORIZONTAL
            onClick {
                context.alert(Appcompat) {
                    titleResource = R.string.reminder
                    messageResource = R.string.confirm_to_delete_audio
                    positiveButton(android.R.string.ok) {
                        deleteClick()
                    }
                    negativeButton(android.R.string.cancel) {

                    }
                }.show()
            }
        }
        relativeLayout {
            layoutParams = RelativeLayout.LayoutParams(MATCH_PARENT, context.dip(90)).apply {
                topMargin = context.dip(20)
            }
            playIcon = imageView {
                id = R.id.edit_audio_play
                padding = context.dip(3)
                imageResource = R.mipmap.icon_audio_record_play
                onClick {
                    // Taps are ignored while the icon is dimmed during preparing or recording.
                    if (playIcon.alpha == 1f) {
                        isPlay = !isPlay
                    }
                }
            }.lparams(context.dip(25), context.dip(25)) {
                centerVertically()
            }
            // x of the last ACTION_DOWN, used to tell a tap from a drag
            var downX = 0f
            // A press stops playback. A release within 20 px of the press counts as a tap, and the
            // tapped content x is scrollX + x - startPadding (scrollX 300, x 250, startPadding 200
            // gives 350). If that x falls inside a clip, the strip jumps one pixel into it to
            // select it.
            nvsMultiThumbnailSequenceView = ankoView({ AceMultiThumbnailSequenceView(it) }, theme = 0) {
                touchLisenter = {
                    if (it.action == MotionEvent.ACTION_DOWN) {
                        if (isPlay) {
                            isPlay = false
                        }
                        downX = it.x
                    } else if (it.action == MotionEvent.ACTION_UP) {
                        if (Math.abs(it.x - downX) < 20f) {
                            audioWaveView?.dbList?.let { clips ->
                                for ((_, v) in clips) {
                                    val nowLenght = (scrollX + (it.x - nvsMultiThumbnailSequenceView.startPadding).toInt()).toFloat()
                                    if (v.isNotEmpty() && nowLenght in v.first().x..v.last().x) {
                                        nvsMultiThumbnailSequenceView.setScrollX(v.first().x.toInt() + 1)
                                    }
                                }
                            }
                        }
                    }
                }
                // Negative overscroll is treated as zero before converting pixels to microseconds.
                // While recording into a gap, reaching the gap end stops the recorder and
                // playback.
                setOnScrollChangeListenser { _, scrollX, _ ->
                    val nowScrollX = if (scrollX < 0) 0 else scrollX
                    nowTime = (nowScrollX.toDouble() / nvsMultiThumbnailSequenceView.pixelPerMicrosecond).toLong()
                    setSelectItem(nowScrollX)
                    scrollChange?.invoke(nowTime)
                    if (state == AudioRecord.State.RECORDING) {
                        if (nowRange != null && nowScrollX >= nowRange!!.second) {
                            recordView.setStop()
                            audioRecord.stop()
                            isPlay = false
                        }
                    }
                }
            }.lparams(MATCH_PARENT, context.dip(60)) {
                leftMargin = context.dip(28)
                centerVertically()
            }

            // The 28 dp left margin combined with a startPadding of half the strip width minus 14
            // dp puts scroll position zero exactly under this centred line, which marks the
            // current time.
            ankoView({ LineView(it) }, theme = 0) {
                setBackgroundResource(R.color.white)
            }.lparams(context.dip(2), context.dip(66)) {
                centerInParent()
            }
        }
        relativeLayout {
            layoutParams = RelativeLayout.LayoutParams(MATCH_PARENT, context.dip(50)).apply {
                topMargin = context.dip(25)
            }
            // Recording is stopped first. If the session added or removed clips, the user confirms
            // before new clips are removed and deleted ones restored; only then is cancel
            // reported.
            cancelImage = imageView {
                id = R.id.edit_audio_back
                imageResource = R.mipmap.icon_cancel
                onClick {
                    audioRecord.stop()
                    recordView.setStop()
                    isPlay = false
                    if (nowLineData.isNotEmpty() || nowDeleteData.isNotEmpty()){
                        context.alert(Appcompat){
                            titleResource = R.string.reminder
                            messageResource = R.string.confirm_give_up_audio_record
                            positiveButton(android.R.string.ok) {
                                removeAll(nowLineData)
                                addBack(nowDeleteData)
                                actionClick?.let { it(cancelImage.id) }
                            }
                            negativeButton(android.R.string.cancel) {

                            }
                        }.show()
                    }else{
                        actionClick?.let { it(cancelImage.id) }

                    }
                }
            }.lparams(context.dip(20), context.dip(20)) {
                centerVertically()
            }
            // startRecord captures the gap at the current position before starting, then sets
            // isPlay so playback runs along with recording. Entering DELAY pauses playback and
            // prepares a new file named from the current millisecond time, so the file exists
            // before start.
            recordView = ankoView({ RecordView(it) }, theme = 0) {
                id = R.id.edit_audio_record
                recordType = 1
                delayTime = 3000L
                startRecord = {
                    nowRange = audioWaveView?.getRange((nowTime * nvsMultiThumbnailSequenceView.pixelPerMicrosecond).toFloat())
                    audioRecord.start()
                    isPlay = true
                }
                stateChange = {
                    if (it == RecordView.State.DELAY) {
                        if (isPlay) {
                            isPlay = false
                        }
                        audioRecord.prepare(audioRecordPath, "${System.currentTimeMillis()}.mp3")
                    }
                }
                stopRecord = {
                    audioRecord.stop()
                    isPlay = false
                }
            }.lparams(context.dip(50), context.dip(50)) {
                centerInParent()
            }
            // Ok keeps the session's changes simply by forgetting them, so a later cancel cannot
            // undo them.
            okImage = imageView {
                id = R.id.edit_audio_ok
                imageResource = R.mipmap.icon_ok
                onClick {
                    isPlay = false
                    actionClick?.let { it(okImage.id) }
                    recordView.setStop()
                    audioRecord.stop()
                    nowLineData.clear()
                    nowDeleteData.clear()
                }
            }.lparams(context.dip(26), context.dip(23)) {
                centerVertically()
                alignParentRight()
            }
        }
        lineDataMap = LinkedHashMap()
    }

    /**
     * The work is posted so the strip's width is known. The visible width spans videoCanPushTime *
     * 2000 µs, and padding of about half the width on each side lets both ends of the content
     * scroll to the centre line.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        nvsMultiThumbnailSequenceView.post {
            val pixelPerMicrosecond = nvsMultiThumbnailSequenceView.width / (RecordModel.videoCanPushTime * 2000.0)
            nvsMultiThumbnailSequenceView.pixelPerMicrosecond = pixelPerMicrosecond
            nvsMultiThumbnailSequenceView.startPadding  = nvsMultiThumbnailSequenceView.width/2 - context.dip(14)
            nvsMultiThumbnailSequenceView.endPadding = nvsMultiThumbnailSequenceView.width/2 + context.dip(14)
            // Runs once per strip: after wrapping, the child is a RelativeLayout and later
            // measures skip this. The wave view's width is duration in pixels, and its left margin
            // equals startPadding so clip x values line up with scroll offsets. duration is read
            // only here, so a timeline set after this point does not resize the wave view.
            nvsMultiThumbnailSequenceView.post{
                val childView = nvsMultiThumbnailSequenceView.getChildAt(0)
                // wrap the thumbnail strip in a RelativeLayout that also holds the wave view
                if (childView !is RelativeLayout){
                    val relativeLayout = context.relativeLayout {
                        val waveView = ankoView({ AudioWaveView(it) }, theme = 0) {
                            dbList = lineDataMap
                            post {
                                setSelectItem(nvsMultiThumbnailSequenceView.scrollX)
                            }
                        }
                        val length = (duration * nvsMultiThumbnailSequenceView.pixelPerMicrosecond).toInt()
                        waveView.layoutParams = RelativeLayout.LayoutParams(length, MATCH_PARENT).apply {
                            leftMargin = nvsMultiThumbnailSequenceView.width/2 - context.dip(14)
                        }
                        audioWaveView = waveView
                    }
                    nvsMultiThumbnailSequenceView.removeView(childView)
                    relativeLayout.addView(childView, 0)
                    nvsMultiThumbnailSequenceView.addView(relativeLayout)
                }
            }
        }
    }

    /**
     * Reading the lazy property here creates the recorder even if it was never used.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        audioRecord.release()
    }

    /**
     * Keeps the strip in step with playback. When recording is within 60,000 µs of the end, the
     * stop is scheduled after the remaining time in milliseconds, for example duration 10,000,000
     * and playTime 9,950,000 give 50 ms.
     */
    fun setNowPosition(playTime: Long) {
        nvsMultiThumbnailSequenceView.setScrollX((playTime * nvsMultiThumbnailSequenceView.pixelPerMicrosecond).toInt())
        if (playTime > duration - 60000 && state == AudioRecord.State.RECORDING) {
            if (isPlay) {
                postDelayed({
                    recordView.setStop()
                    audioRecord.stop()
                }, (duration - playTime) / 1000)
            }
            isPlay = false
        }
    }

    /**
     * Asks the wave view which clip lies under the centre line. Controls are changed only while
     * not preparing or recording. A selected clip turns the label into delete and disables
     * recording, so a new clip cannot start on top of an existing one.
     */
    private fun setSelectItem(nowScrollX: Int) {
        nowSelectAudio = audioWaveView?.setSelect(nowScrollX.toFloat())
        if (state != AudioRecord.State.PREPARE && state != AudioRecord.State.RECORDING) {
            if (nowSelectAudio == null) {
                recordView.enable = true
                deleteText.textResource = R.string.drag_the_progress_audio_record
                deleteText.textColorResource = R.color.color_EB_transparent
            } else {
                deleteText.textResource = R.string.delete
                deleteText.textColorResource = R.color.white
                recordView.enable = false
            }
        }
    }

    /**
     * Only PREPARE and RECORDING set text. Other states just reset the colour and leave the text
     * for setSelectItem to update.
     */
    internal fun setTitle(state: AudioRecord.State) {
        deleteText.textColorResource = R.color.color_EB_transparent
        when (state) {
            AudioRecord.State.PREPARE -> deleteText.textResource = R.string.prepare
            AudioRecord.State.RECORDING -> {
                deleteText.textResource = R.string.recording_click_and_stop
            }
            else -> {}
        }
    }

    /**
     * Decides by comparing the shown text with the delete string. A clip from this session is only
     * dropped from nowLineData, so it is not tracked in either map afterwards.
     */
    internal fun deleteClick() {
        if (deleteText.text == resources.getString(R.string.delete)) {
            val remove = audioWaveView?.deleteLinData(nowSelectAudio)
            if (remove != null && nowSelectAudio!=null){
                // Removed points of earlier clips are kept so that cancel can put them back through addBack.
                if (!nowLineData.containsKey(nowSelectAudio!!)) nowDeleteData[nowSelectAudio!!] = remove
                audioDelete?.invoke(nowSelectAudio!!, nowTime)
                nowLineData.remove(nowSelectAudio)
            }
            setSelectItem(nvsMultiThumbnailSequenceView.scrollX)
            isPlay = false
        }
    }

    /**
     * The parameter shadows the field of the same name. Each path still present in the wave view
     * is removed and reported, then the given map is emptied.
     */
    internal fun removeAll(nowLineData: LinkedHashMap<String, MutableList<AudioWaveView.LineData>>){
        for ((path, _) in nowLineData){
            if (audioWaveView?.deleteLinData(path) != null){
                audioDelete?.invoke(path, nowTime)
            }
        }
        setSelectItem(nvsMultiThumbnailSequenceView.scrollX)
        nowLineData.clear()
    }

    /**
     * Restored lists are put straight back into the wave view's map and announced with their first
     * point's time. Empty lists are skipped.
     */
    internal fun addBack(nowDelete : LinkedHashMap<String, MutableList<AudioWaveView.LineData>>){
        for ((path, value) in nowDelete){
            if (value.isNotEmpty()){
                audioWaveView?.dbList?.set(path, value)
                audioAdd?.invoke(path, value.first().time)
            }
        }
        setSelectItem(nvsMultiThumbnailSequenceView.scrollX)
        nowDelete.clear()
    }

    /**
     * duration comes from the timeline in the same microsecond unit as nowTime.
     */
    fun setSequenceDescArray(arrayList: ArrayList<NvsMultiThumbnailSequenceView.ThumbnailSequenceDesc>, timeline: NvsTimeline) {
        nvsMultiThumbnailSequenceView.thumbnailSequenceDescArray = arrayList
        duration = timeline.duration
    }

    /**
     * A null map is ignored. Before the wave view exists, the map is kept and handed to it when
     * it is created in onMeasure.
     */
    fun setAudioData(lineDataMap: LinkedHashMap<String, MutableList<AudioWaveView.LineData>>?) {
        if (lineDataMap != null) {
            this.lineDataMap = lineDataMap
            audioWaveView?.dbList = lineDataMap
            audioWaveView?.postInvalidate()
        }
    }

    /**
     * Stops recording and restores the same idle controls as the non-recording branch of the state
     * callback. It then moves the strip by one pixel.
     */
    fun onPause() {
        recordView.setStop()
        audioRecord.stop()
        nvsMultiThumbnailSequenceView.scrollEnable = true
        playIcon.alpha = 1f
        okImage.visibility = View.VISIBLE
        cancelImage.visibility = View.VISIBLE
        nvsMultiThumbnailSequenceView.scrollX = nvsMultiThumbnailSequenceView.scrollX + 1
    }
}
