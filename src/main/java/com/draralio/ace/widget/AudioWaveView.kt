/*
 * Draws one waveform per path as vertical white lines centred on the midline, keeping each path's
 * points in insertion order in dbList. addLineData folds each level into about min..max with
 * random values, fills x gaps with random points and schedules a redraw. onDraw sizes the lines
 * with the dbScale that onMeasure sets. setSelect flags the segment under an x on its last point,
 * onDraw outlines that segment through drawAudioRect, and getRange finds the gap between segments
 * around an x.
 */
package com.draralio.ace.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.view.View
import com.draralio.ace.R
import java.io.Serializable
import java.util.Random
import org.jetbrains.anko.dip

class AudioWaveView(context: Context) : View(context) {

    /**
     * addLineData keeps levels near min..max, and dbScale maps max to 80% of the view height.
     */
    var max = 8000f
    var min = 1000f
    /**
     * Pixels per level unit; it stays 1.0 until the first measure.
     */
    private var dbScale = 1.0
    /**
     * Entries draw and are searched in insertion order; each list's first and last points act as
     * the segment's left and right ends.
     */
    var dbList = LinkedHashMap<String, MutableList<LineData>>()
    private var paint = Paint()
    private val rand = Random()
    var leftRange = 0
    var topRange = 0

    /**
     * rect is the outer bounds of the selection outline and rectT the inner area cut out of it;
     * onMeasure sets their vertical edges and onDraw their horizontal ones.
     */
    var rect = RectF()
    var rectT = RectF()


    init {
        leftRange = context.dip(7)
        topRange = context.dip(3)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Example: a height of 400 and a max of 8000 give a dbScale of 0.04, so a level of 8000 draws
        // a 320-pixel line.
        dbScale = measuredHeight / max * 0.8

        rect.top = 0f
        rect.bottom = measuredHeight.toFloat()

        rectT.top = rect.top + topRange
        rectT.bottom = rect.bottom - topRange
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas?.apply {
            dbList.forEach { (_, lineDatas) ->
                if (!lineDatas.isNullOrEmpty()) {
                    // Equality compares only x, so a segment whose ends share an x gets no shading
                    // and no outline.
                    if (lineDatas.first() != lineDatas.last()) {
                        paint.color = ContextCompat.getColor(context!!, R.color.black_transparent)

                        drawRect(lineDatas.first().x, 0f, lineDatas.last().x, height.toFloat(), paint)
                    }

                    paint.color = Color.WHITE
                    paint.strokeWidth = 1f
                    for (lineData in lineDatas) {
                        // Line length is the level times dbScale, split evenly about the middle:
                        // with a height of 400 and a y of 320, the line runs from 40 to 360.
                        var y = (lineData.db * dbScale).toFloat()
                        drawLine(lineData.x, (height - y) / 2f, lineData.x, (height + y) / 2f, paint)
                    }

                    if (lineDatas.last().isSelect && lineDatas.first() != lineDatas.last()) {
                        rect.left = lineDatas.first().x
                        rect.right = lineDatas.last().x

                        rectT.left = rect.left + leftRange
                        rectT.right = rect.right - leftRange

                        drawAudioRect(this)
                    }
                }

                if (lineDatas != null && lineDatas.isNotEmpty()) {

                }
            }
        }

    }


    private fun drawAudioRect(canvas: Canvas) {
        paint.color = ContextCompat.getColor(context, R.color.colorAccent)
        // Draws into an offscreen layer so that SRC_OUT clears the inner rect and leaves a rounded
        // outline. restoreToCount then merges the layer back.
        val saveCount = canvas.saveLayerAlpha(0f, 0f, width.toFloat(), height.toFloat(), 0xFF, Canvas.ALL_SAVE_FLAG)
        canvas.drawRoundRect(rect, context.dip(2).toFloat(), context.dip(2).toFloat(), paint)
        paint.color = Color.WHITE
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)
        canvas.drawRect(rectT, paint)

        // Reset so that later draws with the shared paint are not cleared by SRC_OUT.
        paint.xfermode = null

        canvas.restoreToCount(saveCount)

