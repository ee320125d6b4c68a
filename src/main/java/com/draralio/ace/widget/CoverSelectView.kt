/*
 * Builds a video cover picker: a strip of thumbnails with a framed, draggable ImageView over it,
 * plus cancel and confirm buttons below. Dragging turns the frame's horizontal offset into a time
 * by dividing by pix, which setPixelPerMicrosecond sets once layout has measured the strip.
 * actionMove and actionEnd get the offset and that time during and at the end of a drag, and
 * actionClick gets the id of the button tapped. lastTranslationX keeps the last confirmed offset
 * so cancel can restore it, while selectCoverTime follows the current choice.
 */
package com.draralio.ace.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import com.meicam.sdk.NvsMultiThumbnailSequenceView
import com.draralio.ace.R

import java.util.ArrayList

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.below
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class CoverSelectView @SuppressLint("ClickableViewAccessibility") constructor(context: Context) : FrameLayout(context) {
    private lateinit var nvsMultiThumbnailSequenceView: NvsMultiThumbnailSequenceView
    private lateinit var imageCover: ImageView
    private lateinit var container: RelativeLayout
    /**
     * X of the press in the cover's own coordinates; because the cover moves under the finger,
     * each move adds the finger's distance from this point.
     */
    private var downX = 0F
    private var imageTranslationX = 0F
    var actionMove: ((imageCover: ImageView, imageTranslationX: Float, imageCoverTime: Long) -> (Unit))? = null
    var actionClick: ((coverID: Int) -> (Unit))? = null
    var actionEnd: ((imageCover: ImageView, imageTranslationX: Float, imageCoverTime: Long) -> (Unit))? = null
    private var lastTranslationX = 0F
    /**
     * Pixels of cover travel per microsecond; stays 0.0 until the posted block in
     * setPixelPerMicrosecond runs.
     */
    var pix = 0.0
    var selectCoverTime = 0L

    init {
        relativeLayout {
            layoutParams = RelativeLayout.LayoutParams(matchParent, dip(218))
            container = relativeLayout {
                id = R.id.container
                nvsMultiThumbnailSequenceView = ankoView({ NvsMultiThumbnailSequenceView(it) }, theme = 0) {
                    id = R.id.edit_video_image_sequence
                }.lparams(matchParent, dip(79)) {
                    centerVertically()
                }
                imageCover = imageView {
                    backgroundResource = R.drawable.background_blue_rect
                    setPadding(dip(3), dip(3), dip(3), dip(3))
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setOnTouchListener { _, event ->
                        when (event.action) {
                            MotionEvent.ACTION_DOWN -> {
                                downX = event.x
                                // The frame's picture is cleared while dragging, and setBitmap can
                                // fill it again.
                                setImageBitmap(null)
                            }
                            MotionEvent.ACTION_MOVE -> {
                                imageTranslationX += (event.x - downX)
                                when {
                                    imageTranslationX < 0 -> {
                                        imageTranslationX = 0F
                                    }
                                    // Clamps so the cover never leaves the strip, e.g. a 600 px
                                    // container and 183 px cover allow offsets 0 to 417.
                                    imageTranslationX > container.width - imageCover.width -> {
                                        imageTranslationX = (container.width - imageCover.width).toFloat()
                                    }
                                }
                                imageCover.translationX = imageTranslationX
                                // Offset to time, e.g. 200 px with pix 0.0001 gives 2,000,000 µs.
                                actionMove?.invoke(imageCover, imageTranslationX, (imageTranslationX / pix).toLong())
                            }
                            MotionEvent.ACTION_UP -> {
                                actionEnd?.invoke(imageCover, imageTranslationX, (imageTranslationX / pix).toLong())
                                selectCoverTime = (imageTranslationX / pix).toLong()
                            }
                        }
                        // Consuming every event keeps the move and up events coming to this
                        // listener.
                        true
                    }
                }.lparams(dip(61), dip(99))
            }.lparams {
                topMargin = dip(35)
                leftMargin = dip(30)
                rightMargin = dip(30)
            }
            imageView {
                id = R.id.edit_video_cover_back
                // Cancel returns the cover, its offset and the selected time to the last confirmed
                // position.
                onClick {
                    imageCover.translationX = lastTranslationX
                    imageTranslationX = lastTranslationX
                    selectCoverTime = (lastTranslationX / pix).toLong()
                    actionClick?.invoke(id)
                }
                setImageResource(R.mipmap.icon_cancel)
            }.lparams(dip(20), dip(20)) {
                leftMargin = dip(20)
                topMargin = dip(41)
                below(container)
            }
            textView(R.string.selectCover) {
                textSize = 16f
                textColor = Color.WHITE
            }.lparams(wrapContent, wrapContent) {
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                topMargin = dip(41)
                below(container)
            }
            imageView {
                id = R.id.edit_video_cover_ok
                onClick {
                    // Confirm makes the current offset the point that cancel restores.
                    lastTranslationX = imageCover.translationX
                    actionClick?.invoke(id)
                }
                setImageResource(R.mipmap.icon_ok)
            }.lparams(dip(26), dip(23)) {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                rightMargin = dip(20)
                topMargin = dip(41)
                below(container)
            }
        }
    }

    fun setPixelPerMicrosecond(microsecond: Long) {
        // Posted so that width is measured before it is used.
        nvsMultiThumbnailSequenceView.post {
            val pixelPerMicrosecond = nvsMultiThumbnailSequenceView.width / (microsecond * 1.0)
            nvsMultiThumbnailSequenceView.setPixelPerMicrosecond(pixelPerMicrosecond)
            // Uses the strip width less dip(60), about the cover's 61 dp width, so the cover's
            // travel spans the whole duration, e.g. (1000 - 180) px over 10,000,000 µs gives pix
            // 0.000082.
            pix = (nvsMultiThumbnailSequenceView.width - dip(60)) / (microsecond * 1.0)
        }
    }

    fun setSequenceDescArray(arrayList: ArrayList<NvsMultiThumbnailSequenceView.ThumbnailSequenceDesc>) {
        nvsMultiThumbnailSequenceView.setThumbnailSequenceDescArray(arrayList)
    }

    fun setProgress(coverTime: Long) {
        nvsMultiThumbnailSequenceView.post {
            // Inverse of the drag mapping; all three offsets are set so that dragging, cancel and
            // the stored time start from this position.
            val imageTranslation = coverTime * pix
            imageCover.translationX = imageTranslation.toFloat()
            lastTranslationX = imageTranslation.toFloat()
            imageTranslationX = imageTranslation.toFloat()
            // Recomputed from the float offset, so it can differ slightly from coverTime after
            // rounding and truncation.
            selectCoverTime = (imageTranslation.toFloat() / pix).toLong()
        }
    }

    fun setBitmap(bitmap: Bitmap) {
        imageCover.setImageBitmap(bitmap)
    }
}
