/*
 * Shows one video cover in a challenge row's horizontal list. Its width is a third of the screen
 * width minus 46 dp, and taps on the image go to the base holder's click listener.
 */
package com.draralio.ace.main.challenge

import android.content.Context
import android.view.View
import android.widget.ImageView

import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.common.AppConfig
import com.draralio.net.cancelLoad
import com.draralio.net.loadUrlRound
import com.draralio.net.entity.VideoListEntity

import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageView

class VideoImageViewHolder(context: Context) : BaseViewHolder(context.frameLayout {
    imageView {
        id = R.id.discover_item_image
    }.lparams(width = (AppConfig.screenWidth - dip(46)) / 3, height = dip(156))

}) {

    private val cover by lazy { itemView.findViewById<View>(R.id.discover_item_image) as ImageView }

    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        when (data) {
            is VideoListEntity.Item -> {
                val coverUrl = data.cover
                // A null or empty URL clears the recycled view's old image.
                if (!coverUrl.isNullOrEmpty()) {
                    // The x-oss-process query asks the storage service for the image resized to
                    // 320 px high, so a thumbnail is fetched instead of the full cover.
                    cover.loadUrlRound("$coverUrl?x-oss-process=image/resize,h_320", 5)
                } else cover.cancelLoad()
            }
        }
    }

    // Only the image is clickable, and it reports to the listener supplied by the base holder.
    override fun proxyClick() {
        cover.setOnClickListener(onClickListener)
    }
}
