/*
 * Binds one user row of a follow list: a round avatar with a VIP badge, a nickname, a signature
 * and one action button whose look depends on block, follow and self status. createHolder builds
 * the row view in code with Anko and assigns the ids that the lazy lookups later resolve, so ids
 * set there and ids read here must stay in step. bindViewHolder calls the base binding first, then
 * fills every view from a UserEntity. proxyClick connects only the action button to the inherited
 * onClickListener.
 */
package com.draralio.ace.main.mine.follow

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.common.AppConfig
import com.draralio.common.entity.UserEntity
import com.draralio.net.cancelLoad
import com.draralio.net.loadUrlCircle

import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.below
import org.jetbrains.anko.button
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent

class FollowListViewHolder(itemView: View) : BaseViewHolder(itemView) {

    /**
     * Each lookup runs once, on first access, and is cached afterwards; the !! throws if itemView
     * lacks the id, which cannot happen for views built by createHolder.
     */
    private val headImage : ImageView by lazy { itemView.findViewById<ImageView>(R.id.follow_head_image)!! }
    private val nickname :TextView by lazy { itemView.findViewById<TextView>(R.id.follow_name)!! }
    private val vipImage : ImageView by lazy { itemView.findViewById<ImageView>(R.id.user_vip)!! }
    private val signature : TextView by lazy { itemView.findViewById<TextView>(R.id.follow_signature)!! }
    private val followButton : Button by lazy { itemView.findViewById<Button>(R.id.follow_button)!! }


    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)

        // Any other data type leaves the row exactly as a previous bind left it.
        if (data is UserEntity){
            nickname.text = data.nickName
            // Both branches set the text, so a recycled holder never shows the previous user's
            // signature; an empty string falls back to the placeholder resource.
            if (data.signature.isNotEmpty()){
                signature.text = data.signature
            }else{
                signature.textResource = R.string.no_signature
            }

            // Only levels 0 to 4 are handled; any other value matches no branch, so the badge
            // keeps the visibility and image set by the last bind of this holder.
            when(data.awardInfo.labelLevel){
                0 -> vipImage.visibility = View.GONE
                1 ->{
                    vipImage.visibility = View.VISIBLE
                    vipImage.setImageResource(R.mipmap.icon_vip_1)
                }
                2 ->{
                    vipImage.visibility = View.VISIBLE
                    vipImage.setImageResource(R.mipmap.icon_vip_2)
                }
                3 ->{
                    vipImage.visibility = View.VISIBLE
                    vipImage.setImageResource(R.mipmap.icon_vip_3)
                }
                4 ->{
                    vipImage.visibility = View.VISIBLE
                    vipImage.setImageResource(R.mipmap.icon_vip_4)
                }
            }

            // Loads only the first URL, cropped to a circle, and only when the list is non-null
            // and non-empty.
            data.avatarUrls?.run {
                if (!isEmpty()) headImage.loadUrlCircle(first())
            }
            // `?.isEmpty() != false` is true for a null list (null != false) and for an empty one,
            // so exactly one of this call and the load above runs on each bind.
            if (data.avatarUrls?.isEmpty() != false) headImage.cancelLoad()

            // A blocked user always gets the unblock style, whatever isFollow holds; otherwise
            // isFollow 0 gives the accent-coloured follow button and any other value the muted
            // already-followed style.
            if (data.isBlack == 1){
                followButton.setBackgroundResource(R.drawable.background_color434358_round3)
                followButton.textResource = R.string.unblack
                followButton.textColorResource = R.color.color_BDBDCA
            }else{
                if (data.isFollow == 0){
                    followButton.setBackgroundResource(R.drawable.background_coloraccent_round3)
                    followButton.textResource = R.string.follow
                    followButton.setTextColor(Color.WHITE)
                }else{
                    followButton.setBackgroundResource(R.drawable.background_color434358_round3)
                    followButton.textResource = R.string.follow_already
                    followButton.textColorResource = R.color.color_BDBDCA
                }
            }

            // Runs after the block and follow styling and overrides it when the row's userID
            // equals the one in AppConfig.userEntity. Every branch sets background, text and
            // colour together, so no part of an earlier state survives.
            if (data.userID == AppConfig.userEntity.userID){
                followButton.setBackgroundResource(R.drawable.background_color434358_round3)
                followButton.textResource = R.string.look
                followButton.textColorResource = R.color.color_BDBDCA
            }
        }
    }

    /**
     * Only the button gets the listener here; the rest of the row is not wired in this class.
     */
    override fun proxyClick() {
        followButton.setOnClickListener(onClickListener)
    }


    companion object {
        fun createHolder(context: Context) : FollowListViewHolder {
            // The root's ids must match the findViewById calls above, or the lazy properties throw
            // on first use.
            return FollowListViewHolder(context.relativeLayout {
                    backgroundColorResource = R.color.color_D8_transparent
                    verticalPadding = dip(17)
                    leftPadding = dip(16)
                    rightPadding = dip(15)

                    // This 45dp container exists so that the 12dp badge can be pinned to its
                    // bottom-right corner, over the avatar, which fills the container; the badge
                    // starts hidden until a bind shows it.
                    relativeLayout {
                        id = R.id.follow_head_image_container
                        imageView {
                            id = R.id.follow_head_image
                        }.lparams(width = matchParent, height = matchParent)
                        imageView {
                            imageResource = R.mipmap.icon_vip_1
                            id = R.id.user_vip
                            visibility = View.GONE
                        }.lparams(dip(12), dip(12)) { alignParentBottom(); alignParentRight() }

                    }.lparams(dip(45), dip(45))

                    // The 60dp right margin keeps a long name from running under the 59dp button,
                    // which is pinned to the parent's right; longer text is cut to one line with
                    // an ellipsis.
                    textView {
                        id = R.id.follow_name
                        textColor = Color.WHITE
                        textSize = 13f
                        singleLine = true
                        ellipsize = TextUtils.TruncateAt.END
                    }.lparams(wrapContent, wrapContent) {
                        topMargin = dip(2)
                        leftMargin = dip(10)
                        rightMargin = dip(60)
                        rightOf(R.id.follow_head_image_container)
                    }

                    // Placed below the name and to the right of the avatar container, with a 62dp
                    // right margin that also keeps it clear of the button.
                    textView {
                        id = R.id.follow_signature
                        textResource = R.string.no_signature
                        textColorResource = R.color.color_9797A4
                        textSize = 13f
                        singleLine = true
                        ellipsize = TextUtils.TruncateAt.END
                    }.lparams(wrapContent, wrapContent) {
                        leftMargin = dip(10)
                        rightMargin = dip(62)
                        topMargin = dip(4)
                        rightOf(R.id.follow_head_image_container)
                        below(R.id.follow_name)
                    }

                    // Starts in the muted already-followed style until bindViewHolder restyles it;
                    // zero padding lets the label fit inside the fixed 59 by 32 dp size.
                    button {
                        id = R.id.follow_button
                        padding = 0
                        textColorResource = R.color.color_BDBDCA
                        backgroundResource = R.drawable.background_color434358_round3
                        textResource = R.string.follow_already
                    }.lparams(dip(59), dip(32)) { alignParentRight(); centerVertically() }

            })

        }

    }

}
