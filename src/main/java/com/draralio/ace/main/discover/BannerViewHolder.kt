/*
 * Holds a banner row: at construction it adds a full-width, 85dp-high image to the FrameLayout
 * item view, and it binds a BannerEntity.Item cover to that image. proxyClick forwards clicks on
 * the image to the base holder's onClickListener.
 */
package com.draralio.ace.main.discover

import android.content.Context
import android.widget.FrameLayout
import android.widget.ImageView
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.entity.BannerEntity
import com.draralio.net.loadUrlRound
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.verticalPadding

class BannerViewHolder(context: Context) : BaseViewHolder(context) {
    lateinit var banner: ImageView
    override fun proxyClick() {
        super.proxyClick()
        banner.setOnClickListener(onClickListener)
    }

    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        if (data is BannerEntity.Item) {
            with(data.cover) {
                // A null or empty cover skips loading, so the image keeps its previous content.
                // Otherwise a height-200 resize query is appended before the rounded load.
                if (isNullOrEmpty().not()) banner.loadUrlRound("$this?x-oss-process=image/resize,h_200", 8)
            }

        }
    }

    init {
        // The cast assumes the base constructor built a FrameLayout item view, and it throws
        // ClassCastException otherwise.
        banner = (itemView as FrameLayout).imageView {
            horizontalPadding = dip(5)
            verticalPadding = dip(5)
            scaleType = ImageView.ScaleType.CENTER_CROP
            layoutParams = FrameLayout.LayoutParams(matchParent, dip(85))
        }
    }
}
