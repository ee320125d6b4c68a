/*
 * Builds and fills a list row that shows a title above four circular avatar images.
 * createViewHolder assembles the row in code with Anko and gives each child a fixed resource id.
 * The lazy find fields look those ids up in itemView, so the ids in the builder and in the fields
 * must stay in step. bindViewHolder copies an AvatarBean's title, images and circle colours into
 * those views and leaves the row unchanged for any other data type.
 */
package com.draralio.ace.setting.selectAvatar

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.widget.CycleImageView

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.find
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class AvatarViewHolder(itemView: View) : BaseViewHolder(itemView) {
    /**
     * Lazy, so each lookup runs once on first use; by then the row built in createViewHolder
     * already holds the id.
     */
    private val title by lazy { itemView.find<TextView>(R.id.avatar_holder_title) }
    private val head1 by lazy { itemView.find<CycleImageView>(R.id.avatar_holder_head1) }
    private val head2 by lazy { itemView.find<CycleImageView>(R.id.avatar_holder_head2) }
    private val head3 by lazy { itemView.find<CycleImageView>(R.id.avatar_holder_head3) }
    private val head4 by lazy { itemView.find<CycleImageView>(R.id.avatar_holder_head4) }

    /**
     * Reads indexes 0 to 3 of both arrays, so each must hold at least four entries. A shorter
     * array throws, and entries beyond the fourth are never shown.
     */
    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        if (data is AvatarBean) {
            title.text = data.title
            head1.imageResource = data.avatar.first()
            head2.imageResource = data.avatar[1]
            head3.imageResource = data.avatar[2]
            head4.imageResource = data.avatar[3]
            // Background entries are colour resource ids for the circle behind each image, paired
            // with the avatar array by index.
            head1.backCycleColorResource = data.background.first()
            head2.backCycleColorResource = data.background[1]
            head3.backCycleColorResource = data.background[2]
            head4.backCycleColorResource = data.background[3]
        }
    }

    companion object {
        fun createViewHolder(context: Context): AvatarViewHolder {
            // The vertical layout built here is the view passed in as itemView.
            return AvatarViewHolder(context.verticalLayout {
                topPadding = dip(7)
                bottomPadding = dip(10)
                // The row height is fixed at 113dp. Padding, margin and the image strip take
                // 7+14+60+10 = 91dp, leaving 22dp for the title line.
                layoutParams = LinearLayout.LayoutParams(matchParent, dip(113))
                backgroundResource = R.mipmap.background_head_select_png
                textView {
                    id = R.id.avatar_holder_title
                    textColor = Color.WHITE
                    // Shown only until bindViewHolder sets data.title.
                    text = "白富美"
                    textSize = 16f
                    gravity = Gravity.CENTER_HORIZONTAL
                }.lparams(matchParent, wrapContent)
                linearLayout {
                    // Each image has width 0 and weight 1, so the four split the strip's width,
                    // less 30dp of padding, equally.
                    horizontalPadding = dip(15)
                    ankoView({ CycleImageView(it) }, theme = 0) {
                        id = R.id.avatar_holder_head1
                        // This image and colour show until bindViewHolder overwrites them from the
                        // bean.
                        imageResource = R.mipmap.icon_head1
                        backCycleColorResource = R.color.colorAccent
                    }.lparams(width = 0, height = matchParent, weight = 1f)
                    ankoView({ CycleImageView(it) }, theme = 0) {
                        backCycleColorResource = R.color.colorAccent
                        id = R.id.avatar_holder_head2
                        imageResource = R.mipmap.icon_head1
                    }.lparams(width = 0, height = matchParent, weight = 1f)
                    ankoView({ CycleImageView(it) }, theme = 0) {
                        id = R.id.avatar_holder_head3
                        backCycleColorResource = R.color.colorAccent
                        imageResource = R.mipmap.icon_head1
                    }.lparams(width = 0, height = matchParent, weight = 1f)
                    ankoView({ CycleImageView(it) }, theme = 0) {
                        id = R.id.avatar_holder_head4
                        backCycleColorResource = R.color.colorAccent
                        imageResource = R.mipmap.icon_head1
                    }.lparams(width = 0, height = matchParent, weight = 1f)
                }.lparams(matchParent, dip(60)) {
                    topMargin = dip(14)
                }
            })
        }
    }

}
