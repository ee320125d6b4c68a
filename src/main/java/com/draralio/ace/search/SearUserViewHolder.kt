/*
 * Builds and fills one row of search results that shows a user. createView lays out the row with
 * Anko and sets the ids that the lazy fields look up later, so the two must stay in step.
 * bindViewHolder reads a UserEntity and sets the avatar, nickname, optional alias line, level
 * badge and follow button. updateFollow repaints only the button, and proxyClick sends button taps
 * to the listener held by BaseViewHolder.
 */
package com.draralio.ace.search

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.common.AppConfig
import com.draralio.common.entity.UserEntity
import com.draralio.net.loadUrlCircle
import org.jetbrains.anko.*

class SearUserViewHolder(context: Context) : BaseViewHolder(createView(context)) {

    // Each view is found once, on first use, in the itemView built by createView; renaming an id
    // there breaks the lookup here.
    private val avatar by lazy { itemView.find<ImageView>(R.id.search_item_avatar) }
    private val nickname by lazy { itemView.find<TextView>(R.id.search_item_username) }
    private val account by lazy { itemView.find<TextView>(R.id.search_item_account)}
    private val follow by lazy { itemView.find<Button>(R.id.search_item_follow) }
    private val vip by lazy { itemView.find<ImageView>(R.id.user_vip) }

    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        // Data of any other type leaves the row as it was.
        if (data is UserEntity) {
            avatar.loadUrlCircle(data.avatar, false,R.mipmap.icon_avatar_defult)
            nickname.text = data.nickName
            // An empty alias hides the second line. The else branch sets VISIBLE again because a
            // recycled row may still be GONE from an earlier bind.
            if(data.alias.isEmpty()){
                account.visibility = View.GONE
            }else{
                account.visibility = View.VISIBLE
                account.text = "高手号："+data.alias
            }
            val awardInfo = data.awardInfo
            val labelLevel = awardInfo.labelLevel
            // Levels 1 to 4 pick the matching badge icon and 0 hides it; any other value matches
            // no branch and leaves the badge as the last bind set it.
            when(labelLevel){
                0 -> vip.visibility = View.GONE
                1 -> {
                    vip.visibility = View.VISIBLE
                    vip.imageResource = R.mipmap.icon_vip_1
                }
                2 -> {
                    vip.visibility = View.VISIBLE
                    vip.imageResource = R.mipmap.icon_vip_2
                }
                3 -> {
                    vip.visibility = View.VISIBLE
                    vip.imageResource = R.mipmap.icon_vip_3
                }
                4 -> {
                    vip.visibility = View.VISIBLE
                    vip.imageResource = R.mipmap.icon_vip_4
                }
            }
            // For the signed-in user, the button shows the look label in the muted style, and the
            // return skips the follow-state branch below.
            if (data.userID == AppConfig.userEntity.userID){
                follow.textColorResource = R.color.color_BDBDCA
                follow.setText(R.string.look)
                follow.backgroundResource = R.drawable.background_color434358_round3
                return
            }

            // An isFollow of 0 shows the accent follow button; any other value, such as 1, shows
            // the muted already-followed style.
            if (data.isFollow == 0){
                follow.backgroundResource = R.drawable.background_coloraccent_round3
                follow.setText(R.string.follow)
                follow.textColor = Color.WHITE
            }else{
                follow.textColorResource = R.color.color_BDBDCA
                follow.setText(R.string.follow_already)
                follow.backgroundResource = R.drawable.background_color434358_round3
            }
        }
    }

    // Uses the same isFollow mapping as bindViewHolder to redraw only the button without a full
    // rebind, so the two must be changed together; unlike bind, it has no signed-in-user check.
    fun updateFollow(isFollow : Int){
        if (isFollow == 0){
            follow.backgroundResource = R.drawable.background_coloraccent_round3
            follow.setText(R.string.follow)
            follow.textColor = Color.WHITE
        }else{
            follow.textColorResource = R.color.color_BDBDCA
            follow.setText(R.string.follow_already)
            follow.backgroundResource = R.drawable.background_color434358_round3
        }
    }


    override fun proxyClick() {
        // Only the follow button gets the base class's onClickListener; no other view in the row
        // is wired here.
        follow.setOnClickListener(onClickListener)
    }

    companion object {
        /**
         * Each row is 78dp tall, with a 1dp bottom margin and 15dp side padding.
         */
        fun createView(context: Context) = context.relativeLayout {
            backgroundColorResource = R.color.color_97_transparent10
            layoutParams = RelativeLayout.LayoutParams(matchParent,dip(78)).apply {
                bottomMargin = dip(1)
            }
            horizontalPadding = dip(15)

            // The 45dp avatar box places the 12dp badge over the avatar's bottom-right corner; the
            // badge starts hidden until bind sets a level.
            relativeLayout {
                id = R.id.search_item_container
                imageView {
                    id = R.id.search_item_avatar
                }.lparams(matchParent,matchParent)
                imageView {
                    imageResource = R.mipmap.icon_vip_1
                    id = R.id.user_vip
                    visibility = View.GONE
                }.lparams(dip(12), dip(12)){
                    alignParentBottom()
                    alignParentRight()
                }
            }.lparams(dip(45),dip(45)){
                centerVertically()
            }

            // These defaults match the not-followed state that bindViewHolder sets.
            button {
                id = R.id.search_item_follow
                setText(R.string.follow)
                textSize = 13f
                padding = 0
                textColor = Color.WHITE
                backgroundResource = R.drawable.background_coloraccent_round3
            }.lparams(dip(59),dip(32)){
                alignParentRight()
                centerVertically()
            }

            // The text column is fixed between the avatar box and the button, so long names end in
            // an ellipsis instead of running under the button.
            verticalLayout {
                textView {
                    id = R.id.search_item_username
                    textColor = Color.WHITE
                    textSize = 13f
                    singleLine = true
                    ellipsize = TextUtils.TruncateAt.END
                }
                textView {
                    id = R.id.search_item_account
                    textColor = Color.WHITE
                    textSize = 12f
                    singleLine = true
                    ellipsize = TextUtils.TruncateAt.END
                }
            }.lparams(wrapContent, wrapContent){
                rightOf(R.id.search_item_container)
                leftOf(R.id.search_item_follow)
                rightMargin = dip(10)
                centerVertically()
                leftMargin = dip(10)
            }
        }
    }
}
