/*
 * Shows a user's avatar as a small circular image in a recycler list. The companion builds the
 * item view in code: a frame holding a 25 by 25 dp image view with a fixed id. The holder looks up
 * that view lazily and fills it in bindViewHolder only when the bound item is a UserEntity.
 */
package com.draralio.ace.main.message.messageList

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.common.entity.UserEntity
import com.draralio.net.loadUrlCircle
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageView

class LikeUserViewHolder(itemView: View): BaseViewHolder(itemView) {

    /**
     * The lookup runs on first access; the !! throws if the item view has no child with this id.
     */
    private val avatar: ImageView by lazy { itemView.findViewById<ImageView>(R.id.message_list_user_recycle_avatar)!! }

    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        // Any other data type leaves the avatar as it was.
        if (data is UserEntity) {
            val urls = data.avatarUrls
            if (!urls.isNullOrEmpty()) {
                // Only the first URL is shown; a null or empty list leaves the image unchanged.
                avatar.loadUrlCircle(urls!!.first(), false, R.mipmap.icon_avatar_defult)
            }
        }
    }

    companion object {
        fun createViewHolder(context: Context): LikeUserViewHolder = LikeUserViewHolder(context.frameLayout {
            imageView {
                id = R.id.message_list_user_recycle_avatar
            }.lparams(dip(25), dip(25))
        })
    }
}
