/*
 * Shows one followed user as a round avatar with an optional level badge and a red activity dot,
 * with the nickname below. createHolder builds the view tree in code and gives each child an id.
 * The lazy fields find those children by the same ids. bindViewHolder fills them from a
 * UserListEntity.FollowUser. The optional getLastTime supplier sets the cutoff time for the red
 * dot; without it, the current time is used.
 */
package com.draralio.ace.main.follow

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.net.entity.UserListEntity
import com.draralio.net.loadUrlCircle
import org.jetbrains.anko.find
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * The item view passed in must contain all four ids looked up below, as the view built by
 * createHolder does.
 */
class HeadViewHolder(itemView: View): BaseViewHolder(itemView) {

    /**
     * Each view is found once, on first use, and then reused on every later bind.
     */
    private val avatarImage: ImageView by lazy { itemView.find<ImageView>(R.id.follow_fragment_head_avatar) }
    private val vipImage: ImageView by lazy { itemView.find<ImageView>(R.id.user_vip) }
    private val userRed: ImageView by lazy { itemView.find<ImageView>(R.id.user_red) }
    private val nameText: TextView by lazy { itemView.find<TextView>(R.id.follow_fragment_head_name) }

    /**
     * Supplies the reference time for the red dot. The caller of createHolder sets it, and it may
     * stay null.
     */
    var getLastTime: (() -> Int)? = null


    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        // Data of any other type makes the bind return early, so the views keep whatever the last
        // bind showed.
        val headData = data as? UserListEntity.FollowUser ?: return
        val avatarUrls = headData.avatarUrls
        if (!avatarUrls.isNullOrEmpty()) {
            // Only the first URL is used, with a query that asks the image host for a copy resized
            // to 120 px high.
            val headUrl = avatarUrls.first() + "?x-oss-process=image/resize,h_120"
            avatarImage.loadUrlCircle(headUrl, false,R.mipmap.icon_avatar_defult)
        } else {
            avatarImage.setImageResource(R.mipmap.icon_avatar_defult)
        }
        nameText.text = headData.nickName

        // Red dot marks users active since the reference time (defaults to now, in seconds)
        val lastTime = headData.lastTime
        // Equal times count as active. With a cutoff of 1700 and a lastTime of 1700, the dot
        // shows; with a lastTime of 1699, it is removed from the layout.
        val toLastTime = getLastTime?.invoke() ?: ((System.currentTimeMillis() / 1000).toInt())
        if (lastTime >= toLastTime) {
            userRed.visibility = View.VISIBLE
        } else {
            userRed.visibility = View.GONE
        }

        // Level 0 hides the badge, and levels 1 to 4 each show their own icon.
        when(headData.awardInfo.labelLevel) {
            0 -> vipImage.visibility = View.GONE
            1 -> {
                vipImage.visibility = View.VISIBLE
                vipImage.setImageResource(R.mipmap.icon_vip_1)
            }
            2 -> {
                vipImage.visibility = View.VISIBLE
                vipImage.setImageResource(R.mipmap.icon_vip_2)
            }
            3 -> {
                vipImage.visibility = View.VISIBLE
                vipImage.setImageResource(R.mipmap.icon_vip_3)
            }
            4 -> {
                vipImage.visibility = View.VISIBLE
                vipImage.setImageResource(R.mipmap.icon_vip_4)
            }
        }
    }


    companion object {
        fun createHolder(context: Context, getLastTime: (() -> Int)? = null): HeadViewHolder {
            return HeadViewHolder(
                    context.verticalLayout {
                        bottomPadding = dip(14)
                        gravity = Gravity.CENTER_HORIZONTAL
                        relativeLayout {
                            imageView {
                                id = R.id.follow_fragment_head_avatar
                                setBackgroundResource(R.drawable.background_white_cycle)
                                // The 1 dp padding leaves the background drawable showing as a
                                // thin ring around the loaded avatar.
                                setPadding(dip(1), dip(1), dip(1), dip(1))
                            }.lparams(matchParent, matchParent)
                            imageView {
                                setImageResource(R.mipmap.icon_vip_1)
                                id = R.id.user_vip
                                visibility = View.GONE
                            }.lparams(width = dip(15), height = dip(15)) {
                                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                            }
                            imageView {
                                id = R.id.user_red
                                setImageResource(R.drawable.background_colorfd4c4c_cycle)
                            }.lparams(width = dip(10), height = dip(10)) {
                                // The 2 dp right margin pulls the 10 dp dot slightly in from the
                                // box edge.
                                rightMargin = dip(2)
                                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                            }
                        }.lparams(width = dip(56), height = dip(56))

                        textView {
                            id = R.id.follow_fragment_head_name
                            horizontalPadding = dip(2)
                            textColor = Color.WHITE
                            textSize = 11f
                            ellipsize = TextUtils.TruncateAt.END
                            singleLine = true
                            gravity = Gravity.CENTER_HORIZONTAL
                        }.lparams(dip(72), wrapContent) { topMargin = dip(7) }
                    }
            ).apply {
                // The holder keeps the supplier so that each later bind can ask it for the current
                // cutoff.
                this.getLastTime = getLastTime
            }
        }


    }

}
