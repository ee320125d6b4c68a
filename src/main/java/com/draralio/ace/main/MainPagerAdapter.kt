/*
 * Supplies a three-page fragment pager: message at 0, main at 1, mine at 2. Each fragment is built
 * lazily on its first request. The same instance is then returned for that position every time.
 */
package com.draralio.ace.main

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import com.draralio.ace.base.BaseFragment
import com.draralio.ace.base.BaseFragmentPagerAdapter
import com.draralio.ace.main.message.MessageFragment
import com.draralio.ace.main.mine.mineFragment.MineFragment
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.utils.setAceArguments

class MainPagerAdapter(fragmentManager: FragmentManager) : BaseFragmentPagerAdapter(fragmentManager) {

    private val mainFragment: MainFragment by lazy {
        MainFragment()
    }

    private val mineFragment: BaseFragment by lazy {
        // The mine page is given an argument marking it as opened from the home view pager.
        MineFragment().setAceArguments(ArgumentKey.FRAGMENT_MINE_FROM.value to ArgumentValue.HOME_VIEWPAGER)
    }

    private val messageFragment: MessageFragment by lazy {
        MessageFragment()
    }

    /**
     * Any position outside 0 to 2 falls back to the main fragment, though getCount keeps the pager
     * to three pages.
     */
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> messageFragment
            1 -> mainFragment
            2 -> mineFragment
            else -> mainFragment
        }
    }

    override fun getCount(): Int {
        return 3
    }
}
