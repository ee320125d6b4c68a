/*
 * Click handler for user or challenge text spans. Type 0 opens the profile screen for the span's
 * id. Any other type treats data as a video item and opens its challenge screen, doing nothing
 * when the challenge ID is empty.
 */
package com.draralio.ace.main.home.video

import android.view.View
import com.draralio.ace.challenge.ChallengeActivity
import com.draralio.ace.main.mine.mineActivity.MineActivity
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.UserTextClick
import com.draralio.net.entity.VideoListEntity
import org.jetbrains.anko.startActivity

class AceVideoHolderSpanClick(
    type: Int,
    id: String,
    private val holder: AceVideoHolder,
    val data: Any
): UserTextClick(id, type) {

    override fun onClick(v: View) {
        if (type == 0) {
            holder.itemView.context.startActivity<MineActivity>(ArgumentKey.USER_ID.value to id)
        } else {
            // For any non-zero type, data must be a VideoListEntity.Item, or this cast throws.
            val item = data as VideoListEntity.Item
            if (item.challengeID.isNotEmpty()){
                holder.itemView.context.startActivity<ChallengeActivity>(ArgumentKey.CHALLENGE_ID.value to item.challengeID)
            }
        }
    }

}
