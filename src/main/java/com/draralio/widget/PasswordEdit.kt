/*
 * Numeric input that draws maxEms underline segments in color_DADADA, separated by lineSpace, with
 * a black dot above each entered character in place of the text. The segment count comes from
 * maxEms, so changing it redraws.
 */
package com.draralio.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.text.InputType
import android.widget.EditText
import org.jetbrains.anko.dip

class PasswordEdit(context: Context) : EditText(context) {


    var lineSpace: Int
    // Renamed on the JVM so it does not clash with TextView.getPaint()
    @get:JvmName("getPaint_2")
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)


    init {
        this.lineSpace = dip(35)
        this.maxEms = 4
        this.background = null
        this.inputType = InputType.TYPE_CLASS_NUMBER
    }

    override fun setMaxEms(maxems: Int) {
        super.setMaxEms(maxems)
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {

        paint.style = Paint.Style.FILL
        val context = context

        val dip = context.dip(2)
        // Width left after the gaps is split evenly in whole pixels: width 500, gap 70 and 4
        // segments give 72 each.
        val lineWidth = (width - lineSpace * (maxEms - 1)) / maxEms
        var left = 0f

        canvas ?: return

        // Surrounding spaces are not counted, and characters past maxEms get no dot.
        val length = text.trim().toString().length

        for (i in 0 until maxEms) {

            paint.color = ContextCompat.getColor(context, R.color.color_DADADA)
            paint.strokeWidth = dip.toFloat()
            canvas.drawLine(left, (canvas.height - dip).toFloat(), left + lineWidth, (canvas.height - dip).toFloat(), paint)
            /**
             * 绘制中间圆点
             */
            if (i < length) {
                paint.color = Color.BLACK
                canvas.drawCircle(left + lineWidth.toFloat() / 2, canvas.height / 2f, context.dip(6).toFloat(), paint)
            }
            left += lineWidth + lineSpace
        }
    }


}
