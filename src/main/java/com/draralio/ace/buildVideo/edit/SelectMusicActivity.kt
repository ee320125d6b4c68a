/*
 * Hosts the music selection fragment in one frame container and hands it the launch intent's
 * source marker plus any draft as fragment arguments. The container is built first so the fragment
 * has a place to go.
 */
package com.draralio.ace.buildVideo.edit

import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.selectMusic.SelectMusicFragment
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.utils.setAceArguments
import com.draralio.common.replaceFragment
import org.jetbrains.anko.frameLayout

/*
* 选择音乐界面
* 带草稿进入时，草稿会一并交给选择音乐的 fragment
* */
class SelectMusicActivity : BaseActivity() {

    /**
     * Lazy, so the same instance gets the arguments and is then placed in the container.
     */
    private val selectMusicFragment by lazy { SelectMusicFragment() }

    override fun createView() {
        frameLayout {
            id = R.id.edit_video_container
        }
        //fragment 显示的参数
        val draft = intent.getSerializableExtra(ArgumentKey.DRAFT.value)
        val from = intent.getSerializableExtra(ArgumentKey.FRAGMENT_SELECT_MUSIC_FROM.value)
                ?: ArgumentValue.RECORD //默认是来自录制
        // The DRAFT key is only added when a draft was passed, so the fragment can tell the two
        // cases apart by whether the key is present.
        if (draft != null)
            selectMusicFragment.setAceArguments(Pair(ArgumentKey.FRAGMENT_SELECT_MUSIC_FROM.value, from), Pair(ArgumentKey.DRAFT.value, draft))
        else{
            selectMusicFragment.setAceArguments(Pair(ArgumentKey.FRAGMENT_SELECT_MUSIC_FROM.value, from))
        }
        // The container id must match the frameLayout id created above.
        replaceFragment(selectMusicFragment, R.id.edit_video_container, selectMusicFragment.fragmentTag)
    }

}
