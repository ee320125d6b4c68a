package com.draralio.ace.main.mine.mineActivity

import android.app.ActivityManager
import android.content.Context
import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.base.BaseFragment
import com.draralio.ace.main.MainActivity
import com.draralio.ace.main.mine.mineFragment.MineFragment
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.utils.setAceArguments
import com.draralio.common.replaceFragment
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.startActivity

class MineActivity: BaseActivity() {

    /**
     * Lazy so the intent is read only after the activity exists. Callers pass USER_ID, USER_ENTITY
     * or both; a missing one is left out of the arguments.
     */
    private val mineFragment: BaseFragment by lazy {
        MineFragment().setAceArguments(ArgumentKey.FRAGMENT_MINE_FROM.value to ArgumentValue.MINE_ACTIVITY,
                ArgumentKey.USER_ENTITY.value to intent.getSerializableExtra(ArgumentKey.USER_ENTITY.value),
                ArgumentKey.USER_ID.value to intent.getStringExtra(ArgumentKey.USER_ID.value))
    }

    override fun createView() {
        frameLayout{
            // The id is set before replaceFragment, which puts the fragment into this container.
            id = R.id.fragment_container
        }

        replaceFragment(mineFragment, R.id.fragment_container, mineFragment.fragmentTag)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Only the front task is fetched; the check below reads its base activity and count.
        val tasks = am.getRunningTasks(1)
        // Go back to the main screen when this was the only activity left outside of it
        if ((tasks[0].baseActivity?.className != MainActivity::class.java.name)&&(tasks[0].numActivities<=1)) {
            startActivity<MainActivity>()
        }
    }
}
