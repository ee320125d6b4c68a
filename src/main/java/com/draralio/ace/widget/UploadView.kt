/*
 * Shows a cover image under a circle that fills from the bottom as percent rises. The percent
 * setter turns the value into percentHeight, a pixel offset from the top, and onDrawForeground
 * paints over the child image from it.
 */
package com.draralio.ace.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.support.v4.content.ContextCompat
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.draralio.ace.R
import com.draralio.net.loadUrlCircle

import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout

class UploadView(context: Context) : FrameLayout(context) {

    /**
     * Values above 100 are capped at 100, e.g. height 200 and percent 25 give 200 - 50 = 150, so
     * the fill covers the bottom quarter.
     */
    var percent:Int = 0

        set(value) {

            if (value > 100) field = 100
            else if (field != value) field = value
            // A percent set before layout leaves percentHeight at -1, so no fill is drawn until
            // percent is set again.
            if (height == 0) return
            percentHeight = (height - height.toFloat() * field / 100f)
            postInvalidate()
        }
    var imageCover:String = ""

        set(value) {
            // Reloads only when the URL changes, so rebinding the same cover does not restart the
            // load.
            if (field != value){
                field = value
                coverImage.loadUrlCircle(value, false)
            }
        }
    private var percentHeight = -1F

    lateinit var coverImage :ImageView
    var paint : Paint

    private var percentText:TextView? = null

    init {
        // Clears the layout's will-not-draw flag so the view's own draw pass, which calls
        // onDrawForeground, runs.
        setWillNotDraw(false)
        relativeLayout{

            coverImage = imageView().lparams {
                width = matchParent
                height = matchParent
            }

        }

        paint = Paint(Paint.ANTI_ALIAS_FLAG)
    }

    override fun onDrawForeground(canvas: Canvas) {
        super.onDrawForeground(canvas)
        // An unset offset becomes the full height, so no fill is drawn.
        if (percentHeight < 0f) percentHeight = height.toFloat()

        paint.strokeWidth = dip(1).toFloat()

        // Grey circle, then the accent colour clipped to it from percentHeight down
        val saveCount = canvas?.saveLayerAlpha(0f, 0f, width.toFloat(), height.toFloat(), 255, Canvas.ALL_SAVE_FLAG)
        paint.style = Paint.Style.FILL
        paint.color = Color.parseColor("#666666")
        paint.alpha = 150
        canvas?.drawCircle(width/2f, height/2f, width/2f - paint.strokeWidth/2f, paint)
        paint.color = ContextCompat.getColor(context, R.color.colorAccent)
        // SRC_IN keeps only the rectangle pixels that land on the grey circle in the saved layer,
        // so the fill takes the circle's shape.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas?.drawRect(0f, percentHeight, width.toFloat(), height.toFloat(), paint)
        paint.xfermode = null
        canvas?.restoreToCount(saveCount ?: 1)
        paint.style = Paint.Style.STROKE
        paint.color = Color.WHITE
        canvas?.drawCircle(width/2f, height/2f, width/2f - paint.strokeWidth, paint)
    }
}
