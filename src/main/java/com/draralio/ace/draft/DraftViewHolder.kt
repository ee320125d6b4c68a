/*
 * Binds a draft record into a list row and builds that row's view tree in code. A row shows a
 * music title bar only when its music differs from the previous row's music. The description turns
 * @[id:name] and #[id:name] markers into colored @name or #name text, and the cover image is
 * loaded from the draft. createViewHolder assigns the ids that the lazy fields later look up, so
 * the ids in both places must match. bindViewHolder expects dataList to be a List of DraftEntity
 * whose musicInfo is MusicInfo JSON.
 */
package com.draralio.ace.draft

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.buildVideo.MusicInfo
import com.draralio.ace.utils.AceForegroundColorSpan
import com.draralio.common.gsonInstance
import com.draralio.dblib.entity.DraftEntity
import com.draralio.net.loadUrl
import com.draralio.widget.LineView
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.below
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftOf
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent
import java.util.HashMap
import java.util.regex.Pattern

class DraftViewHolder(itemView: View) : BaseViewHolder(itemView) {

    /**
     * Each lazy field finds its view by id on first access. It then keeps that reference for the
     * life of the holder.
     */
    private val titleContainer: RelativeLayout by lazy { itemView.findViewById<RelativeLayout>(R.id.draft_item_titleContainer) }
    private val musicName: TextView by lazy { itemView.findViewById<TextView>(R.id.draft_item_musicName) }
    private val videoCover: ImageView by lazy { itemView.findViewById<ImageView>(R.id.draft_item_videoCover) }
    private val videoDesc: TextView by lazy { itemView.findViewById<TextView>(R.id.draft_item_videoDesc) }
    private val draftDelete: TextView by lazy { itemView.findViewById<TextView>(R.id.draft_item_delete) }
    private val anotherIcon: ImageView by lazy { itemView.findViewById<ImageView>(R.id.draft_item_anotherIcon) }
    private val anotherText: TextView by lazy { itemView.findViewById<TextView>(R.id.draft_item_anotherText) }

