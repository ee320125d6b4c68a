/*
 * Draws a filled anti-aliased circle centred in the view, with a diameter equal to the shorter
 * side. Both color setters write to the same paint and request a redraw, so whichever setter ran
 * last decides the fill.
 */
package com.draralio.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.view.View

class PointView(context: Context) : View(context) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var colorRes = R.color.color_fd4c4c
        set(value) {
            field = value
            paint.color = ContextCompat.getColor(context,value)
            postInvalidate()
        }
    var color:Int = ContextCompat.getColor(context, R.color.color_fd4c4c)
        set(value) {
            field = value
            paint.color = value
            postInvalidate()
        }

    init {
        paint.color = color
    }


    override fun onDraw(canvas: Canvas) {
        paint.style = Paint.Style.FILL
        // For a 40x20 view the radius is 10, so the circle touches the top and bottom edges and is
        // centred at x 20.
        val radius = Math.min(width, height) / 2f
        canvas?.drawCircle(width / 2f, height / 2f, radius, paint)
    }
}
