/*
 * Builds and binds one cell of the followed-videos list, and reports when a video has been shown.
 * createHolder builds the cell view in code and sets the ids that the lazy fields look up later.
 * bindViewHolder fills the cover, avatar, description, nickname and relative time from a
 * VideoListEntity.Item. The attach and detach hooks share the event field and a delayed Runnable,
 * so a show event is sent only if the cell stays on screen for a second.
 */
package com.draralio.ace.main.follow

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.common.utils.timeToStringAgo
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.loadUrl
import com.draralio.net.loadUrlCircle
import com.draralio.net.report.EventPage
import com.draralio.net.report.EventPool
import com.draralio.net.report.EventReport
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.find
import org.jetbrains.anko.leftOf
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor

class FollowViewHolder(itemView: View) : BaseViewHolder(itemView) {

    /**
     * These lookups run on first use, so the ids set in createHolder must match these ids or find
     * fails.
     */
    private val coverImage: ImageView by lazy { itemView.find<ImageView>(R.id.follow_fragment_cover) }
    private val avatar: ImageView by lazy { itemView.find<ImageView>(R.id.follow_fragment_avatar) }
    private val descText: TextView by lazy { itemView.find<TextView>(R.id.follow_fragment_desc) }
    private val time: TextView by lazy { itemView.find<TextView>(R.id.follow_fragment_time) }
    private val nickname: TextView by lazy { itemView.find<TextView>(R.id.follow_fragment_nickname) }

    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        if (data is VideoListEntity.Item) {
            // Clearing both images first stops a recycled holder from showing the previous item's
            // pictures while new ones load, or when this item has no cover or avatar.
            coverImage.setImageDrawable(null)
            avatar.setImageDrawable(null)
            data.cover?.let {
                if (it.isNotEmpty()) {
                    // Appends an image-processing query that resizes the cover to a height of 320,
                    // so a smaller image is fetched.
                    coverImage.loadUrl(it + "?x-oss-process=image/resize,h_320")
                }
            }
            val user = data.user
            user?.avatarUrls?.let {
                if (it.isNotEmpty()) {
                    // Only the first avatar URL is used, and it is loaded with a circular crop.
                    avatar.loadUrlCircle(it.first())
                }
            }
            descText.text = data.videoName

            // A null user leaves the nickname text null, so the field shows nothing.
            nickname.text = data.user?.nickName
            time.text = data.createTime.timeToStringAgo()
        }
    }


    // Reports the show event only if the item is still visible when the delay has passed
    private var runnable: Runnable = Runnable {
        // A null event means it was already reported or the view was detached, so the Runnable
        // does nothing. Clearing it after the report keeps it to one report per attach.
        event?.let {
            if (itemView.windowVisibility == View.VISIBLE) {
                ReportRest.instance.report(it)
                event = null
            }
        }
    }

    /**
     * Shared by the attach hook, the Runnable and the detach hook. It is non-null only while a
     * report is pending.
     */
    var event: EventReport? = null

    override fun onViewAttachedToWindow() {
        super.onViewAttachedToWindow()
        // Skips items whose videoID is "0" and skips when an event is already pending. For videoID
        // "123" and logID "abc", the videoid value becomes "123:abc".
        if (event == null && (data as VideoListEntity.Item).videoID != "0") {
            event = EventPool.getEventReport().initData(
                    "videoid" to (data as VideoListEntity.Item).videoID + ":" + (data as VideoListEntity.Item).logID,
                    "referpage" to EventPage.FOLLOW_PAGE.value
            )
            event?.url = EventURL.VIDEO_SHOW.value
            // The one-second delay, together with the visibility check in the Runnable, means
            // cells that scroll past quickly are not reported.
            itemView.handler.postDelayed(runnable, 1000)
        }
    }

    override fun onViewDetachedFromWindow() {
        super.onViewDetachedFromWindow()
        // The callback is removed before the event is released, so the Runnable cannot report an
        // event that has already been released.
        itemView.handler.removeCallbacks(runnable)
        event?.isClose = true
        event?.releaseEvent()
        // Clearing the event lets the next attach create a new one, because the attach hook only
        // acts when the event is null.
        event = null
    }

    companion object {

        /**
         * 创建 Holder
         */
        fun createHolder(context: Context): FollowViewHolder {
            // Each cell is 300dp tall. The cover fills the whole cell, and a bottom-aligned
            // overlay holds the info row and the description.
            val itemView = context.relativeLayout {
                layoutParams = ViewGroup.LayoutParams(matchParent, dip(300))
                imageView {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    id = R.id.follow_fragment_cover
                }.lparams(matchParent, matchParent)

                relativeLayout {
                    backgroundResource = R.drawable.background_main_item_back

                    relativeLayout {

                        bottomPadding = dip(6)
                        gravity = Gravity.CENTER_VERTICAL
                        id = R.id.follow_fragment_info_container

                        imageView {
                            id = R.id.follow_fragment_avatar
                        }.lparams {
                            width = dip(17)
                            height = dip(17)
                            leftMargin = dip(16)
                        }

                        textView {
                            id = R.id.follow_fragment_time
                            textColorResource = R.color.color_E0E0E2
                            // Placeholder text that bindViewHolder replaces.
                            text = "11小时前"
                            textSize = 12f
                        }.lparams {
                            width = wrapContent
                            height = wrapContent
                            alignParentRight()
                            rightMargin = dip(8)
                        }

                        textView {
                            id = R.id.follow_fragment_nickname
                            textColorResource = R.color.color_E0E0E2
                            textSize = 12f
                            ellipsize = TextUtils.TruncateAt.END
                            singleLine = true
                        }.lparams {
                            width = wrapContent
                            height = dip(16)
                            // The nickname sits between the avatar and the time, so a long name is
                            // cut off with an ellipsis instead of overlapping the time.
                            rightOf(R.id.follow_fragment_avatar)
                            leftOf(R.id.follow_fragment_time)
                            leftMargin = dip(3)
                        }

                    }.lparams{
                        width = wrapContent
                        height = wrapContent
                        alignParentBottom()
                    }

                    textView {
                        id = R.id.follow_fragment_desc

                        gravity = Gravity.CENTER_VERTICAL

                        leftPadding = dip(16)
                        rightPadding = dip(15)

                        textColor = Color.WHITE
                        textSize = 14f
                        maxEms = 50
                        ellipsize = TextUtils.TruncateAt.END

                        // This second gravity assignment overrides the CENTER_VERTICAL set above.
                        // The 29dp bottom padding keeps the description above the info row, which
                        // is also aligned to the bottom.
                        gravity = Gravity.BOTTOM
                        bottomPadding = dip(29)
                    }.lparams {
                        width = wrapContent
                        height = wrapContent
                        alignParentBottom()
                    }
                }.lparams {
                    width = matchParent
                    height = wrapContent
                    alignParentBottom()
                }
            }

            return FollowViewHolder(itemView)
        }
    }
}
