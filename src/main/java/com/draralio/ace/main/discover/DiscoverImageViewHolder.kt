/*
 * Holds a grid cell for video list items. createHolder builds a FrameLayout containing one image
 * sized for three columns, and bindViewHolder loads a VideoListEntity.Item cover into it with
 * rounded corners. The cover view is found lazily by id, and proxyClick attaches the base
 * onClickListener to it.
 */
package com.draralio.ace.main.discover

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.common.AppConfig
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.loadUrlRound
import org.jetbrains.anko.dip
import org.jetbrains.anko.find
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageView

class DiscoverImageViewHolder(itemView: View) : BaseViewHolder(itemView) {
    companion object {
        fun createHolder(context: Context): DiscoverImageViewHolder {
            return context.frameLayout {
                imageView {
                    id = R.id.discover_item_image
                }.lparams(width = (AppConfig.screenWidth - dip(46)) / 3, height = dip(156))

            }.let { DiscoverImageViewHolder(it) }

        }
    }

    private val cover by lazy { itemView.find<ImageView>(R.id.discover_item_image) }

    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        if (data is VideoListEntity.Item) {
            with(data.cover) {
                // Null or empty covers are skipped. Others get a height-320 resize query appended.
                if (isNullOrEmpty().not()) {
                    cover.loadUrlRound("$this?x-oss-process=image/resize,h_320", 5)
                }
            }
        }
    }

    override fun proxyClick() {
        cover.setOnClickListener(onClickListener)
    }
}
