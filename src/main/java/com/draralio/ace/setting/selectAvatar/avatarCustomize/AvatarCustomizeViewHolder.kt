/*
 * Builds the 68dp circular image rows for the avatar colour list. On each bind it sets the row's
 * background colour from the bound item, which must be an Int colour resource id.
 */
package com.draralio.ace.setting.selectAvatar.avatarCustomize

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.widget.CycleImageView
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip

class AvatarCustomizeViewHolder(itemView: View) : BaseViewHolder(itemView) {
    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        // The type check guards only the view; a data item that is not an Int throws
        // ClassCastException.
        if (itemView is CycleImageView) {
            (itemView as CycleImageView).backCycleColorResource = data as Int
        }
    }

    companion object {
        fun createViewHolder(context: Context): AvatarCustomizeViewHolder {
            // Each row is a bare CycleImageView with id avatar_item and no parent layout.
            val view = context.ankoView({ CycleImageView(it) }, 0) {
                id = R.id.avatar_item
                layoutParams = ViewGroup.LayoutParams(dip(68), dip(68))
            }
            return AvatarCustomizeViewHolder(view)
        }
    }
}
