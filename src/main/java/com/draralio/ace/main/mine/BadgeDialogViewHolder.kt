/*
 * Builds a horizontally centered vertical stack of an 80x101 dp image above a bold white 17sp
 * label, entirely in code, and fills it from a BadgeListEntity.BadgeEntity when bound. The
 * file-private createRootView supplies the LinearLayout root to BaseViewHolder, and the init block
 * casts itemView back to LinearLayout to add the children. The lateinit image and text fields are
 * assigned in init, which runs inside the constructor, so they are set before bindViewHolder can
 * use them.
 */
package com.draralio.ace.main.mine

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.entity.BadgeListEntity
import com.draralio.net.loadUrl
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

/**
 * 勋章图标与名称
 */
class BadgeDialogViewHolder(context: Context) : BaseViewHolder(createRootView(context)) {
    private lateinit var image: ImageView
    private lateinit var text: TextView

    init {
        (itemView as LinearLayout).run {

            imageView {
                image = this
                imageResource = R.mipmap.icon_avatar_defult
            }.layoutParams = LinearLayout.LayoutParams(dip(80), dip(101))

            textView {
                // Qualified with the holder because a plain text inside the textView lambda would
                // resolve to the TextView's own property.
                this@BadgeDialogViewHolder.text = this
                setText("散财童子")
                textColor = Color.WHITE
                textSize = 17f
                typeface = Typeface.DEFAULT_BOLD
            }.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dip(11)
            }

        }
    }

    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)

        // For any other data type, the default icon and label set in init stay as they are.
        if(data is BadgeListEntity.BadgeEntity) {
            // Appends an image-resize query to the icon URL before loading it into the image view.
            image.loadUrl(data.icon + "?x-oss-process=image/resize,h_200")
            text.text = data.name
        }
    }
}

/**
 * The cast in init depends on this returning a LinearLayout, which verticalLayout does.
 */
private fun createRootView(context: Context): View {
    return context.verticalLayout {
        gravity = Gravity.CENTER_HORIZONTAL
    }
}
