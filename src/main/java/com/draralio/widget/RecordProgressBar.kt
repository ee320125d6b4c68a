/*
 * Draws a horizontal progress bar for recording: a translucent band up to the current progress,
 * white ticks at each stored node, and an opaque rounded cursor at the progress point. Progress
 * maps to x linearly against max. Nodes sit in spaceList in the order they were added. addNewNode
 * and removeLastNode apply their changes later through post on the view's message queue, while
 * clearNode changes state at once.
 */
package com.draralio.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.view.View

import java.util.LinkedList

import org.jetbrains.anko.dip

class RecordProgressBar(context: Context) : View(context,null,android.R.attr.progressBarStyleHorizontal) {
    var progress = 0
        set(value) {
            field = value
            postInvalidate()
        }
    private val rect = RectF()
    private val paint = Paint()
    var space = context.dip(3)
    var lineSpace = context.dip(2)

    private var verticalInset = context.dip(3)


    var max = 100

    var spaceList = LinkedList<Int>()

    override fun onDraw(canvas: Canvas) {
        paint.color = ContextCompat.getColor(context,R.color.colorAccent)
        paint.alpha = 150
        rect.apply {
            left = 0f
            // The band ends half a cursor width before the progress point, which is exactly where
            // the cursor begins, so the two don't overlap.
            right = getXFromP(progress) - space / 2f
            top = verticalInset.toFloat()
            bottom = height.toFloat() - verticalInset
        }

        canvas.drawRect(rect, paint)


        paint.alpha = 255

        // Ticks go on after the band and before the cursor, so the cursor covers any tick at the
        // same position.
        drawNode(canvas)

        rect.apply {
            left = getXFromP(progress) - space / 2f
            // At progress 0 the cursor would start at -space/2; clamping to 0 keeps the whole
            // cursor inside the left edge.
            if (left < 0){
                left = 0f
            }
            top = 0f
            right = left + space
            bottom = height.toFloat()
        }
        paint.color = ContextCompat.getColor(context,R.color.colorAccent)
        canvas.drawRoundRect(rect, space / 2f, space / 2f, paint)
    }



    private fun drawNode(canvas: Canvas) {

        paint.color = Color.WHITE

        spaceList.forEach {
            rect.apply {
                // Ticks are clamped at the left edge the same way as the cursor.
                left = getXFromP(it) - lineSpace / 2f
                if (left < 0 ){
                    left = 0f
                }
                top = verticalInset.toFloat()
                right = left + lineSpace
                bottom = height.toFloat() - verticalInset
            }
            canvas.drawRect(rect, paint)
        }
    }

    private fun getXFromP(progress: Int): Float {
        // With width 300 and max 100, progress 40 gives x = 300 / 100 * 40 = 120.
        return width.toFloat() / max * progress
    }

    fun addNewNode(progress:Int){

        // Progress 0 is never stored as a node.
        if (progress == 0){
            return
        }

        post {
            if (spaceList.isNotEmpty()){
                // Only a value equal to the last node is skipped; an earlier equal value can still
                // be appended.
                if (spaceList.last != progress){
                    spaceList.addLast(progress)
                    invalidate()
                }
            }else{
                spaceList.addLast(progress)
                invalidate()
            }
        }
    }

    fun removeLastNode(){
        post {
        if (spaceList.isNotEmpty()){
            spaceList.removeLast()
            // After a removal, progress rolls back to the new last node, or to 0 when no nodes
            // remain.
            progress = if (spaceList.isNotEmpty()){
                spaceList.last
            }else{
                0
            }
            invalidate()
        }
        }
    }


    fun clearNode(){
        spaceList.clear()
        progress = 0
        invalidate()
    }

}
