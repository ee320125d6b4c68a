/*
 * Keeps a fixed list of four avatar groups, each with a label, four image resources and four
 * colour resources. It pushes the list into the activity's adapter when data is initialised. A row
 * click opens AvatarTypeActivity with the chosen group and the page of origin. Either title
 * control simply closes the screen.
 */
package com.draralio.ace.setting.selectAvatar

import android.view.View

import com.draralio.ace.R
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.setting.selectAvatar.avatarType.AvatarTypeActivity
import com.draralio.ace.utils.ArgumentKey

import org.jetbrains.anko.startActivity

class SelectAvatarPresenter(private val activity: SelectAvatarActivity) : BasePresenter(activity) {

    /**
     * Row positions index straight into this list, so its order is the order shown on screen.
     */
    val data: MutableList<AvatarBean> by lazy {
        mutableListOf(
                AvatarBean("宅男/女", arrayOf(R.mipmap.icon_head1, R.mipmap.icon_head2, R.mipmap.icon_head3, R.mipmap.icon_head4),arrayOf(R.color.color_head1,R.color.color_head2,R.color.color_head3,R.color.color_head4)),
                AvatarBean("文艺范", arrayOf(R.mipmap.icon_head5, R.mipmap.icon_head6, R.mipmap.icon_head7, R.mipmap.icon_head8),arrayOf(R.color.color_head5,R.color.color_head6,R.color.color_head7,R.color.color_head8)),
                AvatarBean("白富美/高富帅", arrayOf(R.mipmap.icon_head9, R.mipmap.icon_head10, R.mipmap.icon_head11, R.mipmap.icon_head12),arrayOf(R.color.color_head9,R.color.color_head10,R.color.color_head11,R.color.color_head12)),
                AvatarBean("家居控", arrayOf(R.mipmap.icon_head13, R.mipmap.icon_head14, R.mipmap.icon_head15, R.mipmap.icon_head16),arrayOf(R.color.color_head13,R.color.color_head14,R.color.color_head15,R.color.color_head16))
        )
    }


    fun clickView(view: View) {
        // The left image and the right text, which reads jump_over on non-personal pages, both
        // just go back. Any other id is ignored.
        when (view.id) {
            R.id.title_view_leftImage,
            R.id.title_view_rightText -> {
                activity.onBackPressed()
            }
        }
    }

    fun initData() {
        // The adapter gets this list itself, so positions reported by clicks match data.
        activity.adapter.setNewData(data)
    }

    fun clickItem(position: Int) {
        // The position comes from the adapter. For example, position 2 opens the third group, and
        // an index outside 0..3 would throw.
        val bean = data[position]
        // pageForm is forwarded so the next screen knows the same origin this one received.
        activity.startActivity<AvatarTypeActivity>(
                ArgumentKey.AVATAR_BEAN.value to bean
                ,ArgumentKey.AVATAR_PAGE_FROM.value to activity.pageForm)
    }
}