        paint.strokeWidth = context.dip(1).toFloat()
        paint.color = Color.WHITE
        canvas.drawLine(rect.left + context.dip(3), rect.top + context.dip(20), rect.left + context.dip(3), rect.bottom - context.dip(20), paint)
        canvas.drawLine(rect.right - context.dip(3), rect.top + context.dip(20), rect.right - context.dip(3), rect.bottom - context.dip(20), paint)
    }


    fun addLineData(path: String, lineData: LineData) {
        if (dbList[path] == null) {
            dbList[path] = mutableListOf()
        }

        // Out-of-range levels are replaced, not pinned: with a min of 1000, a level of 200 becomes
        // 1000 to 1999, and with a max of 8000, a level of 9000 becomes 7001 to 8000. The caller's
        // object is changed.
        if (lineData.db < min)
            lineData.db = min + rand.nextInt(1000)
        else if (lineData.db > max) {
            lineData.db = max - rand.nextInt(1000)
        }

        dbList[path]?.apply {
            if (this.isEmpty()) {
                add(lineData)
            } else {
                // A point whose x truncates to the same integer as the last point's x is appended
                // without any filling.
                if (this.isNotEmpty() && this.last().x.toInt() != lineData.x.toInt()) {
                    // These locals shadow the properties and bound the random fill between the two
                    // neighbouring levels; when the levels are equal the range is widened down by
                    // 200, so nextInt gets a positive bound.
                    var max = this.last().db.toInt().coerceAtLeast(lineData.db.toInt())
                    var min = this.last().db.toInt().coerceAtMost(lineData.db.toInt())
                    if (max == min) {
                        min = max - 200
                    }

                    // Fill the gap between the last point and the new one with random values
                    for (x in this.last().x.toInt() until lineData.x.toInt()) {
                        // Each filler copies the time of the current last element; for a last x of
                        // 10 and a new x of 13, points at 10, 11 and 12 are added before the new
                        // one.
                        add(LineData(x.toFloat(), rand.nextInt(max - min).toFloat() + min, this.last().time))
                    }
                }
                add(lineData)
            }
            postInvalidate()
        }
    }

    /**
     * Flags each segment whose x span contains x, with both ends included, and clears the flag on
     * the others; returns the key of the last match in map order, or null.
     */
    fun setSelect(x: Float): String? {
        var path:String? = null
        dbList.forEach { (key, lineDatas) ->
            lineDatas.let {
                it.last().isSelect = x in it.first().x..it.last().x
                if (it.last().isSelect){
                    path = key
                }
            }

        }
        invalidate()
        return path
    }

    fun deleteLinData(path: String?): MutableList<LineData>? {
        if (path == null || !dbList.containsKey(path))
            return null

        for ((first, second) in dbList) {
            if (first == path) {
                break
            }
        }
        return dbList.remove(path)
    }

    /**
     * The value before is the largest segment end left of x, and after is the smallest segment
     * start right of x. For segments 0..100 and 300..400 and an x of 200, this gives (100, 300).
     * Zero counts as unset, and null comes back unless before < after, for example when no segment
     * starts right of x.
     */
    fun getRange(x:Float):Pair<Float,Float>? {
        var before = 0f
        var after = 0f

        dbList.forEach{ (key,lists) ->
            lists.apply {
                if (isNotEmpty() && x > this[this.size-1].x){
                    if (before == 0f || (before < this[this.size-1].x)){
                        before = this[this.size-1].x
                    }
                }
            }
        }

        dbList.forEach { (key, lists) ->
            lists.apply {
                if (isNotEmpty() && x < this[0].x ){
                    if (after == 0f || after > this[0].x){
                        after = this[0].x
                    }
                }
            }
        }

        if (before < after)
            return Pair(before,after)

        return null
    }

    /**
     * Equality and hash depend only on x, so two points with the same x compare equal whatever
     * their level or flags.
     */
    data class LineData(
            val x: Float,
            var db: Float,
            var time: Long,
            var isSelect: Boolean = false,
            var extra: String = ""
    ): Serializable {
        override fun equals(other: Any?): Boolean {
            return other is LineData && x ==other.x
        }

        override fun hashCode(): Int {
            return x.toString().hashCode()
        }
    }
}
