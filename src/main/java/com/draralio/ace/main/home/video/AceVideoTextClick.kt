/*
 * Handles a tap on a clickable text span in a video list item by opening either a user page or a
 * challenge page, started from the holder's item view context; type and id are read back from the
 * UserTextClick superclass.
 */
package com.draralio.ace.main.home.video

import android.view.View

import com.draralio.ace.challenge.ChallengeActivity
import com.draralio.ace.main.mine.mineActivity.MineActivity
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.UserTextClick
import com.draralio.net.entity.VideoListEntity

import org.jetbrains.anko.startActivity

/**
 *@描述   个人主页/挑战点击事件
 */
class AceVideoTextClick(type: Int, id: String, private val holder: AceVideoHolder, private val data: Any) : UserTextClick(id,type){
    override fun onClick(widget: View) {
        // Type 0 opens the user page with id; other types use only data's challengeID.
        if (type == 0){
            val context = holder.itemView.context
            context.startActivity<MineActivity>(ArgumentKey.USER_ID.value to id)
        }else{
            // For non-zero types, data must be a VideoListEntity.Item or this cast throws; an
            // empty challengeID makes the tap do nothing.
            if((data as VideoListEntity.Item).challengeID.isNotEmpty()) {
                val context = holder.itemView.context
                context.startActivity<ChallengeActivity>(ArgumentKey.CHALLENGE_ID.value to (data as VideoListEntity.Item).challengeID)
            }
        }
    }
}
