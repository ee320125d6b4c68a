/*
 * Shows the image's bitmap cropped to a circle, drawn over a filled circle in `backCycleColor`.
 * `onMeasure` sets the radius to half the smaller measured side. `onDraw` paints the background
 * circle, then paints the same circle again using a `BitmapShader`. The shader scales the bitmap
 * so its shorter side matches the diameter and centres it, like a centre-crop. Setting
 * `backCycleColorResource` resolves the colour into `backCycleColor`, and that setter triggers a
 * redraw.
 */
package com.draralio.ace.widget

import android.content.Context
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.support.v4.content.ContextCompat
import android.widget.ImageView
import com.draralio.ace.R

/**
 * 圆形图片，重写ImageView
 */

class CycleImageView: ImageView{
    private var radius = 0f     // 圆的半径

    var backCycleColor:Int = 0
        set(value) {
            field = value
            invalidate()
        }

    var backCycleColorResource:Int = R.color.transparent
        set(value) {
            field = value
            backCycleColor = ContextCompat.getColor(context,value)
        }

    constructor(context: Context):super(context)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The radius depends on the measured size, so drawing before measurement uses a radius of
        // 0.
        radius = Math.min(measuredWidth, measuredHeight) / 2f
    }

    override fun onDraw(canvas: Canvas) {

        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        // 绘制背景圆
        paint.setColor(backCycleColor)
        canvas.drawCircle(width / 2f, height / 2f, radius, paint)

        val drawable = getDrawable()

        if (drawable != null) {
            // The drawable must be a `BitmapDrawable`; the `as` cast throws for any other type.
            val rawDrawable = drawable as BitmapDrawable

            val bitmap = rawDrawable.bitmap

            val bitmapShader = BitmapShader(
                bitmap, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP
            )
            // Scales the shorter bitmap side to the diameter. For example, with a 100×100 view
            // (radius 50) and a 200×400 bitmap, the factor is 0.5, giving 100×200. Translating by
            // (0, -50) then centres it, and the circle shows its middle.
            val scaleFactor = 2 * radius / Math.min(bitmap.height, bitmap.width)

            val matrix = Matrix()
            matrix.postScale(scaleFactor, scaleFactor, 0f, 0f)
            matrix.postTranslate(
                (width - bitmap.width * scaleFactor) * 0.5f,
                (height - bitmap.height * scaleFactor) * 0.5f
            )

            bitmapShader.setLocalMatrix(matrix)

            paint.setShader(bitmapShader)
            canvas.drawCircle(
                width / 2f, height / 2f, radius,
                paint
            )
            paint.setShader(null)
        }
    }
}
