/*
 * Shows one audio entry in the music selection list and reports when it has been on screen.
 * createHolder builds the row in code and tags views with the ids that the lazy lookups later
 * find. bindViewHolder then fills those views from an AudioEntity, and proxyClick routes the more,
 * collect and confirm views to the shared click listener. The attach and detach callbacks run a
 * one-second delayed show report. Attach, detach and the delayed runnable share the event field:
 * attach sets it, and it is cleared either after reporting or on detach.
 */
package com.draralio.ace.selectMusic.musicList

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.net.entity.AudioEntity
import com.draralio.net.loadUrl
import com.draralio.net.report.EventPage
import com.draralio.net.report.EventPool
import com.draralio.net.report.EventReport
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest
import com.draralio.widget.LineView
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.below
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.find
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftOf
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class MusicViewHolder(itemView: View) : BaseViewHolder(itemView) {

    /**
     * Views are looked up on first use, so each lookup relies on createHolder having given a view
     * the matching id.
     */
    private val imageMoreVideo by lazy { itemView.find<ImageView>(R.id.music_recycle_item_more) }

    private val imageCollection by lazy { itemView.find<ImageView>(R.id.music_recycle_item_collect) }

    private val imagePlay by lazy { itemView.find<ImageView>(R.id.music_recycle_item_play) }

    private val cover by lazy { itemView.find<ImageView>(R.id.music_recycle_item_image) }

    private val musicName by lazy { itemView.find<TextView>(R.id.music_recycle_item_name) }

    private val musicAuthor by lazy { itemView.find<TextView>(R.id.music_recycle_item_author) }

    private val musicTime by lazy { itemView.find<TextView>(R.id.music_recycle_item_time) }

    /**
     * This is the whole confirm bar layout, so its visibility shows or hides the entire bar, not
     * just its label.
     */
    private val confirmAndUse by lazy { itemView.find<View>(R.id.music_recycle_confirm_use) }

    /**
     * Only an AudioEntity changes the row; any other data leaves the views as the previous binding
     * left them. Each visual state is set in both branches because holders are reused for other
     * entries.
     */
    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)

        if (data is AudioEntity) {
            // Only the entry marked as playing shows the pause icon and the confirm bar; all
            // others get the play icon, and the bar is set to GONE so the row shrinks.
            if (data.isPlay) {
                imagePlay.setImageResource(R.mipmap.icon_pause)
                confirmAndUse.visibility = View.VISIBLE;

            } else {
                confirmAndUse.visibility = View.GONE;

                imagePlay.setImageResource(R.mipmap.icon_play_main)
            }
            if (!data.cover.isNullOrEmpty()) {
                cover.loadUrl(data.cover!!.first())
            }
            // A null or empty cover list falls back to the local-music image, which also replaces
            // a cover left from an earlier binding.
            if (data.cover.isNullOrEmpty()) {
                cover.setImageResource(R.mipmap.icon_local_music_cover)
            }
            data.cover?.firstOrNull()?.let { cover.loadUrl(it, R.mipmap.icon_local_music_cover) }

            // A missing title is written back into the entity, not just the view, so the
            // placeholder stays with the entry for later binds.
            if (data.title.isNullOrEmpty()) {
                data.title = "无标题"
            }
            musicName.text = data.title
            musicAuthor.text = data.nickname
            musicTime.text = data.duration
            // Only 0 means not collected; any other value shows the filled star.
            if (data.isCollect == 0) {
                imageCollection.setImageResource(R.mipmap.star_uncollection)
            } else {
                imageCollection.setImageResource(R.mipmap.star_collection)
            }
            // Local entries hide the collect and more buttons. Remote ones make them visible
            // again, since a reused row may have hidden them.
            if (data.isLocal) {
                imageCollection.visibility = View.GONE
                imageMoreVideo.visibility = View.GONE
            } else {
                imageCollection.visibility = View.VISIBLE
                imageMoreVideo.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Only these three views get the shared listener; the play icon and cover get none here.
     */
    override fun proxyClick() {
        imageMoreVideo.setOnClickListener(onClickListener)
        imageCollection.setOnClickListener(onClickListener)
        confirmAndUse.setOnClickListener(onClickListener)

    }

    override fun onViewAttachedToWindow() {
        super.onViewAttachedToWindow()
        // A pending report means this row is already being timed, so a repeated attach keeps the
        // first report instead of taking a second one from the pool.
        if (event != null) return
        // The report is tagged with the audio id and this page as the referring page, then given
        // the show URL.
        event = EventPool.getEventReport().initData("audioid" to (data as AudioEntity).audioID,
                "referpage" to EventPage.SELECT_MUSIC_PAGE.value)
        event?.url = EventURL.AUDIO_SHOW.value
        // Reporting waits 1000 ms; if the row detaches first, the runnable is removed and nothing
        // is sent.
        itemView.handler.postDelayed(runnable, 1000)
    }

    override fun onViewDetachedFromWindow() {
        super.onViewDetachedFromWindow()
        // Cancelling the runnable first keeps a report from being sent for a row that left the
        // screen within the delay.
        itemView.handler.removeCallbacks(runnable)
        // A report still held here was never sent, so it is closed and released. After a sent
        // report, event is already null and these calls do nothing.
        event?.isClose = true
        event?.releaseEvent()
        event = null
    }

    /**
     * Holds the show report between attach and either the delayed send or detach; null means none
     * is pending.
     */
    var event: EventReport? = null

    // Reports the show event only if the item is still visible after the delay
    private val runnable = Runnable {

        val pendingEvent = event
        // windowVisibility checks the window holding the row. If that window is hidden, the report
        // is kept and later released on detach.
        if (pendingEvent != null && itemView.windowVisibility == View.VISIBLE) {
            ReportRest.instance.report(pendingEvent)
            // The report now belongs to ReportRest, which hands it back to the pool; a detach
            // must not hand it back a second time.
            event = null
        }
    }

    companion object {

        /**
         * Builds the row in code: an 80dp info area, the confirm bar below it and a 1dp divider
         * below the bar.
         */
        fun createHolder(context: Context): MusicViewHolder {
            val v = context.relativeLayout {

                relativeLayout {
                    id = R.id.music_recycle_item_ui_container

                    // This image is drawn before the cover and sits 20dp further right (left
                    // margin 35 versus 15). The cover overlaps it, and its right part shows beside
                    // the cover.
                    imageView{
                        padding = dip(7)
                        imageResource = R.mipmap.background_main_music
                    }.lparams(width = dip(60), height = dip(60)) {
                        centerVertically()
                        leftMargin = dip(35)
                    }

                    imageView {
                        id = R.id.music_recycle_item_image
                    }.lparams(width = dip(60), height = dip(60)) {
                        centerVertically()
                        leftMargin = dip(15)
                    }
                    // Same size and margin as the cover, so the icon is drawn over it. 20dp
                    // padding on each side leaves a 20dp icon in the centre of the 60dp square.
                    imageView {
                        id = R.id.music_recycle_item_play
                        padding = dip(20)
                        imageResource = R.mipmap.icon_pause
                    }.lparams(width = dip(60), height = dip(60)) {
                        centerVertically()
                        leftMargin = dip(15)
                    }
                    // The text column starts 27dp right of the cover, at 15 + 60 + 27 = 102dp from
                    // the left edge.
                    verticalLayout {
                        // The name is capped at 190dp and one line, ending with an ellipsis when
                        // longer.
                        textView {
                            id = R.id.music_recycle_item_name
                            textSize = 14f
                            textColor = android.graphics.Color.BLACK
                            ellipsize = TextUtils.TruncateAt.END
                            typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                            singleLine = true
                        }.lparams(width = dip(190))
                        linearLayout {
                            gravity = Gravity.CENTER_VERTICAL
                            textView {
                                id = R.id.music_recycle_item_author
                                textSize = 12f
                                textColorResource = R.color.color_999
                                // maxEms 8 limits the author width relative to its text size, and
                                // longer names are ellipsized.
                                maxEms = 8
                                singleLine = true;
                                ellipsize = TextUtils.TruncateAt.END
                            }.lparams(wrapContent, height = wrapContent)
                            imageView {
                                imageResource = R.mipmap.icon_time
                            }.lparams(width = dip(10), height = dip(10)) {
                                leftMargin = dip(15);
                                rightMargin = dip(6)
                                gravity = Gravity.CENTER_VERTICAL;
                            }
                            textView {
                                id = R.id.music_recycle_item_time
                                textSize = 11f;

                            }
                        }.lparams(width = wrapContent, height = wrapContent) {
                            topMargin = dip(5)
                        }

                    }.lparams(width = wrapContent, height = wrapContent) {
                        rightOf(R.id.music_recycle_item_image)
                        leftMargin = dip(27)
                        centerVertically()
                    }
                    imageView {
                        id = R.id.music_recycle_item_more
                        padding = dip(8)
                        imageResource = R.mipmap.icon_video_about_music
                    }.lparams(width = dip(34), height = dip(34)) {
                        centerVertically()
                        alignParentRight()
                        rightMargin = dip(15)

                    }

                    // The star is placed left of the more button by id, so it moves with that
                    // button.
                    imageView {
                        id = R.id.music_recycle_item_collect
                        padding = dip(8)
                        imageResource = R.mipmap.star_uncollection
                    }.lparams(width = dip(34), height = dip(34)) {
                        centerVertically()
                        leftOf(R.id.music_recycle_item_more)
                    }

                }.lparams(width = matchParent, height = dip(80))

                // bindViewHolder toggles the bar by this id, and the divider is placed below it.
                linearLayout {
                    id = R.id.music_recycle_confirm_use
                    backgroundResource = R.drawable.background_select_music_comfirm
                    gravity = Gravity.CENTER

                    imageView {
                        imageResource = R.mipmap.icon_to_record
                    }.lparams(width = dip(15), height = dip(10)) {
                        rightMargin = dip(2)
                    }

                    textView {
                        textColor = Color.WHITE
                        textSize = 14f
                        setText(R.string.select_music_confirm)
                    }
                }.lparams(width = matchParent, height = dip(37)) {
                    below(R.id.music_recycle_item_ui_container)
                    topMargin = dip(5)
                    rightMargin = dip(15)
                    leftMargin = dip(15)
                    bottomMargin = dip(14)
                }

                // A 1dp divider; theme 0 leaves the context unwrapped.
                ankoView({ LineView(it) }, 0) {
                    setBackgroundResource(R.color.color_F2)
                }.lparams(width = matchParent, height = dip(1)) {
                    below(R.id.music_recycle_confirm_use)

                }

            }
            // The holder wraps the outer layout, so its lookups search this whole tree.
            return MusicViewHolder(v)
        }

    }

}
