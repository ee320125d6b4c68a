/*
 * Draws a single lyric line centred in the view and sweeps a second colour across it in proportion
 * to how far nowTime has moved through that line's start–end range. Setting nowTime either just
 * redraws or, once outside the current line, searches lrcList again through setLrcList; with no
 * matching line nothing is drawn.
 */
package com.draralio.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.View
import com.draralio.bean.LRCEntity
import org.jetbrains.anko.sp

/**
 * 这里是歌词显示
 *
 */
class LRCTextView(context: Context) : View(context) {

    var secondColor = 0
    /**
     * 默认字号22sp
     */
    var textSize: Float = sp(22).toFloat()
        set(value) {
            field = value
            postInvalidate()
        }

    var nowIndex = 0
    var nowTime = 0
        set(value) {
            if (field != value) {
                field = value
                val start = lrcEntity?.start ?: 0
                val end = lrcEntity?.end ?: 0
                // With no current line both bounds are 0, so a time of 0 only redraws without
                // searching.
                if (value in start..end) {
                    postInvalidate()
                } else {
                    lrcEntity = null
                    /**
                     * 重新查找index
                     */
                    lrcList?.let { setLrcList(it) }
                }
                /**
                 * 最后还是未查询到最新的lrc 跟新节点
                 */
                if (lrcEntity == null) {
                    postInvalidate()
                }
            }
        }
    var lrcEntity: LRCEntity? = null
    private var lrcList: List<LRCEntity>? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        secondColor = Color.parseColor("#1FC2FF")
    }

    override fun onDraw(canvas: Canvas) {
        val lrcEntity = lrcEntity ?: return
        // The text is drawn into its own layer so that SRC_IN below tints only pixels the glyphs
        // already covered.
        val saveCount = canvas.saveLayerAlpha(0f, 0f, width.toFloat(), height.toFloat(), 255, Canvas.ALL_SAVE_FLAG)
        paint.apply {
            color = Color.WHITE
            textSize = this@LRCTextView.textSize
            setShadowLayer(5f, 1f, 1f, Color.BLACK)
        }
        val length = paint.measureText(lrcEntity.text)
        val left = (width - length) / 2

        /**
         * 计算字体中心点的位置
         */
        val baseLine = height / 2 + (Math.abs(paint.fontMetrics.ascent) - paint.fontMetrics.descent) / 2
        canvas.drawText(lrcEntity.text, left, baseLine, paint)

        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        paint.color = secondColor
        // Fraction of the line elapsed times text width: start 1000, end 3000 and nowTime 2000
        // give half the width; within 5 px of the end, the full width is tinted.
        val secondLength = (nowTime - lrcEntity.start).toFloat() / (lrcEntity.end - lrcEntity.start) * length
        canvas.drawRect(left, 0f, left + if (length - secondLength < 5) length else secondLength, height.toFloat(), paint)
        paint.xfermode = null
        canvas.restoreToCount(saveCount)
    }

    fun setLrcList(lrcList: List<LRCEntity>) {
        this.lrcList = lrcList
        // Picks the first entry whose inclusive range holds nowTime; if none matches, lrcEntity
        // keeps its previous value.
        lrcList.forEachIndexed { i, entity ->
            val start = entity.start
            val end = entity.end
            if (nowTime in start..end) {
                nowIndex = i
                lrcEntity = entity
                postInvalidate()
                return
            }
        }

    }
}
