/*
 * Horizontal progress bar that draws white separator bars at recorded progress values on top of
 * its normal drawing. addNewNode, removeLastNode and clearNode change spaceList only inside post,
 * so the list is modified on the UI thread where onDrawForeground reads it, and each change
 * requests a redraw.
 */
package com.draralio.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.widget.ProgressBar
import org.jetbrains.anko.dip
import java.util.LinkedList

class MultipleProgressBar(context: Context) : ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal) {


    private val rect = Rect()
    private val paint = Paint()
    var space = dip(2)
    var spaceList = LinkedList<Int>()

    override fun onDrawForeground(canvas: Canvas) {
        super.onDrawForeground(canvas)
        paint.color = Color.WHITE
        spaceList.forEach {
            val width = width - paddingLeft - paddingRight
            // Separator centred on the value's share of the inner width: width 300, max 100, value
            // 50 and space 4 put it at 148–152, clamped at 0 on the left.
            rect.left = (width * (it.toFloat() / max)).toInt() - space / 2
            if (rect.left < 0) rect.left = 0
            rect.top = context.dip(2.5f)
            rect.right = rect.left + space
            rect.bottom = height - context.dip(2.5f)
            canvas.drawRect(rect, paint)
        }
    }

    fun addNewNode(progress: Int) {
        // Zero adds no separator, and a value equal to the last one is skipped.
        if (progress == 0) return
        post {
            if (spaceList.isNullOrEmpty()) {
                spaceList.addLast(progress)
                invalidate()
            } else {
                val position = spaceList.last
                if (position != progress) {
                    spaceList.addLast(progress)
                    invalidate()
                }
            }
        }
    }

    fun removeLastNode() {
        post {
            if (!spaceList.isNullOrEmpty()) {
                spaceList.removeLast()
                invalidate()
            }
        }
    }

    fun clearNode() {
        post {
            spaceList.clear()
            invalidate()
        }
    }

}
