/*
 * Renders one challenge row: a header with a tag icon, the challenge title, and a right-aligned
 * label with an arrow, above a horizontal scrolling list of video covers. The whole layout is
 * built in code inside an initially empty frame, and lazy view lookups read it afterwards.
 * bindViewHolder stores the challenge item in a ChallengeItemModel that receives this holder.
 * setVideoList fills the inner list separately, so the covers shown come from the entity last
 * passed there, not from the bind call.
 */
package com.draralio.ace.main.challenge

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.draralio.ace.Ace
import com.draralio.ace.R
import com.draralio.ace.base.BaseRecycleAdapter
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.common.CommonRecycleAdapter
import com.draralio.ace.common.SpaceItemDecoration
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.videoList.VideoListActivity
import com.draralio.net.entity.ChallengeListEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.report.EventPage

import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftOf
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.recyclerview.v7.recyclerView

class ChallengeViewHolder(context: Context) : BaseViewHolder(context.frameLayout {}) {

    // Created on first access, after construction, and given this holder. Its data is what the
    // inner list's click handler reads.
    private val model by lazy { ChallengeItemModel(itemView.context, this) }

    // These lookups are lazy because property initializers run in declaration order before the
    // init block. An eager findViewById here would return null before the header views exist, and
    // the cast would throw.
    private val number by lazy { itemView.findViewById<View>(R.id.discover_item_right_num) as TextView }
    private val tag by lazy { itemView.findViewById<View>(R.id.discover_item_tag_text) as TextView }
    private val enter by lazy { itemView.findViewById<View>(R.id.discover_item_right_enter) as ImageView }

    private val videoRecycle by lazy { itemView.findViewById<View>(R.id.discover_item_recycle) as RecyclerView }

    init {
        // The base class was handed an empty frameLayout, so the whole row is added to it here.
        val group = itemView as ViewGroup
        group.addView(context.verticalLayout {

            relativeLayout {
                imageView(R.mipmap.icon_tag) {

                }.lparams(width = dip(13), height = dip(13)) {
                    centerVertically()
                }

                textView {
                    id = R.id.discover_item_tag_text
                    textColor = Color.WHITE
                    textSize = 14f
                    singleLine = true
                    ellipsize = TextUtils.TruncateAt.END
                }.lparams(width = wrapContent, height = wrapContent) {
                    leftMargin = dip(15)
                    // The right margin keeps a long title, which is ellipsized on one line, from
                    // running under the label and arrow at the right edge.
                    rightMargin = dip(50)
                    centerVertically()
                }

                imageView {
                    id = R.id.discover_item_right_enter
                    val space = dip(2)
                    setPadding(space, space, space, space)
                    imageResource = R.mipmap.back_right_white
                }.lparams(width = dip(16), height = dip(16)) {
                    alignParentRight()
                    centerVertically()
                    rightMargin = dip(2)
                }

                textView {
                    id = R.id.discover_item_right_num
                    text = "进入"
                    textColor = Color.WHITE
                    textSize = 14f
                    rightPadding = dip(2)
                }.lparams(width = wrapContent, height = wrapContent) {
                    // Placed directly left of the arrow. proxyClick wires both views to the same
                    // listener.
                    leftOf(R.id.discover_item_right_enter)
                    centerVertically()
                }

            }.lparams(width = matchParent, height = dip(20))


            recyclerView {
                id = R.id.discover_item_recycle
                // Each inner cell is a VideoImageViewHolder, and the second lambda handles a tap
                // on the cell at position. While no challenge is bound (model.data is null), a tap
                // does nothing.
                adapter = CommonRecycleAdapter({ ctx, _ ->
                    VideoImageViewHolder(ctx)
                }, { _, position ->
                    model.data
                            ?.let {
                                // the challenge's videos go through the application, the intent only carries an empty entity
                                (context.applicationContext as? Ace)?.videoList = it.videoListEntity
                                // Opens the video list in challenge mode at the tapped index and
                                // tags the report page as the home challenge list.
                                context.startActivity<VideoListActivity>(ArgumentKey.VIDEO_ENTITY.value to VideoListEntity(),
                                        ArgumentKey.VIDEO_ENTITY_TYPE.value to ArgumentValue.VIDEO_TYPE_CHALLENGE,
                                        ArgumentKey.VIDEO_SELECT_POSITION.value to position,
                                        ArgumentKey.REPORT_PAGE.value to EventPage.HOME_CHALLENGE.value)
                            }
                })
                // Adds 8 dp spacing between covers and lays them out left to right in one row.
                addItemDecoration(SpaceItemDecoration(dip(8)))
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

            }.lparams(width = matchParent, height = wrapContent) {
                topMargin = dip(8)
            }

        })
    }

    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        // Data of any other type is ignored, which leaves the previous title and model data in
        // place.
        when (data) {
            is ChallengeListEntity.Item -> {
                model.data = data
                tag.text = data.title
            }
        }
    }

    // The header's arrow and label both forward to the base holder's onClickListener, while the
    // cover cells use the adapter's own click lambda.
    override fun proxyClick() {
        enter.setOnClickListener(onClickListener)
        number.setOnClickListener(onClickListener)

    }

    // This is separate from bindViewHolder, so the inner list keeps its previous items until this
    // is called again with new data.
    fun setVideoList(entity: VideoListEntity) {
        val items = entity.data.items
        (videoRecycle.adapter as BaseRecycleAdapter<RecyclerView.ViewHolder>).setNewData(items)
    }

}
