/*
 * Handles clicks from AvatarTypeActivity: the title's left image acts as back, and tapping an
 * avatar opens AvatarCustomizeActivity for that avatar.
 */
package com.draralio.ace.setting.selectAvatar.avatarType

import android.view.View
import com.draralio.ace.R
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.setting.selectAvatar.avatarCustomize.AvatarCustomizeActivity
import com.draralio.ace.utils.ArgumentKey
import org.jetbrains.anko.startActivity

class AvatarTypePresenter(private val activity: AvatarTypeActivity): BasePresenter(activity) {

    fun clickView(view: View) {
        when(view.id) {
            R.id.title_view_leftImage -> activity.onBackPressed()
        }
    }

    fun clickItem(view: View) {
        activity.avatarBean?.let { bean ->
            val index = when(view.id) {
                R.id.avatar_holder_head2 -> 1
                R.id.avatar_holder_head3 -> 2
                R.id.avatar_holder_head4 -> 3
                else -> 0
            }

            // Sends the chosen image resource, its background colour resource and the page-origin
            // value as intent extras.
            activity.startActivity<AvatarCustomizeActivity>(ArgumentKey.AVATAR_ID.value to bean.avatar[index],
                                                            ArgumentKey.AVATAR_BACK.value to bean.background[index],
                                                            ArgumentKey.AVATAR_PAGE_FROM.value to activity.pageForm)
        }
    }
}
