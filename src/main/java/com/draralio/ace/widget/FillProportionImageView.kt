package com.draralio.ace.widget

import android.content.Context
import android.widget.ImageView

/**
 * 按图片比例填充的ImageView: fills the width it is given and takes the height in the picture's
 * proportion; without a picture it measures as an ImageView.
 */
class FillProportionImageView : ImageView {

    constructor(context: Context) : super(context)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val d = drawable
        if (d == null || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        val width = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(width, width * d.intrinsicHeight / d.intrinsicWidth)
    }
}
