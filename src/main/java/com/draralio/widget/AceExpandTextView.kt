/*
 * Shows a text collapsed to a prefix that fits in about two view widths, and lets a tap switch
 * between that prefix and the full text. Setting textContent measures at once if the view has a
 * width; otherwise onMeasure picks up the pending flag. measureText posts its work, stores
 * textShow and resets to collapsed. isShow swaps the shown text and tells showListener, and onDraw
 * paints a white triangle at the lower right that points down or up by that state.
 */
package com.draralio.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.widget.TextView
import org.jetbrains.anko.bottomPadding

class AceExpandTextView(context: Context) : TextView(context) {

    var isTextChanged: Boolean = false
    var textContent: String = ""
        set(value) {
            if (field != value) {
                field = value
                isTextChanged = true
                // With no width yet, measuring waits for onMeasure, which still sees isTextChanged
                // as true.
                if (this.width != 0) {
                    measureText(value)
                }
            }
        }

    private var textShow: String = ""

    var showListener: ((Boolean) -> Unit)? = null

    /**
     * Each assignment rewrites text and calls the listener, even when the value is unchanged.
     */
    var isShow: Boolean = false
        set(value) {
            field = value
            if (value) {
                this.text = textContent
            } else {
                this.text = textShow
            }
            showListener?.invoke(value)
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (isTextChanged) {
            measureText(textContent)
        }
    }

    private fun measureText(value: String) {
        isTextChanged = false
        // Posting defers the work to the UI thread's queue, so width is read after the current
        // layout pass.
        post {
            val paint = Paint()
            paint.textSize = this.textSize
            var textWidth = paint.measureText(value)
            var index = value.length
            val viewWidth = width
            var decrease = 0
            if (index > 5) {
                // Shorten the text until it fits in about two lines, but keep at least 5 characters
                var isSucceed = !(textWidth / viewWidth > 2)
                while (textWidth / viewWidth > 2) {
                    // Far over, the prefix is halved: 1000 px of text in a 200 px view is a ratio
                    // of 5, so index drops from, say, 100 to 50; nearer two widths it drops one
                    // character per step.
                    if (textWidth / viewWidth > 4) {
                        decrease = 4
                        index /= 2
                        textWidth = paint.measureText(value, 0, index)
                    } else {
                        decrease = 4
                        index--
                        textWidth = paint.measureText(value, 0, index)
                    }
                    if (index < 5) {
                        index = 5
                        break
                    }
                    if (!(textWidth / viewWidth > 2)) {
                        isSucceed = true
                    }
                }
                if (!isSucceed) {
                    index = 5
                }
            }
            // decrease is 4 once any shortening ran, so the prefix ends four characters before
            // index. Text of five or fewer characters, or already within two widths, is shown
            // whole.
            textShow = value.substring(0, (if ((index - decrease) > value.length) value.length else index) - decrease)
            isShow = false
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val triangleSize = textSize
        // The triangle appears only when the text was actually cut and both strings exceed five
        // characters.
        if ((textShow != textContent) && (textContent.length > 5) && (textShow.length > 5)) {
            val paint = Paint()
            paint.color = Color.WHITE
            paint.isAntiAlias = true
            paint.style = Paint.Style.FILL

            val path = Path()
            val labWidth = width - paddingRight
            if (isShow) {
                // Expanded, a bottom padding of one text size leaves room under the text for the
                // upward triangle; collapsed, the downward triangle sits over the last line.
                if (paddingBottom != textSize.toInt()) {
                    bottomPadding = textSize.toInt()
                }
                path.moveTo(labWidth - triangleSize, height.toFloat())
                path.lineTo(labWidth - triangleSize * 2, height.toFloat())
                path.lineTo(labWidth - triangleSize * 1.5f, height - triangleSize * 0.6f)
            } else {
                if (paddingBottom != 0) {
                    bottomPadding = 0
                }
                path.moveTo(labWidth - triangleSize, height - triangleSize * 0.6f)
                path.lineTo(labWidth - triangleSize * 2, height - triangleSize * 0.6f)
                path.lineTo(labWidth - triangleSize * 1.5f, height.toFloat())
            }
            path.close()
            if (null != canvas) {
                canvas.drawPath(path, paint)
            }
        } else {
            if (paddingBottom != 0) {
                bottomPadding = 0
            }
        }

    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Taps toggle only when the prefix differs from the full text; otherwise TextView handles
        // the touch.
        if (event?.action == MotionEvent.ACTION_DOWN && textShow != textContent) {
            isShow = !isShow
            return true
        }
        return super.onTouchEvent(event)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Leaving the window returns the view to the collapsed prefix.
        isShow = false
    }
}