    /**
     * Does nothing when data is not a DraftEntity. position and dataList are needed only to read
     * the previous row's music.
     */
    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)

        // For position 0 the previous musicID is the literal "0", so the first row shows the bar
        // unless its own musicID equals "0". For any other row, the previous entry's musicInfo
        // JSON is parsed again on each bind.
        if (data is DraftEntity) {
            // 若当前和前者的音乐相同 - 则不显示音乐标题栏
            val prevMusicID = if (position == 0) "0" else gsonInstance.fromJson(((dataList as List<*>)[position - 1] as DraftEntity).musicInfo, MusicInfo::class.java).musicID
            val info = gsonInstance.fromJson(data.musicInfo, MusicInfo::class.java)
            // Worked example with music A, A, B: row 0 shows the bar with padding 0. Row 1 matches
            // the row above, so the bar is hidden with padding 0. Row 2 differs, so the bar is
            // shown with 10dp top padding that separates the new group.
            if (prevMusicID != info?.musicID) {

                // A new music group still hides the bar when the draft has neither a local nor a
                // remote music path.
                if (info.musicPath.isEmpty() && info.musicRemotePath.isEmpty()) {
                    titleContainer.visibility = View.GONE
                } else {
                    titleContainer.visibility = View.VISIBLE
                }
                // The extra 10dp gap goes only above a group that is not the first row.
                if (position != 0) {
                    itemView.topPadding = itemView.context.dip(10)
                } else {
                    itemView.topPadding = itemView.context.dip(0)
                }
            } else {
                // Every branch sets both padding and visibility, so a holder bound again does not
                // keep an earlier row's layout.
                itemView.topPadding = itemView.context.dip(0)
                titleContainer.visibility = View.GONE
            }
            // The name is set even when the bar is hidden, and falls back to an empty string.
            musicName.text = info?.musicName ?: ""
            // An empty description shows a placeholder string dimmed to 0.3 alpha. The other
            // branch sets alpha back to 1 for a holder bound again.
            if (data.videoDesc.isEmpty()) {
                videoDesc.textResource = R.string.draft_title_null
                videoDesc.alpha = 0.3f
            } else {
                val desc = data.videoDesc
                val atMap = HashMap<String, String>()
                if (desc.isEmpty()) {
                    videoDesc.text = desc
                } else {
                    // 将 @[id:name] 与 #[id:name] 标记替换为带颜色的 @name / #name
                    val matcher = Pattern.compile("(@|#)\\[([^:]+)\\:([^\\]]+)\\]").matcher(desc)
                    val builder = SpannableStringBuilder()
                    var last = 0
                    // Each pass copies the plain text between the previous match and this one,
                    // then adds the sign and the name. last records where the previous match
                    // ended.
                    while (matcher.find()) {
                        builder.append(desc.subSequence(last, matcher.start()))
                        var start = builder.length
                        if (start < 0) {
                            start = 0
                        }
                        // type is 0 for @ and 1 for #. It is passed to AceForegroundColorSpan
                        // together with the id from group 2.
                        val type: Int
                        if (matcher.group().startsWith("@")) {
                            builder.append("@")
                            // Stores the @ mention's name under its id in atMap.
                            atMap[matcher.group(2)] = matcher.group(3).toString()
                            type = 0
                        } else {
                            builder.append("#")
                            type = 1
                        }
                        builder.append(matcher.group(3))
                        // The span runs from just before the sign to the end of the name.
                        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge uncolored.
                        builder.setSpan(
                            AceForegroundColorSpan(matcher.group(2), type, Color.parseColor("#FCDB00")),
                            start,
                            builder.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        last = matcher.end()
                    }
                    // Copies the text after the last match. When nothing matched, last is 0, so
                    // the whole description is copied unchanged.
                    if (last < desc.length) {
                        builder.append(desc.subSequence(last, desc.length))
                    }
                    videoDesc.text = builder
                }
                videoDesc.alpha = 1f
            }
            // The cover is reloaded on every bind, so a holder bound again does not keep an
            // earlier row's image.
            videoCover.loadUrl(data.coverPath)
        }
    }

    /**
     * All three views use the same onClickListener from the base class. The View passed to onClick
     * identifies which one was tapped.
     */
    override fun proxyClick() {
        draftDelete.setOnClickListener(onClickListener)
        anotherIcon.setOnClickListener(onClickListener)
        anotherText.setOnClickListener(onClickListener)
    }

    companion object {
        /**
         * Builds the row without XML. The root is a frameLayout holding a relativeLayout with a
         * translucent background. Inside sit a 45dp title bar, the cover, the description and a
         * delete button, each placed below the title bar.
         */
        fun createViewHolder(context: Context): DraftViewHolder {
            return DraftViewHolder(
                context.frameLayout {
                    relativeLayout {
                        backgroundResource = R.color.color_8d_transparent
                        relativeLayout {
                            id = R.id.draft_item_titleContainer
                            // Music icon, 13dp square, 16dp from the left edge and centered
                            // vertically.
                            imageView {
                                id = R.id.draft_item_musicIcon
                                imageResource = R.mipmap.icon_music
                            }.lparams {
                                width = dip(13)
                                height = dip(13)
                                leftMargin = dip(16)
                                centerVertically()
                            }
                            textView {
                                id = R.id.draft_item_musicName
                                textSize = 13f
                                textColor = Color.WHITE
                            }.lparams {
                                rightOf(R.id.draft_item_musicIcon)
                                leftMargin = dip(6)
                                centerVertically()
                            }
                            // Arrow icon pinned to the right edge. The "new video again" text is
                            // placed left of it, and both share the same click listener.
                            imageView {
                                id = R.id.draft_item_anotherIcon
                                imageResource = R.mipmap.icon_right_enter
                            }.lparams {
                                alignParentRight()
                                width = dip(12)
                                rightMargin = dip(17)
                                centerVertically()
                                height = dip(16)
                            }
                            textView {
                                id = R.id.draft_item_anotherText
                                textSize = 13f
                                textResource = R.string.draft_new_video_again
                                textColorResource = R.color.colorAccent
                            }.lparams {
                                leftOf(R.id.draft_item_anotherIcon)
                                rightMargin = dip(6)
                                centerVertically()
                            }
                            // A 1dp divider at 0.2 alpha along the bottom of the title bar.
                            ankoView({ LineView(it) }, theme = 0) {
                                alpha = 0.2f
                                backgroundResource = R.color.color_97
                            }.lparams {
                                width = matchParent
                                height = dip(1)
                                alignParentBottom()
                            }
                        }.lparams {
                            width = matchParent
                            height = dip(45)
                        }
                        // The cover is 70x80dp and CENTER_CROP fills that box while keeping the
                        // image's aspect ratio.
                        imageView {
                            id = R.id.draft_item_videoCover
                            scaleType = ImageView.ScaleType.CENTER_CROP
                        }.lparams {
                            width = dip(70)
                            height = dip(80)
                            bottomMargin = dip(15)
                            topMargin = dip(15)
                            below(R.id.draft_item_titleContainer)
                            leftMargin = dip(17)
                        }
                        // The description is placed right of the cover and fixed at 182dp wide, so
                        // long text wraps instead of reaching the delete button.
                        textView {
                            id = R.id.draft_item_videoDesc
                            textSize = 14f
                            textColor = Color.WHITE
                        }.lparams {
                            width = dip(182)
                            height = wrapContent
                            rightOf(R.id.draft_item_videoCover)
                            leftMargin = dip(11)
                            below(R.id.draft_item_titleContainer)
                            topMargin = dip(17)
                        }
                        // The delete button is right-aligned with a 41dp top margin, which lines
                        // it up roughly with the middle of the 80dp cover.
                        textView {
                            id = R.id.draft_item_delete
                            backgroundResource = R.mipmap.background_delete
                            textSize = 14f
                            alpha = 0.6f
                            textColor = Color.WHITE
                            gravity = Gravity.CENTER
                            textResource = R.string.delete
                        }.lparams {
                            width = dip(57)
                            height = dip(29)
                            rightMargin = dip(14)
                            below(R.id.draft_item_titleContainer)
                            alignParentRight()
                            topMargin = dip(41)
                        }
                    }
                }
            )
        }
    }
}
