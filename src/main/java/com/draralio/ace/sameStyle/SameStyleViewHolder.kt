/*
 * Shows one row of the same-style grid, with a cover image and a rank label, and reports a view
 * impression for that video. createViewHolder builds the layout in code and gives the children the
 * ids that the lazy lookups later find. Attaching to the window creates a report event and
 * schedules runnable for one second later. Detaching cancels that callback and releases the event.
 * runnable sends the report only if the row is still visible, and then drops the event, so each
 * attach reports at most once.
 */
package com.draralio.ace.sameStyle

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.net.cancelLoad
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.loadUrl
import com.draralio.net.report.EventPage
import com.draralio.net.report.EventPool
import com.draralio.net.report.EventReport
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest
import org.jetbrains.anko.dip
import org.jetbrains.anko.find
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class SameStyleViewHolder(itemView: View) : BaseViewHolder(itemView){

    var event : EventReport? = null

    private val videoCover by lazy { itemView.find<ImageView>(R.id.same_item_video_cover) }
    private val videoNumber by lazy { itemView.find<TextView>(R.id.same_item_video_number) }

    companion object {
        fun createViewHolder(context: Context) : SameStyleViewHolder{
            return SameStyleViewHolder(context.relativeLayout {
                // Every row has a fixed height of 167dp and fills the full width.
                layoutParams = RelativeLayout.LayoutParams(matchParent,dip(167))
                imageView {
                    id = R.id.same_item_video_cover
                    scaleType = ImageView.ScaleType.CENTER_CROP
                }.lparams(matchParent,matchParent)
                textView {
                    id = R.id.same_item_video_number
                    textColor = Color.WHITE
                    textSize = 16f
                    setShadowLayer(5f, 1f, 1f, ContextCompat.getColor(context,R.color.black_transparent))
                }.lparams(wrapContent,wrapContent){
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    rightMargin = dip(7)
                    bottomMargin = dip(5)
                }
            })
        }
    }

    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        if(data is VideoListEntity.Item){
            val cover = data.cover
            // A null or empty cover clears whatever image the view already held.
            if(cover != null && cover.isNotEmpty()){
                videoCover.loadUrl(cover)
            } else videoCover.cancelLoad()

            // Only the first three positions get a rank, e.g. position 0 shows "NO.1". Other rows
            // are set to empty text so a recycled view does not keep an old rank.
            if(position < 3){
                videoNumber.text = "NO.${position+1}"
            }else{
                videoNumber.text = ""
            }
        }
    }

    override fun onViewAttachedToWindow() {
        super.onViewAttachedToWindow()
        // The cast assumes the bound data is a VideoListEntity.Item. The videoid value joins
        // videoID and logID with a colon.
        event = EventPool.getEventReport().initData("videoid" to (data as VideoListEntity.Item).videoID + ":" + (data as VideoListEntity.Item).logID,
                "referpage" to EventPage.SAME_STYLE.value)
        event?.url = EventURL.VIDEO_SHOW.value
        itemView.handler.postDelayed(runnable,1000)
    }

    override fun onViewDetachedFromWindow() {
        super.onViewDetachedFromWindow()
        // The callback is removed first so the pending report cannot fire after the event has been
        // released.
        itemView.handler.removeCallbacks(runnable)

        event?.isClose = true
        event?.releaseEvent()
        event = null
    }

    private var runnable = Runnable {
        // windowVisibility checks that the row is really on screen. Setting event to null after
        // the report means the detach step has nothing left to release.
        if(event != null && itemView.windowVisibility == View.VISIBLE){
            ReportRest.instance.report(event!!)
            event = null
        }
    }
}
