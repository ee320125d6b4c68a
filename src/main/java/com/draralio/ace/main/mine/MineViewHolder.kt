/*
 * Shows one video from a user's video list as a draft, an item under audit or a published item,
 * and reports a video-show event once the item has stayed visible for a second. createHolder
 * builds the views in code, the lazy fields find them by id, and bindViewHolder switches the
 * badges and loads the cover. Attach takes an event from EventPool and posts a one-second check,
 * while detach cancels that check and releases any unreported event. The event field is shared by
 * these three paths, and null means no report is pending.
 */
package com.draralio.ace.main.mine

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.common.AppConfig
import com.draralio.common.utils.toRoundString
import com.draralio.net.cancelLoad
import com.draralio.net.loadUrl
import com.draralio.net.loadUrlWithOutMemory
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.report.EventPage
import com.draralio.net.report.EventPool
import com.draralio.net.report.EventReport
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.find
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalPadding

class MineViewHolder(itemView: View) : BaseViewHolder(itemView) {
    /**
     * Set on attach, then cleared either by the runnable once it has reported or by detach, so a
     * non-null value always means a report is still waiting.
     */
    var event: EventReport? = null
    /**
     * These ids are assigned only in createHolder, so the holder must wrap a view built by that
     * method.
     */
    private val videoCover by lazy { itemView.find<ImageView>(R.id.mine_item_cover) }
    private val typeImage by lazy { itemView.find<ImageView>(R.id.mine_item_type_icon) }
    private val typeText by lazy { itemView.find<TextView>(R.id.mine_item_type_text) }
    private val auditText by lazy { itemView.find<TextView>(R.id.mine_item_audit) }

    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        // Data of any other type returns early and leaves the views showing the last item bound.
        if (data !is VideoListEntity.Item) return
        //草稿 item
        if (data.isDraft) {

            // Drafts show the icon and text badge with the draft label, and the audit label stays
            // hidden.
            auditText.visibility = View.GONE
            typeImage.visibility = View.VISIBLE
            typeText.visibility = View.VISIBLE

            //设置图标
            typeImage.imageResource = R.mipmap.icon_draft
            //设置文字
            typeText.textResource = R.string.draftBox

            //设置封面
            val url = data.cover
            // With no cover URL, only cancelLoad is called here and no placeholder is set.
            if (!url.isNullOrEmpty()) {
                videoCover.loadUrlWithOutMemory(url)
            } else videoCover.cancelLoad()
        } else if (data.isAudit) {

            // Items under audit show only the audit label, so the icon and play count below are
            // set but stay hidden.
            typeImage.visibility = View.GONE
            auditText.visibility = View.VISIBLE
            typeText.visibility = View.GONE

            //设置图标
            typeImage.imageResource = R.mipmap.icon_mine_video_play
            //设置文字
            typeText.text = data.countInfo.numPlay.toRoundString()

            //设置封面
            videoCover.cancelLoad()
            //使用默认封面的标志
            var hasImage = true
            val url = data.cover
            if (!url.isNullOrEmpty()) {
                if (data.isDraft) {
                    videoCover.loadUrlWithOutMemory(url)
                } else {
                    videoCover.loadUrlWithOutMemory(url)
                }
            } else {
                // With an empty or null cover, the flag falls through to the audit placeholder
                // image below.
                hasImage = false
            }
            if (!hasImage) {
                videoCover.imageResource = R.mipmap.background_video_audit
            }
        } else {

            // Published items show the count badge and hide the audit label.
            typeImage.visibility = View.VISIBLE
            auditText.visibility = View.GONE
            typeText.visibility = View.VISIBLE

            // The logged-in user's own videos show their play count, and anyone else's videos show
            // their like count.
            when {
                //设置图标
                data.userID == AppConfig.userEntity.userID -> {
                    typeImage.imageResource = R.mipmap.icon_mine_video_play
                    //设置文字
                    typeText.text = data.countInfo.numPlay.toRoundString()
                }
                else -> {
                    typeImage.imageResource = R.mipmap.icon_mine_like_count
                    typeText.text = data.countInfo.numLike.toRoundString()
                }
            }

            if (data.isAudit) return

            //设置封面
            videoCover.cancelLoad()
            val url = data.cover
            // Clearing the drawable stops a recycled view from keeping the previous item's cover
            // when this item has none.
            if (url.isNullOrEmpty()) {
                videoCover.setImageDrawable(null)
                return
            }
            if (data.isDraft) {
                // The query asks the image service for a rendition 320 pixels high. Drafts also
                // pass cacheAble = false.
                videoCover.loadUrl(url + "?x-oss-process=image/resize,h_320", cacheAble = false)
            } else {
                videoCover.loadUrl(url + "?x-oss-process=image/resize,h_320")
            }
        }
    }

    override fun onViewAttachedToWindow() {
        super.onViewAttachedToWindow()
        // A pending event means a check is already posted, so a repeated attach does not create a
        // second report.
        if (event != null) return
        // A videoID of "0" returns before any event is created. Otherwise the source page is
        // MINE_PAGE for the user's own videos and OTHER_PAGE for other users' videos.
        val referPage = when {
            ((data as VideoListEntity.Item).videoID == "0") -> return
            (data as VideoListEntity.Item).userID == AppConfig.userEntity.userID -> EventPage.MINE_PAGE.value
            else -> EventPage.OTHER_PAGE.value
        }
        //上报
        event = EventPool.getEventReport().initData("videoid" to "${(data as VideoListEntity.Item).videoID}:${(data as VideoListEntity.Item).logID}", "referpage" to referPage)
        event?.url = EventURL.VIDEO_SHOW.value
        // The check runs 1000 ms later, and detach removes it if the item leaves the window first.
        itemView.handler.postDelayed(runnable, 1000)
    }

    override fun onViewDetachedFromWindow() {
        super.onViewDetachedFromWindow()
        itemView.handler.removeCallbacks(runnable)
        // Only an event that has not yet been reported is still here, because the runnable clears
        // the field after it reports.
        event?.isClose = true

        event?.releaseEvent()
        event = null
    }

    // 延迟后若 item 仍然可见, 上报曝光
    private var runnable = Runnable {
        val currentEvent = event
        // getGlobalVisibleRect returns true only while some part of the item is on screen, so an
        // item scrolled away but still attached is not reported.
        if (currentEvent != null && itemView.windowVisibility == View.VISIBLE && itemView.getGlobalVisibleRect(Rect())) {
            ReportRest.instance.report(currentEvent)
            // Clearing the field after reporting stops the later detach from closing and releasing
            // an event that has already been sent.
            event = null
        }
    }

    companion object {
        /**
         * The cover is 166 dp high with centre crop. The badge row and the audit label both align
         * to its bottom-right corner with the same margins, so they share one spot, and
         * bindViewHolder shows only one of them. The audit label starts as GONE.
         */
        fun createHolder(context: Context): MineViewHolder {
            val mineItem = context.relativeLayout {
                imageView {
                    id = R.id.mine_item_cover
                    scaleType = ImageView.ScaleType.CENTER_CROP
                }.lparams(matchParent, dip(166))
                linearLayout {
                    gravity = Gravity.CENTER_VERTICAL
                    imageView {
                        id = R.id.mine_item_type_icon
                        setImageResource(R.mipmap.icon_draft)
                    }.lparams(dip(13), dip(13))
                    textView {
                        setPadding(0, 0, 0, 0)
                        gravity = Gravity.CENTER
                        setShadowLayer(5f, 1f, 1f, ContextCompat.getColor(context, R.color.black_transparent))
                        id = R.id.mine_item_type_text
                        textColor = Color.WHITE
                        textSize = 12f
                        setText(R.string.draftBox)
                    }.lparams {
                        leftMargin = dip(2)
                    }
                }.lparams {
                    addRule(RelativeLayout.ALIGN_BOTTOM, R.id.mine_item_cover)
                    addRule(RelativeLayout.ALIGN_RIGHT, R.id.mine_item_cover)
                    rightMargin = dip(3)
                    bottomMargin = dip(4)
                }
                textView {
                    visibility = View.GONE
                    gravity = Gravity.CENTER
                    horizontalPadding = dip(7)
                    verticalPadding = dip(3)
                    textSize = 12f
                    textColor = Color.WHITE
                    id = R.id.mine_item_audit
                    text = "审核中"
                    backgroundResource = R.drawable.background_black_transparent_round3
                }.lparams {
                    addRule(RelativeLayout.ALIGN_BOTTOM, R.id.mine_item_cover)
                    addRule(RelativeLayout.ALIGN_RIGHT, R.id.mine_item_cover)
                    rightMargin = dip(3)
                    bottomMargin = dip(4)
                }
            }
            return MineViewHolder(mineItem)
        }
    }
}
