/*
 * Handles a tap on a linked span in a video's text. Type 0 opens the user page for the span's id.
 * Any other type opens the challenge page of the video item.
 */
package com.draralio.ace.poi.shop

import android.view.View
import com.draralio.ace.challenge.ChallengeActivity
import com.draralio.ace.main.mine.mineActivity.MineActivity
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.UserTextClick
import com.draralio.net.entity.VideoListEntity
import org.jetbrains.anko.startActivity

class UserTextLinkClick(type: Int, id: String, private val holder: VideoItemHolder, private val item: VideoListEntity.Item) : UserTextClick(id, type) {
    override fun onClick(widget: View) {
        if (type == 0) {
            holder.itemView.context.startActivity<MineActivity>(ArgumentKey.USER_ID.value to id)
        } else {
            // The span's own id is not used in this branch, and nothing opens when the item has no
            // challenge ID.
            if (item.challengeID.isNotEmpty()) {
                holder.itemView.context.startActivity<ChallengeActivity>(ArgumentKey.CHALLENGE_ID.value to item.challengeID)
            }
        }
    }
}
